package com.britetix.android.forms.presentation.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.britetix.android.forms.presentation.activities.FormCompletionActivity;
import com.britetix.android.forms.presentation.listeners.OnSubFormRemovedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the form and its open sub-forms as fragments whose views are children of this layout, the
 * last added on top. Only the top form is active. On tablets the StackTransformer shifts each page
 * sideways by its place in the stack, so the forms below stay partly visible.
 */
public class StackedFormsLayout extends FrameLayout {

    public List<Fragment> forms = new ArrayList<>();
    public StackTransformer stackTransformer;
    public FragmentManager fragmentManager;
    public OnSubFormRemovedListener subFormRemovedListener;

    public StackedFormsLayout(Context context) {
        super(context);
    }

    public StackedFormsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setActivity(Activity activity) {
        stackTransformer = new StackTransformer(0, 0, activity);
        stackTransformer.updateOverlayFactor();
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void setSubFormRemovedListener(OnSubFormRemovedListener subFormRemovedListener) {
        this.subFormRemovedListener = subFormRemovedListener;
    }

    public StackTransformer getStackTransformer() {
        return stackTransformer;
    }

    public int getFormCount() {
        return forms.size();
    }

    /**
     * True for every form below the top one.
     */
    public boolean isFormInActive(Fragment fragment) {
        return forms.indexOf(fragment) != forms.size() - 1;
    }

    /**
     * Puts a form on top. The first form is tagged so the activity finds it again after
     * recreation; the fragment manager has then already restored it into this layout, so it is
     * not added a second time.
     *
     * @param animate whether a single form moves to its place animated
     */
    public void addForm(Fragment fragment, boolean animate) {
        String tag = forms.isEmpty() ? FormCompletionActivity.BUNDLE_FORMS_FRAGMENT_KEY : null;
        forms.add(fragment);
        if (!fragment.isAdded()) {
            fragmentManager.beginTransaction().add(getId(), fragment, tag).commit();
        }
        stackTransformer.setNumberOfStacked(forms.size());
        stackTransformer.setAnimateSingleForm(animate);
        // Runs after the transaction, once the fragment's view is in this layout.
        post(this::updateFormPositions);
    }

    /**
     * Puts back the sub-forms rebuilt after recreation. The fragment manager has restored the old
     * sub-form fragments into this layout too; the rebuilt ones replace them.
     */
    public void addAllForms(List<Fragment> fragments) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (Fragment restored : fragmentManager.getFragments()) {
            if (restored.getId() == getId() && !forms.contains(restored)) transaction.remove(restored);
        }
        for (Fragment fragment : fragments) {
            forms.add(fragment);
            transaction.add(getId(), fragment);
        }
        transaction.commit();
        stackTransformer.setNumberOfStacked(forms.size());
        post(this::updateFormPositions);
    }

    /**
     * Removes the form at index and reports the index to the listener, which repositions the
     * forms left.
     */
    public void removeFormByIndex(int index) {
        Fragment fragment = forms.remove(index);
        fragmentManager.beginTransaction().remove(fragment).commit();
        // A form left alone glides back to the centre.
        stackTransformer.setAnimateSingleForm(true);
        subFormRemovedListener.subFormRemoved(index);
    }

    public void removeSubFormByFragment(Fragment fragment) {
        removeFormByIndex(forms.indexOf(fragment));
    }

    /**
     * Places every form whose view exists by its position in the stack.
     */
    public void updateFormPositions() {
        for (int i = 0; i < forms.size(); i++) {
            View page = forms.get(i).getView();
            if (page != null) {
                stackTransformer.transformPage(page, i);
            }
        }
    }
}
