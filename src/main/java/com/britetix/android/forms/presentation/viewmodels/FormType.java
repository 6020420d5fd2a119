/*
 * Kinds of list item; AllListModel stores one of these in formType.
 */
package com.britetix.android.forms.presentation.viewmodels;

public enum FormType {
  Template,
  Dispatch,
  Draft,
  Upload,
  All
}
