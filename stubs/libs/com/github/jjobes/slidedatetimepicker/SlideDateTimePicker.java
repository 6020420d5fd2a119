// Stand-in for com.github.jjobes.slidedatetimepicker.SlideDateTimePicker (not served): shows a
// SlideDateTimeDialogFragment (Android's date picker, then its time picker) and hands the chosen Date to the listener.
package com.github.jjobes.slidedatetimepicker;

import androidx.fragment.app.FragmentManager;

import java.util.Date;

public class SlideDateTimePicker {

    private final FragmentManager fragmentManager;
    SlideDateTimeListener listener;
    Date initialDate;

    public SlideDateTimePicker(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void setListener(SlideDateTimeListener listener) {
        this.listener = listener;
    }

    public void setInitialDate(Date initialDate) {
        this.initialDate = initialDate;
    }

    /**
     * With no listener set, this stub still shows the dialogs. The library instead throws
     * NullPointerException when show() finds no listener.
     */
    public void show() {
        SlideDateTimeDialogFragment fragment = new SlideDateTimeDialogFragment();
        fragment.picker = this;
        fragment.show(fragmentManager, SlideDateTimeDialogFragment.TAG);
    }

    public static class Builder {

        private final SlideDateTimePicker picker;

        public Builder(FragmentManager fragmentManager) {
            picker = new SlideDateTimePicker(fragmentManager);
        }

        public Builder setListener(SlideDateTimeListener listener) {
            picker.setListener(listener);
            return this;
        }

        public Builder setInitialDate(Date initialDate) {
            picker.setInitialDate(initialDate);
            return this;
        }

        public SlideDateTimePicker build() {
            return picker;
        }
    }
}
