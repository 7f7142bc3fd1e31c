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
}
