/*
 * Values a BooleanButtonModel can take, in ordinal order No, Yes, NoAnswer.
 */
package com.britetix.android.forms.presentation.viewmodels;

public enum BooleanButtonType {
  No,
  Yes,
  NoAnswer
}
