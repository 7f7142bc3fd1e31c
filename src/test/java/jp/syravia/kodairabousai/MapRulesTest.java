/*
 * Robolectric tests of the parts below the map screen, each called directly instead of through an
 * activity. The Recorder subclass of BetterLocationManager logs every callback as text, so tests
 * check both how it chooses between fixes and the order of its progress, timeout and provider
 * events. MBTilesProviderAssets is checked for copying the archive from assets only on a version
 * change and for listing archives. TileWriter is checked for its Y-reversed cache paths and
 * oldest-first trimming, AssetsTileSource for its URLs, the assets archive provider for saving
 * what it serves, and AlphaTilesOverlay for drawing with its alpha. Several tests write under
 * Globals.TILE_PATH_BASE and the map directory and read the files back.
 */
package jp.syravia.kodairabousai;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;

import jp.syravia.CacheFileManager;
import jp.syravia.map.osm.tileprovider.MBTilesProviderAssets;
import jp.syravia.map.osm.tileprovider.modules.MapTileFileAssetsArchiveProvider;
import jp.syravia.map.osm.tileprovider.modules.TileWriter;
import jp.syravia.map.osm.tileprovider.tilesource.AssetsTileSource;
import jp.syravia.map.osm.views.overlay.AlphaTilesOverlay;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.IMapTileProviderCallback;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.modules.ArchiveFileFactory;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the map screen rests on: location choice, its ticks, the archive copy, the tile cache. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapRulesTest {

    /**
     * The application context supplies the system services and assets that every test here needs.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void prepare() {
        Host.prepare();
    }

    /** Records what the manager reports. */
    static class Recorder extends BetterLocationManager {
        /**
         * Each overridden callback appends a short string, so tests can assert the exact sequence
         * of events, including the count passed with each fix.
         */
        final List<String> calls = new ArrayList<>();

        Recorder(Context context) {
            super((LocationManager) context.getSystemService(Context.LOCATION_SERVICE),
                    (SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        }

        @Override protected void onLocationProgress(long time) { calls.add("progress " + time); }
        @Override protected void onLocationTimeout() { calls.add("timeout"); }
        @Override protected void onLocationProviderNotAvailable() { calls.add("none"); }
        @Override protected void onUpdateLocation(Location location, int count) { calls.add("fix " + location.getProvider() + " " + count); }
        @Override protected void onUpdateBearing(float bearing) { calls.add("bearing"); }
    }

    /**
     * Every fix has the same coordinates; only the provider, time and accuracy change, and those
     * are what isBetterLocation weighs.
     */
    static Location at(String provider, long time, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(35.73);
        location.setLongitude(139.47);
        location.setTime(time);
        location.setAccuracy(accuracy);
        return location;
    }

    @Test
    public void betterLocationPrefersNewerOrMoreAccurate() {
        Recorder manager = new Recorder(app);
        Location current = at("gps", 10_000, 50);
        // The first argument is the current fix and the second the candidate: a null candidate is
        // never better, and any candidate beats a null current fix.
        assertFalse(manager.isBetterLocation(current, null));
        assertTrue(manager.isBetterLocation(null, current));
        // Times are in ms and accuracy in m. 11,001 is 1,001 ms after 10,000, just past one
        // second, so it wins despite 500 m; 8,999 is 1,001 ms earlier and loses despite 1 m.
        assertTrue(manager.isBetterLocation(current, at("network", 11_001, 500)));   // significantly newer
        assertFalse(manager.isBetterLocation(current, at("gps", 8_999, 1)));         // significantly older
        assertTrue(manager.isBetterLocation(current, at("network", 9_500, 49)));     // more accurate
        assertTrue(manager.isBetterLocation(current, at("network", 10_500, 50)));    // newer, as accurate
        // Within that second, a newer fix 200 m less accurate wins only from the same provider,
        // and at 201 m worse it loses even then.
        assertTrue(manager.isBetterLocation(current, at("gps", 10_500, 250)));       // newer, same provider
        assertFalse(manager.isBetterLocation(current, at("network", 10_500, 250)));  // newer, other provider
        assertFalse(manager.isBetterLocation(current, at("gps", 10_500, 251)));      // newer, far less accurate
        assertFalse(manager.isBetterLocation(current, at("gps", 10_000, 50)));       // the same
    }

    @Test
    public void fixesAreNotLimitedAndTicksReportProgressThenTimeout() throws Exception {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // A recent last-known GPS fix is planted before start() so that it is delivered
        // immediately.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, at("gps", System.currentTimeMillis(), 20));
        Recorder manager = new Recorder(app);
        // A tick every 20 ms and a timeout after 40 ms keep the test short.
        manager.setInterval(20);
        manager.setTimeout(40);
        manager.start();
        // The last known fix comes first, and counts nothing.
        assertEquals("fix gps 0", manager.calls.get(0));
        // Up to 50 rounds of a 20 ms real sleep and an idle, stopping as soon as the timeout has
        // been recorded.
        for (int i = 0; i < 50 && !manager.calls.contains("timeout"); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        int timeout = manager.calls.indexOf("timeout");
        // The last three ticks before the timeout report 0, 20 and 40 ms elapsed, one per
        // interval, and the timeout follows once 40 ms is reached.
        assertEquals(List.of("progress 0", "progress 20", "progress 40", "timeout"), manager.calls.subList(timeout - 3, timeout + 1));

        // With no update limit, every live fix is reported with a count of 0 and updates go on.
        for (int i = 1; i <= 3; i++) {
            // Each fix is 2 s later than the one before, so each is newer than the last.
            shadowOf(lm).simulateLocation(at("gps", System.currentTimeMillis() + 2000L * i, 20));
            ShadowLooper.idleMainLooper();
        }
        // Four entries: the last-known fix and the three live ones, each reported with a count of
        // 0.
        assertEquals(4, manager.calls.stream().filter(c -> c.equals("fix gps 0")).count());
        assertTrue(manager.isEnabled());
        manager.stop();
        assertFalse(manager.isEnabled());
    }

    @Test
    public void noProviderIsReported() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Recorder manager = new Recorder(app);
        manager.start();
        // With both providers off, start() reports only the missing provider and leaves the
        // manager disabled.
        assertEquals(List.of("none"), manager.calls);
        assertFalse(manager.isEnabled());
    }

    static AssetsTileSource disasterSource(Context context) {
        // The source is named kodairabousai, covers zoom 10 to 17 with 256 px .png tiles, and has
        // no base URL.
        return new AssetsTileSource(context.getAssets(), "kodairabousai", ResourceProxy.string.mapnik, 10, 17, 256, ".png", true);
    }

    @Test
    public void archiveIsCopiedAgainOnlyWhenItsVersionDiffers() throws Exception {
        // Constructing the provider is what copies the archive and writes its version file, which
        // holds 1 and a newline.
        new MBTilesProviderAssets(app, app, disasterSource(app));
        File archive = new File(Globals.TILEMAPVIEWER_MAP_FILE_SOURCE_DIRECTORY_PATH, "map/kodairabousai.mbtiles");
        File version = new File(Globals.TILEMAPVIEWER_MAP_FILE_SOURCE_DIRECTORY_PATH, "map/kodairabousai.txt");
        assertEquals("1\n", FileUtils.readFileToString(version, "UTF-8"));
        // An old modification time makes any later copy visible.
        assertTrue(archive.setLastModified(1_000_000L));

        // The version matches, so there is no copy and the time stays at 1,000,000.
        new MBTilesProviderAssets(app, app, disasterSource(app));
        assertEquals(1_000_000L, archive.lastModified());

        // A version of 0 on disk differs, so the next construction copies the archive again and
        // writes version 1 back.
        FileUtils.writeStringToFile(version, "0\n", "UTF-8");
        new MBTilesProviderAssets(app, app, disasterSource(app));
        assertTrue(archive.lastModified() > 1_000_000L);
        assertEquals("1\n", FileUtils.readFileToString(version, "UTF-8"));
    }

    @Test
    public void archivesAreListedFromFoldersWithoutAnExtension() {
        // Only names with a three-letter extension count as archives, and the rest are looked into
        // as folders; a missing folder gives an empty list instead of an error.
        assertEquals(List.of("map/kodairabousai.mbtiles"), MBTilesProviderAssets.listArchives(app.getAssets(), "map"));
        // "data.json" has no three-letter extension, so it is looked into as a folder: nothing there.
        assertEquals(List.of(), MBTilesProviderAssets.listArchives(app.getAssets(), "kodaira"));
        assertEquals(List.of(), MBTilesProviderAssets.listArchives(app.getAssets(), "no-such-folder"));
    }

    @Test
    public void tileWriterSavesUnderTheAppCacheAndTrimsOldestFirst() throws Exception {
        // Six 1 MB files with modification times from 1,000,000 to 6,000,000 ms, so file 0 is the
        // oldest.
        File old = new File(Globals.TILE_PATH_BASE, "old");
        byte[] megabyte = new byte[1024 * 1024];
        for (int i = 0; i < 6; i++) {
            File file = new File(old, i + ".tile");
            FileUtils.writeByteArrayToFile(file, megabyte);
            assertTrue(file.setLastModified(1_000_000L * (i + 1)));
        }
        AssetsTileSource source = disasterSource(app);
        // MapTile takes zoom, x and y, so this is zoom 3, column 1, row 0.
        MapTile tile = new MapTile(3, 1, 0);
        assertTrue(new TileWriter().saveFile(source, tile, new java.io.ByteArrayInputStream(new byte[]{1, 2, 3})));
        // Reverse Y: row 0 of 8 is saved as row 7.
        assertArrayEquals(new byte[]{1, 2, 3}, FileUtils.readFileToByteArray(new File(Globals.TILE_PATH_BASE, "kodairabousai/3/1/7.png.tile")));
        // 6 MB + 3 bytes is over the 5 MB limit: the two oldest go, the newer stay.
        assertFalse(new File(old, "0.tile").exists());
        assertFalse(new File(old, "1.tile").exists());
        for (int i = 2; i < 6; i++) assertTrue(new File(old, i + ".tile").exists());

        // About 4 MB remain, under the limit, so a run of the cache manager must keep file 2.
        new CacheFileManager().manageCacheFile();
        assertTrue(new File(old, "2.tile").exists());
    }

    @Test
    public void assetsTileSourceBuildsTmsUrlsOnlyWithABaseUrl() {
        AssetsTileSource online = new AssetsTileSource(app.getAssets(), "online", ResourceProxy.string.mapnik, 0, 18, 256, ".png", false, "http://tiles.example/");
        // With a base URL, URLs use the reversed row order: at zoom 3, row 0 becomes 7 and row 7
        // becomes 0. The relative file name keeps the original row.
        assertEquals("http://tiles.example/3/1/7.png", online.getTileURLString(new MapTile(3, 1, 0)));
        assertEquals("http://tiles.example/3/5/0.png", online.getTileURLString(new MapTile(3, 5, 7)));
        assertEquals("online/3/1/0.png", online.getTileRelativeFilenameString(new MapTile(3, 1, 0)));
        // A source built without a base URL gives no tile URL at all.
        assertNull(disasterSource(app).getTileURLString(new MapTile(3, 1, 0)));
    }

    @Test
    public void assetsArchiveProviderSavesWhatItServes() throws Exception {
        // The archive is copied to a real file, because ArchiveFileFactory opens archives from a
        // File.
        File archiveFile = new File(app.getCacheDir(), "kodairabousai.mbtiles");
        FileUtils.copyInputStreamToFile(app.getAssets().open("map/kodairabousai.mbtiles"), archiveFile);
        IArchiveFile archive = ArchiveFileFactory.getArchiveFile(archiveFile);
        AssetsTileSource source = disasterSource(app);
        MapTileFileAssetsArchiveProvider provider = new MapTileFileAssetsArchiveProvider(new SimpleRegisterReceiver(app), source,
                new IArchiveFile[]{archive}, new TileWriter());
        // A zoom-16 tile of the disaster area; it should be saved as row 65,536 − 25,796 − 1 =
        // 39,739.
        MapTile tile = new MapTile(16, 58159, 25796);
        final Drawable[] served = new Drawable[1];
        final CountDownLatch done = new CountDownLatch(1);
        // Loading finishes on another thread. Both success and failure release the latch, so a
        // false from await means neither callback ran within 10 s.
        provider.loadMapTileAsync(new MapTileRequestState(tile, new MapTileModuleProviderBase[]{provider}, new IMapTileProviderCallback() {
            @Override public void mapTileRequestCompleted(MapTileRequestState state, Drawable drawable) { served[0] = drawable; done.countDown(); }
            @Override public void mapTileRequestFailed(MapTileRequestState state) { done.countDown(); }
            @Override public void mapTileRequestExpiredTile(MapTileRequestState state, Drawable drawable) { }
            // Refusing the data connection keeps the request to the archive's own tiles.
            @Override public boolean useDataConnection() { return false; }
        }));
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertNotNull(served[0]);
        File saved = new File(Globals.TILE_PATH_BASE, "kodairabousai/16/58159/" + ((1 << 16) - 25796 - 1) + ".png.tile");
        byte[] expected = org.apache.commons.io.IOUtils.toByteArray(archive.getInputStream(source, tile));
        // The saved file must hold exactly the archive's bytes for that tile.
        assertArrayEquals(expected, FileUtils.readFileToByteArray(saved));
    }

    @Test
    public void alphaOverlayDrawsEachTileOnceWithItsAlpha() {
        // drawTiles is overridden to pass one opaque red 4×4 drawable straight to
        // onTileReadyToDraw, so only the alpha handling is tested.
        AlphaTilesOverlay overlay = new AlphaTilesOverlay(new MapTileProviderArray(disasterSource(app), null, new MapTileModuleProviderBase[0]), app) {
            @Override public void drawTiles(android.graphics.Canvas c, int zoom, int size, android.graphics.Rect rect) {
                onTileReadyToDraw(c, new android.graphics.drawable.ColorDrawable(0xFFFF0000), new android.graphics.Rect(0, 0, 4, 4));
            }
        };
        // With alpha 128 of 255 over white, green comes to about 255 × (1 − 128/255) = 127, or
        // 0x7F; a red drawn again without the alpha would leave green at 0.
        overlay.setAlpha(128);
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFFFFFFF);
        overlay.drawTiles(new android.graphics.Canvas(bitmap), 0, 0, null);
        // Half red over white, not the opaque red of a tile drawn once more without the alpha.
        assertEquals(0x7F, android.graphics.Color.green(bitmap.getPixel(1, 1)), 1);
    }
}
