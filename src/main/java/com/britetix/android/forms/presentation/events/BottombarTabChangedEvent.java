/*
 * Event object holding a view ID resource for a bottom bar tab, readable by field or getter.
 */
package com.britetix.android.forms.presentation.events;

import androidx.annotation.IdRes;

public class BottombarTabChangedEvent {

    public int tabId;

    public BottombarTabChangedEvent(@IdRes int tabId) {
        this.tabId = tabId;
    }

    public int getTabId() {
        return tabId;
    }
}
