/*
 * Event type with no data; its class alone identifies it to subscribers.
 */
package com.britetix.android.forms.presentation.events;

public class DispatchNotificationEvent {
}
