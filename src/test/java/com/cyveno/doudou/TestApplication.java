package com.cyveno.doudou;

import com.cyveno.doudou.baseclass.BaseApplication;

/**
 * The app's own Application for test runs (robolectric.properties). Robolectric calls onTerminate()
 * after every test, which a phone never does; BaseApplication's would System.exit() the test JVM.
 */
public class TestApplication extends BaseApplication {
	@Override
	public void onTerminate() {
	}
}
