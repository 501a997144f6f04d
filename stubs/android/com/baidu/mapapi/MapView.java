// Stand-in for the Baidu map SDK's MapView: a plain ViewGroup that draws its overlays and places child views at map points.
package com.baidu.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * No map tiles are drawn. The overlays in getOverlays() are drawn in order, then the child
 * views on top; a child with MapView.LayoutParams is placed at its point's projected pixel,
 * aligned by its alignment (Gravity bits).
 */
public class MapView extends ViewGroup {

	private static final int MAX_ZOOM = 18;

	private final List<Overlay> overlays = new CopyOnWriteArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean drawOverlayWhenZooming;

	/**
	 * No touch handling is added here, so drags, pinches and taps move nothing, unlike the SDK's
	 * map view.
	 */
	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return projection;
	}

	public int getZoomLevel() {
		return controller.getZoom();
	}

	public int getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	/**
	 * Stored but never read here, while in the SDK it decides whether overlays are drawn during a
	 * zoom.
	 */
	public void setDrawOverlayWhenZooming(boolean draw) {
		drawOverlayWhenZooming = draw;
	}

	/**
	 * Lays out and redraws after the centre or zoom changed, on the main thread.
	 */
	void refresh() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			requestLayout();
			invalidate();
		} else {
			mainHandler.post(new Runnable() {
				public void run() {
					requestLayout();
					invalidate();
				}
			});
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point pixel = new Point();
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int x = 0;
			int y = 0;
			ViewGroup.LayoutParams params = child.getLayoutParams();
			if (params instanceof LayoutParams) {
				LayoutParams mp = (LayoutParams) params;
				if (mp.point != null) {
					projection.toPixels(mp.point, pixel);
					x = pixel.x;
					y = pixel.y;
				}
				int horizontal = mp.alignment & Gravity.HORIZONTAL_GRAVITY_MASK;
				if (horizontal == Gravity.CENTER_HORIZONTAL) {
					x -= w / 2;
				} else if (horizontal == Gravity.RIGHT) {
					x -= w;
				}
				int vertical = mp.alignment & Gravity.VERTICAL_GRAVITY_MASK;
				if (vertical == Gravity.CENTER_VERTICAL) {
					y -= h / 2;
				} else if (vertical == Gravity.BOTTOM) {
					y -= h;
				}
			}
			child.layout(x, y, x + w, y + h);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this, false);
		}
		super.dispatchDraw(canvas);
	}

	/**
	 * Places a child view at a map point; alignment says which of the view's points sits there,
	 * as Gravity bits (51 is top left, BOTTOM_CENTER the middle of its bottom edge).
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {

		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		final GeoPoint point;
		final int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}
}
