package com.britetix.android.forms.presentation.adapters.base;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView adapter whose rows are grouped in sections, each led by a header row. Adapter
 * positions are mapped to (section, position in the section, position among all rows). The
 * absolute position counts rows only, not headers.
 */
public abstract class SectionedRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public static final int VIEW_TYPE_HEADER = -2;
    public static final int VIEW_TYPE_ITEM = -1;

    /**
     * When false, a section with no rows has no header row either.
     */
    public boolean showHeadersForEmptySections;

    public abstract int getSectionCount();

    public abstract int getItemCount(int section);

    public abstract void onBindHeaderViewHolder(VH holder, int section);

    public abstract void onBindViewHolder(VH holder, int section, int relativePosition, int absolutePosition);

    public final void shouldShowHeadersForEmptySections(boolean show) {
        showHeadersForEmptySections = show;
        notifyDataSetChanged();
    }

    /**
     * Makes header rows span the whole width of the grid.
     */
    public final void setLayoutManager(GridLayoutManager layoutManager) {
        if (layoutManager == null) return;
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return isHeader(position) ? layoutManager.getSpanCount() : 1;
            }
        });
    }

    /**
     * Returns {section, relative position, absolute position} for an adapter position. The
     * relative position is -1 for a section's header.
     */
    public final int[] locate(int position) {
        int absolute = 0;
        for (int section = 0; section < getSectionCount(); section++) {
            int count = getItemCount(section);
            if (showHeadersForEmptySections || count > 0) {
                if (position == 0) return new int[]{section, -1, absolute};
                position--;
            }
            if (position < count) return new int[]{section, position, absolute + position};
            position -= count;
            absolute += count;
        }
        throw new IndexOutOfBoundsException("position past the last section");
    }

    public final boolean isHeader(int position) {
        return locate(position)[1] == -1;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (int section = 0; section < getSectionCount(); section++) {
            int sectionCount = getItemCount(section);
            count += sectionCount + (showHeadersForEmptySections || sectionCount > 0 ? 1 : 0);
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        return isHeader(position) ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        int[] location = locate(position);
        if (location[1] == -1) {
            onBindHeaderViewHolder(holder, location[0]);
        } else {
            onBindViewHolder(holder, location[0], location[1], location[2]);
        }
    }
}
