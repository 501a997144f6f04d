/*
 * Decodes a string in the well-known encoded-polyline format into map points. Each point is two
 * signed variable-length numbers, latitude then longitude. Each number is a delta added to a
 * running total in 1e-5 degree units, and the total is rescaled to GeoPoint's integer
 * microdegrees.
 */
package com.jaltenex.jiezu.passenger.map;

import com.baidu.mapapi.GeoPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * 这个类的功能是将编码过的路径字符串解码为List<GeoPoint>
 * 便于在地图上画出路线图,类提供了方法decodePoly(String encoding) 解码编码字符串
 **/
public class RouteDecoder {
    public static float distance;
    public static String target;

    public static List<GeoPoint> decodePoly(String encoded) {

        List<GeoPoint> poly = new ArrayList<GeoPoint>();
        int index = 0, len = encoded.length();
        int lat = 0, lng = 0;

        while (index < len) {
            int b, shift = 0, result = 0;
            do {
                // Each char carries 5 bits offset by 63, and bit 0x20 set means more chunks
                // follow. A string that ends in the middle of a number makes charAt throw.
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // Bit 0 is the sign: odd values become ~(v>>1), so 3 gives -2 and 4 gives 2.
            int dlat = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
            lat += dlat;

            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlng = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
            lng += dlng;

            // For example, a total of 3900000 is 39.0 degrees, which becomes 39000000
            // microdegrees.
            GeoPoint p = new GeoPoint((int) (lat / 1E5 * 1E6),
                    (int) (lng / 1E5 * 1E6));
            poly.add(p);
        }
        return poly;
    }
}
