/*
 * Plain JUnit tests of MarkerDataController (loading, keyword and category search, nearest
 * evacuation place, distance sort) and of AddressDataController's search over its bundled
 * addresses. row builds the JSON rows, load feeds them to loadJson, and ids turns results into id
 * lists for compact comparison.
 */
package jp.syravia.kodairabousai;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The rules of the spot and address searches. */
public class DataControllersTest {

    /**
     * Builds one JSON array of strings: id, name, a fixed address, eighteen flag columns numbered
     * 3 to 20 with "1" only at column flag, then longitude and latitude. For example,
     * row("1","a",3,139.47,35.73) gives ["1","a","addr","1","0",…,"0","139.47","35.73"]. A flag
     * outside 3 to 20 leaves every column "0".
     */
    private static String row(String id, String name, int flag, double lon, double lat) {
        StringBuilder row = new StringBuilder("[\"" + id + "\",\"" + name + "\",\"addr\"");
        for (int i = 3; i <= 20; i++) row.append(",\"").append(i == flag ? "1" : "0").append('"');
        return row.append(",\"").append(lon).append("\",\"").append(lat).append("\"]").toString();
    }

    private static MarkerDataController load(String... rows) {
        MarkerDataController ctrl = new MarkerDataController();
        ctrl.loadJson(new ByteArrayInputStream(("[" + String.join(",\n", rows) + "]").getBytes(StandardCharsets.UTF_8)));
        return ctrl;
    }

    private static List<String> ids(List<SpotMarker> spots) {
        List<String> ids = new ArrayList<>();
        for (SpotMarker spot : spots) ids.add(spot.id);
        return ids;
    }

    @Test
    public void badRowEndsTheLoadKeepingEarlierRows() {
        // Replacing "1" with "yes" makes a flag column unreadable. Loading stops at this row, so
        // row 4 after it is lost while rows 1 and 2 stay.
        String bad = row("3", "bad", 4, 139.47, 35.73).replace("\"1\"", "\"yes\"");
        MarkerDataController ctrl = load(row("1", "a", 3, 139.47, 35.73), row("2", "b", 19, 139.47, 35.73), bad,
                row("4", "d", 3, 139.47, 35.73));
        assertEquals(List.of("1", "2"), ids(ctrl.getSpot()));
    }

    @Test
    public void searchMatchesKeywordWithinCategory() {
        // flag 3 large-scale area (item 1), 17 police station (item 7), 19 hospital (item 9), 7 PA system (no item)
        MarkerDataController ctrl = load(row("1", "north park", 3, 139.47, 35.73), row("2", "north police", 17, 139.47, 35.73),
                row("3", "south hospital", 19, 139.47, 35.73), row("4", "north speaker", 7, 139.47, 35.73));
        // Item 0 matches every category that has a search item, so the PA system at flag 7 is left
        // out. Item 7 narrows to the police station. An empty keyword with item 9 returns the
        // hospital. Matching is case-sensitive, so North finds nothing.
        assertEquals(List.of("1", "2"), ids(ctrl.getSearchSpot("north", 0)));
        assertEquals(List.of("2"), ids(ctrl.getSearchSpot("north", 7)));
        assertEquals(List.of("3"), ids(ctrl.getSearchSpot("", 9)));
        assertEquals(List.of(), ids(ctrl.getSearchSpot("North", 0)));
    }

    @Test
    public void nearSpotIsTheNearestEvacuationPlaceOnly() {
        // The hospital (19) stands on the point, the temporary area (4) further, the refuge (5) furthest.
        MarkerDataController ctrl = load(row("h", "hospital", 19, 139.4700, 35.7300), row("far", "refuge", 5, 139.4900, 35.7300),
                row("near", "temporary", 4, 139.4750, 35.7300));
        // The hospital at distance zero is skipped because it is not an evacuation place. The
        // temporary area 0.005 degrees east beats the refuge 0.02 degrees east. With no evacuation
        // place loaded, the result is null.
        assertEquals("near", ctrl.getNearSpot(35.7300, 139.4700).id);
        assertNull(load(row("h", "hospital", 19, 139.47, 35.73)).getNearSpot(35.73, 139.47));
    }

    @Test
    public void aroundSpotsAreOrderedByDistance() {
        MarkerDataController ctrl = load(row("c", "c", 19, 139.50, 35.73), row("a", "a", 7, 139.471, 35.73),
                row("b", "b", 3, 139.48, 35.73));
        List<SpotMarker> around = ctrl.getAroundSortSpot(35.73, 139.47);
        // Spots of any flag come back nearest first: a is 0.001 degrees east, b is 0.01 and c is
        // 0.03, whatever the load order. Their distance fields rise strictly.
        assertEquals(List.of("a", "b", "c"), ids(around));
        assertEquals(true, around.get(0).distance < around.get(1).distance && around.get(1).distance < around.get(2).distance);
    }

    @Test
    public void addressSearchMatchesPrefixAndAllListsEverything() {
        AddressDataController ctrl = new AddressDataController();
        ctrl.initialize();
        // すべて lists all 74 addresses. 小川町 gives its two 丁目 entries and 花小金井 gives eleven, while
        // 一丁目, which appears only after an area name, gives none.
        assertEquals(74, ctrl.getSearchAddress("すべて").size());
        List<String> names = new ArrayList<>();
        for (AddressData data : ctrl.getSearchAddress("小川町")) names.add(data.oazachomokuname);
        assertEquals(List.of("小川町一丁目", "小川町二丁目"), names);
        assertEquals(11, ctrl.getSearchAddress("花小金井").size());
        assertEquals(0, ctrl.getSearchAddress("一丁目").size());
    }
}
