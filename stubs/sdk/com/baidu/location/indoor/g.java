// Stand-in for an internal name of the Baidu location SDK: the indoor locator whose state
// GridLocationListener reads and updates. Plain members only, as that listener uses them.
package com.baidu.location.indoor;

import com.baidu.location.BDLocation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class g {
	boolean locating, hasResult, mapVersionEnabled, mapVersionLoaded, bleMode, indoorMode;
	double weight, lat, lng, lastDirection;
	String floor, buildingId, buildingName, networkLocationType;
	int parkAvailable, drCount, drCountTotal;
	long fixCount;
	BDLocation lastLocation;
	final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
	final List<Float> headings = new ArrayList<Float>();
	final List<g_2> trail = new ArrayList<g_2>();
	final Timer timer = new Timer();
	Callback callback;

	/** no step model here: the position stays where it is */
	double[] locate(double lat, double lng, double ori, double linearAcc) {
		return new double[]{lat, lng};
	}

	/** publishes a fix */
	void a(BDLocation location, int type) {
		lastLocation = location;
		++fixCount;
	}

	class g_2 {
		final long tick;
		final double ori, linearAcc;

		g_2(long tick, double ori, double linearAcc) {
			this.tick = tick;
			this.ori = ori;
			this.linearAcc = linearAcc;
		}
	}

	static class Timer {
		long tick;

		long getTick() {
			return tick;
		}
	}

	interface Callback {
		boolean c();

		void a(BDLocation location);
	}
}
