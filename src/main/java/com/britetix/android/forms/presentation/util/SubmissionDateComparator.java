/*
 * Orders SubmissionsModel items by submission date with the arguments to cp swapped, giving the
 * reverse of cp's order. When either item is null, BaseComparator.modelNullCompare decides.
 */
package com.britetix.android.forms.presentation.util;

import com.britetix.android.forms.presentation.viewmodels.SubmissionsModel;

public class SubmissionDateComparator extends BaseComparator<SubmissionsModel> {

    @Override
    public int compare(SubmissionsModel o1, SubmissionsModel o2) {
        if (o1 == null || o2 == null) return BaseComparator.modelNullCompare(o1, o2);

        return cp(o2.getDateSubmitted(), o1.getDateSubmitted());
    }
}
