package com.bosch.ebike.app.common.ui;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.bosch.ebike.app.common.R;
import com.bosch.ebike.app.common.util.LocaleHelper;

/**
 * Base activity of the application
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Wraps context using appropriated locale
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        // Every subclass uses the user's chosen locale, since the base context is wrapped before
        // it is attached.
        super.attachBaseContext(LocaleHelper.withUserLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses inflate their content into base_content_frame of this base layout.
        setContentView(R.layout.activity_base);
        if (getSupportActionBar() == null) {
            // The theme supplies no action bar: the base layout's toolbar serves as one.
            final Toolbar toolbar = findViewById(R.id.base_toolbar);
            toolbar.setVisibility(View.VISIBLE);
            setSupportActionBar(toolbar);
        }
        try {
            // Looks up this activity's own manifest entry to read its label.
            final ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            // Explicitly set Activity title from its label if defined
            if (info.labelRes != 0) {
                // A labelRes of 0 means no label is defined, so the default title is kept.
                setTitle(info.labelRes);
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            // Ignored
        }
    }
}
