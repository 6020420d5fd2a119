/*
 * Reports taps on a layout without taking touches away from its children. It watches each event as
 * it is dispatched and counts a press as a click when it is released within 1000 ms and never
 * moved more than 15 dp from where it went down. Every event is still passed on to the normal
 * dispatch.
 */
package com.britetix.android.forms.presentation.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.britetix.android.forms.presentation.listeners.OnFormClickedListener;

public class FormsLinearLayout extends LinearLayout {
	
	public FormsLinearLayout(Context context) {
		super(context);
	}

	public FormsLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FormsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public OnFormClickedListener formClickedListener;
	public long pressStartTime;
	public float pressedX;
	public float pressedY;
	public boolean stayedWithinClickDistance;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			pressStartTime = System.currentTimeMillis();
			pressedX = ev.getX();
			pressedY = ev.getY();
			stayedWithinClickDistance = true;
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			// Once a move passes 15 dp, the flag stays false until the next ACTION_DOWN, even if
			// the finger comes back.
			if (stayedWithinClickDistance) {
				float dx = pressedX - ev.getX();
				float dy = pressedY - ev.getY();
				// Dividing by density turns pixels into dp: at density 2, a 40 px move is 20 dp,
				// which is over 15, so the press no longer counts as a click.
				float distance = (float) Math.sqrt(dy * dy + dx * dx) / getResources().getDisplayMetrics().density;
				if (distance > 15) {
					stayedWithinClickDistance = false;
				}
			}
			break;
		}
		case MotionEvent.ACTION_UP: {
			long pressDuration = System.currentTimeMillis()
					- pressStartTime;
            boolean b = pressDuration < 1000 && stayedWithinClickDistance;
            if (b) {
				if (formClickedListener != null)
					formClickedListener.formClicked(this, ev);
			}
			break;
		}
		}
		return super.dispatchTouchEvent(ev);
	}

	public void setFormClickedListener(OnFormClickedListener formClickedListener) {
		this.formClickedListener = formClickedListener;
	}
}
