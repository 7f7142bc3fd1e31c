/*
 * Loads tile files from under Globals.TILE_PATH_BASE on osmdroid's filesystem worker threads and
 * never uses the network. TileLoader reads mTileSource, which setTileSource can replace at any
 * time. While the source is null, the zoom range falls back to osmdroid's defaults and every load
 * returns null. The age of a tile is judged by the file's modification time.
 */
package jp.syravia.map.osm.tileprovider.modules;

import android.graphics.drawable.Drawable;

import java.io.File;

import jp.syravia.kodairabousai.Globals;

import org.osmdroid.tileprovider.ExpirableBitmapDrawable;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.modules.MapTileFileStorageProviderBase;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase.LowMemoryException;
import org.osmdroid.tileprovider.tilesource.ITileSource;

/**
 * Serves the tiles that TileWriter saved under Globals.TILE_PATH_BASE. A tile older than the
 * maximum age is still served, marked expired, so that the downloader may renew it.
 */
public class MapTileFilesystemProvider extends MapTileFileStorageProviderBase {

	private ITileSource mTileSource;

	public MapTileFilesystemProvider(final IRegisterReceiver pRegisterReceiver, final ITileSource aTileSource) {
		super(pRegisterReceiver, NUMBER_OF_TILE_FILESYSTEM_THREADS, TILE_FILESYSTEM_MAXIMUM_QUEUE_SIZE);
		mTileSource = aTileSource;
	}

	@Override
	public boolean getUsesDataConnection() {
		return false;
	}

	@Override
	protected String getName() {
		return "File System Cache Provider";
	}

	@Override
	protected String getThreadGroupName() {
		return "filesystem";
	}

	@Override
	protected Runnable getTileLoader() {
		return new TileLoader();
	}

	@Override
	public int getMinimumZoomLevel() {
		return mTileSource != null ? mTileSource.getMinimumZoomLevel() : MINIMUM_ZOOMLEVEL;
	}

	@Override
	public int getMaximumZoomLevel() {
		return mTileSource != null ? mTileSource.getMaximumZoomLevel() : MAXIMUM_ZOOMLEVEL;
	}

	@Override
	public void setTileSource(final ITileSource pTileSource) {
		mTileSource = pTileSource;
	}

	protected class TileLoader extends MapTileFileStorageProviderBase.TileLoader {

		@Override
		public Drawable loadTile(final MapTileRequestState pState) throws CantContinueException {
			// The field is read once into a local, so a concurrent setTileSource cannot change the
			// source between the null check, the path and the decode.
			final ITileSource tileSource = mTileSource;
			if (tileSource == null) {
				return null;
			}
			final MapTile tile = pState.getMapTile();
			// The path is built the way TileWriter.saveFile builds it: base directory, the
			// source's relative file name, then TILE_PATH_EXTENSION. That is why a tile written
			// there is found here.
			final File file = new File(Globals.TILE_PATH_BASE, tileSource.getTileRelativeFilenameString(tile) + TILE_PATH_EXTENSION);
			if (!file.exists()) {
				return null;
			}
			try {
				final Drawable drawable = tileSource.getDrawable(file.getPath());
				// Example: for a file last modified at time t, the drawable gets the EXPIRED state
				// from t + DEFAULT_MAXIMUM_CACHED_FILE_AGE + 1 ms onward. A null drawable skips
				// the check and is returned as null.
				if (drawable != null && System.currentTimeMillis() > file.lastModified() + DEFAULT_MAXIMUM_CACHED_FILE_AGE) {
					drawable.setState(new int[] { ExpirableBitmapDrawable.EXPIRED });
				}
				return drawable;
			} catch (final LowMemoryException e) {
				// Low memory is rethrown instead of returning null, because a null here would read
				// like a missing file.
				throw new CantContinueException(e);
			}
		}
	}
}
