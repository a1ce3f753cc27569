/*
 * Shows the app's version and a row that opens LicensesActivity. The layout is inflated into the
 * base activity's content frame, and the Up arrow closes the screen.
 */
package com.bosch.ebike.app.ui.settings.general;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.base.AnalyticsActivity;
import com.bosch.ebike.app.common.util.AppUtils;
import com.bosch.ebike.app.ui.legal.LicensesActivity;

/**
 * About screen: the app's name and version, and the licences of the libraries it uses.
 */
public class AboutActivity extends AnalyticsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout frameLayout = findViewById(R.id.base_content_frame);
        // With a non-null root, inflate attaches the layout and returns the root frame, so
        // view.findViewById below searches the inflated content.
        View view = getLayoutInflater().inflate(R.layout.activity_about, frameLayout);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        TextView versionText = view.findViewById(R.id.about_version_text);
        // The version name from AppUtils fills the single placeholder of about_variable_version.
        versionText.setText(getString(R.string.about_variable_version, AppUtils.getAppVersionName(this)));

        view.findViewById(R.id.about_licenses_row).setOnClickListener(
                v -> startActivity(new Intent(this, LicensesActivity.class)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // finish returns to whichever screen started this one, rather than to a declared
            // parent.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getScreenName() {
        return "s_about";
    }
}
