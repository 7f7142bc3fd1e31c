/*
 * Robolectric tests of the address screen. Its views are found by the numeric ids 1 (back), 2
 * (filter dialog) and 3 (result list). The first test narrows 74 addresses to one area through the
 * dialog, picks one, and checks that Globals then holds its centre and name, that the chosen spot
 * is cleared, and that the screen finishes.
 */
package jp.syravia.kodairabousai;

import android.app.AlertDialog;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddressActivityTest {

    @Test
    public void filtersByNameAndPicksAnAddress() {
        // A spot id and name are set first so the test can prove that picking an address empties
        // them.
        Globals globals = (Globals) RuntimeEnvironment.getApplication();
        globals.searchSpotId = "3";
        globals.searchSpotName = "spot";
        AddressActivity address = Robolectric.buildActivity(AddressActivity.class).setup().get();
        // All 74 addresses are listed at the start, the same count as the すべて search in
        // DataControllersTest.
        assertEquals(74, ((ListView) address.findViewById(3)).getAdapter().getCount());

        address.findViewById(2).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(22, dialog.getListView().getAdapter().getCount());
        assertEquals("学園東町", dialog.getListView().getAdapter().getItem(6));
        shadowOf(dialog).clickOnItem(6);
        ListView list = address.findViewById(3);
        // Choosing 学園東町 keeps the area itself plus its three 丁目 entries, in that order.
        assertEquals(List.of("学園東町", "学園東町一丁目", "学園東町二丁目", "学園東町三丁目"), SearchActivityTest.names(list));

        // Position 2 is 学園東町二丁目, and its coordinates become the map centre.
        list.performItemClick(null, 2, 2);
        assertEquals(35.724160, globals.center_latitude, 1e-9);
        assertEquals(139.485517, globals.center_longitude, 1e-9);
        assertEquals("学園東町二丁目", globals.addressName);
        assertEquals("", globals.searchSpotId);
        assertEquals("", globals.searchSpotName);
        assertTrue(address.isFinishing());
    }

    @Test
    public void backCloses() {
        AddressActivity address = Robolectric.buildActivity(AddressActivity.class).setup().get();
        address.findViewById(1).performClick();
        assertTrue(address.isFinishing());
    }
}
