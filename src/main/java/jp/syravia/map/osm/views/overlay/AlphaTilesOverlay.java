/*
 * Draws map tiles with an adjustable translucency. drawSafe stores half the world size in pixels
 * for the current zoom before passing control to the base class. The base class then calls
 * onTileReadyToDraw once per tile, and each call reads that stored value, so it must be set first
 * on every draw.
 */
package jp.syravia.map.osm.views.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.TilesOverlay;
import org.osmdroid.views.safecanvas.ISafeCanvas;

public class AlphaTilesOverlay extends TilesOverlay {

	/**
	 * 178 out of 255 is about 70% opacity.
	 */
	private int alpha = 178;
	private int mWorldSize_2;
	
	public int getAlpha() {
		return alpha;
	}

	public void setAlpha(int aAlpha) {
		alpha = aAlpha;
	}

	public AlphaTilesOverlay(MapTileProviderBase aTileProvider, Context aContext) {
		super(aTileProvider, aContext);
	}

	public AlphaTilesOverlay(MapTileProviderBase aTileProvider,
			ResourceProxy aResourceProxy) {
		super(aTileProvider, aResourceProxy);
	}

	@Override
	protected void drawSafe(final ISafeCanvas c, final MapView osmv, final boolean shadow) {
        // MapSize gives the world width in pixels at this zoom, and the shift halves it; with
        // 256-pixel tiles at zoom 2 the world is 1024 pixels, so 512 is stored.
        mWorldSize_2 = TileSystem.MapSize(osmv.getProjection().getZoomLevel()) >> 1;
        super.drawSafe(c, osmv, shadow);
    }
	
	@Override
	protected void onTileReadyToDraw(final Canvas c, final Drawable currentMapTile, final Rect tileRect) {
		// Shifts the tile up and left by half the world size, as the base class does, and draws it
		// with the overlay alpha (0–255, default 178) in its place.
		tileRect.offset(-mWorldSize_2, -mWorldSize_2);
		currentMapTile.setBounds(tileRect);
		// The alpha is applied just before each draw, so a value changed through setAlpha shows on
		// the next redraw.
		currentMapTile.setAlpha(alpha);
		currentMapTile.draw(c);
	}
}
