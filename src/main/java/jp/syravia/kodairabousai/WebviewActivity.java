/*
 * Shows the URL passed in the launching intent in the layout's WebView, with the intent's TITLE as
 * the window title. Zoom controls and JavaScript are turned on, and for the legend and
 * instructions titles the page is fitted to the screen width. Each time it is created it also
 * resets the center coordinates and the address and search-spot fields held in Globals.
 */
package jp.syravia.kodairabousai;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import jp.syravia.BaseActivity;

/*
 * WebViewを表示するアクティビティです。
 */
public class WebviewActivity extends BaseActivity {

    /** WebViewオブジェクト */
    WebView webView;

    /**
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        RelativeLayout rl = (RelativeLayout)findViewById(R.id.RelativeLayout6);
		final Context context = rl.getContext();

        // インテントを取得
        Intent intent = getIntent();
        // Both extras come from the starting intent; TITLE is compared with equals below, so it
        // must be present.
        final String TITLE = intent.getStringExtra("TITLE");
        String URL = intent.getStringExtra("URL");

        // タイトル設定
        setTitle(TITLE);

        Button button_back = (Button)findViewById(R.id.button_back);
        button_back.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Finishing on ACTION_UP closes the screen when the finger lifts; returning false
                // leaves the touch to the button's normal handling as well.
                if(event.getAction() == MotionEvent.ACTION_UP)
                {
                    finish();
                }
                return false;
            }
        });

        // WebViewオブジェクトを取得
        webView = (WebView)findViewById(R.id.webView1);
        webView.loadUrl(URL);

		webView.getSettings().setBuiltInZoomControls(true);

		//凡例と操作方法
		if(TITLE.equals("凡例") || TITLE.equals("操作方法"))
		{
			// A wide viewport with overview mode scales these pages to fit the screen width when
			// first shown.
			webView.setVerticalScrollbarOverlay(true);
			webView.getSettings().setUseWideViewPort(true);
			webView.getSettings().setLoadWithOverviewMode(true);

		}
        // WebViewの設定
        WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);

		Globals globals = (Globals)this.getApplication();

		//中心座標をクリア
		globals.center_latitude = 0;
	    globals.center_longitude = 0;

		// 各種フラグクリア
		globals.addressName = "";
		globals.searchSpotId = "";
		globals.searchSpotName = "";

    }

}
