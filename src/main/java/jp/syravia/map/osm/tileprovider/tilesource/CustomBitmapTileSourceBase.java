package jp.syravia.map.osm.tileprovider.tilesource;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

/**
 * Bitmap tile source that may have base URLs (online) or none (offline), and whose tile file names
 * may count rows from the bottom (TMS order) when the reverse-Y flag is set.
 */
public abstract class CustomBitmapTileSourceBase extends OnlineTileSourceBase {

	protected final boolean mReverseY;
	private final boolean mHasBaseUrl;

	/**
	 * Constructor for offline tile sources
	 */
	public CustomBitmapTileSourceBase(final String aName, final ResourceProxy.string aResourceId, final int aZoomMinLevel,
			final int aZoomMaxLevel, final int aTileSizePixels, final String aImageFilenameEnding, final boolean bReverseY) {
		this(aName, aResourceId, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, bReverseY, new String[0]);
	}

	/**
	 * Constructor for online tile sources
	 */
	public CustomBitmapTileSourceBase(final String aName, final ResourceProxy.string aResourceId, final int aZoomMinLevel,
			final int aZoomMaxLevel, final int aTileSizePixels, final String aImageFilenameEnding, final boolean bReverseY,
			final String... aBaseUrl) {
		super(aName, aResourceId, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, aBaseUrl);
		mReverseY = bReverseY;
		mHasBaseUrl = aBaseUrl != null && aBaseUrl.length > 0;
	}

	@Override
	protected String getBaseUrl() {
		return mHasBaseUrl ? super.getBaseUrl() : "";
	}

	@Override
	public String getTileRelativeFilenameString(final MapTile aTile) {
		if (!mReverseY) {
			return super.getTileRelativeFilenameString(aTile);
		}
		final int y = (1 << aTile.getZoomLevel()) - aTile.getY() - 1;
		return pathBase() + '/' + aTile.getZoomLevel() + '/' + aTile.getX() + '/' + y + imageFilenameEnding();
	}
}
