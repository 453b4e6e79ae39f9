/*
 * Application subclass that enables MultiDex, counts started activities, and reports foreground
 * and background switches through a static listener. The counter goes up in onActivityStarted and
 * down in onActivityStopped. Only the 0-to-1 and 1-to-0 transitions call the listener, which by
 * default routes to dispatchForegroundChange to turn analytics on or off.
 */
package com.mivorio.dev794332.app951468;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

public class MivorioApplication extends AirBopApplication {
    public interface ForegroundListener {
        void onForegroundChanged(boolean isForeground);
    }

    private static Resources resources;
    private static Context appContext;
    /**
     * Public and static, so other code may replace or clear it; each callback reads it once and
     * skips a null value.
     */
    public static ForegroundListener foregroundListener;

    public int startedActivityCount = 0;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so that classes in secondary dex files
        // can be loaded.
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        foregroundListener = new ForegroundListener() {
            @Override
            public void onForegroundChanged(boolean isForeground) {
                dispatchForegroundChange(isForeground);
            }
        };
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedActivityCount++;
                // Moving from one activity to another does not report background, because the new
                // one starts (count 2) before the old one stops (count back to 1).
                if (1 == startedActivityCount) {
                    ForegroundListener listener = MivorioApplication.foregroundListener;
                    if (null != listener) {
                        listener.onForegroundChanged(true);
                    }
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivityCount--;
                if (0 == startedActivityCount) {
                    ForegroundListener listener = MivorioApplication.foregroundListener;
                    if (null != listener) {
                        listener.onForegroundChanged(false);
                    }
                }
            }
        });

        resources = this.getResources();
        appContext = getApplicationContext();
        SdkInitializer.initialize();
        AdManager.init(this);
    }

    static void dispatchForegroundChange(boolean isForeground) {
        if (isForeground) {
            AnalyticsConsent.enableAnalytics();
        } else {
            // Disabling takes appContext, which onCreate assigns; enabling needs no context.
            AnalyticsConsent.disableAnalytics(appContext);
        }
    }
}
