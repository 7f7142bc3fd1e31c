/*
 * Writes a tile stream to a file under Globals.TILE_PATH_BASE. It creates missing parent
 * directories first and runs CacheFileManager.manageCacheFile after each successful write. A
 * directory that cannot be created, or an IO error while copying, returns false and skips the
 * cache management.
 */
package jp.syravia.map.osm.tileprovider.modules;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.syravia.CacheFileManager;
import jp.syravia.kodairabousai.Globals;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.tileprovider.modules.IFilesystemCache;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.util.StreamUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Saves tiles under Globals.TILE_PATH_BASE, not under osmdroid's fixed path, and trims that cache
 * with CacheFileManager after each save.
 */
public class TileWriter implements IFilesystemCache {

	private static final Logger logger = LoggerFactory.getLogger(TileWriter.class);

	@Override
	public boolean saveFile(final ITileSource pTileSource, final MapTile pTile, final InputStream pStream) {
		final File file = new File(Globals.TILE_PATH_BASE, pTileSource.getTileRelativeFilenameString(pTile)
				+ OpenStreetMapTileProviderConstants.TILE_PATH_EXTENSION);
		final File parent = file.getParentFile();
		// exists is checked first because mkdirs returns false when the directory is already
		// there.
		if (!parent.exists() && !parent.mkdirs()) {
			return false;
		}

		OutputStream outputStream = null;
		try {
			outputStream = new BufferedOutputStream(new FileOutputStream(file.getPath()), StreamUtils.IO_BUFFER_SIZE);
			StreamUtils.copy(pStream, outputStream);
		} catch (final IOException e) {
			logger.warn("Failed to save tile " + file.getPath(), e);
			return false;
		} finally {
			// The output stream is closed on both paths. pStream is not closed here.
			StreamUtils.closeStream(outputStream);
		}

		// Cache management runs only on the success path, after the new file has been closed.
		new CacheFileManager().manageCacheFile();
		return true;
	}
}
