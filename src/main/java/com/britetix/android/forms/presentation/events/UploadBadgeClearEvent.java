/*
 * Event type with no data; subscribers match on its class only.
 */
package com.britetix.android.forms.presentation.events;

public class UploadBadgeClearEvent {
}
