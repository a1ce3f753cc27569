/*
 * Lists licenses in a ListView inside the base frame and opens the text of a tapped one in
 * WallOfTextActivity. The LicensesPresenter is taken from PresenterManager when one can be
 * restored from the saved state; otherwise a new one is built. It receives onStart and onStop, and
 * is attached only from onResume to onPause. The presenter supplies rows through showLicenses and
 * answers clicks through showLicenseText.
 */
package com.bosch.ebike.app.ui.legal;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.base.AnalyticsActivity;
import com.bosch.ebike.app.common.ui.PresenterManager;
import com.bosch.ebike.app.ui.settings.general.WallOfTextActivity;

import java.util.List;
import java.util.Map;

/**
 * Implements an activity that lists the licenses.
 */
public class LicensesActivity extends AnalyticsActivity implements LicensesView {

  private ListView licensesList;

  private LicensesPresenter presenter;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    FrameLayout baseContent = (FrameLayout) findViewById(R.id.base_content_frame);
    getLayoutInflater().inflate(R.layout.licenses, baseContent);

    // Assigned before the click listener is set, and the listener reads this field at click time.
    presenter = restorePresenter(savedInstanceState);

    licensesList = (ListView) findViewById(R.id.licenses_list_view);
    licensesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        presenter.onLicenseClicked(position);
      }
    });
  }

  private LicensesPresenter restorePresenter(Bundle savedInstanceState) {
    PresenterManager manager = PresenterManager.getInstance();
    LicensesPresenter restoredPresenter = (LicensesPresenter) manager.restorePresenter(savedInstanceState);
    // When the manager has no presenter to restore, a new one is built from this activity.
    if (restoredPresenter == null) {
      restoredPresenter = new LicensesPresenter(this);
    }
    return restoredPresenter;
  }

  @Override
  protected void onStart() {
    super.onStart();
    presenter.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
    presenter.onStop();
  }

  @Override
  protected void onResume() {
    super.onResume();
    presenter.attach(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    presenter.detach();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void showLicenseText(String licenseText) {
    Intent intent = new Intent(this, WallOfTextActivity.class);
    // Title and text go to WallOfTextActivity under its two extra keys. The title is this
    // activity's own, not the license's.
    intent.putExtra("extra_walloftext_title", getTitle());
    intent.putExtra("extra_walloftext_text", licenseText);
    startActivity(intent);
  }

  @Override
  public void showLicenses(List<Map<String, String>> data, String textKey) {
    // Each map is one row, and only its value under textKey is shown, in the platform's one-line
    // list item layout. Click positions follow the order of data.
    licensesList.setAdapter(
        new SimpleAdapter(this, data, android.R.layout.simple_list_item_1,
            new String[] { textKey }, new int[] { android.R.id.text1 }));
  }

  @Override
  public String getScreenName() {
    return "s_license_overview";
  }
}
