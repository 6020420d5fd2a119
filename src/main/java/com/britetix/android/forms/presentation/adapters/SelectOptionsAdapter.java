/*
 * Backs a list of options for a select question, tracking which options are chosen in a BitSet
 * indexed by each option's index in the answer. allItems holds every option and filteredItems
 * holds the ones currently shown. Two filters can apply together: an optional expression built
 * from the answer, evaluated once per option after its value is placed in a substitute node, and a
 * lowercase text filter. Filtering runs in 250-item batches posted to a Handler, and a pass
 * rebuilds filteredItems from scratch whenever filterPosition is 0. Rows toggle bits through
 * toggleItem, and updateSelectAnswer writes the BitSet back to the answer.
 */
package com.britetix.android.forms.presentation.adapters;

import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.britetix.android.forms.R;
import com.britetix.android.forms.data.answers.SelectAnswer;
import com.britetix.android.forms.data.expressions.BooleanValue;
import com.britetix.android.forms.data.expressions.DataModelNode;
import com.britetix.android.forms.data.expressions.Expression;
import com.britetix.android.forms.data.expressions.Value;
import com.britetix.android.forms.presentation.activities.SelectQuestionActivity;
import com.britetix.android.forms.util.Utils;

import java.util.BitSet;
import java.util.Vector;

public class SelectOptionsAdapter extends BaseAdapter {
    public SelectQuestionActivity activity;
    public SelectAnswer answer;
    public Expression optionsFilterExpression;
    public FilterExpressionNode optionFilterNode;
    public Vector<OptionItem> allItems;
    public Vector<OptionItem> filteredItems;
    public BitSet selections;
    public String[] lowercaseItemTexts;
    public String filterText;
    public int filterPosition;
    public Runnable filterRunner;
    public Handler handler;
    public View emptyView;

    public SelectOptionsAdapter(SelectQuestionActivity activity, SelectAnswer answer,
            View emptyView) {
        this(activity, answer, null, emptyView);
    }

    public SelectOptionsAdapter(SelectQuestionActivity activity, SelectAnswer answer,
            BitSet selections, View emptyView) {
        this.emptyView = emptyView;

        Utils.assertTrue((activity != null));
        this.activity = activity;

        Utils.assertTrue((answer != null));
        this.answer = answer;

        if (selections == null) {
            // Without a caller-supplied BitSet, the initial selections come from the answer, and
            // they are written back only through updateSelectAnswer.
            this.selections = answer.copyAnswer();
        } else {
            this.selections = selections;
        }

        int itemCount = answer.getQuestion().getItemCount();
        lowercaseItemTexts = new String[itemCount];

        optionsFilterExpression = answer.buildFilterExpression();
        if (optionsFilterExpression != null) {
            optionFilterNode = new FilterExpressionNode();
            // optionFilterNode is passed to the expression with the answer, and runFilter sets its
            // optionValue before each evaluation so that every option is tested against its own
            // value.
            optionsFilterExpression.substituteNode(answer, optionFilterNode);
        }

        allItems = new Vector<OptionItem>(itemCount);

        for (int i = 0; i < itemCount; i++) {
            allItems.add(new OptionItem(i, i));
        }

        // With no expression the full list is shown at once; with one, the list starts empty and
        // fills in asynchronously as batches run.
        if (optionsFilterExpression == null) {
            // we don't have a filter, so just use allItems
            filteredItems = allItems;
            checkStateForEmptyView();
        } else {
            filteredItems = new Vector<OptionItem>();

            runFilter();
        }
    }

    /**
     * emptyView must be non-null; it is shown exactly when filteredItems is empty.
     */
    public final void checkStateForEmptyView() {
        if (getCount() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getCount() {
        return filteredItems.size();
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

    @Override
    public Object getItem(int position) {
        return filteredItems.get(position);
    }

    /**
     * The id is the option's index in the answer, not its list position, so an option keeps the
     * same id across filters, which matches hasStableIds.
     */
    @Override
    public long getItemId(int position) {
        return filteredItems.get(position).indexInAnswer;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(activity, R.layout.material_select_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final OptionItem optionItem = filteredItems.get(position);

        // The selection is looked up by the answer index, so a checked option stays checked when
        // filtering moves it to another row.
        final boolean selected = selections.get(optionItem.indexInAnswer);

        if (selected) {
            holder.unchecked.setVisibility(View.GONE);
            holder.checked.setVisibility(View.VISIBLE);

            holder.checkedSelectLabel.setText(optionItem.getLabel());
        } else {
            holder.unchecked.setVisibility(View.VISIBLE);
            holder.checked.setVisibility(View.GONE);

            holder.uncheckedSelectLabel.setText(optionItem.getLabel());
        }

        // Click handling is attached only for multiselect questions; single-select rows get no
        // listener here.
        if (answer.getQuestion().isMultiselect()) {
            final ViewHolder clickedHolder = holder;
            // selected is captured when the row is bound, so the visibility swap below flips from
            // that state, while toggleItem flips the bit and triggers a rebind.
            holder.selectLayout.setOnClickListener(v -> {
                toggleItem(position);

                if (selected) {
                    clickedHolder.checked.setVisibility(View.GONE);
                    clickedHolder.unchecked.setVisibility(View.VISIBLE);
                } else {
                    clickedHolder.checked.setVisibility(View.VISIBLE);
                    clickedHolder.unchecked.setVisibility(View.GONE);
                }
            });
        }

        return convertView;
    }

    /**
     * The filter is lowercased to match the lowercased label cache, which makes matching
     * case-insensitive; a null or empty string clears it instead.
     */
    public void setFilter(String filter) {
        if ((filter == null) || (filter.length() == 0)) {
            clearFilter();
        } else {
            filterText = filter.toLowerCase();
            filterPosition = 0;

            runFilter();
        }
    }

    public void clearFilter() {
        filterText = null;
        filterPosition = 0;

        // When an expression exists, the list must still be re-filtered against it after the text
        // filter is removed; otherwise allItems is restored only if it is not already showing.
        if (optionsFilterExpression != null) {
            runFilter();
        } else {
            if (filteredItems != allItems) {
                filteredItems = allItems;
                notifyDataSetChanged();
                checkStateForEmptyView();
            }
        }
    }

    // Filters in batches of 250 items per posted run to keep the UI responsive
    public final void runFilter() {
        if (filterRunner == null) {
            filterRunner = () -> {
                // If there is neither an expression nor filter text, the runner returns without
                // touching filteredItems.
                if ((optionsFilterExpression == null) && (TextUtils.isEmpty(filterText))) {
                    return;
                }

                boolean updated = false;

                // filterPosition 0 marks the start of a new pass, which setFilter and clearFilter
                // both request, so results are collected into a fresh Vector.
                if (filterPosition == 0) {
                    filteredItems = new Vector<>();
                    updated = true;
                }

                // Example with 600 options: the first run ends with filterPosition 250 and the
                // second with 500; the third handles 500 to 599, then position 600 breaks with
                // filterPosition at 601, so no further run is posted.
                for (int i = 0; i < 250; i++) {
                    int position = filterPosition++;
                    if (position >= allItems.size()) {
                        break;
                    }

                    OptionItem item = allItems.get(position);

                    // Lowercased labels are cached by position and kept across passes, so each
                    // label is lowercased at most once; a null label becomes an empty string.
                    if (lowercaseItemTexts[position] == null) {
                        String label = item.getLabel();
                        lowercaseItemTexts[position] =
                                (label == null) ? "" : label.toLowerCase();
                    }

                    // An option passes the expression check by default only when no filter node
                    // exists; when an expression exists, it passes only if the expression is
                    // boolean and evaluates to true.
                    boolean passesFilterExpression = optionFilterNode == null;
                    if ((optionsFilterExpression != null) && optionsFilterExpression.isBoolean()) {
                        String optionValue =
                                answer.getQuestion().getItemValue(item.indexInAnswer);

                        // A null option value becomes an empty string, which makes the node's
                        // hasValue return false for that option.
                        optionFilterNode.optionValue = (optionValue == null) ? "" : optionValue;
                        BooleanValue value = optionsFilterExpression.asBoolean();
                        Boolean booleanValue = (value != null) ? value.getBooleanValue() : null;
                        passesFilterExpression = (booleanValue != null) && (booleanValue);
                    }

                    String itemText = lowercaseItemTexts[position];

                    boolean passesFilterText = TextUtils.isEmpty(filterText) || ((itemText != null)
                            && itemText.contains(filterText));

                    if (passesFilterExpression && passesFilterText) {
                        filteredItems.add(new OptionItem(position, filteredItems.size()));
                        updated = true;
                    }

                    // Updating the empty view inside the loop hides it as soon as the first match
                    // is added.
                    checkStateForEmptyView();
                }

                if (updated) {
                    notifyDataSetChanged();
                }

                if (filterPosition < allItems.size()) {
                    // Posting the next batch rather than looping on returns control to the UI
                    // thread between batches.
                    handler.post(filterRunner);
                }
            };
        }

        if (handler == null) {
            // new Handler() binds to the calling thread's Looper, so the first runFilter call has
            // to happen on a thread that has one.
            handler = new Handler();
        }

        handler.post(filterRunner);
    }

    public void updateSelectAnswer() {
        answer.setAnswer(selections);
    }

    /**
     * position is a row in the filtered list; for example, with filteredItems holding answer
     * indexes 3 and 7, toggleItem(1) flips bit 7.
     */
    public void toggleItem(int position) {
        position = getIndexInAnswer(position);

        selections.flip(position);
        notifyDataSetChanged();
    }

    public int getIndexInAnswer(int position) {
        return filteredItems.get(position).indexInAnswer;
    }

    public BitSet getSelections() {
        return selections;
    }

    /**
     * Returns the total number of options whatever the current filter.
     */
    public int getMaxCount() {
        return allItems.size();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    /**
     * The label is read from the question on every call rather than stored.
     */
    public class OptionItem {
        public int indexInAnswer;

        public OptionItem(int indexInAnswer, int position) {
            this.indexInAnswer = indexInAnswer;
        }

        public String getLabel() {
            return answer.getQuestion().getItemLabel(indexInAnswer);
        }
    }

    /**
     * Stands in for the answer while the expression is evaluated: tree navigation is delegated to
     * the answer, and only the value is replaced by the current option's value.
     */
    public class FilterExpressionNode implements DataModelNode, Value {
        public String optionValue;

        @Override
        public String getNodeName() {
            return answer.getNodeName();
        }

        @Override
        public DataModelNode getParent() {
            return answer.getParent();
        }

        @Override
        public DataModelNode getRoot() {
            return answer.getRoot();
        }

        @Override
        public String getPath() {
            return answer.getPath();
        }

        @Override
        public int childCount() {
            return answer.childCount();
        }

        @Override
        public DataModelNode getChild(String nodePath) {
            return answer.getChild(nodePath);
        }

        @Override
        public Vector<DataModelNode> getChildren(String nodePath) {
            return answer.getChildren(nodePath);
        }

        @Override
        public DataModelNode getChild(int index) {
            return answer.getChild(index);
        }

        @Override
        public boolean hasValue() {
            return !TextUtils.isEmpty(optionValue);
        }

        @Override
        public String getValue() {
            return optionValue;
        }
    }

    /**
     * The fields are filled by ButterKnife.bind from the row view, using the ids in the
     * annotations.
     */
    public static class ViewHolder {
        @BindView(R.id.select_layout) public LinearLayout selectLayout;
        @BindView(R.id.checked) public RelativeLayout checked;
        @BindView(R.id.checked_select_label) public TextView checkedSelectLabel;
        @BindView(R.id.unchecked) public RelativeLayout unchecked;
        @BindView(R.id.unchecked_select_label) public TextView uncheckedSelectLabel;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
