/*
 * Robolectric tests of the about screen and of WebviewActivity. The first test checks the app-name
 * text and that each of the five buttons starts WebviewActivity with a TITLE extra and an asset
 * URL. The second opens a page directly and checks that it is loaded with JavaScript on, that the
 * chosen spot, centre and address in Globals are cleared, and that every page ships in the assets.
 * The third checks which pages get a wide viewport.
 */
package jp.syravia.kodairabousai;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void aboutShowsVersionAndOpensEachPage() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The expected text is the app name with the version in brackets, so changing either
        // breaks this assertion.
        assertEquals("小平市防災マップ (1.0)", ((TextView) about.findViewById(R.id.text_about_app_name)).getText().toString());
        Object[][] pages = {
                {R.id.button_start_help, "操作方法", "kodaira/help/help.html"},
                {R.id.button_start_legend, "凡例", "kodaira/legend.html"},
                {R.id.button_start_link, "リンク集", "kodaira/link.html"},
                {R.id.button_start_agreement, "ご利用にあたって", "kodaira/agreement.html"},
                {R.id.button_start_license, "ライセンス情報", "kodaira/license.html"},
        };
        for (Object[] page : pages) {
            Intent intent = Touch.upStarts(about, (Integer) page[0]);
            assertEquals(WebviewActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(page[1], intent.getStringExtra("TITLE"));
            assertEquals("file:///android_asset/" + page[2], intent.getStringExtra("URL"));
        }
        // Touching back must finish the about screen.
        Touch.up(about.findViewById(R.id.button_back));
        assertTrue(about.isFinishing());
    }

    private static WebviewActivity open(String title, String page) {
        Intent intent = new Intent().putExtra("TITLE", title).putExtra("URL", "file:///android_asset/kodaira/" + page);
        return Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
    }

    @Test
    public void pageLoadsWithTitleAndClearsTheChosenSpot() throws Exception {
        // The application object is the app's Globals, so the activity sees the fields set here.
        // Each field gets a non-empty value first, so the checks below prove that opening a page
        // cleared it.
        Globals globals = (Globals) org.robolectric.RuntimeEnvironment.getApplication();
        globals.center_latitude = 35.7;
        globals.center_longitude = 139.4;
        globals.searchSpotId = "1";
        globals.searchSpotName = "sample";
        globals.addressName = "address";
        WebviewActivity web = open("ライセンス情報", "license.html");
        assertEquals("ライセンス情報", web.getTitle().toString());
        WebView view = web.findViewById(R.id.webView1);
        assertEquals("file:///android_asset/kodaira/license.html", shadowOf(view).getLastLoadedUrl());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        // Opening any page zeroes the centre and empties the spot id, the spot name and the
        // address name.
        assertEquals(0.0, globals.center_latitude, 0);
        assertEquals(0.0, globals.center_longitude, 0);
        assertEquals("", globals.searchSpotId);
        assertEquals("", globals.searchSpotName);
        assertEquals("", globals.addressName);
        // Every page named by About ships in the assets.
        for (String page : new String[]{"help/help.html", "legend.html", "link.html", "agreement.html", "license.html"}) {
            // open throws when an asset is missing, which fails the test. The stream is closed at
            // once because only its presence matters.
            web.getAssets().open("kodaira/" + page).close();
        }
        Touch.up(web.findViewById(R.id.button_back));
        assertTrue(web.isFinishing());
    }

    @Test
    public void onlyLegendAndHelpAreFittedToWidth() {
        // Legend and help are expected to have a wide viewport; link stands for the pages that
        // must not.
        assertTrue(((WebView) open("凡例", "legend.html").findViewById(R.id.webView1)).getSettings().getUseWideViewPort());
        assertTrue(((WebView) open("操作方法", "help/help.html").findViewById(R.id.webView1)).getSettings().getUseWideViewPort());
        assertFalse(((WebView) open("リンク集", "link.html").findViewById(R.id.webView1)).getSettings().getUseWideViewPort());
    }
}
