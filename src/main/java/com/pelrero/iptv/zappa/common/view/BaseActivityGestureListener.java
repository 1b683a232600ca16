package com.pelrero.iptv.zappa.common.view;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A horizontal fling opens the screen that lies on the side the finger comes from: moving right
 * opens the one to the left, moving left the one to the right. A confirmed single tap is handed
 * to the activity.
 */
public class BaseActivityGestureListener extends GestureDetector.SimpleOnGestureListener {
	private static final int MIN_DISTANCE = 100;
	private static final int MIN_VELOCITY = 200;

	private BaseActivity activity;

	public BaseActivityGestureListener(BaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (e1 == null) {
			return false;
		}
		float dx = e2.getX() - e1.getX();
		float dy = e2.getY() - e1.getY();
		if (Math.abs(dx) < MIN_DISTANCE || Math.abs(dx) < Math.abs(dy) || Math.abs(velocityX) < MIN_VELOCITY) {
			return false;
		}
		return dx > 0 ? activity.openActivityToLeft() : activity.openActivityToRight();
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return activity.onSingleTapConfirmed();
	}
}
