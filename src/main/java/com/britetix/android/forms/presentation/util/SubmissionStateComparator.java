/*
 * Orders SubmissionsModel items by upload state, passing them to cp in swapped order so the result
 * is the reverse of cp's order. Null items go to modelNullCompare.
 */
package com.britetix.android.forms.presentation.util;

import com.britetix.android.forms.presentation.viewmodels.SubmissionsModel;

public class SubmissionStateComparator extends BaseComparator<SubmissionsModel> {

    @Override
    public int compare(SubmissionsModel o1, SubmissionsModel o2) {
        if (o1 == null || o2 == null) return BaseComparator.modelNullCompare(o1, o2);

        return cp(o2.getUploadState(), o1.getUploadState());
    }
}
