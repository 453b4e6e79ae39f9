/*
 * Shared activity skeleton. onCreate calls the subclass's setContentView hook, then installs the
 * layout's toolbar as the action bar and shows Up only when isParentReachable() allows it.
 * ParentChecker offers one way to answer that by probing class names. onPostCreate always reports
 * no toolbar colours, and the options handler opens About or finishes on Up.
 */
package com.mivorio.dev794332.app951468;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the player screens: sets the screen's layout through the setContentView() hook, sets
 * up its toolbar, offers Up when a parent screen exists in the app, and adds the common options
 * menu items (About).
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Decides whether an Up parent is reachable: one of the classes that the screen names in
     * getParentClassNamesArray() exists in the app.
     */
    static class ParentChecker {

        ParentChecker() {
        }

        boolean isReachable(Activity activity, String style) {
            // Activities other than MivorioActivity have no name list and are never reachable.
            String[] names = activity instanceof MivorioActivity ? ((MivorioActivity) activity).getParentClassNamesArray() : null;
            if (names != null) {
                for (String name : names) {
                    try {
                        // Passing false loads the class without running its static initializers;
                        // the first name found ends the search.
                        Class.forName(name, false, activity.getClassLoader());
                        return true;
                    } catch (ClassNotFoundException e) {
                        // Not part of this app: try the next one.
                    }
                }
            }
            return false;
        }
    }

    protected Toolbar toolbar;

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Sets the screen's layout; called by onCreate before the subclass's own onCreate body.
     */
    protected abstract void setContentView();

    /**
     * Colours for the screen's controls once the toolbar is set up; -1 means no colour (take the
     * theme's).
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById, or the toolbar lookup finds no view.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar is allowed; the toolbar then stays null and no action
            // bar is set up.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Subclasses therefore always get -1, -1 here, meaning the theme's colours.
        onToolbarSwatchReady(-1, -1);
    }

    protected void setToolbarTitle(int res) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(res);
        } else {
            // Falls back to the activity title when no support action bar was set.
            setTitle(res);
        }
    }

    /**
     * Adds the items that every screen's options menu has: About.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        // CATEGORY_SECONDARY sorts About after items added with no category.
        menu.add(Menu.NONE, R.id.about, Menu.CATEGORY_SECONDARY, R.string.about);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.about) {
            startActivity(new Intent(this, MivorioAboutActivity.class));
            return true;
        }
        // Up finishes this screen, returning to whatever lies beneath it in the back stack instead
        // of starting the parent. When no parent is reachable, the event goes to the superclass.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
