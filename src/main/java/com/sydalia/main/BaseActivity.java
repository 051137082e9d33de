package com.sydalia.main;

import android.app.Activity;
import android.view.MotionEvent;

public class BaseActivity extends Activity {

	/**
	 * The plain Activity dispatch, for subclasses that override dispatchTouchEvent.
	 */
	public boolean dispatchTouchEventDoNothing(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}
}
