/*
 * Shows a screen with a toolbar whose up arrow closes it and a web view that displays a page
 * bundled in the app's assets.
 */
package com.pelmerel.robocarpoli;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;


import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public final class AboutActivity extends AppCompatActivity {
    private static final String aboutUrl = "file:///android_asset/about.html";
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        public Companion(kotlin.jvm.internal.DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        private Companion() {
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_about);
        SystemBarInsetsKt.applySystemBarInsets(this);
        Toolbar toolbar = findViewById(R.id.aboutToolbar);
        // The toolbar becomes the action bar only when the layout contains it; otherwise whatever
        // action bar the theme supplies is configured below, or none.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setDisplayShowHomeEnabled(true);
            supportActionBar.setTitle(R.string.about);
        }
        WebView webView = findViewById(R.id.aboutWebView);
        if (webView != null) {
            webView.loadUrl(aboutUrl);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(item, "item");
        // This id comes from the up arrow enabled in onCreate; finishing returns to the screen
        // below instead of starting a new one.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
