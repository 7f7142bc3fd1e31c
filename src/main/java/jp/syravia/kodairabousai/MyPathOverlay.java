package jp.syravia.kodairabousai;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.Rect;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;

import java.util.ArrayList;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.slf4j.Logger;

/**
 * Draws a polyline through points given in E6 microdegrees. Each point is projected once, in
 * place, and then clipped against the screen on every draw.
 */
public class MyPathOverlay extends Overlay {

	/**
	 * Points in mPoints below this index are already in projected pixels; the rest still hold
	 * latitude and longitude E6. clearPath() resets it to 0.
	 */
	private int mPointsPrecomputed;

	private GeometryFactory geomFac;

	Logger logger = null;

	/** Current list of points. */
	private ArrayList<Point> mPoints;

	/** Points as added, before projection. */
	private ArrayList<Point> mOriginalPoints;

	/** Stroke color and alpha. This has a default value; see {@link #setColor} and {@link #setAlpha}. */
	protected Paint mPaint = new Paint();

	// Reused to avoid allocations while drawing.
	private final Path mPath = new Path();
	/**
	 * These are filled by the projection calls in draw(), so their contents are only valid inside
	 * one draw.
	 */
	private final Point mTempPoint1 = new Point();
	private final Point mTempPoint2 = new Point();
	private final Rect mLineBounds = new Rect();

	/**
	 * Constructs a path with the provided color.
	 *
	 * @param color Color of the overlay
	 * @param pResourceProxy The resource proxy, used to access default resources
	 */
	public MyPathOverlay(final int color, final ResourceProxy pResourceProxy) {
		super(pResourceProxy);
		this.mPaint.setColor(color);
		this.mPaint.setStrokeWidth(5.0f);
		this.mPaint.setStyle(Paint.Style.STROKE);
		this.clearPath();
		geomFac = new GeometryFactory();
	}

	/**
	 * see #MyPathOverlay(int, ResourceProxy), provided for convenience.
	 */
	public MyPathOverlay(final int aColor, final Context context) {
		this(aColor, new DefaultResourceProxyImpl(context));
	}

	// Method from Paint
	public void setColor(final int aColor) {
		this.mPaint.setColor(aColor);
	}

	public void setAlpha(final int alpha) {
		this.mPaint.setAlpha(alpha);
	}

	public void setAntiAlias(final boolean aAntiAlias) {
		this.mPaint.setAntiAlias(aAntiAlias);
	}

	public void setStrokeWidth(final float aWidth) {
		this.mPaint.setStrokeWidth(aWidth);
	}

	public void setPathEffect(final float pOn, final float pOff, final float pPhase) {
		PathEffect pathEffect = new DashPathEffect(new float[] { pOn, pOff }, pPhase);
		this.mPaint.setPathEffect(pathEffect);
	}

	public BoundingBoxE6 getBoundingBoxE6() {
		ArrayList<GeoPoint> geoPoints = new ArrayList<GeoPoint>();
		for (Point p : mOriginalPoints) {
			geoPoints.add(new GeoPoint(p.x, p.y));
		}

		return BoundingBoxE6.fromGeoPoints(geoPoints);
	}

	public void addGreatCircle(final GeoPoint pStart, final GeoPoint pEnd,
			final int pSegments) {
		// Dividing E6 by 1E6 gives degrees, and multiplying by pi/180 gives radians.
		double lat1 = (Math.PI * (pStart.getLatitudeE6() / 1E6)) / 180.0;
		double lon1 = (Math.PI * (pStart.getLongitudeE6() / 1E6)) / 180.0;
		double lat2 = (Math.PI * (pEnd.getLatitudeE6() / 1E6)) / 180.0;
		double lon2 = (Math.PI * (pEnd.getLongitudeE6() / 1E6)) / 180.0;
		// d is the central angle between the two ends in radians; it divides A and B below. The
		// two ends must therefore differ and must not be antipodal.
		double d = 2 * Math.asin(Math.sqrt(Math.pow((Math.sin((lat1 - lat2) / 2)),
				2) + Math.cos(lat1) * Math.cos(lat2)
				* Math.pow((Math.sin((lon1 - lon2) / 2)), 2)));

		double course = Math.atan2(Math.sin(lon1 - lon2)
				* Math.cos(lat2), Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1)
				* Math.cos(lat2) * Math.cos(lon1 - lon2))
				/ (-(Math.PI / 180));
		if (course < 0) {
			course = 360 + course;
		}

		double f = (double) 1 / pSegments;

		// Adds pSegments + 1 points, with both ends included. For example, pSegments = 4 gives f =
		// 0, 0.25, 0.5, 0.75 and 1. pSegments must be positive.
		for (int i = 0; i < pSegments + 1; ++i) {
			f = (double) 1 / pSegments * i;
			double A = Math.sin((1 - f) * d) / Math.sin(d);
			double B = Math.sin(f * d) / Math.sin(d);

			double x = A * Math.cos(lat1) * Math.cos(lon1) + B * Math.cos(lat2)
					* Math.cos(lon2);
			double y = A * Math.cos(lat1) * Math.sin(lon1) + B * Math.cos(lat2)
					* Math.sin(lon2);
			double z = A * Math.sin(lat1) + B * Math.sin(lat2);

			// Converts the interpolated unit vector back to latitude and longitude in radians.
			double lat = Math.atan2(z, Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2)));
			double lon = Math.atan2(y, x);

			// The cast truncates toward zero when converting back to microdegrees.
			addPoint(new GeoPoint((int) ((lat / (Math.PI / 180.0)) * 1E6),
					(int) ((lon / (Math.PI / 180.0)) * 1E6)));

		}
	}

	public Paint getPaint() {
		return this.mPaint;
	}

	/**
	 * Note: The provided paint is not copied.
	 */
	public void setPaint(final Paint pPaint) {
		if (pPaint == null) {
			throw new IllegalArgumentException("pPaint argument cannot be null");
		}
		this.mPaint = pPaint;
	}

	/** Clears the current list of points. */
	public void clearPath() {
		this.mPoints = new ArrayList<>();
		this.mOriginalPoints = new ArrayList<>();
		mPointsPrecomputed = 0;
	}

	/**
	 * Adds a GeoPoint to the list.
	 */
	public void addPoint(final GeoPoint pt) {
		addPoint(pt.getLatitudeE6(), pt.getLongitudeE6());
	}

	/** Adds a point to the path in microdegrees */
	public void addPoint(final int latitudeE6, final int longitudeE6) {
		// There are two separate Point objects because draw() overwrites the mPoints entry with
		// projected coordinates, while mOriginalPoints keeps the E6 values.
		this.mPoints.add(new Point(latitudeE6, longitudeE6));
		this.mOriginalPoints.add(new Point(latitudeE6, longitudeE6));
	}

	public int getNumberOfPoints() {
		return this.mPoints.size();
	}

	// ===========================================================
	// Methods from SuperClass Overlay
	// ===========================================================

	@Override
	protected void draw(final Canvas canvas, final MapView mapView, final boolean shadow) {
		if (shadow) {
			return;
		}

		if (this.mPoints.size() < 2) {
			// nothing to paint
			return;
		}

		final MapView.Projection pj = mapView.getProjection();

		final int size = this.mPoints.size();
		// precompute new points to the intermediate projection.
		while (this.mPointsPrecomputed < size) {
			final Point pt = this.mPoints.get(this.mPointsPrecomputed);
			pj.toMapPixelsProjected(pt.x, pt.y, pt);
			this.mPointsPrecomputed++;
		}

		// ends of the clipped segment, in the intermediate projection.
		final Point clippedStart = new Point(0, 0);
		final Point clippedEnd = new Point(0, 0);

		// The screen rectangle is converted into the same projected space, so segments can be
		// rejected and clipped before any translation to screen pixels.
		Rect tempRect = pj.fromPixelsToProjected(pj.getScreenRect());

		// The Envelope argument order is x1, x2, y1, y2.
		Envelope selection = new Envelope(tempRect.left, tempRect.right, tempRect.bottom, tempRect.top);

		Geometry g = geomFac.toGeometry(selection);

		Coordinate p1 = new Coordinate(0, 0);
		Coordinate p2 = new Coordinate(0, 0);
		// pts holds references to p1 and p2, so updating those per segment changes the line built
		// from pts.
		Coordinate[] pts = new Coordinate[2];
		pts[0] = p1;
		pts[1] = p2;

		// rewind() empties the path but keeps its storage.
		this.mPath.rewind();

		Point lastPoint = this.mPoints.get(size - 1);
		mLineBounds.set(lastPoint.x, lastPoint.y, lastPoint.x, lastPoint.y);

		// Draw the lines.
		for (int i = size - 2; i >= 0; i--) {

			final Point thisPoint = this.mPoints.get(i);

			// to avoid allocations, use the line bounds as a temporary rect here
			this.mLineBounds.union(thisPoint.x, thisPoint.y);

			// quickreject: should the segment be drawn?
			if (Rect.intersects(tempRect, mLineBounds)) {

				p1.x = lastPoint.x;
				p1.y = lastPoint.y;

				p2.x = thisPoint.x;
				p2.y = thisPoint.y;

				Geometry cg = geomFac.createLineString(pts);

				if (!(cg instanceof LineString)) {
					return;
				}

				// Intersecting with the screen polygon clips the segment to its visible part.
				Geometry shape = ((LineString) cg).intersection(g);

				if (shape instanceof LineString) {
					LineString clippedLineString = (LineString) shape;
					if (clippedLineString.getNumPoints() > 1) {
						clippedStart.x = (int) clippedLineString.getCoordinateN(0).x;
						clippedStart.y = (int) clippedLineString.getCoordinateN(0).y;
						clippedEnd.x = (int) clippedLineString.getCoordinateN(1).x;
						clippedEnd.y = (int) clippedLineString.getCoordinateN(1).y;
					} else {
						// only one point left, do not add it
						continue;
					}
				} else {
					if (logger != null) {
						logger.debug(shape.toString());
					}
					// Nothing of this segment, or a single point, is on screen: draw none of it.
					lastPoint = thisPoint;
					continue;
				}

				// Projects the starting point of the clipped segment to screen coordinates
				final Point screenPoint0 = pj.toMapPixelsTranslated(clippedStart, this.mTempPoint1);
				// Each segment starts its own subpath, so the clipped pieces are not joined.
				this.mPath.moveTo(screenPoint0.x, screenPoint0.y);

				// Projects the ending point on the clipping coordinates and draws
				// a line
				final Point screenPoint1 = pj.toMapPixelsTranslated(clippedEnd, this.mTempPoint2);

				// skip this point, too close to previous point
				if (Math.abs(screenPoint1.x - screenPoint0.x) + Math.abs(screenPoint1.y - screenPoint0.y) <= 1) {
					continue;
				}

				this.mPath.lineTo(screenPoint1.x, screenPoint1.y);

				// update starting point to next position
				screenPoint0.x = screenPoint1.x;
				screenPoint0.y = screenPoint1.y;

				this.mLineBounds.set(thisPoint.x, thisPoint.y, thisPoint.x, thisPoint.y);
			}
			lastPoint = thisPoint;
		}

		canvas.drawPath(this.mPath, this.mPaint);
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

}
