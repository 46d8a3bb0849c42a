package com.pritano.android.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager for zoomable photo pages. Its own OnPageChangeListener is the one page indicators and
 * screens implement; setOnPageChangeListener accepts it as a ViewPager listener.
 */
public class CupViewPager extends ViewPager {

	public interface OnPageChangeListener extends ViewPager.OnPageChangeListener {
	}

	public CupViewPager(Context context) {
		super(context);
	}

	public CupViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * A pinch on a zoomed photo can leave the pager tracking a pointer that is already up, which
	 * makes ViewPager throw; such an event is simply not intercepted.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
