/*
 * Serves map tile images for osmdroid from the app's bundled assets, while still accepting
 * absolute storage paths and optionally building TMS-style download URLs. The asset manager given
 * at construction is kept for all reads. Other tile settings go to the parent constructor, with
 * one constructor for offline sources and one that also takes base URLs. getDrawable chooses
 * between storage and assets by the path's leading slash, and getTileURLString flips the row
 * number so it counts from the bottom.
 */
package jp.syravia.map.osm.tileprovider.tilesource;

import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.io.InputStream;

import jp.syravia.MyConstants;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.util.StreamUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssetsTileSource extends CustomBitmapTileSourceBase implements MyConstants {

	// ===========================================================
	// Constants
	// ===========================================================

	private static final Logger			logger	= LoggerFactory.getLogger(AssetsTileSource.class);

	// ===========================================================
	// Fields
	// ===========================================================

	private final AssetManager			mAssetManager;

	// ===========================================================
	// Constructors
	// ===========================================================

	/**
	 * Constructor for offline tile sources
	 */
	public AssetsTileSource(final AssetManager pAssetManager, final String aName, final ResourceProxy.string aResourceId, final int aZoomMinLevel,
			final int aZoomMaxLevel, final int aTileSizePixels, final String aImageFilenameEnding, boolean bReverseY) {
		super(aName, aResourceId, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, bReverseY);
		this.mAssetManager = pAssetManager;
	}

	/**
	 * Constructor for online tile sources
	 */
	public AssetsTileSource(final AssetManager pAssetManager, final String aName, final ResourceProxy.string aResourceId, final int aZoomMinLevel,
			final int aZoomMaxLevel, final int aTileSizePixels, final String aImageFilenameEnding, final boolean bReverseY, final String... aBaseUrl) {
		super(aName, aResourceId, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, bReverseY, aBaseUrl);
		this.mAssetManager = pAssetManager;
	}

	// ===========================================================
	// Methods from SuperClass/Interfaces
	// ===========================================================

	@Override
	public Drawable getDrawable(String aFilePath) {
		// an absolute path is a file on storage, not an asset
		if (aFilePath.startsWith("/"))
			return super.getDrawable(aFilePath);
		
		// The stream is declared outside the try so the finally block can close it whether opening
		// succeeds, decoding fails or an error is thrown; any Throwable yields null instead of
		// propagating.
		InputStream iStream = null;
		try {
			iStream = this.mAssetManager.open(aFilePath);
			if (iStream != null)
				return getDrawable(iStream);
		} catch (final Throwable e) {
			return null;
		} finally {
			StreamUtils.closeStream(iStream);
		}
		return null;
	}
	
	@Override
	public String getTileURLString(MapTile aTile) {
		// Without a base URL (null or empty) no download address can be formed, so an offline
		// source returns null here.
		if (TextUtils.isEmpty(getBaseUrl()))
			return null;

		// Rows are flipped to count from the bottom: at zoom 2 there are 4 rows, so y 0 becomes 3
		// and y 3 becomes 0.
		int tmsY = (1 << aTile.getZoomLevel()) - aTile.getY() - 1;
		return getBaseUrl() + aTile.getZoomLevel() + "/" + aTile.getX() + "/" + tmsY + this.mImageFilenameEnding;
	}

}
