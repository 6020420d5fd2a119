/*
 * Orders AllListModel items by form type. Null models sort first, and form types are compared with
 * BaseComparator.cp, which also puts null form types first.
 */
package com.britetix.android.forms.presentation.util;

import com.britetix.android.forms.presentation.viewmodels.AllListModel;

public class AllListFormTypeComparator extends BaseComparator<AllListModel> {
    
    @Override
    public int compare(final AllListModel model1, final AllListModel model2) {
        if (model1 == null || model2 == null) {
            return BaseComparator.modelNullCompare(model1, model2);
        } else {
            return BaseComparator.cp(model1.getFormType(), model2.getFormType());
        }
    }
}
