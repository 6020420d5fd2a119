package com.britetix.android.forms.presentation.util;

import android.content.Context;
import android.content.res.Configuration;

import com.britetix.android.forms.data.answers.SelectAnswer;
import com.britetix.android.forms.util.KotlinUtils;

public class InlineSelectConditionsEvaluator {

    /**
     * True only when every rule passes: not a small screen, no filter expression, at most 12 items
     * on tablets or 6 elsewhere, and no label over the length limit.
     */
    public static boolean shouldInlineSelectShow(final SelectAnswer selectAnswer, final Context context) {

        boolean should = true;

        // Masks out the size bits; the rest of screenLayout holds unrelated layout flags.
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        //Small screen, don't inline, no exceptions
        if(screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            should = false;

        } else{
            //Is it a filtered select? If so, don't generate inline
            if (selectAnswer.buildFilterExpression() != null) {
                should = false;
            } else {
                int numItems = selectAnswer.getQuestion().getItemCount();
                //Tablets allow up to 12 items, other screens up to 6
                if (KotlinUtils.isTablet(context)) {
                    if(numItems > 12){
                        should = false;
                    }
                } else if(numItems > 6){
                    should = false;
                }
            }

            //If any labels are too long, don't inline
            int tempSize;
            // Label limit follows the same tablet test: a 19-character label blocks inlining on a
            // phone but not on a tablet.
            for (int i =0; i < selectAnswer.getQuestion().getItemCount(); i++) {
                tempSize = KotlinUtils.isTablet(context) ? 26 : 18;
                if(selectAnswer.getQuestion().getItemLabel(i).length() > tempSize) {
                    should = false;
                }
            }
        }

        return should;
    }
}
