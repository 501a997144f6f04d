// Stand-in for the Baidu map SDK's MKSearch: answers reverse geocodes and keyword searches from the place list in the stand-ins' data file.
package com.baidu.mapapi;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The places are the lines "place|name|lat|lng" (degrees) of the file named by the system
 * property stubs.data (default stubs/data.txt, relative to the working directory); "#" starts a
 * comment and lines of other kinds are skipped. The file is read on every search. Answers go to
 * the listener given to init, posted on the main thread.
 */
public class MKSearch {

	private static final String TAG = "MKSearch";

	/** The error argument when nothing was found; the result is then null. */
	static final int ERROR_NOT_FOUND = 100;

	private MKSearchListener listener;
	private Handler mainHandler;

	public boolean init(BMapManager manager, MKSearchListener listener) {
		this.listener = listener;
		return true;
	}

	/**
	 * Answers onGetAddrResult with the nearest place: its name as the street and an empty
	 * street number. Returns 0, or -1 when point is null (no answer follows).
	 */
	public int reverseGeocode(GeoPoint point) {
		if (point == null) {
			return -1;
		}
		Place nearest = nearest(readPlaces(dataPath()), point.getLatitudeE6() / 1E6,
				point.getLongitudeE6() / 1E6);
		final MKAddrInfo info;
		final int error;
		if (nearest == null) {
			info = null;
			error = ERROR_NOT_FOUND;
		} else {
			info = new MKAddrInfo();
			info.addressComponents = new MKAddrInfo.AddressComponents();
			info.addressComponents.street = nearest.name;
			info.addressComponents.streetNumber = "";
			error = 0;
		}
		post(new Runnable() {
			public void run() {
				listener.onGetAddrResult(info, error);
			}
		});
		return 0;
	}

	/**
	 * Answers onGetPoiResult with the places whose name contains the keyword (the city is not
	 * used: the list holds one city). None found: a null result and a non-zero error.
	 */
	public int poiSearchInCity(String city, String keyword) {
		List<Place> found = matching(readPlaces(dataPath()), keyword);
		final MKPoiResult result;
		final int error;
		if (found.isEmpty()) {
			result = null;
			error = ERROR_NOT_FOUND;
		} else {
			ArrayList<MKPoiInfo> pois = new ArrayList<MKPoiInfo>();
			for (Place place : found) {
				MKPoiInfo poi = new MKPoiInfo();
				poi.name = place.name;
				poi.pt = new GeoPoint((int) Math.round(place.lat * 1E6),
						(int) Math.round(place.lng * 1E6));
				pois.add(poi);
			}
			result = new MKPoiResult(pois);
			error = 0;
		}
		post(new Runnable() {
			public void run() {
				// The type argument is always 0 here, while the SDK passes the kind of search
				// result.
				listener.onGetPoiResult(result, 0, error);
			}
		});
		return 0;
	}

	private void post(Runnable answer) {
		if (listener == null) {
			return;
		}
		synchronized (this) {
			if (mainHandler == null) {
				mainHandler = new Handler(Looper.getMainLooper());
			}
		}
		mainHandler.post(answer);
	}

	static String dataPath() {
		return System.getProperty("stubs.data", "stubs/data.txt");
	}

	/** One line "place|name|lat|lng" of the data file. */
	static class Place {
		final String name;
		final double lat;
		final double lng;

		Place(String name, double lat, double lng) {
			this.name = name;
			this.lat = lat;
			this.lng = lng;
		}
	}

	/**
	 * The places in the file, in file order; an unreadable file gives an empty list.
	 */
	static List<Place> readPlaces(String path) {
		List<Place> places = new ArrayList<Place>();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				int hash = line.indexOf('#');
				if (hash >= 0) {
					line = line.substring(0, hash);
				}
				String[] fields = line.split("\\|", -1);
				if (fields.length < 4 || !"place".equals(fields[0].trim())) {
					continue;
				}
				String name = fields[1].trim();
				try {
					double lat = Double.parseDouble(fields[2].trim());
					double lng = Double.parseDouble(fields[3].trim());
					if (name.length() > 0) {
						places.add(new Place(name, lat, lng));
					}
				} catch (NumberFormatException e) {
					// a malformed line is skipped
				}
			}
		} catch (IOException e) {
			Log.w(TAG, "cannot read " + path + ": " + e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					// nothing to do
				}
			}
		}
		return places;
	}

	/**
	 * The place nearest to (lat, lng), or null when there is none.
	 */
	static Place nearest(List<Place> places, double lat, double lng) {
		Place best = null;
		double bestDistance = Double.MAX_VALUE;
		double cos = Math.cos(Math.toRadians(lat));
		for (Place place : places) {
			double dy = place.lat - lat;
			double dx = (place.lng - lng) * cos;
			double distance = dx * dx + dy * dy;
			if (distance < bestDistance) {
				bestDistance = distance;
				best = place;
			}
		}
		return best;
	}

	/**
	 * The places whose name contains the keyword (ignoring case), in file order; none for an
	 * empty keyword.
	 */
	static List<Place> matching(List<Place> places, String keyword) {
		List<Place> found = new ArrayList<Place>();
		if (keyword == null || keyword.trim().length() == 0) {
			return found;
		}
		String key = keyword.trim().toLowerCase(Locale.ROOT);
		for (Place place : places) {
			if (place.name.toLowerCase(Locale.ROOT).contains(key)) {
				found.add(place);
			}
		}
		return found;
	}
}
