/*
 * Shows a text taken from the intent, either as plain text or rendered from HTML with clickable
 * links, plus an optional title and image. Every input is read once from the four extras in
 * onCreate, and nothing updates the screen afterwards.
 */
package com.bosch.ebike.app.ui.settings.general;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.base.AnalyticsActivity;
import com.bosch.ebike.app.common.util.PicassoManager;

/**
 * Shows a long text (a licence or a news article) under a title, optionally as HTML and with an
 * image above it. Extras: extra_walloftext_title, extra_walloftext_text, extra_walloftext_is_html,
 * extra_walloftext_image_url.
 */
public class WallOfTextActivity extends AnalyticsActivity {

    /**
     * Callers build the intent with these public keys. A missing extra falls back as follows: no
     * title change, empty text, plain rendering and a hidden image.
     */
    public static final String EXTRA_TITLE = "extra_walloftext_title";
    public static final String EXTRA_TEXT = "extra_walloftext_text";
    public static final String EXTRA_IS_HTML = "extra_walloftext_is_html";
    public static final String EXTRA_IMAGE_URL = "extra_walloftext_image_url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout frameLayout = findViewById(R.id.base_content_frame);
        View view = getLayoutInflater().inflate(R.layout.activity_wall_of_text, frameLayout);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        CharSequence title = getIntent().getCharSequenceExtra(EXTRA_TITLE);
        // Without a title extra, the activity keeps its default title.
        if (title != null) {
            setTitle(title);
        }

        TextView textView = view.findViewById(R.id.wall_of_text_text);
        String text = getIntent().getStringExtra(EXTRA_TEXT);
        // A missing text becomes an empty string, so neither Html.fromHtml nor setText receives
        // null.
        if (text == null) {
            text = "";
        }
        if (getIntent().getBooleanExtra(EXTRA_IS_HTML, false)) {
            // From Android N onward the overload with flags is used; the one-argument fromHtml is
            // deprecated there.
            textView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(text));
            // LinkMovementMethod makes the links in the rendered HTML clickable; plain text gets
            // no movement method.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            textView.setText(text);
        }

        ImageView imageView = view.findViewById(R.id.wall_of_text_image);
        String imageUrl = getIntent().getStringExtra(EXTRA_IMAGE_URL);
        // The image view is shown only when a URL extra was passed; PicassoManager then loads the
        // image into it.
        if (imageUrl != null) {
            imageView.setVisibility(View.VISIBLE);
            PicassoManager.getInstance().loadInto(imageUrl, imageView);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getScreenName() {
        return "s_wall_of_text";
    }
}
