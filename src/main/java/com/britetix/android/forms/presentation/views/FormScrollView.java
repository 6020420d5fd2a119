/*
 * A ScrollView whose touch handling can be turned off: while scrollable is false, each touch that
 * reaches it is reported as unhandled and goes to neither the scroll logic nor its children.
 */
package com.britetix.android.forms.presentation.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class FormScrollView extends ScrollView {

	public boolean scrollable = true;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (!scrollable) {
			// Returning false at dispatch drops the whole gesture for this view and everything
			// inside it.
			return scrollable;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!scrollable) {
			return scrollable;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			if (!scrollable) {
				return scrollable;
			}
		}
		return super.onTouchEvent(ev);
	}

	public FormScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FormScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public FormScrollView(Context context) {
		super(context);
	}

	public void setScrollingEnabled(final boolean scrollable){
		this.scrollable = scrollable;
	}

	public boolean isScrollable(){
		return scrollable;
	}
}
