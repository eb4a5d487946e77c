// Stand-in for an internal name of the Baidu location SDK that GridLocationListener calls:
// the distance in metres between two lat/lng points.
package com.baidu.location.indoor;

import android.location.Location;

class n {
	static double a(double lat1, double lng1, double lat2, double lng2) {
		float[] result = new float[1];
		Location.distanceBetween(lat1, lng1, lat2, lng2, result);
		return result[0];
	}
}
