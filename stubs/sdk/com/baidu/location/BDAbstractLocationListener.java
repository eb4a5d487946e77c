// Stand-in for the Baidu abstract location listener: receives the fix LocationClient reports.
package com.baidu.location;

public abstract class BDAbstractLocationListener implements BDLocationListener {
	@Override
	public abstract void onReceiveLocation(BDLocation location);
}
