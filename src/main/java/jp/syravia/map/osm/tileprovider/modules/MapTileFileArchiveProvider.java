package jp.syravia.map.osm.tileprovider.modules;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.tilesource.ITileSource;

/**
 * osmdroid's archive provider: serves tiles from the archives that it is handed.
 */
public class MapTileFileArchiveProvider extends org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider {

	public MapTileFileArchiveProvider(final IRegisterReceiver pRegisterReceiver, final ITileSource pTileSource,
			final IArchiveFile[] pArchives) {
		super(pRegisterReceiver, pTileSource, pArchives);
	}
}
