/*
 * Keeps a list of map markers for an osmdroid ItemizedOverlay and opens a detail screen when one
 * is tapped. Each add or clear changes the backing list and then calls populate(), which makes the
 * base class re-read items through size() and createItem(i), so the list and those two methods
 * must stay in step. A tap on the item whose title equals the fixed current-position label only
 * logs its snippet, and only when a logger has been set. A tap on any other item starts
 * DetailActivity with that item's title passed as the "ID" extra.
 */
package jp.syravia.kodairabousai;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IMapView;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.slf4j.Logger;

public class MyItemizedOverlay extends ItemizedOverlay<OverlayItem> {

	Logger logger = null;
	Activity activity = null;
	Context context = null;

	private ArrayList<OverlayItem> overlayItemList = new ArrayList<>();

	public MyItemizedOverlay(Drawable defaultMarker, ResourceProxy rp, Context context) {
		super(defaultMarker, rp);
		// The cast requires the given context to be an Activity, which onTap later uses to start
		// DetailActivity.
		this.activity = (Activity) context;
		this.context = context;
	}

	public void addItem(GeoPoint point, String title, String snipet) {
		OverlayItem item = new OverlayItem(title, snipet, point);
		overlayItemList.add(item);
		populate();
	}

	public void addItem(GeoPoint point, String title, String snipet, OverlayItem.HotspotPlace hot) {
		OverlayItem item = new OverlayItem(title, snipet, point);
		item.setMarkerHotspot(hot);
		overlayItemList.add(item);
		populate();
	}

	public void addItem(OverlayItem item) {
		overlayItemList.add(item);
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return (overlayItemList.get(i));
	}

	@Override
	public int size() {
		return (overlayItemList.size());
	}

	public void clear() {
		overlayItemList.clear();
		populate();
	}

	@Override
	public boolean onSnapToItem(int x, int y, Point snapPoint, IMapView mapView) {
		// Returning false declines every snap request, so no item is reported as a snap target.
		return false;
	}

	@Override
	protected boolean onTap(int index) {
		OverlayItem item = overlayItemList.get(index);

		if (item.getTitle().equals("現在位置")){
			if(this.logger != null) {
				this.logger.debug(item.getSnippet());
			}
		} else {
            Intent intent = new Intent(this.activity, DetailActivity.class);
            intent.putExtra("ID", item.getTitle());
            this.activity.startActivity(intent);
		}

		// Returning true marks the tap as handled in both branches.
		return true;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	@Override
	public Drawable getDefaultMarker(int state) {
		return (super.getDefaultMarker(state));
	}


}
