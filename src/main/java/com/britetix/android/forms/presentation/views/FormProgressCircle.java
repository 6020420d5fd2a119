/*
 * Draws a circular progress indicator in three layers: a full circle in the ring paint, a filled
 * pie wedge that starts at startAngle and sweeps angle degrees, and a smaller circle painted over
 * the middle so the wedge shows only as a band barWidth thick. onMeasure fits the circle into the
 * smaller measured side and fills in the center, radii and arc bounds that onDraw reads. The
 * constructor reads the bar width and three colors from styled attributes. Angle, progress and
 * percent are kept in step: setAngle derives the progress and setProgress derives the angle, with
 * CALLED_FROM_ANGLE stopping them from calling each other back and forth. A change in progress
 * notifies the listener and redraws.
 */
package com.britetix.android.forms.presentation.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorInt;

import com.britetix.android.forms.R;

public class FormProgressCircle extends View {
	
	public int progress;
	public int barWidth;
	public int width;
	public int height;
	public int angle = 0;
	/**
	 * Canvas angles start at 3 o'clock and grow clockwise, so 270 starts the wedge at 12 o'clock.
	 */
	public int startAngle = 270;
	public int progressPercent;
	public float cx;
	public float cy;
	public int maxProgress = 100;
	public OnSeekChangeListener mListener;
	public float outerRadius,innerRadius,adjustmentFactor = 3.0F;
	public float left,right,top,bottom;
	public Paint circleColor;
	public Paint innerColor;
	public Paint circleRing;
	/**
	 * True only while setAngle calls setProgress, so setProgress keeps the new progress without
	 * turning it back into an angle and re-entering setAngle.
	 */
	public boolean CALLED_FROM_ANGLE = false;
	public RectF rect = new RectF();

	public FormProgressCircle(Context context) {
	    this(context, null);
	}

	@SuppressWarnings("unused")
	public float getAdjustmentFactor() {
	    return adjustmentFactor;
	}

	@SuppressWarnings("unused")
	public int getAngle() {
	    return angle;
	}

	@SuppressWarnings("unused")
	public int getBarWidth() {
	    return barWidth;
	}

	@SuppressWarnings("unused")
	public int getMaxProgress() {
	    return maxProgress;
	}

	@SuppressWarnings("unused")
	public int getProgress() {
	    return progress;
	}

	@SuppressWarnings("unused")
	public int getProgressPercent() {
	    return progressPercent;
	}

	@SuppressWarnings("unused")
	public OnSeekChangeListener getSeekBarChangeListener() {
	    return mListener;
	}

	@Override
	public void onDraw(Canvas canvas) {
	    // Order matters: the wedge is painted over the full circle, then the inner circle covers
	    // the wedge's center; drawArc with useCenter true draws a filled slice.
	    canvas.drawCircle(cx,cy,outerRadius,circleRing);
	    canvas.drawArc(rect,startAngle,angle,true,circleColor);
	    canvas.drawCircle(cx, cy, innerRadius, innerColor);
	    super.onDraw(canvas);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    width = getMeasuredWidth();
	    height = getMeasuredHeight();

	    if (width == 0 && height == 0) {
	        width = getMeasuredWidth();
	        height = getMeasuredHeight();
	    }

	    // For a 300 x 200 view with barWidth 10: size 200, cx 150, cy 100, outer radius 100, inner
	    // radius 90, and rect spans 50,0 to 250,200. The halves use int division, so an odd side
	    // of 301 gives 150.
	    int size = (width > height) ? height : width;

	    cx = width/2;
	    cy = height/2;
	    outerRadius = (size/2);
	    innerRadius = outerRadius - barWidth;

	    left = cx - outerRadius;
	    right = cx + outerRadius;
	    top = cy - outerRadius;
	    bottom = cy + outerRadius;

	    rect.set(left,top,right,bottom);
	}

	@SuppressWarnings("unused")
	public void setAdjustmentFactor(float adjustmentFactor) {
	    this.adjustmentFactor = adjustmentFactor;
	}

	public void setAngle(int angle) {
	    this.angle = angle;
	    // Angle 90 gives percent 25; with maxProgress 100 the progress becomes 25, and with
	    // maxProgress 40 it becomes 10.
	    float percent = (this.angle / 360.0F) * 100.0F;
	    float p = (percent / 100.0F) * getMaxProgress();

	    setProgressPercent(Math.round(percent));
	    CALLED_FROM_ANGLE = true;
	    setProgress(Math.round(p));
	    CALLED_FROM_ANGLE = false;
	    invalidate();
	}


	/**
	 * innerRadius picks up the new width only at the next onMeasure, and the paints keep the
	 * stroke width set in the constructor.
	 */
	public void setBarWidth(int barWidth) {
	    this.barWidth = barWidth;
	}

	/**
	 * Recolors circleColor, which is the wedge paint and the same paint that setProgressColor
	 * changes, and then requests a redraw.
	 */
	public void setCircleRingColor(@ColorInt int color) {
		this.circleColor.setColor(color);
		invalidate();
	}

	/**
	 * No invalidate here or in setProgressColor and setRingBackgroundColor, so the new color shows
	 * at the next redraw.
	 */
	public void setInnerCircleColor(int color) {
	    this.innerColor.setColor(color);
	}

	public void setMaxProgress(int maxProgress) {
	    this.maxProgress = maxProgress;
	}

	public void setProgress(int progress) {
	    // Setting the current value again does nothing: there is no listener call and no redraw.
	    if(this.progress != progress) {
	        this.progress = progress;

	        if(!CALLED_FROM_ANGLE) {
	            // Integer math: progress 25 of 100 gives 90 degrees, and 1 of 7 gives 51. A
	            // maxProgress of zero makes this division throw ArithmeticException.
	            int progressAngle = (360 * this.progress) / getMaxProgress();
	            setAngle(progressAngle);
	            // setAngle already stored a percent derived from the angle; this replaces it with
	            // the progress value itself.
	            setProgressPercent(this.progress);
	        }

		    // The constructor installs a no-op listener, so this call needs no null check unless
		    // null was passed to setSeekBarChangeListener.
		    mListener.onProgressChange(this, getProgress());
	        CALLED_FROM_ANGLE = false;
	        invalidate();
	    }
	}

	public void setProgressColor(int color) {
	    this.circleColor.setColor(color);
	}

	public void setProgressPercent(int progressPercent) {
	    this.progressPercent = progressPercent;
	}

	@SuppressWarnings("unused")
	public void setRingBackgroundColor(int color) {
	    this.circleRing.setColor(color);
	}

	public void setSeekBarChangeListener(OnSeekChangeListener mListener) {
	    this.mListener = mListener;
	}

	public FormProgressCircle(Context context, AttributeSet attrs) {
	    this(context, attrs, 0);
	}

	public FormProgressCircle(Context context, AttributeSet attrs, int defStyleAttr) {
	    super(context, attrs, defStyleAttr);
	    // A no-op default, so setProgress can notify before any listener is set.
	    mListener = new OnSeekChangeListener() {
	        @Override
	        public void onProgressChange(FormProgressCircle view, int newProgress) {}
		};

		circleColor = new Paint();
		innerColor = new Paint();
		circleRing = new Paint();

		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FormProgressCircle, defStyleAttr, 0);

	    // The -1 marks a missing bar width, which falls back to 10 px.
	    barWidth = typedArray.getDimensionPixelSize(R.styleable.FormProgressCircle_fpc_barWidth, -1);

	    if(barWidth == -1) {
	        barWidth = 10;
	    }

		// A color of 0 counts as unset, so an attribute set explicitly to transparent also falls
		// back to the default.
		int color = typedArray.getColor(R.styleable.FormProgressCircle_fpc_circleColor, 0);
	    if(color == 0) {
	        circleColor.setColor(Color.parseColor("#ffffff"));
	    }
	    else {
	        circleColor.setColor(color);
	    }


	    color = typedArray.getColor(R.styleable.FormProgressCircle_fpc_innerColor, 0);
	    if(color == 0) {
	        innerColor.setColor(Color.parseColor("#ffffff"));
	    }
	    else {
	        innerColor.setColor(color);
	    }

	    color = typedArray.getColor(R.styleable.FormProgressCircle_fpc_ringColor, 0);
	    if(color == 0) {
	        circleRing.setColor(Color.parseColor("#1057cc"));
	    }
	    else {
	        circleRing.setColor(color);
	    }

	    circleColor.setAntiAlias(true);
	    innerColor.setAntiAlias(true);
	    circleRing.setAntiAlias(true);

	    circleColor.setStrokeWidth(barWidth);
	    innerColor.setStrokeWidth(barWidth);
	    circleRing.setStrokeWidth(barWidth);
	    // Filled, so the useCenter arc in onDraw paints a solid wedge.
	    circleColor.setStyle(Paint.Style.FILL);
	}

	public interface OnSeekChangeListener {
	    void onProgressChange(FormProgressCircle view, int newProgress);
	}

}
