/*
 * Robolectric tests that drive the map screen the way a user would. open() starts MainActivity,
 * takes the Intent its map button launches and builds MapActivity from it, recording each
 * controller in the static opened list so close() can take down any still alive after a test.
 * Helpers find things by position in the view tree: the MapView is child 0 of RelativeLayout1,
 * buttons are matched by numeric id among that layout's direct children, and overlays are looked
 * up by fixed index. settle and awaitColour alternate looper idling, drawing into a bitmap and
 * real sleeps so tile loaders on other threads can deliver. Tests read and set the Globals
 * application directly to reproduce what other screens leave behind, and native graphics with a
 * fixed dp screen size keep the pixel checks repeatable.
 */
package jp.syravia.kodairabousai;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.TilesOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class MapActivityTest {

    /**
     * The expected first centre of the disaster map, in degrees; some tests also store it in
     * Globals as the centre to reopen at.
     */
    static final double CENTRE_LAT = 35.728573, CENTRE_LON = 139.477448;

    /**
     * Static so that the static open() can add to it; close() empties it after every test, so
     * controllers never carry over into the next one.
     */
    private static final List<ActivityController<MapActivity>> opened = new ArrayList<>();

    @Before
    public void prepare() {
        Host.prepare();
    }

    /** Pausing stops each map's location timer, which would otherwise post into the next test. */
    @After
    public void close() {
        for (ActivityController<MapActivity> controller : opened) {
            // Activities a test has already destroyed are skipped, so each one is taken down only
            // once.
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        opened.clear();
    }

    /**
     * The application instance is the Globals object, and the cast gives tests the shared fields
     * the screens exchange.
     */
    static Globals globals() {
        return (Globals) RuntimeEnvironment.getApplication();
    }

    /** The map as the main menu's 地図 button opens it. */
    static ActivityController<MapActivity> open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = Touch.upStarts(main, R.id.button_start_map);
        // setup() runs create, start and resume with the captured Intent, so the map starts just
        // as it does from the menu.
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, intent).setup();
        opened.add(controller);
        return controller;
    }

    static MapView mapView(MapActivity map) {
        // This depends on the MapView being child 0 of RelativeLayout1; a view inserted before it
        // would break every helper that goes through mapView.
        return (MapView) ((ViewGroup) map.findViewById(R.id.RelativeLayout1)).getChildAt(0);
    }

    /** Lets animations, timers and the tile loaders run, drawing the map as a screen would. */
    static Bitmap settle(MapActivity map, int rounds) throws InterruptedException {
        View root = map.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which follows from the screen
        // qualifiers in @Config.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < rounds; i++) {
            // Each round moves the looper clock on 200 ms, draws the window so the map asks for
            // the tiles it shows, and then sleeps 100 ms of real time for the loader threads.
            ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
            root.draw(new Canvas(bitmap));
            Thread.sleep(100);
        }
        // A last idle and draw bring anything posted during the final sleep into the returned
        // bitmap.
        ShadowLooper.idleMainLooper();
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Settles until the screen shows one of the colours at a third of its width, half its height. */
    static void awaitColour(MapActivity map, int... colours) throws InterruptedException {
        int pixel = 0;
        // At most 100 single-round settles, about 20 s of looper time and 10 s of real sleep,
        // before the test fails and reports the last colour seen in hex.
        for (int i = 0; i < 100; i++) {
            Bitmap screen = settle(map, 1);
            pixel = screen.getPixel(screen.getWidth() / 3, screen.getHeight() / 2);
            for (int colour : colours) if (pixel == colour) return;
        }
        throw new AssertionError("screen shows " + Integer.toHexString(pixel));
    }

    static void assertNear(double lat, double lon, IGeoPoint point) {
        // E6 values are integer microdegrees, so dividing by 1e6 gives degrees; a tolerance of
        // 0.001 degrees is roughly 100 m of latitude.
        assertEquals(lat, point.getLatitudeE6() / 1e6, 0.001);
        assertEquals(lon, point.getLongitudeE6() / 1e6, 0.001);
    }

    /** A button that MapActivity adds straight to its layout (the side list reuses some ids). */
    static View button(MapActivity map, int id) {
        // Only direct children are searched, because the side list reuses some of these ids deeper
        // in the tree, where findViewById could return the wrong view.
        ViewGroup rl = map.findViewById(R.id.RelativeLayout1);
        for (int i = 0; i < rl.getChildCount(); i++) {
            if (rl.getChildAt(i).getId() == id) return rl.getChildAt(i);
        }
        throw new AssertionError("no button " + id);
    }

    static MyItemizedOverlay overlay(MapActivity map, int index) {
        // Overlays are found only by their index in the MapView's list, so a change in the order
        // MapActivity adds them breaks these lookups.
        return (MyItemizedOverlay) mapView(map).getOverlays().get(index);
    }

    static MyPathOverlay route(MapActivity map) {
        return (MyPathOverlay) mapView(map).getOverlays().get(4);
    }

    /**
     * Indices into the overlay list: the first ring is 1, search results are 5 and the
     * own-position markers are 6. The other helpers use 0 for the standard tiles and 4 for the
     * route.
     */
    static final int RING0 = 1, SEARCH = 5, MY_LOCATION = 6;

    static Location fix(double lat, double lon) {
        // An accuracy of 10 m and the current wall-clock time make each fix fresh compared with
        // earlier ones.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    static void locate(Location location) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The shadow hands the fix to registered listeners, and idling then runs whatever they
        // posted.
        shadowOf(lm).simulateLocation(location);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void disasterMapShowsItsTilesZoomsAndCloses() throws Exception {
        ActivityController<MapActivity> controller = open();
        MapActivity map = controller.get();
        // Opening the map copies the tile archive and its version text file out of the assets into
        // the map directory.
        File copied = new File(Globals.TILEMAPVIEWER_MAP_FILE_SOURCE_DIRECTORY_PATH, "map/kodairabousai.mbtiles");
        assertTrue(copied.length() > 0);
        assertTrue(new File(Globals.TILEMAPVIEWER_MAP_FILE_SOURCE_DIRECTORY_PATH, "map/kodairabousai.txt").exists());
        MapView view = mapView(map);
        // The start-up zoom is 16, and the scroll limit's north and west edges are checked in
        // microdegrees with a tolerance of 10.
        assertEquals(16, view.getZoomLevel());
        assertEquals(35746949, view.getScrollableAreaLimit().getLatNorthE6(), 10);
        assertEquals(139416242, view.getScrollableAreaLimit().getLonWestE6(), 10);
        // The archive's zoom-16 tiles are pale yellow.
        awaitColour(map, 0xFFFFFDE7);
        // More settling lets start-up movement finish before the centre is compared.
        settle(map, 10);
        assertNear(CENTRE_LAT, CENTRE_LON, view.getMapCenter());

        // Buttons 1 and 2 change the zoom by one level, and button 3 closes the screen.
        button(map, 1).performClick();
        settle(map, 5);
        assertEquals(17, view.getZoomLevel());
        button(map, 2).performClick();
        settle(map, 5);
        assertEquals(16, view.getZoomLevel());
        button(map, 3).performClick();
        assertTrue(map.isFinishing());

        // Once closed, the route's dashes stop moving.
        controller.pause().stop().destroy();
        // The dash phase is private and is read by reflection; an unchanged value after 1.5 s of
        // real time and an idle shows the animation stopped together with the activity.
        java.lang.reflect.Field phase = MapActivity.class.getDeclaredField("mSpotPathAnimation");
        phase.setAccessible(true);
        int before = phase.getInt(map);
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();
        assertEquals(before, phase.getInt(map));
    }

    @Test
    public void mapSwitchShowsStandardTilesAndBack() throws Exception {
        MapActivity map = open().get();
        MapView view = mapView(map);
        // Overlay 0 holds the standard tiles, and button 8 switches them on and off.
        TilesOverlay standard = (TilesOverlay) view.getOverlays().get(0);
        button(map, 8).performClick();
        assertTrue(standard.isEnabled());
        // When on, the zoom range is 5 to 17 and the scroll limit opens to the whole world, with
        // north at 90 degrees in E6; switched back, the minimum zoom is 10 again and the limit
        // returns to the disaster area.
        assertEquals(5, view.getMinZoomLevel());
        assertEquals(17, view.getMaxZoomLevel());
        assertEquals(90000000, view.getScrollableAreaLimit().getLatNorthE6());
        // Either of two light colours counts, since the sample point may fall on different parts
        // of the standard map.
        awaitColour(map, 0xFFFAFAFA, 0xFFECEFF1);
        // What the downloader fetched is kept under the app's own tile cache.
        assertTrue(new File(Globals.TILE_PATH_BASE, "gsi_map_std/16").isDirectory());

        button(map, 8).performClick();
        assertFalse(standard.isEnabled());
        assertEquals(10, view.getMinZoomLevel());
        assertEquals(17, view.getMaxZoomLevel());
        assertEquals(35746949, view.getScrollableAreaLimit().getLatNorthE6(), 10);
    }

    @Test
    public void offlineStandardMapWarnsAndShowsCachedTiles() throws Exception {
        MapActivity first = open().get();
        button(first, 8).performClick();
        // The first map, still online, fills the tile cache so that the offline map opened next
        // has tiles to show.
        awaitColour(first, 0xFFFAFAFA, 0xFFECEFF1);

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app find no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        // The centre is stored so that the second map opens over the area whose tiles were just
        // cached.
        globals().center_latitude = CENTRE_LAT;
        globals().center_longitude = CENTRE_LON;
        MapActivity map = open().get();
        button(map, 8).performClick();
        assertEquals("通信できません。\nキャッシュデータを表示します。", ShadowToast.getTextOfLatestToast());
        awaitColour(map, 0xFFFAFAFA, 0xFFECEFF1);
    }

    @Test
    public void locationInsideMovesTheMapWithRingsAndMarker() throws Exception {
        MapActivity map = open().get();
        settle(map, 5);
        // Until a fix arrives, the map reports by toast that it is finding the current position.
        assertTrue(ShadowToast.showedToast("現在地を特定しています。"));
        // A fix inside the area is stored in Globals and adds one own-position marker; button 5
        // then centres the map on it and shows one ring.
        locate(fix(35.7400, 139.4500));
        assertEquals(35.74, globals().mLastLocation.getLatitude(), 1e-9);
        assertEquals(1, overlay(map, MY_LOCATION).size());
        button(map, 5).performClick();
        settle(map, 5);
        assertNear(35.74, 139.45, mapView(map).getMapCenter());
        assertEquals(1, overlay(map, RING0).size());
        assertTrue(overlay(map, RING0).isEnabled());

        // Outside the area: the toast, and the disaster map stays where it is.
        locate(fix(35.60, 139.30));
        // With a fix outside the area, button 5 shows the out-of-range toast instead of moving the
        // map.
        button(map, 5).performClick();
        settle(map, 5);
        assertTrue(ShadowToast.showedToast("現在位置は対象範囲外です。"));
        assertNear(35.74, 139.45, mapView(map).getMapCenter());
    }

    @Test
    public void noProviderShowsTheSettingsDialog() {
        MapActivity map = open().get();
        LocationManager lm = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
        // With both providers off, button 5 leads to the settings dialog instead of a location
        // request.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        button(map, 5).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("現在地機能を改善", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void timeoutToastShowsWithoutAFix() throws Exception {
        MapActivity map = open().get();
        // The manager is private, so it is fetched by reflection. It is stopped, set to a 50 ms
        // interval and a 100 ms timeout, and started again so the new timing applies.
        java.lang.reflect.Field field = MapActivity.class.getDeclaredField("mSimpleLocationManager");
        field.setAccessible(true);
        BetterLocationManager manager = (BetterLocationManager) field.get(map);
        manager.stop();
        manager.setInterval(50);
        manager.setTimeout(100);
        manager.start();
        // Five settles pass well over 100 ms with no fix, so the timeout toast must have appeared
        // by then.
        settle(map, 5);
        assertTrue(ShadowToast.showedToast("一時的に現在地を検出できません。"));
    }

    @Test
    public void bearingTurnsTheArrow() throws Exception {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // Both sensors are added before open(), so they exist when the map starts up.
        shadowOf(sm).addSensor(accelerometer);
        shadowOf(sm).addSensor(magnetic);
        MapActivity map = open().get();
        locate(fix(35.7300, 139.4700));
        // Lying flat, the magnetic field along the device's +x axis: the top points west.
        shadowOf(sm).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{0f, 0f, 9.81f}).build());
        shadowOf(sm).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder()
                .setSensor(magnetic).setValues(new float[]{30f, 0f, -40f}).build());
        // The position marker and the arrow make two items. The arrow is at index 1, and its angle
        // must be within 1 degree of 270 for a device whose top points west.
        assertEquals(2, overlay(map, MY_LOCATION).size());
        RotateOverlayItem arrow = (RotateOverlayItem) overlay(map, MY_LOCATION).getItem(1);
        assertEquals(270f, arrow.angle, 1f);
    }

    /**
     * Collects the text of direct-child TextViews that are not Buttons. Side-list rows give a name
     * and then a distance, so each spot adds two entries.
     */
    static List<String> texts(ViewGroup group) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && !(child instanceof android.widget.Button)) texts.add(((TextView) child).getText().toString());
        }
        return texts;
    }

    static void searchMenu(MapActivity map, int item) {
        // Button 4 opens the search dialog, whose first item is checked to be the facility search;
        // clickOnItem then picks an item by position.
        button(map, 4).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("施設検索", dialog.getListView().getAdapter().getItem(0));
        shadowOf(dialog).clickOnItem(item);
    }

    @Test
    public void searchMenuOpensSearchesWithTheCentreStored() throws Exception {
        MapActivity map = open().get();
        settle(map, 10);
        // Item 0 opens the search and item 1 the address screen; the later tests use 2 for the
        // around search and 3 to clear.
        searchMenu(map, 0);
        Intent search = shadowOf(map).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        // Opening the search stores the current map centre in Globals, which should still be the
        // start-up centre.
        assertEquals(CENTRE_LAT, globals().center_latitude, 0.001);
        assertEquals(CENTRE_LON, globals().center_longitude, 0.001);
        searchMenu(map, 1);
        assertEquals(AddressActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aroundSearchListsNearestFirstAndClears() throws Exception {
        MapActivity map = open().get();
        settle(map, 10);
        // View id 7 is the side list, and it starts out invisible.
        View list = map.findViewById(7);
        assertEquals(View.INVISIBLE, list.getVisibility());
        searchMenu(map, 2);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.VISIBLE, button(map, 10).getVisibility());
        assertEquals(View.INVISIBLE, button(map, 11).getVisibility());
        // The list's first child holds the rows: radio buttons 0 and 1 choose where to measure
        // from, followed by the name and distance texts.
        LinearLayout rows = (LinearLayout) ((ViewGroup) list).getChildAt(0);
        // Without a position, the search is around the screen centre.
        RadioButton here = rows.findViewById(0);
        // With no fix, radio 0 for the current position is disabled and radio 1 for the screen
        // centre is checked.
        assertFalse(here.isEnabled());
        assertTrue(((RadioButton) rows.findViewById(1)).isChecked());
        // The expected order comes from markerCtrl's own sort around the centre. The first row
        // must be its first spot, with the prefix "1." and the distance in metres followed by a
        // full-width space.
        List<SpotMarker> nearest = globals().markerCtrl.getAroundSortSpot(CENTRE_LAT, CENTRE_LON);
        List<String> texts = texts(rows);
        assertEquals("1." + nearest.get(0).name, texts.get(0));
        assertEquals(nearest.get(0).distance + "m　", texts.get(1));
        int markers = overlay(map, SEARCH).size();
        // There is one search marker per listed spot, and texts holds two entries per spot, hence
        // the halving.
        assertEquals(texts.size() / 2, markers);
        assertTrue(markers >= 14);

        // 対象選択: the category dialog, row 8 is 病院.
        rows.findViewById(9).performClick();
        List<View> icons = new ArrayList<>();
        // The category dialog has ten icon buttons, gathered by SearchActivityTest.collect.
        // Choosing index 8 leaves a single row and a single marker.
        SearchActivityTest.collect(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), ImageButton.class, icons);
        assertEquals(10, icons.size());
        icons.get(8).performClick();
        assertEquals(List.of("1.サンプル病院"), texts(rows).subList(0, 1));
        assertEquals(1, overlay(map, SEARCH).size());

        // The side list's own buttons close and reopen it.
        button(map, 10).performClick();
        assertEquals(View.INVISIBLE, list.getVisibility());
        assertEquals(View.VISIBLE, button(map, 11).getVisibility());
        button(map, 11).performClick();
        assertEquals(View.VISIBLE, list.getVisibility());

        // Item 3 clears everything: markers, route, ring, rows, and it hides the list.
        searchMenu(map, 3);
        assertEquals(0, overlay(map, SEARCH).size());
        assertEquals(0, route(map).getNumberOfPoints());
        assertEquals(0, overlay(map, RING0).size());
        assertEquals(0, rows.getChildCount());
        assertEquals(View.INVISIBLE, list.getVisibility());
    }

    @Test
    public void aroundIconHighlightsDrawsRouteAndPans() throws Exception {
        MapActivity map = open().get();
        // With a fix, radio 0 is checked, so distances are measured from the position and the
        // first icon in the rows is that spot's nearest entry.
        locate(fix(35.7300, 139.4700));
        settle(map, 5);
        searchMenu(map, 2);
        LinearLayout rows = (LinearLayout) ((ViewGroup) map.findViewById(7)).getChildAt(0);
        assertTrue(((RadioButton) rows.findViewById(0)).isChecked());
        SpotMarker first = globals().markerCtrl.getAroundSortSpot(35.73, 139.47).get(0);
        List<View> icons = new ArrayList<>();
        SearchActivityTest.collect(rows, ImageButton.class, icons);
        // Tapping the icon sets the target in Globals, adds one ring and a two-point route from
        // the position to the spot, and pans the map to the spot.
        icons.get(0).performClick();
        settle(map, 8);
        assertEquals(Double.parseDouble(first.latitude), globals().target_latitude, 1e-9);
        assertEquals(1, overlay(map, RING0).size());
        assertEquals(2, route(map).getNumberOfPoints());
        assertNear(Double.parseDouble(first.latitude), Double.parseDouble(first.longitude), mapView(map).getMapCenter());
    }

    @Test
    public void comingBackShowsTheChosenSpotAndRoute() throws Exception {
        ActivityController<MapActivity> controller = open();
        MapActivity map = controller.get();
        locate(fix(35.7300, 139.4700));
        // Pausing and stopping reproduce leaving for SearchActivity; Globals is then set as a pick
        // leaves it, and restart().resume() brings the map back.
        controller.pause().stop();
        // As SearchActivity leaves it after a pick.
        SpotMarker spot = globals().markerCtrl.getSelectSpot("11");
        globals().center_latitude = globals().target_latitude = Double.parseDouble(spot.latitude);
        globals().center_longitude = globals().target_longitude = Double.parseDouble(spot.longitude);
        globals().searchSpotId = spot.id;
        globals().searchSpotName = spot.name;
        globals().detailFlag = false;
        controller.restart().resume();
        settle(map, 8);
        assertNear(globals().target_latitude, globals().target_longitude, mapView(map).getMapCenter());
        assertEquals(1, overlay(map, SEARCH).size());
        assertEquals("11", overlay(map, SEARCH).getItem(0).getTitle());
        assertEquals(1, overlay(map, RING0).size());
        assertEquals(2, route(map).getNumberOfPoints());

        // A new fix redraws the route from the new position.
        locate(fix(35.7250, 139.4650));
        // The route still has two points, now starting from the new position.
        assertEquals(2, route(map).getNumberOfPoints());

        // A tap on the search marker, now at the centre of the map, opens its details.
        MapView view = mapView(map);
        // The tap lands 20 px above the map centre. A DOWN followed by an UP 50 ms later makes a
        // tap, and idling 1 s lets any delayed tap handling run.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f - 20;
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        Intent detail = shadowOf(map).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen receives the spot id under the ID extra.
        assertEquals("11", detail.getStringExtra("ID"));
    }

    @Test
    public void comingBackFromAddressShowsItsToast() throws Exception {
        ActivityController<MapActivity> controller = open();
        controller.pause().stop();
        // Globals is set as the address screen leaves it: a centre, a place name, and an empty
        // spot id and name, so no search marker appears.
        globals().center_latitude = 35.724160;
        globals().center_longitude = 139.485517;
        globals().addressName = "学園東町二丁目";
        globals().searchSpotId = "";
        globals().searchSpotName = "";
        controller.restart().resume();
        settle(controller.get(), 8);
        assertTrue(ShadowToast.showedToast("学園東町二丁目付近"));
        // The name is shown with a suffix, and addressName is then cleared so the toast appears
        // only once.
        assertEquals("", globals().addressName);
        assertEquals(0, overlay(controller.get(), SEARCH).size());
        assertNear(35.724160, 139.485517, mapView(controller.get()).getMapCenter());
    }

    @Test
    public void legendInfoAndMenuOpenTheirScreens() {
        MapActivity map = open().get();
        // Button 12 goes straight to the legend page. Button 13's dialog and the options menu each
        // offer legend, information and help in that order.
        button(map, 12).performClick();
        Intent legend = shadowOf(map).getNextStartedActivity();
        assertEquals("凡例", legend.getStringExtra("TITLE"));
        assertEquals("file:///android_asset/kodaira/legend.html", legend.getStringExtra("URL"));

        // null marks the information entry, which opens GuideActivity instead of a titled page.
        String[] titles = {"凡例", null, "操作方法"};
        for (int i = 0; i < 3; i++) {
            button(map, 13).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Each dialog item's label must match its string resource at the same position.
            assertEquals(map.getString(new int[]{R.string.action_legend, R.string.action_infomation, R.string.action_help}[i]),
                    dialog.getListView().getAdapter().getItem(i));
            shadowOf(dialog).clickOnItem(i);
            Intent intent = shadowOf(map).getNextStartedActivity();
            if (titles[i] == null) {
                assertEquals(GuideActivity.class.getName(), intent.getComponent().getClassName());
            } else {
                assertEquals(titles[i], intent.getStringExtra("TITLE"));
            }
        }

        int[] menu = {R.id.action_legend, R.id.action_infomation, R.id.action_help};
        for (int i = 0; i < 3; i++) {
            assertTrue(shadowOf(map).clickMenuItem(menu[i]));
            Intent intent = shadowOf(map).getNextStartedActivity();
            if (titles[i] == null) {
                assertEquals(GuideActivity.class.getName(), intent.getComponent().getClassName());
            } else {
                assertEquals(titles[i], intent.getStringExtra("TITLE"));
            }
        }
    }
}
