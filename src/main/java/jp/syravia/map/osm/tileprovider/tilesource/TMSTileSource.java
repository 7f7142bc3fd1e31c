/*
 * Builds download URLs for tiles served in the TMS layout, where the base URL is followed by zoom,
 * column and a bottom-counted row, then the filename ending. Everything else comes from osmdroid's
 * online tile source base.
 */
package jp.syravia.map.osm.tileprovider.tilesource;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TMSTileSource extends OnlineTileSourceBase {

	// ===========================================================
	// Constants
	// ===========================================================

	private static final Logger		logger	= LoggerFactory.getLogger(TMSTileSource.class);

	// ===========================================================
	// Constructors
	// ===========================================================

	public TMSTileSource(String aName, ResourceProxy.string aResourceId, int aZoomMinLevel, int aZoomMaxLevel, int aTileSizePixels, String aImageFilenameEnding, String... aBaseUrl) {
		super(aName, aResourceId, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, aBaseUrl);
	}

	// ===========================================================
	// Methods from SuperClass/Interfaces
	// ===========================================================

	@Override
	public String getTileURLString(final MapTile aTile) {
		/* TMS tile system: Y counts from the bottom */
		int tmsY = (1 << aTile.getZoomLevel()) - aTile.getY() - 1;
		// For zoom 3 (8 rows), tile x 5, y 1 gives row 8 - 1 - 1 = 6, so the URL ends in 3/5/6
		// followed by the filename ending.
		final String url = getBaseUrl() + aTile.getZoomLevel() + "/" + aTile.getX() + "/" + tmsY + mImageFilenameEnding;
		// Every generated URL is logged at debug level before it is returned.
		this.logger.debug(url);
		return url;
	}

}
