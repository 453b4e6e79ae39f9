/*
 * Stand-in for the push-messaging SDK's Application base class, which is not part of this project.
 * It adds nothing to android.app.Application.
 */
package com.mivorio.dev794332.app951468;

import android.app.Application;

public class AirBopApplication extends Application {
}
