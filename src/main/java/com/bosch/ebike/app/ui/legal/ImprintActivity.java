/*
 * Hosts the imprint HTML inside the shared base frame, with an up arrow that simply closes the
 * screen.
 */
package com.bosch.ebike.app.ui.legal;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.base.AnalyticsActivity;

/**
 * Activity that shows the imprint text in a WebView.
 */
public class ImprintActivity extends AnalyticsActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
    FrameLayout baseContent = (FrameLayout) findViewById(R.id.base_content_frame);
    getLayoutInflater().inflate(R.layout.activity_web_view, baseContent);

    String htmlPrefix = getResources().getString(R.string.imprint_description_prefix);
    String htmlText = getResources().getString(R.string.imprint_description);

    WebView webView = (WebView) findViewById(R.id.web_view);
    // The page is built from two string resources, the prefix followed by the imprint text, and
    // loaded as UTF-8 HTML with no base URL and no history URL.
    webView.loadDataWithBaseURL(null, htmlPrefix + htmlText, "text/html", "utf-8", null);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // The action bar's up arrow is treated as back: the activity finishes instead of navigating
      // to a parent.
      case android.R.id.home:
        finish();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public String getScreenName() {
    return "s_imprint";
  }
}
