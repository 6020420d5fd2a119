/*
 * Orders DispatchModel items by title using the title's compareTo. A null model or a null first
 * title throws NullPointerException.
 */
package com.britetix.android.forms.presentation.util;

import com.britetix.android.forms.presentation.viewmodels.DispatchModel;

import java.util.Comparator;

public class DispatchListComparator implements Comparator<DispatchModel> {

    @Override
    public int compare(DispatchModel s1, DispatchModel s2) {
        return s1.getTitle().compareTo(s2.getTitle());
    }
}
