// Stand-in for the Baidu location options: the stand-in client reports the device's last fix as is,
// so these settings are accepted and ignored.
package com.baidu.location;

public class LocationClientOption {
	public void setOpenGps(boolean openGps) {
	}

	public void setCoorType(String coorType) {
	}

	public void setIsNeedAddress(boolean needAddress) {
	}

	public void setAddrType(String addrType) {
	}
}
