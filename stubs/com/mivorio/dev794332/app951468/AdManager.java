/*
 * Stand-in for the ad network's banner manager: ads are not part of this project, so no banner
 * is ever loaded and the container stays empty.
 */
package com.mivorio.dev794332.app951468;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

public class AdManager {

    public static void init(Context context) {
    }

    public static void loadBanner(Activity activity, LinearLayout container) {
    }

    public static void reset() {
    }
}
