package com.mivorio.dev794332.app951468;

import android.content.ActivityNotFoundException;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

public class MivorioAboutActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStatusBarColor exists only from API 21, and the colour shows only while the window
        // draws its own system bar backgrounds, which is why the flag is added first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark));
        }
        setContentView(R.layout.about_layout);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            // If the toolbar is missing, only an error is logged, and the action bar setup below
            // still runs if the theme supplies an action bar.
            setSupportActionBar(toolbar);
        } else {
            Log.e("MivorioAboutActivity", "Could not find toolbar in layout.");
        }

        final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        TextView tv = (TextView) findViewById(R.id.app_version);
        if (tv != null) {
            //noinspection deprecation
            tv.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppVersionInfo.getVersionName(this))));
        }

        tv = (TextView) findViewById(R.id.app_developer);
        if (tv != null) {
            // LinkMovementMethod makes the anchor produced by Html.fromHtml respond to taps;
            // without it the link text would be styled but would not react.
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            //noinspection deprecation
            tv.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b><a href=\"https://www.mivorio.com\">Example Apps</a></b>")));
            tv.setVisibility(View.VISIBLE);
        }

        tv = (TextView) findViewById(R.id.build_version);
        if (tv != null) {
            tv.setText(getString(R.string.about_dialog_build_version, "5.3.0/2.0"));
        }

        tv = (TextView) findViewById(R.id.copyright);
        if (tv != null) {
            tv.setText(getString(R.string.about_dialog_copyright, "2020"));
        }

        View analyticsNotice = findViewById(R.id.analytics_notice);
        if(analyticsNotice != null) {
            // The notice is shown only while AnalyticsConsent reports analytics as enabled;
            // otherwise it is removed from the layout.
            int visibility = AnalyticsConsent.isAnalyticsEnabled() ? View.VISIBLE : View.GONE;
            analyticsNotice.setVisibility(visibility);
        }

        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ActivityNotFoundException is caught so that a device with no app able to open
                // the page shows a short toast instead of crashing.
                try {
                    UrlOpener.openUrl(v.getContext(), "http://www.mivorio.com/?utm_source=about&utm_medium=app&utm_campaign=mivorio_app");
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(v.getContext(), R.string.error_loading_url, Toast.LENGTH_SHORT).show();
                }
            }
        };

        final View separator = findViewById(R.id.about_separator);
        if (separator != null) {
            separator.setVisibility(View.VISIBLE);
        }

        tv = (TextView) findViewById(R.id.about_mivorio);
        if (tv != null) {
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            //noinspection deprecation
            tv.setText(Html.fromHtml(getString(R.string.about_dialog_mivorio_blurb, "<b><a href=\"https://www.mivorio.com\">Mivorio</a></b>")));
        }

        View mivorioLogo = findViewById(R.id.mivorio_logo);
        if (mivorioLogo != null) {
            mivorioLogo.setOnClickListener(listener);
        }

        View mivorioBanner = findViewById(R.id.mivorio_banner);
        if (mivorioBanner != null) {
            mivorioBanner.setOnClickListener(listener);
        }
        // The custom text slot is always removed from the layout on this screen.
        tv= (TextView)findViewById(R.id.custom_text);
        if (tv!=null) {
            tv.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // Finishing here returns to the previous activity, and the item is still passed to
                // the superclass, whose result is returned.
                finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        new StringBuilder("About ").append(getString(R.string.app_name));
    }
}
