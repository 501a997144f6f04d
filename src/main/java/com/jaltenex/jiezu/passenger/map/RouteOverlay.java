/*
 * Draws a route as one red 2-pixel stroke with round joins and caps, through the points given to
 * setLines. Each draw re-projects every point with the map's current projection, so the line
 * tracks panning and zooming. With no list set, only the base overlay drawing happens.
 */
package com.jaltenex.jiezu.passenger.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;

import java.util.List;

public class RouteOverlay extends Overlay {
    private List<GeoPoint> lines;
    private Paint paint = new Paint();

    /**
     * 构造函数
     */
    public RouteOverlay() {
        paint.setColor(Color.RED);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(2f);
    }

    /**
     * 设置routeOverlay的GeoPoint的List.
     *
     * @param line
     */
    public void setLines(List<GeoPoint> line) {
        // Stored by reference, so later draws see any changes the caller makes to this list.
        this.lines = line;
    }

    /**
     * 重写Overlay的draw.
     */
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        super.draw(canvas, mapView, false);

        if (lines != null) {
            Path path = new Path();
            final int lineLength = lines.size();

            // One Point is reused for every projection instead of allocating one per vertex.
            Point pixel = new Point();
            for (int i = 0; i < lineLength; i++) {

                GeoPoint gp = lines.get(i);

                mapView.getProjection().toPixels(gp, pixel);

                // The first point starts the path and the rest extend it, so a single point draws
                // no visible segment.
                if (i == 0) {

                    path.moveTo(pixel.x, pixel.y);

                } else {

                    path.lineTo(pixel.x, pixel.y);

                }
            }

            canvas.drawPath(path, paint);
        }
    }
}
