/*
 * Shows the app's about screen: it adds the installed version name to the app-name label, then
 * wires a back button and five buttons that each open WebviewActivity with a Japanese title and a
 * bundled HTML page passed as the "TITLE" and "URL" extras. Every button reacts on touch release
 * (ACTION_UP) and returns false, so the Button still gets the touch afterwards.
 */
package jp.syravia.kodairabousai;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import jp.syravia.BaseActivity;

public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_about);

		// バージョン名を表示する
		PackageManager pm = this.getPackageManager();

		try {
			PackageInfo packageInfo = pm.getPackageInfo(this.getPackageName(), PackageManager.GET_ACTIVITIES);
			int versionCode = packageInfo.versionCode;
			String versionName = packageInfo.versionName;

			TextView textView = (TextView) findViewById(R.id.text_about_app_name);
			// Appends to the text already set by the layout, e.g. a label "App" and version name
			// "X" become "App (X)".
			textView.setText(textView.getText() + " (" + versionName + ")");

		} catch (PackageManager.NameNotFoundException e) {
			// If the app's own package is not found, the label keeps its layout text and the
			// buttons below are still wired.
			e.printStackTrace();
		}

		((Button)findViewById(R.id.button_back)).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
	        	// Only the release ends the screen; the press and any move events in between are
	        	// ignored, so one tap finishes once.
	        	if (event.getAction() == MotionEvent.ACTION_UP) {
	        		finish();
	        	}
				// Returning false leaves the event unconsumed, so the Button still handles its
				// pressed state and click as usual.
				return false;
			}
		});

		((Button)findViewById(R.id.button_start_help)).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
	        	if (event.getAction() == MotionEvent.ACTION_UP) {

	        		Intent intent = new Intent(AboutActivity.this, WebviewActivity.class);
	        		intent.putExtra("TITLE", "操作方法");
	        		intent.putExtra("URL", "file:///android_asset/kodaira/help/help.html");
	        		startActivity(intent);

	        	}
				return false;
			}
		});

		((Button)findViewById(R.id.button_start_legend)).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
	        	if (event.getAction() == MotionEvent.ACTION_UP) {

	        		Intent intent = new Intent(AboutActivity.this, WebviewActivity.class);
	        		intent.putExtra("TITLE", "凡例");
	        		intent.putExtra("URL", "file:///android_asset/kodaira/legend.html");
	        		startActivity(intent);

	        	}
				return false;
			}
		});

		((Button)findViewById(R.id.button_start_link)).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
	        	if (event.getAction() == MotionEvent.ACTION_UP) {

	        		Intent intent = new Intent(AboutActivity.this, WebviewActivity.class);
	        		intent.putExtra("TITLE", "リンク集");
	        		intent.putExtra("URL", "file:///android_asset/kodaira/link.html");
	        		startActivity(intent);

	        	}
				return false;
			}
		});

		((Button)findViewById(R.id.button_start_agreement)).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
	        	if (event.getAction() == MotionEvent.ACTION_UP) {

	        		// Same pattern as the help button; only the title and asset page differ.
	        		Intent intent = new Intent(AboutActivity.this, WebviewActivity.class);
	        		intent.putExtra("TITLE", "ご利用にあたって");
	        		intent.putExtra("URL", "file:///android_asset/kodaira/agreement.html");
	        		startActivity(intent);

	        	}
				return false;
			}
		});

		((Button)findViewById(R.id.button_start_license)).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
	        	if (event.getAction() == MotionEvent.ACTION_UP) {

	        		Intent intent = new Intent(AboutActivity.this, WebviewActivity.class);
	        		intent.putExtra("TITLE", "ライセンス情報");
	        		intent.putExtra("URL", "file:///android_asset/kodaira/license.html");
	        		startActivity(intent);

	        	}
				return false;
			}
		});

	}

}
