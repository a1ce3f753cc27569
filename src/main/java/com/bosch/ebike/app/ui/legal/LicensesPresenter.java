/*
 * Pairs each library title with its license text from two string-array resources. The pairs go
 * into one list of maps, which onStart builds once and attach hands to the view. The view lists
 * the rows by the title key, and a click position indexes back into the same list to fetch the
 * text. If attach runs before onStart, the view gets the list while it is still empty.
 */
package com.bosch.ebike.app.ui.legal;

import android.content.Context;
import android.content.res.Resources;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.ui.PresenterBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the library names and license texts (two parallel string arrays) and opens the text of
 * the license the user picks.
 */
public class LicensesPresenter implements PresenterBase<LicensesView> {

    private static final String KEY_TITLE = "title";
    private static final String KEY_TEXT = "text";

    private final Context context;
    private final List<Map<String, String>> licenses = new ArrayList<>();
    private LicensesView view;

    public LicensesPresenter(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void onStart() {
        // Loaded once; a presenter kept across rotation keeps its list.
        if (licenses.isEmpty()) {
            Resources resources = context.getResources();
            String[] titles = resources.getStringArray(R.array.licenses_titles);
            String[] texts = resources.getStringArray(R.array.licenses_texts);
            // Pairs entries by index and stops at the shorter array. With 10 titles and 9 texts,
            // only 9 entries are built and the extra title is dropped.
            for (int i = 0; i < titles.length && i < texts.length; i++) {
                Map<String, String> license = new HashMap<>();
                license.put(KEY_TITLE, titles[i]);
                license.put(KEY_TEXT, texts[i]);
                licenses.add(license);
            }
        }
    }

    @Override
    public void attach(LicensesView view) {
        this.view = view;
        // The view gets the presenter's own list object, along with the key whose value each row
        // displays.
        view.showLicenses(licenses, KEY_TITLE);
    }

    @Override
    public void detach() {
        view = null;
    }

    public void onLicenseClicked(int position) {
        // Clicks after detach, and positions outside the list, are ignored.
        if (view != null && position >= 0 && position < licenses.size()) {
            view.showLicenseText(licenses.get(position).get(KEY_TEXT));
        }
    }
}
