// Stand-in for an internal name of the Baidu location SDK that GridLocationListener implements:
// the callback a(heading, step) of the dead-reckoning sensor.
package com.baidu.location.indoor;

class o {
	interface a {
		void a(double ori, double linearAcc);
	}
}
