/*
 * Catches the Back key before the input method sees it, once an activity has been registered
 * through the static setter. It tracks the initial key-down and, on the matching uncancelled
 * key-up, calls that activity's onBackPressed, consuming both events. Otherwise the event goes to
 * the default dispatch.
 */
package com.torvetor.utils;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

public class EditLayout extends RelativeLayout {
    /**
     * Static, so one registration applies to every instance until it is replaced. Null disables
     * the interception.
     */
    private static Activity mSearchActivity;
    private static final String TAG = "SearchLayout";

    public EditLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditLayout(Context context) {
        super(context);
    }
    public static void setSearchActivity(Activity activity) {
    	mSearchActivity = activity;
    }

	@Override
        public boolean dispatchKeyEventPreIme(KeyEvent event) {
            Log.d(TAG, "dispatchKeyEventPreIme(" + event + ")");
            if (mSearchActivity != null) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    KeyEvent.DispatcherState state = getKeyDispatcherState();
                    if (state != null) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN
                                && event.getRepeatCount() == 0) {
                            // Tracking the first down, with repeat count 0, is what lets
                            // isTracking match the later up; auto-repeats fall through.
                            state.startTracking(event, this);
                            return true;
                        } else if (event.getAction() == KeyEvent.ACTION_UP
                                && !event.isCanceled() && state.isTracking(event)) {
                        	mSearchActivity.onBackPressed();
                            return true;
                        }
                    }
                }
            }
            return super.dispatchKeyEventPreIme(event);
        }
}
