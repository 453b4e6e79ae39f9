/*
 * Checks the About screen that MivorioAboutActivity shows: the filled-in detail texts, opening the
 * logo link when no browser can take it, and leaving through Up. It also checks that
 * AnalyticsConsent follows whether any About screen is in the foreground, and how
 * AspectRatioImageView measures when its named parent view is not one of its ancestors. Each test
 * builds its own activity through Robolectric, so no state is shared between tests apart from
 * AnalyticsConsent's.
 */
package com.mivorio.dev794332.app951468;

import android.view.MenuItem;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MivorioAboutActivityTest {

    /**
     * Casts the view found under the id to TextView, so an id that names another kind of view
     * fails with ClassCastException, and an id with no view fails with NullPointerException.
     */
    private static String text(MivorioAboutActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsDetailsAndHidesCustomText() {
        MivorioAboutActivity activity = Robolectric.setupActivity(MivorioAboutActivity.class);

        // The expected title is "About " followed by the app name, as the activity builds it.
        assertEquals("About " + activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle());
        assertEquals(activity.getString(R.string.about_dialog_app_version, "5.3.0"), text(activity, R.id.app_version));
        assertEquals(activity.getString(R.string.about_dialog_build_version, "5.3.0/2.0"), text(activity, R.id.build_version));
        assertEquals(activity.getString(R.string.about_dialog_copyright, "2020"), text(activity, R.id.copyright));
        assertEquals(activity.getString(R.string.about_dialog_developed_by, "Example Apps"), text(activity, R.id.app_developer));
        // On a plain launch the custom text view must be hidden entirely (GONE), not just left
        // empty.
        assertEquals(View.GONE, activity.findViewById(R.id.custom_text).getVisibility());
    }

    @Test
    public void logoWithoutBrowserToastsError() {
        // With checkActivities on, Robolectric throws when an intent has no activity to handle it,
        // so the logo's link cannot open and the activity has to show the error toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        MivorioAboutActivity activity = Robolectric.setupActivity(MivorioAboutActivity.class);

        activity.findViewById(R.id.mivorio_logo).performClick();

        assertEquals(activity.getString(R.string.error_loading_url), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upFinishes() {
        MivorioAboutActivity activity = Robolectric.setupActivity(MivorioAboutActivity.class);

        // A fake item carrying android.R.id.home stands for a tap on the Up arrow.
        MenuItem home = new RoboMenuItem(android.R.id.home);
        activity.onOptionsItemSelected(home);

        assertTrue(activity.isFinishing());
    }

    @Test
    public void analyticsConsentFollowsForeground() {
        ActivityController<MivorioAboutActivity> first = Robolectric.buildActivity(MivorioAboutActivity.class).create();
        ActivityController<MivorioAboutActivity> second = Robolectric.buildActivity(MivorioAboutActivity.class).create();
        // Both activities are created before the flag is reset, so the test begins from disabled
        // whatever earlier tests left behind.
        AnalyticsConsent.disableAnalytics(null);

        first.start();
        assertTrue(AnalyticsConsent.isAnalyticsEnabled());
        second.start();
        // Consent has to count the started screens rather than follow the latest stop: after one
        // start, two starts and one stop, one screen is still started and analytics stays on; only
        // after the second stop does it go off.
        first.stop();
        assertTrue(AnalyticsConsent.isAnalyticsEnabled());
        second.stop();
        assertFalse(AnalyticsConsent.isAnalyticsEnabled());
    }

    @Test
    public void logoCappedByAnAncestorThatIsNotThereMeasuresPlainly() {
        MivorioAboutActivity activity = Robolectric.setupActivity(MivorioAboutActivity.class);
        // The parentViewId points at custom_text, but the logo itself becomes the content view, so
        // that view is never its ancestor and no cap can come from it.
        AspectRatioImageView logo = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, "heightFromWidth")
                .addAttribute(R.attr.parentViewId, "@id/custom_text")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        logo.setImageResource(R.drawable.mivorio_logo);
        activity.setContentView(logo);

        // The width is EXACTLY 300 and the height only AT_MOST 600; the logo must still measure,
        // and keep the exact width of 300, instead of failing on the missing ancestor.
        logo.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(600, MeasureSpec.AT_MOST));

        assertEquals(300, logo.getMeasuredWidth());
    }
}
