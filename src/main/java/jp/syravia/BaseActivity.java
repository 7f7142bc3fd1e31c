package jp.syravia;

import android.app.Activity;

/**
 * Base of every activity of the app. Its subclasses use only android.app.Activity's members.
 */
public class BaseActivity extends Activity {
}
