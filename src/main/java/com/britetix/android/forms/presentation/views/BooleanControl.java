/*
 * A Yes/No control that also allows no answer. Clicking an inactive option makes it active and
 * notifies every listener with true or false; clicking the active option clears it and notifies
 * with null. currentActiveId holds the view id of the active layout, or 0 for none.
 * internalClicked repaints both options from the chosen type and the readOnly flag. setChecked
 * changes the state and look without notifying listeners.
 */
package com.britetix.android.forms.presentation.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.britetix.android.forms.R;
import com.britetix.android.forms.presentation.Theme;
import com.britetix.android.forms.presentation.viewmodels.BooleanButtonModel;
import com.britetix.android.forms.presentation.viewmodels.BooleanButtonType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"unused", "WeakerAccess"})
public class BooleanControl extends FrameLayout
{
    @BindView(R.id.boolean_yes_text)
    public TextView booleanYesText;

    @BindView(R.id.boolean_yes_circle)
    public View booleanYesCircle;

    @BindView(R.id.boolean_yes_layout)
    public RelativeLayout booleanYesLayout;

    @BindView(R.id.boolean_no_text)
    public TextView booleanNoText;

    @BindView(R.id.boolean_no_circle)
    public View booleanNoCircle;

    @BindView(R.id.boolean_no_layout)
    public RelativeLayout booleanNoLayout;

    // Id of the active option's layout, or 0 when there is no answer; compared with the clicked
    // view's id to detect a second click.
    public int currentActiveId;
    // Only No and Yes are stored; NoAnswer has no entry and is handled as a special case in
    // internalClicked.
    public ArrayMap<BooleanButtonType, BooleanButtonModel> buttons;
    public List<OnBooleanButtonClickListener> listeners;
    // Read by internalClicked when it repaints; changed through setEnabled.
    public boolean readOnly;
    public Context context;

    public BooleanControl(Context context)
    {
        this(context, null);
    }

    public BooleanControl(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public BooleanControl(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public final void init(Context context)
    {
        this.context = context;
        // Inflating before binding lets the bound fields find their views, and the button models
        // below depend on those fields.
        LayoutInflater.from(context).inflate(R.layout.boolean_control_layout, this, true);
        ButterKnife.bind(this);

        listeners = new ArrayList<>();
        readOnly = false;

        buttons = new ArrayMap<>();
        buttons.put(BooleanButtonType.No, new BooleanButtonModel(booleanNoText, booleanNoCircle, booleanNoLayout, BooleanButtonType.No));
        buttons.put(BooleanButtonType.Yes, new BooleanButtonModel(booleanYesText, booleanYesCircle, booleanYesLayout, BooleanButtonType.Yes));

        // Paints the initial unanswered state; readOnly is still false here, so the editable
        // styles are used.
        internalClicked(BooleanButtonType.NoAnswer);

        // Clicking the already active button clears the answer.
        booleanNoLayout.setOnClickListener(v -> {
            if (v.getId() == currentActiveId) {
                currentActiveId = 0;
                notifyListeners(BooleanButtonType.NoAnswer, v, null);
            } else {
                currentActiveId = v.getId();
                notifyListeners(BooleanButtonType.No, v, false);
            }
        });
        booleanYesLayout.setOnClickListener(v -> {
            if (v.getId() == currentActiveId) {
                currentActiveId = 0;
                notifyListeners(BooleanButtonType.NoAnswer, v, null);
            } else {
                currentActiveId = v.getId();
                notifyListeners(BooleanButtonType.Yes, v, true);
            }
        });
    }

    // Enables or disables both option layouts. The readOnly flag changes colours only at the next
    // repaint, not the ones already shown.
    @Override
    public void setEnabled(boolean enabled) {
        for (Map.Entry<BooleanButtonType, BooleanButtonModel> b : buttons.entrySet()) {
            b.getValue().getParentLayout().setEnabled(enabled);
        }

        readOnly = !enabled;
    }

    // Repaints from the given type. NoAnswer makes both options inactive, while Yes or No makes
    // that option solid and the other inactive. Read-only mode uses fixed read-only drawables, and
    // editable mode takes its solid and inactive drawables from Theme. Text colour depends only on
    // readOnly.
    public final void internalClicked(BooleanButtonType buttonType)
    {
        if (buttonType.equals(BooleanButtonType.NoAnswer)) {
            for (Map.Entry<BooleanButtonType, BooleanButtonModel> b : buttons.entrySet()) {
                if (readOnly) {
                    b.getValue().getButton().setTextColor(ContextCompat.getColor(context, R.color.read_only_primary));
                } else {
                    b.getValue().getButton().setTextColor(ContextCompat.getColor(context, android.R.color.black));
                }

                if (readOnly) {
                    b.getValue().getCircle().setBackgroundResource(R.drawable.readonly_inactive_boolean_circle);
                } else {
                    b.getValue().getCircle().setBackgroundResource(R.drawable.inactive_boolean_circle);
                }
            }
        } else {
            for (Map.Entry<BooleanButtonType, BooleanButtonModel> b : buttons.entrySet()) {
                if (b.getKey().equals(buttonType)) {
                    if (readOnly) {
                        b.getValue().getButton().setTextColor(ContextCompat.getColor(context, R.color.read_only_primary));
                        b.getValue().getCircle().setBackgroundResource(R.drawable.readonly_solid_boolean_circle);
                    } else {
                        b.getValue().getButton().setTextColor(ContextCompat.getColor(context, android.R.color.black));
                        b.getValue().getCircle().setBackground(Theme.configureSolidBooleanControl(context));
                    }
                } else {
                    if (readOnly) {
                        b.getValue().getButton().setTextColor(ContextCompat.getColor(context, R.color.read_only_primary));
                        b.getValue().getCircle().setBackgroundResource(R.drawable.readonly_inactive_boolean_circle);
                    } else {
                        b.getValue().getButton().setTextColor(ContextCompat.getColor(context, android.R.color.black));
                        b.getValue().getCircle().setBackground(Theme.configureInActiveBooleanControl(context));
                    }
                }
            }
        }
    }

    // Requires at least one listener: with none it throws before repainting, so clicking a control
    // without a listener fails. Otherwise it repaints first, then passes the value and the clicked
    // view to the listeners in the order they were added.
    public final void notifyListeners(BooleanButtonType buttonType, View v, Boolean value)
    {
        if (listeners.size() == 0) {
            throw new NullPointerException("listener must be implemented.");
        }

        internalClicked(buttonType);
        for (OnBooleanButtonClickListener listener : listeners) {
            listener.onClicked(value, v);
        }
    }

    // Adds rather than replaces: calling this twice gives two listeners, and both are notified on
    // each click.
    public void setOnBooleanButtonClickListener(OnBooleanButtonClickListener listener)
    {
        listeners.add(listener);
    }

    // Uses the same ids as the click handlers, so a later click on the option set here counts as a
    // second click and clears it.
    public void setChecked(Boolean value)
    {
        if (value == null) {
            currentActiveId = 0;
            internalClicked(BooleanButtonType.NoAnswer);
        } else if (value) {
            currentActiveId = R.id.boolean_yes_layout;
            internalClicked(BooleanButtonType.Yes);
        } else if (!value) {
            currentActiveId = R.id.boolean_no_layout;
            internalClicked(BooleanButtonType.No);
        }
    }
}
