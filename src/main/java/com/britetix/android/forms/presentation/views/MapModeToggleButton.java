/*
 * A FrameLayout with no behavior of its own. Its constructors only pass the context, attributes
 * and default style on to the parent.
 */
package com.britetix.android.forms.presentation.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapModeToggleButton extends FrameLayout
{
  public MapModeToggleButton(Context context)
  {
    super(context);
  }

  public MapModeToggleButton(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public MapModeToggleButton(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
  }
}
