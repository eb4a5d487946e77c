// Stand-in for an internal name of the Baidu location SDK that GridLocationListener calls:
// the indoor map matching, which has no map data here and so never matches (null).
package com.baidu.location.indoor.mapversion.a;

public class a {
	public static double[] a(String floor, double ori, double linearAcc) {
		return null;
	}
}
