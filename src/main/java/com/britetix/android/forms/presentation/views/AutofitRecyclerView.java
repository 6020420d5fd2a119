/*
 * A RecyclerView on a grid layout whose column count follows its measured width when a columnWidth
 * attribute is given; without that attribute the grid stays at one column.
 */
package com.britetix.android.forms.presentation.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class AutofitRecyclerView extends RecyclerView
{
    @SuppressWarnings({"unused", "FieldCanBeLocal"})
    public GridLayoutManager manager;

    /**
     * Column width in pixels, read from android:columnWidth; -1 means unset and disables the
     * automatic column count.
     */
    public int columnWidth = -1;

    public AutofitRecyclerView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public AutofitRecyclerView(Context context)
    {
        super(context);
        init(context, null);
    }

    public AutofitRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    public final void init(Context context, AttributeSet attrs)
    {
        if (attrs != null) {
            int[] attrsArray = new int[] {android.R.attr.columnWidth};
            TypedArray array = context.obtainStyledAttributes(attrs, attrsArray);
            columnWidth = array.getDimensionPixelSize(0, -1);
            array.recycle();
        }

        // Starts with one span; onMeasure resets the count once the width is known.
        manager   = new NpaGridLayoutManager(getContext(), 1);
        setLayoutManager(manager);
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec)
    {
        super.onMeasure(widthSpec, heightSpec);
        if (columnWidth > 0) {
            // Columns equal the width divided by the column width, with a minimum of one. For
            // example, 1080 px wide with 300 px columns gives 3, and 200 px wide gives max(1, 0) =
            // 1.
            int spanCount = Math.max(1, getMeasuredWidth() / columnWidth);
            manager.setSpanCount(spanCount);
        }
    }
}
