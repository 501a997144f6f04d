// Stand-in for the Baidu map SDK's ItemizedOverlay: draws a list of items, each with its marker.
package com.baidu.mapapi;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * The subclass says how many items there are (size) and gives each one (createItem); populate()
 * reads them into the list that draw() uses. An item's own marker is drawn if it has one, else
 * the default marker given to the constructor (which may be null).
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();
	private Item focus;

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/**
	 * Sets the marker's bounds so that its centre is on the item's point, and returns it.
	 */
	protected static Drawable boundCenter(Drawable marker) {
		int w = marker.getIntrinsicWidth();
		int h = marker.getIntrinsicHeight();
		if (w < 0) {
			w = 0;
		}
		if (h < 0) {
			h = 0;
		}
		marker.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
		return marker;
	}

	protected abstract Item createItem(int index);

	public abstract int size();

	protected final void populate() {
		List<Item> fresh = new ArrayList<Item>();
		int n = size();
		for (int i = 0; i < n; i++) {
			fresh.add(createItem(i));
		}
		synchronized (items) {
			items.clear();
			items.addAll(fresh);
			if (focus != null && !items.contains(focus)) {
				focus = null;
			}
		}
	}

	public void setFocus(Item item) {
		synchronized (items) {
			focus = item;
		}
	}

	/**
	 * Draws every item's marker at its projected point; the focused item is drawn last, on top.
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);
		List<Item> toDraw;
		Item focused;
		synchronized (items) {
			toDraw = new ArrayList<Item>(items);
			focused = focus;
		}
		if (focused != null && toDraw.remove(focused)) {
			toDraw.add(focused);
		}
		Point pixel = new Point();
		for (Item item : toDraw) {
			if (item == null || item.getPoint() == null) {
				continue;
			}
			Drawable marker = item.marker != null ? item.marker : defaultMarker;
			if (marker == null) {
				continue;
			}
			Rect bounds = marker.getBounds();
			if (bounds.isEmpty()) {
				boundCenter(marker);
			}
			mapView.getProjection().toPixels(item.getPoint(), pixel);
			canvas.save();
			canvas.translate(pixel.x, pixel.y);
			marker.draw(canvas);
			canvas.restore();
		}
	}
}
