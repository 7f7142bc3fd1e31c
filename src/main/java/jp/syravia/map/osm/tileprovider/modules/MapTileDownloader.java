/*
 * Hands its tile source, the project's TileWriter and the network check unchanged to osmdroid's
 * MapTileDownloader, so downloaded tiles are saved through that TileWriter.
 */
package jp.syravia.map.osm.tileprovider.modules;

import org.osmdroid.tileprovider.modules.INetworkAvailablityCheck;
import org.osmdroid.tileprovider.tilesource.ITileSource;

/**
 * osmdroid's downloader, saving what it fetches through the project's TileWriter.
 */
public class MapTileDownloader extends org.osmdroid.tileprovider.modules.MapTileDownloader {

	public MapTileDownloader(final ITileSource pTileSource, final TileWriter pTileWriter,
			final INetworkAvailablityCheck pNetworkAvailablityCheck) {
		super(pTileSource, pTileWriter, pNetworkAvailablityCheck);
	}
}
