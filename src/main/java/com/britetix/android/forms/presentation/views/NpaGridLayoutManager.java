package com.britetix.android.forms.presentation.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;

// Predictive Animations Must Be Disabled
public class NpaGridLayoutManager extends GridLayoutManager
{
  /**
   * Creates a vertical GridLayoutManager
   *
   * @param context   Current context, will be used to access resources.
   * @param spanCount The number of columns in the grid
   */
  public NpaGridLayoutManager(final Context context, final int spanCount)
  {
    super(context, spanCount);
  }

  /**
   * @param context           Current context, will be used to access resources.
   * @param spanCount         The number of columns or rows in the grid
   * @param orientation       Layout orientation. Should be {@link #HORIZONTAL} or {@link #VERTICAL}.
   * @param reverseLayout     When set to true, layouts from end to start.
   */
  public NpaGridLayoutManager(final Context context, final int spanCount, final int orientation, final boolean reverseLayout)
  {
    super(context, spanCount, orientation, reverseLayout);
  }

  /**
   * @param context      Current context, will be used to access resources.
   * @param attrs        Attrs passed to the layout.
   * @param defStyleAttr Style attribute for the layout.
   * @param defStyleRes  Style for the layout.
   */
  public NpaGridLayoutManager(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes)
  {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  /**
   * With predictive animations off, RecyclerView skips the pre-layout pass that places items at
   * their old positions. Item changes are then animated only from the final layout.
   */
  @Override
  public boolean supportsPredictiveItemAnimations()
  {
    return false;
  }
}
