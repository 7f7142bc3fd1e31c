/*
 * Provides a tile source whose every tile resolves to one bundled placeholder image, read from the
 * app's assets through a Context. The constructor copies the name, zoom range, tile size and
 * filename ending into local fields that the overridden getters return, and takes an ordinal from
 * a class-wide counter. getTileRelativeFilenameString gives every tile the same asset path, which
 * getDrawable(String) then opens and decodes into an expirable bitmap drawable. Decoding failures,
 * read errors and running out of memory all end in null.
 */
package jp.syravia.map.osm.tileprovider.tilesource;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.ExpirableBitmapDrawable;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NoImageTileSourceBase extends BitmapTileSourceBase {

	// ===========================================================
	// Constants
	// ===========================================================

	private static final Logger		logger						= LoggerFactory.getLogger(NoImageTileSourceBase.class);

	// ===========================================================
	// Fields
	// ===========================================================

	private final ResourceProxy.string	mResourceId;
	/**
	 * Distinct per instance within the process because it is taken from globalOrdinal: the first
	 * source built gets 0, the next 1, and so on.
	 */
	private final int					mOrdinal;

	protected final Random random				= new Random();
	protected final String mName;
	protected final String mImageFilenameEnding;

	private final int					mMinimumZoomLevel;
	private final int					mMaximumZoomLevel;
	private final int					mTileSizePixels;

	private final Context				mContext;

	private static int					globalOrdinal				= 0;

	/**
	 * Checked exception that carries either a message or a wrapped cause; as a non-static inner
	 * class, creating one requires an enclosing instance.
	 */
	public final class LowMemoryException extends Exception {
		// ===========================================================
		// Constants
		// ===========================================================

		private static final long	serialVersionUID	= 146526524087765134L;

		// ===========================================================
		// Constructors
		// ===========================================================

		public LowMemoryException(final String pDetailMessage) {
			super(pDetailMessage);
		}

		public LowMemoryException(final Throwable pThrowable) {
			super(pThrowable);
		}
	}

	// ===========================================================
	// Constructors
	// ===========================================================

	public NoImageTileSourceBase(final String aName, final ResourceProxy.string aResourceId, final int aZoomMinLevel, final int aZoomMaxLevel,
			final int aTileSizePixels, final String aImageFilenameEnding, final Context pContext) {
		super(aName, aResourceId, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding);
		this.mResourceId = aResourceId;
		this.mOrdinal = NoImageTileSourceBase.globalOrdinal++;
		this.mName = aName;
		this.mMinimumZoomLevel = aZoomMinLevel;
		this.mMaximumZoomLevel = aZoomMaxLevel;
		this.mTileSizePixels = aTileSizePixels;
		this.mImageFilenameEnding = aImageFilenameEnding;
		this.mContext = pContext;
	}

	// ===========================================================
	// Methods from SuperClass/Interfaces
	// ===========================================================

	@Override
	public int ordinal() {
		return this.mOrdinal;
	}

	@Override
	public String name() {
		return this.mName;
	}

	/**
	 * The name doubles as the base directory for tile paths.
	 */
	@Override
	public String pathBase() {
		return this.mName;
	}

	@Override
	public String imageFilenameEnding() {
		return this.mImageFilenameEnding;
	}

	@Override
	public int getMinimumZoomLevel() {
		return this.mMinimumZoomLevel;
	}

	@Override
	public int getMaximumZoomLevel() {
		return this.mMaximumZoomLevel;
	}

	@Override
	public int getTileSizePixels() {
		return this.mTileSizePixels;
	}

	@Override
	public String localizedName(final ResourceProxy proxy) {
		return proxy.getString(this.mResourceId);
	}

	@Override
	public Drawable getDrawable(final String aFilePath) {
		try {
			// The asset stream is closed in the inner finally before the bitmap is checked, so it
			// is released even if decoding throws.
			final InputStream assetInputStream = this.mContext.getAssets().open(aFilePath);
			final Bitmap bitmap;
			try {
				bitmap = BitmapFactory.decodeStream(assetInputStream);
			} finally {
				assetInputStream.close();
			}
			if (bitmap != null)
				return new ExpirableBitmapDrawable(bitmap);
			else {
				try {
					new File(aFilePath).delete();
				} catch (final Throwable e) {
					this.logger.error("Error deleting invalid file: " + aFilePath, e);
				}
			}

		} catch (final OutOfMemoryError e) {
			// On memory exhaustion the failure is logged, a collection is requested, and control
			// falls through to return null.
			this.logger.error("OutOfMemoryError loading bitmap: " + aFilePath);
			System.gc();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Decodes from a stream the caller owns and does not close it; a null decode result or memory
	 * exhaustion both lead to a GC request and null.
	 */
	@Override
	public Drawable getDrawable(final InputStream pFileInputStream) {
		try {
			// load the stream as a bitmap and create a BitmapDrawable from it
			final Bitmap bitmap = BitmapFactory.decodeStream(pFileInputStream);
			if (bitmap != null)
				return new ExpirableBitmapDrawable(bitmap);
			System.gc();
		} catch (final OutOfMemoryError e) {
			this.logger.error("OutOfMemoryError loading bitmap");
			System.gc();
		}
		return null;
	}

	/**
	 * Ignores the tile's zoom and coordinates, so every tile maps to the same relative asset path.
	 */
	@Override
	public String getTileRelativeFilenameString(final MapTile pTile) {
		return "map/none.png";
	}
}
