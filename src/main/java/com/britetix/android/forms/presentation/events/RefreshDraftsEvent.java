/*
 * Event type with no data; subscribers react to its class alone.
 */
package com.britetix.android.forms.presentation.events;

public class RefreshDraftsEvent {
}
