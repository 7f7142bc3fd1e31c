/*
 * Wraps each archive it is given so that every tile read from it is also written through a
 * TileWriter before osmdroid's archive provider gets it. The static saving method builds these
 * wrappers inside the super(...) argument list, before the superclass constructor runs.
 */
package jp.syravia.map.osm.tileprovider.modules;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.util.StreamUtils;

/**
 * Serves tiles from the archives that it is handed, and saves each tile that it serves through the
 * TileWriter that it is handed, so that the filesystem provider finds it next time.
 */
public class MapTileFileAssetsArchiveProvider extends MapTileFileArchiveProvider {

	public MapTileFileAssetsArchiveProvider(final IRegisterReceiver pRegisterReceiver, final ITileSource pTileSource,
			final IArchiveFile[] pArchives, final TileWriter pTileWriter) {
		super(pRegisterReceiver, pTileSource, saving(pArchives, pTileWriter));
	}

	/**
	 * A null array is passed on as null. Otherwise the wrappers keep the length and order of
	 * pArchives, one wrapper for each entry.
	 */
	private static IArchiveFile[] saving(final IArchiveFile[] pArchives, final TileWriter pTileWriter) {
		if (pArchives == null) {
			return null;
		}
		final IArchiveFile[] saving = new IArchiveFile[pArchives.length];
		for (int i = 0; i < pArchives.length; i++) {
			final IArchiveFile archive = pArchives[i];
			saving[i] = new IArchiveFile() {
				@Override
				public InputStream getInputStream(final ITileSource pTileSource, final MapTile pTile) {
					final InputStream in = archive.getInputStream(pTileSource, pTile);
					if (in == null) {
						return null;
					}
					// The tile is buffered whole because the archive stream can be read only once.
					// One stream over the bytes goes to the writer, and a second one over the same
					// bytes goes back to the caller. A failed copy returns null, as if the archive
					// had no tile, and nothing is saved.
					final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					try {
						StreamUtils.copy(in, bytes);
					} catch (final IOException e) {
						return null;
					} finally {
						StreamUtils.closeStream(in);
					}
					final byte[] tile = bytes.toByteArray();
					// The boolean result of saveFile is not used, so the tile is served even when
					// saving it fails.
					pTileWriter.saveFile(pTileSource, pTile, new ByteArrayInputStream(tile));
					return new ByteArrayInputStream(tile);
				}
			};
		}
		return saving;
	}
}
