package jp.syravia.kodairabousai;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import static org.robolectric.Shadows.shadowOf;

/** Touches a view as a finger does, and reads what the activity started. */
final class Touch {
    private Touch() {
    }

    static void up(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    static Intent upStarts(Activity activity, int id) {
        up(activity.findViewById(id));
        return shadowOf(activity).getNextStartedActivity();
    }

    /** A horizontal swipe across the activity, from fromX to toX in the given milliseconds. */
    static void swipe(Activity activity, float fromX, float toX, float dy, long millis) {
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        for (int i = 1; i <= 4; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(0, millis * i / 5, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 5, 200 + dy * i / 5, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(0, millis, MotionEvent.ACTION_UP, toX, 200 + dy, 0));
    }
}
