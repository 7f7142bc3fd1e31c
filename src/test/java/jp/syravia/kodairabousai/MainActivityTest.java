/*
 * Robolectric tests for the main menu. Each test builds a fresh MainActivity through start(),
 * presses a button with the Touch helpers, and checks the Intent that comes back: its target
 * class, extras, action, data, MIME type and flags. The later tests follow the location permission
 * flow. Without the grant, start-up shows a dialog, and its positive button requests permission
 * with code 3000. A granted result loads spots into globals.markerCtrl without a new dialog, while
 * denied or empty results bring toasts. grantLocation changes the shadow application's
 * permissions, so tests call it before the check they want it to affect.
 */
package jp.syravia.kodairabousai;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * setup() runs create, start and resume, so each test gets a new, resumed instance; only state
     * held by the application carries over.
     */
    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Both fine and coarse location are granted together, so any check for either one passes after
     * this call.
     */
    private static void grantLocation() {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Test
    public void mapButtonStartsMap() {
        // Comparing the component's class name checks which activity the button targets without
        // starting it.
        Intent intent = Touch.upStarts(start(), R.id.button_start_map);
        assertEquals(MapActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void pdfButtonsStartViewerWithTitleAndFile() {
        MainActivity activity = start();
        Intent first = Touch.upStarts(activity, R.id.button_pdf);
        assertEquals(PdfviewActivity.class.getName(), first.getComponent().getClassName());
        // TITLE must be the string resource for the screen, and PDF is an asset-relative path that
        // the viewer receives unchanged.
        assertEquals(activity.getString(R.string.title_activity_hazardmap), first.getStringExtra("TITLE"));
        assertEquals("pdf/hazardmap-2024.pdf", first.getStringExtra("PDF"));
        Intent second = Touch.upStarts(activity, R.id.button_pdf2);
        assertEquals(activity.getString(R.string.title_activity_hazardmap2), second.getStringExtra("TITLE"));
        assertEquals("pdf/0729_kodaira_shinsui_A1_220.pdf", second.getStringExtra("PDF"));
    }

    @Test
    public void guideMenuOpensEachGuide() {
        Intent intent = Touch.upStarts(start(), R.id.button_start_info);
        assertEquals(GuideActivity.class.getName(), intent.getComponent().getClassName());

        // Building GuideActivity from the captured Intent reproduces the way the menu opened it.
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, intent).setup().get();
        // buttons and guides are parallel arrays, so the button at index i must start the guide
        // class at index i; reordering one array without the other breaks the test.
        int[] buttons = {R.id.button_start_zishin, R.id.button_start_kasai, R.id.button_start_fusuidai, R.id.button_start_all};
        Class<?>[] guides = {Guide1Activity.class, Guide2Activity.class, Guide3Activity.class, Guide4Activity.class};
        for (int i = 0; i < buttons.length; i++) {
            assertEquals(guides[i].getName(), Touch.upStarts(guide, buttons[i]).getComponent().getClassName());
        }
        // The back button finishes the guide instead of starting anything, so the check is
        // isFinishing rather than a started Intent.
        Touch.up(guide.findViewById(R.id.button_back));
        assertTrue(guide.isFinishing());
    }

    @Test
    public void actsOnlyWhenTheFingerLifts() {
        MainActivity activity = start();
        // A lone ACTION_DOWN at (1, 1) must start nothing; only the full touch through
        // Touch.upStarts does, which shows the button acts on lift.
        activity.findViewById(R.id.button_start_about).dispatchTouchEvent(
                android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertNull(shadowOf(activity).getNextStartedActivity());
        Intent intent = Touch.upStarts(activity, R.id.button_start_about);
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void linkButtonsViewTheirAddresses() {
        MainActivity activity = start();
        // Each row pairs a view id, kept as text so it fits the String array, with the address its
        // ACTION_VIEW Intent must carry; the loop parses the id back with Integer.parseInt.
        String[][] links = {
                {"" + R.id.imagebutton_twitter, "https://mobile.twitter.com/kodaira_tokyo"},
                {"" + R.id.imagebutton_city, "https://www.city.kodaira.tokyo.jp/"},
                {"" + R.id.imagebutton_tokyobosaimap, "https://map.bosai.metro.tokyo.lg.jp/"},
        };
        for (String[] link : links) {
            Intent intent = Touch.upStarts(activity, Integer.parseInt(link[0]));
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(link[1], intent.getDataString());
        }
        // The card button goes through a chooser. The real Intent is the chooser's EXTRA_INTENT,
        // which must be a PDF view of the named file with FLAG_ACTIVITY_NO_HISTORY set.
        Intent chooser = Touch.upStarts(activity, R.id.imagebutton_hinanshacard);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent card = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, card.getAction());
        assertEquals("application/pdf", card.getType());
        assertTrue(card.getDataString().endsWith("att_0000037.pdf"));
        assertTrue((card.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
    }

    @Test
    public void locationDialogRequestsAndGrantLoopsBack() {
        MainActivity activity = start();
        // Location is not granted here, so starting the activity must leave an alert dialog
        // showing with the location title.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals("位置情報", shadowOf(dialog).getTitle().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted, so the permission request exists
        // before its code is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(3000,
                shadowOf(activity).getLastRequestedPermission().requestCode);

        // A grant goes back through checkPermission: nothing is missing, so no new dialog, and the
        // spots load.
        assertEquals(0, activity.globals.markerCtrl.getSpotCount());
        // The grant is set on the shadow before the result is delivered, so the permission check
        // that the result leads back to finds nothing missing.
        grantLocation();
        // Clearing the first dialog means a null latest dialog afterwards proves that no second
        // one was shown.
        ShadowAlertDialog.reset();
        activity.onRequestPermissionsResult(3000, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(ShadowToast.getLatestToast());
        assertTrue(activity.globals.markerCtrl.getSpotCount() > 0);
    }

    @Test
    public void deniedOrEmptyResultAsksAgainByToast() {
        MainActivity activity = start();
        // Empty result arrays for code 3000 count as not granted and bring the location toast; a
        // storage denial under code 1000 brings the storage toast instead.
        activity.onRequestPermissionsResult(3000, new String[0], new int[0]);
        assertEquals("位置情報のパーミッションを付与してください", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(1000, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("ストレージのパーミッションを付与してください", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void grantedLocationLoadsSpotsWithoutADialog() {
        // Granting before start() lets the first permission check pass, so no dialog should stay
        // up and spots load during start-up.
        grantLocation();
        MainActivity activity = start();
        // The assertion passes either when no dialog was made or when the latest one is not
        // showing.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(activity.globals.markerCtrl.getSpotCount() > 0);
    }
}
