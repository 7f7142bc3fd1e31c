/*
 * An osmdroid map overlay item whose marker is drawn turned by a stored angle. getMarker takes the
 * marker from the superclass and, while the angle is not negative, paints its bitmap rotated onto
 * a new bitmap of twice the width and height. Otherwise it returns the marker unchanged.
 */
package jp.syravia.kodairabousai;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

public class RotateOverlayItem extends OverlayItem {
    /**
     * Degrees, read by Matrix.setRotate; every constructor sets 0, so rotation is on by default
     * and a negative value turns it off.
     */
    float angle;

    public RotateOverlayItem(String aTitle, String aDescription, GeoPoint aGeoPoint) {
        this(null, aTitle, aDescription, aGeoPoint);
        this.angle = 0.0f;
    }

    public RotateOverlayItem(String aUid, String aTitle, String aDescription, GeoPoint aGeoPoint) {
        super(aUid, aTitle, aDescription, aGeoPoint);
        this.angle = 0.0f;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    public RotateOverlayItem(String aUid, String aTitle, String aDescription, GeoPoint aGeoPoint, Drawable aMarker, OverlayItem.HotspotPlace aHotspotPlace) {
        this(aUid, aTitle, aDescription, aGeoPoint);
        setMarker(aMarker);
        setMarkerHotspot(aHotspotPlace);
    }

    @Override
    public Drawable getMarker(int stateBitset) {
        Drawable marker = super.getMarker(stateBitset);
        // Draws the marker rotated by angle onto a bitmap twice its size
        if (this.angle >= 0.0d && marker != null) {
            int height = marker.getIntrinsicHeight();
            int width = marker.getIntrinsicWidth();
            // A 32x48 marker gives a 64x96 bitmap, drawn at (16,24) and rotated about (32,48).
            Bitmap canvasBitmap = Bitmap.createBitmap(width * 2, height * 2, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(canvasBitmap);
            Matrix matrix = new Matrix();
            // The pivot (width, height) is the centre of the doubled bitmap, so the marker turns
            // about that centre.
            matrix.setRotate(this.angle, width, height);
            matrix.preTranslate(width / 2, height / 2);
            // Applied after rotating; with integer division a 48-pixel marker is lifted 12 pixels.
            matrix.postTranslate(0.0f, (-height) / 4);
            canvas.drawBitmap(((BitmapDrawable) marker).getBitmap(), matrix, null);
            return new BitmapDrawable(canvasBitmap);
        }
        if (marker != null) {
            return marker;
        }
        // Reached only when the superclass gave a null marker.
        return super.getMarker(stateBitset);
    }
}
