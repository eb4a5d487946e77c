// Stand-in for the MobSDK application base class: a plain Application.
package com.mob;

import android.app.Application;

public class MobApplication extends Application {
}
