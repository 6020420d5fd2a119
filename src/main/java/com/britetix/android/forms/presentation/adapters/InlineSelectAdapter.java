package com.britetix.android.forms.presentation.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.britetix.android.forms.R;
import com.britetix.android.forms.data.answers.SelectAnswer;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.BitSet;
import java.util.Vector;

//This class is an adapter for the inline select lists.
public class InlineSelectAdapter extends RecyclerView.Adapter<InlineSelectAdapter.InlineViewHolder> {

    //A displayed row, mapped to an option of the underlying answer.
    public class OptionItem {

        //This is the index of the item in the answer's selection list.
        public int indexInAnswer;

        public OptionItem(int indexInAnswer, int seq) {
            this.indexInAnswer = indexInAnswer;
        }
    }

    public class InlineViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.select_icon)
        public ImageView selectIcon;
        @BindView(R.id.option)
        public TextView option;
        @BindView(R.id.inline_select_row_layout)
        public RelativeLayout inlineSelectRowLayout;
        @BindView(R.id.select_icon_layout)
        public LinearLayout selectIconLayout;

        public InlineViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    public Activity activity;

    //A Vector of OptionItems, items that represent all currently displayed options for this select.
    public Vector<OptionItem> allItems;

    //The SelectAnswer being displayed.
    public SelectAnswer answer;

    //This holds whether or not the SelectQuestion is read only. If so, the select should be grayed
    //out.
    public boolean readonly;

    /**
     * Bit i is set when option i is selected. Multiselect toggles write this set back into the
     * answer.
     */
    public BitSet selections;

    public InlineSelectAdapter(Activity activity, SelectAnswer answer) {
        this(activity, answer, null);
    }

    public InlineSelectAdapter(Activity activity, SelectAnswer answer, BitSet selection) {
        this.answer = answer;
        this.activity = activity;

        // With no explicit selection, the adapter edits a copy of the answer's bits. Changes reach
        // the answer only through the setAnswer call in toggleItem.
        if (selection == null)
            this.selections = answer.copyAnswer();
        else
            this.selections = selection;

        //One item per option of the question.
        int count = answer.getQuestion().getItemCount();
        // Row i maps to option i, so a row's position equals its indexInAnswer.
        allItems = new Vector<>(count);
        for (int i = 0; i < count; i++) {
            allItems.add(new OptionItem(i, i));
        }
    }

    public int getIndexInAnswer(int pos) {
        return allItems.get(pos).indexInAnswer;
    }

    @Override
    public int getItemCount() {
        return allItems.size();
    }

    @Override
    public void onBindViewHolder(InlineViewHolder holder, int position) {
        final OptionItem myItem = allItems.get(position);
        // Checked state comes from this adapter's BitSet, not from the answer.
        final boolean selected = selections.get(myItem.indexInAnswer);

        // The listener captures the position from this bind, so it toggles the row that was bound
        // here.
        holder.inlineSelectRowLayout.setOnClickListener(view -> toggleItem(position));

        //Set the text.
        holder.option.setText(answer.getQuestion().getItemLabel(myItem.indexInAnswer));

        //If it's supposed to be multiselect, make this a checkbox.
        if (answer.getQuestion().isMultiselect()) {
            //Set the background of the LinearLayout depending on the readonly status.
            holder.selectIconLayout.setBackgroundColor(ContextCompat.getColor(activity, readonly ? R.color.read_only_icon_color_unselected : R.color.white));

            //Set up the checkbox.
            if (selected) {
                holder.selectIcon.setImageDrawable(new IconicsDrawable(activity).icon(CommunityMaterial.Icon.cmd_checkbox_marked).colorRes(readonly ? R.color.read_only_icon_color : R.color.colorPrimary).sizeDp(20));
                holder.option.setTextColor(ContextCompat.getColor(activity, readonly ? R.color.read_only_icon_color : R.color.colorPrimary));
            } else {
                holder.selectIcon.setImageDrawable(new IconicsDrawable(activity).icon(CommunityMaterial.Icon.cmd_checkbox_blank_outline).colorRes(readonly ? R.color.read_only_icon_color : R.color.inline_select_unchecked).sizeDp(20));
                holder.option.setTextColor(ContextCompat.getColor(activity, readonly ? R.color.read_only_icon_color : android.R.color.black));
            }
        }
        //Otherwise, it's meant to be a single select question.
        else {
            // Single select uses a round drawable background, while multiselect uses a plain
            // colour.
            holder.selectIconLayout.setBackground(ContextCompat.getDrawable(activity, readonly ? R.drawable.circle_readonly : R.drawable.circle_white));

            //Set up the radio button.
            if (selected) {
                holder.selectIcon.setImageDrawable(new IconicsDrawable(activity).icon(CommunityMaterial.Icon.cmd_checkbox_blank_circle).colorRes(readonly ? R.color.read_only_icon_color : R.color.colorPrimary).sizeDp(20));
                holder.option.setTextColor(ContextCompat.getColor(activity, readonly ? R.color.read_only_icon_color : R.color.colorPrimary));
            } else {
                holder.selectIcon.setImageDrawable(new IconicsDrawable(activity).icon(CommunityMaterial.Icon.cmd_checkbox_blank_circle_outline).colorRes(readonly ? R.color.read_only_icon_color : R.color.inline_select_unchecked).sizeDp(20));
                holder.option.setTextColor(ContextCompat.getColor(activity, readonly ? R.color.read_only_icon_color : android.R.color.black));
            }
        }
    }

    @Override
    public InlineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.inline_select_row_layout, parent, false);
        return new InlineViewHolder(view);
    }

    public void setReadonly(boolean readOnly) {
        this.readonly = readOnly;
        // Every row's colours depend on readonly, so all rows are redrawn.
        notifyDataSetChanged();
    }

    public void setSelections(BitSet selections) {
        // No redraw is triggered here. Rows show the new bits only when they are next bound.
        this.selections = selections;
    }

    //This method toggles the selection of the item at the given position.
    public void toggleItem(int pos) {
        //Just return if it's not enabled.
        if (readonly) {
            // Taps on a read-only select are ignored silently.
            return;
        }

        //Check whether or not it's multi-select.
        if (answer.getQuestion().isMultiselect()) {
            //Just flip the item in the BitSet.
            selections.flip(allItems.get(pos).indexInAnswer);
            //Reset the answer's BitSet to the BitSet here so that the changes are preserved.
            answer.setAnswer(selections);
        }
        //Single-selection question
        else {
            // Single select hands the chosen option to the answer instead of editing selections.
            answer.setAnswerItem(getIndexInAnswer(pos), true);
        }
    }

}
