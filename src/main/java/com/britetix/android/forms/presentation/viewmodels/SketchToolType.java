/*
 * Tools that SketchToolsModel pairs with an icon: Eraser and BigPen.
 */
package com.britetix.android.forms.presentation.viewmodels;

public enum SketchToolType {
  Eraser,
  BigPen

}
