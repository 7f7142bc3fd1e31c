/*
 * Robolectric tests of the detail screen, opened with an ID extra that names a spot in the app's
 * data. Views are found by the numeric ids 2 (text), 3 (navigation), 4 (map) and 5 onward (one
 * icon per flag). The tests cover the text and icon order, the map button storing the spot in
 * Globals, navigation with and without the Maps package, navigation disabled offline, and
 * finishing on an unknown id or on back.
 */
package jp.syravia.kodairabousai;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

    private static DetailActivity open(String id) {
        return Robolectric.buildActivity(DetailActivity.class, new Intent().putExtra("ID", id)).setup().get();
    }

    private static Globals globals() {
        return (Globals) RuntimeEnvironment.getApplication();
    }

    @Test
    public void showsNameAddressAndFlagIconsInOrder() {
        DetailActivity detail = open("8");
        // The name and the address are shown as two labelled lines.
        assertEquals("名称：サンプル市役所\n所在地：小平市 サンプル町5-1", ((TextView) detail.findViewById(2)).getText().toString());
        // city_hall, provisions and the helicopter pad: shown in the coded order, not the data's.
        int[] icons = {R.drawable.l_city_hall, R.drawable.l_emergency_provisions_storage, R.drawable.l_temporary_heikcopter_landing_pad};
        for (int i = 0; i < icons.length; i++) {
            ImageView icon = detail.findViewById(5 + i);
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        // No view follows the last icon, so spot 8 shows exactly three.
        assertNull(detail.findViewById(5 + icons.length));
    }

    @Test
    public void mapButtonStoresTheSpotAndCloses() {
        DetailActivity detail = open("5");
        // The spot becomes both the centre and the target of the map, its id and name are kept,
        // and detailFlag is set before the screen finishes.
        detail.findViewById(4).performClick();
        assertEquals(35.728, globals().center_latitude, 1e-9);
        assertEquals(139.478, globals().center_longitude, 1e-9);
        assertEquals(35.728, globals().target_latitude, 1e-9);
        assertEquals(139.478, globals().target_longitude, 1e-9);
        assertEquals("5", globals().searchSpotId);
        assertEquals("サンプル避難所 第一小学校", globals().searchSpotName);
        assertTrue(globals().detailFlag);
        assertTrue(detail.isFinishing());
    }

    @Test
    public void navigationOpensMapsDirectionsWhenInstalled() {
        DetailActivity detail = open("9");
        detail.findViewById(3).performClick();
        // Without the Maps package installed, a touch only shows this toast and starts nothing.
        assertEquals("Googleマップナビがインストールされていません。", ShadowToast.getTextOfLatestToast());

        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        maps.applicationInfo = new android.content.pm.ApplicationInfo();
        maps.applicationInfo.packageName = maps.packageName;
        // Once the package is registered with the shadow package manager, the next touch starts
        // the directions activity.
        shadowOf(detail.getPackageManager()).installPackage(maps);
        globals().mLastLocation.setLatitude(35.7);
        globals().mLastLocation.setLongitude(139.45);
        detail.findViewById(3).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("com.google.android.maps.MapsActivity", intent.getComponent().getClassName());
        // The start point is the current location as Java prints the doubles, and the destination
        // has six decimals, so 35.731 becomes 35.731000. dirflg=w selects walking.
        assertEquals("http://maps.google.com/maps?dirflg=w&saddr=35.7,139.45(現在地)&daddr=35.731000,139.466000(目的地)",
                intent.getDataString());
    }

    @Test
    public void navigationIsDisabledWithoutNetwork() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection, and the navigation button is then disabled
        // when the screen opens.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(((Button) open("1").findViewById(3)).isEnabled());
    }

    @Test
    public void unknownIdAndBackClose() {
        // An id with no matching spot finishes the screen as soon as it opens.
        assertTrue(open("no such id").isFinishing());
        DetailActivity detail = open("1");
        Touch.up(detail.findViewById(R.id.button_back));
        assertTrue(detail.isFinishing());
    }
}
