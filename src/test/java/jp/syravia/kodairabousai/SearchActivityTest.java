/*
 * Robolectric tests for SearchActivity, which builds its views in code and so is reached through
 * view ids 1 (category button), 2 (back), 4 (keyword field) and 5 (result list). category opens
 * the category dialog, gathers its ImageButtons in tree order and taps one. keyword enters text
 * and fires the IME search action. names reads the labels of the listed items. The main test
 * combines category and keyword filters, picks a result and checks the fields it leaves in the
 * Globals application.
 */
package jp.syravia.kodairabousai;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // A result is either a SpotMarker, labelled by name, or an AddressData, labelled by
            // oazachomokuname.
            names.add(item instanceof SpotMarker ? ((SpotMarker) item).name : ((AddressData) item).oazachomokuname);
        }
        return names;
    }

    /**
     * Walks depth first and includes the root itself, so views come in layout order; category
     * relies on that order matching the dialog rows.
     */
    static void collect(View view, Class<?> type, List<View> into) {
        if (type.isInstance(view)) into.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, into);
        }
    }

    private static void keyword(SearchActivity search, String text) {
        EditText edit = search.findViewById(4);
        edit.setText(text);
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Opens 対象 and taps the icon of the given dialog row (rows in the coded order). */
    private static void category(SearchActivity search, int row) {
        search.findViewById(1).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<View> icons = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), ImageButton.class, icons);
        // Ten icons: nine categories plus すべて.
        assertEquals(10, icons.size());
        icons.get(row).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void searchesByCategoryAndKeywordAndPicksASpot() {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // With no filter yet, all 14 entries of the test data are listed.
        assertEquals(14, ((ListView) search.findViewById(5)).getAdapter().getCount());

        // Row 1 of the dialog is 広域避難場所; an empty keyword lists the whole category.
        category(search, 1);
        assertEquals("対象:広域避難場所", ((Button) search.findViewById(1)).getText().toString());
        // With an empty keyword, all 2 entries in the category are listed.
        assertEquals(2, ((ListView) search.findViewById(5)).getAdapter().getCount());

        // Row 0 is いっとき避難場所 (the item order of the dialog starts with it).
        category(search, 0);
        keyword(search, "南");
        // Only one いっとき避難場所 entry contains 南.
        assertEquals(List.of("サンプルいっとき避難場所 南広場"), names(search.findViewById(5)));

        // Row 9 is すべて; the keyword stays.
        category(search, 9);
        keyword(search, "交番");
        ListView list = search.findViewById(5);
        assertEquals(List.of("サンプル交番 駅前", "サンプル交番 西口"), names(list));

        // Position 1 is the second row, サンプル交番 西口.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Globals globals = (Globals) RuntimeEnvironment.getApplication();
        // Choosing a spot sets both the map centre and the target to its coordinates.
        assertEquals(35.722, globals.center_latitude, 1e-9);
        assertEquals(139.43, globals.center_longitude, 1e-9);
        assertEquals(35.722, globals.target_latitude, 1e-9);
        assertEquals(139.43, globals.target_longitude, 1e-9);
        assertEquals("13", globals.searchSpotId);
        assertEquals("サンプル交番 西口", globals.searchSpotName);
        // detailFlag stays false after a pick from the list.
        assertFalse(globals.detailFlag);
        assertTrue(search.isFinishing());
    }

    @Test
    public void dialogRowsShowTheirTexts() {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // Opens the dialog without choosing, so its row labels can be read.
        search.findViewById(1).performClick();
        List<View> texts = new ArrayList<>();
        collect(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), TextView.class, texts);
        List<String> shown = new ArrayList<>();
        for (View text : texts) shown.add(((TextView) text).getText().toString());
        assertTrue(shown.containsAll(List.of("いっとき避難場所", "広域避難場所", "避難所", "福祉避難所", "市役所",
                "消防署・出張所", "警察署", "交番・駐在所", "病院", "すべて")));
    }

    @Test
    public void backCloses() {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // View 2 is the back button, which finishes the activity.
        search.findViewById(2).performClick();
        assertTrue(search.isFinishing());
    }
}
