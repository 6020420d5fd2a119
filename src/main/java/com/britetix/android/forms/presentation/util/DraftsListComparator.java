/*
 * Sorts DraftsModel items by title via compareTo, with no null handling for models or titles.
 */
package com.britetix.android.forms.presentation.util;

import com.britetix.android.forms.presentation.viewmodels.DraftsModel;

import java.util.Comparator;

public class DraftsListComparator implements Comparator<DraftsModel> {

    @Override
    public int compare(DraftsModel s1, DraftsModel s2) {
        return s1.getTitle().compareTo(s2.getTitle());
    }
}
