/*
 * Orders AllListModel items by title. Null models sort first, and titles are compared with
 * BaseComparator.cp, which also puts null titles first.
 */
package com.britetix.android.forms.presentation.util;

import com.britetix.android.forms.presentation.viewmodels.AllListModel;

public class AllListTitleComparator extends BaseComparator<AllListModel> {
    
    @Override
    public int compare(final AllListModel model1, final AllListModel model2) {
        if (model1 == null || model2 == null) {
            return BaseComparator.modelNullCompare(model1, model2);
        } else {
            return BaseComparator.cp(model1.getTitle(), model2.getTitle());
        }
    }
}
