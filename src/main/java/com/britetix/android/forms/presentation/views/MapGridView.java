/*
 * Draws a grid of numColumns by numRows cells over a background color, with lines only between
 * cells and none along the edges. The cell size comes from the view size by integer division. It
 * is recomputed, and a redraw requested, whenever the column count, the row count or the view size
 * changes. The defaults are five columns and three rows.
 */
package com.britetix.android.forms.presentation.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.britetix.android.forms.R;

/**
 * Custom drawable view that displays a grid.
 */
public class MapGridView extends View
{

  public int numColumns;
  public int numRows;
  public int cellWidth;
  public int cellHeight;
  public Paint linePaint = new Paint();

  public MapGridView(Context context)
  {
    this(context, null);
  }

  public MapGridView(Context context, final AttributeSet attrs)
  {
    super(context, attrs);

    linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
    linePaint.setColor(ContextCompat.getColor(getContext(), R.color.location_grid_line_color));

    // These setters run before layout, while getWidth() is still 0, so the cell sizes stay 0 until
    // onSizeChanged recomputes them.
    setNumColumns(5);
    setNumRows(3);
  }

  public final void calculateDimensions()
  {
    // A count below one leaves the old cell sizes as they were and also avoids dividing by zero.
    if ((numColumns < 1) || (numRows < 1))
    { // GUARD
      return;
    }

    // Integer division puts any remainder in the last cell. For example, a width of 1000 with 3
    // columns gives cellWidth 333, lines at 333 and 666, and a last column 334 wide.
    cellWidth = getWidth() / numColumns;
    cellHeight = getHeight() / numRows;

    invalidate();
  }

  public int getNumColumns()
  {
    return numColumns;
  }

  public int getNumRows()
  {
    return numRows;
  }

  @Override
  public void onDraw(Canvas canvas)
  {
    canvas.drawColor(ContextCompat.getColor(getContext(), R.color.location_grid_background_color));

    // Only zero is checked here. A negative count still draws no lines, because both loops start
    // at 1.
    if ((numColumns == 0) || (numRows == 0))
    {
      return;
    }

    int width = getWidth();
    int height = getHeight();

    // Draw vertical lines between each column
    for (int columnIdx = 1; columnIdx < numColumns; columnIdx++)
    {
      int x = columnIdx*cellWidth;
      canvas.drawLine(x, 0, x, height, linePaint);
    }
    // Draw horizontal grid lines between each row
    for (int rowIdx = 1; rowIdx < numRows; rowIdx++)
    {
      int y = rowIdx*cellHeight;
      canvas.drawLine(0, y, width, y, linePaint);
    }
  }

  @Override
  public void onSizeChanged(final int w, final int h, final int oldw, final int oldh)
  {
    super.onSizeChanged(w, h, oldw, oldh);
    calculateDimensions();
  }

  public void setNumColumns(int numColumns)
  {
    this.numColumns = numColumns;
    calculateDimensions();
  }

  public void setNumRows(int numRows)
  {
    this.numRows = numRows;
    calculateDimensions();
  }
}
