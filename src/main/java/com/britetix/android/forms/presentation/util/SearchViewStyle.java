package com.britetix.android.forms.presentation.util;

import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;

import com.britetix.android.forms.util.Utils;

/**
 * Styles a SearchView through the EditText that holds its query.
 */
public class SearchViewStyle {

    public final SearchView searchView;

    public SearchViewStyle(SearchView searchView) {
        this.searchView = searchView;
    }

    public static SearchViewStyle on(SearchView searchView) {
        return new SearchViewStyle(searchView);
    }

    /**
     * The text cursor drawable can be set from API 29 (Q). Older versions keep the theme's cursor.
     */
    public SearchViewStyle setCursorColor(int color) {
        EditText editText = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            GradientDrawable cursor = new GradientDrawable();
            cursor.setColor(color);
            // 2dp wide; with no height of its own it spans the text line.
            cursor.setSize(Utils.dpToPx(2, searchView.getContext()), -1);
            editText.setTextCursorDrawable(cursor);
        }
        return this;
    }
}
