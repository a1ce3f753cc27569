/*
 * Shows a country/language picker and hands the chosen codes back to the caller as an activity
 * result. For each entry of LocaleHelper.countries, the activity builds a display entry with the
 * localized country name, capitalized localized language names and a flag from CountryFlags, and
 * gives these to LanguageAdapter. A child click looks up the raw country and language codes in
 * LocaleHelper.countries at the same group and child positions. It returns them under
 * "result_country" and "result_language" with RESULT_OK, then finishes.
 */
package com.bosch.ebike.app.ui.settings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ExpandableListView
import android.widget.FrameLayout
import com.bosch.ebike.R
import com.bosch.ebike.app.common.base.AnalyticsActivity
import com.bosch.ebike.app.common.util.LocaleHelper
import com.bosch.ebike.app.util.CountryFlags
import java.util.Locale

/**
 * Activity for selecting a new language (and its country)
 */
class LanguageSelectorActivity : AnalyticsActivity() {

    private lateinit var listView: ExpandableListView

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Because a root is passed, inflate attaches the layout to the frame and returns the frame
        // itself, so the lookups below search within it.
        val view = layoutInflater.inflate(R.layout.activity_language_selector,
                findViewById<View>(R.id.base_content_frame) as FrameLayout)

        listView = view.findViewById<View>(R.id.country_list_view) as ExpandableListView
        // This removes the default expand arrow, because LanguageAdapter draws its own open and
        // close icons.
        listView.setGroupIndicator(null)

        val countryList = ArrayList<LocaleHelper.CountryLanguages>()

        for (item in LocaleHelper.countries) {
            // Only the first language code is used to build the locale for the country name and
            // flag, so each country needs at least one language code or this throws.
            val locale = Locale(item.languageCodes[0], item.countryCode)
            var l = arrayListOf<String>()
            item.languageCodes.mapTo(l) {
                val loc = Locale(it, item.countryCode)
                val displayLanguage = loc.displayLanguage
                // Only the first character is uppercased; for example, "français" becomes
                // "Français". An empty display name would make substring(0, 1) throw.
                val lang = displayLanguage
                        .replaceRange(0, 1,
                                displayLanguage.substring(0, 1).uppercase(Locale.getDefault()))
                lang
            }
            // The countryCode slot holds the localized country name, which is what the adapter
            // shows as the group title.
            val countryLang = LocaleHelper.CountryLanguages(locale.displayCountry,
                    l, CountryFlags.getFlag(locale.country))
            countryList.add(countryLang)
        }

        val adapter = LanguageAdapter(this, countryList)
        listView.setAdapter(adapter)
        // This reads LocaleHelper.countries rather than countryList so that it returns codes, not
        // display names. It works because countryList has one entry per country, built in the same
        // order.
        listView.setOnChildClickListener(ExpandableListView.OnChildClickListener { parent, v, groupPosition, childPosition, id ->
            val countryLanguages = LocaleHelper.countries[groupPosition]
            val i = Intent()
            i.putExtra("result_country", countryLanguages.countryCode)
            i.putExtra("result_language", countryLanguages.languageCodes[childPosition])
            setResult(Activity.RESULT_OK, i)
            finish()
            // Returning false reports the click as unhandled, but the activity is already
            // finishing.
            false
        })

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * The Up button finishes without calling setResult, so the caller receives RESULT_CANCELED.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun getScreenName(): String? {
        return "s_language_selector"
    }

    companion object {
        private val TAG = this::class.java.simpleName
    }

}
