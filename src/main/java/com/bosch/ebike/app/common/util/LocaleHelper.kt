package com.bosch.ebike.app.common.util

import android.content.Context
import android.content.res.Configuration
import com.bosch.ebike.app.util.CountryFlags
import java.util.Locale

/**
 * Applies the app language the user chose (stored as "language-country") and lists the countries
 * with their languages to choose from.
 */
object LocaleHelper {

    /**
     * A country, its language codes (the first one names the country) and its flag.
     */
    data class CountryLanguages(val countryCode: String, val languageCodes: List<String>, val flag: String)

    /**
     * The countries of the locales available on this device, by country code, each with its
     * languages.
     */
    @JvmStatic
    val countries: List<CountryLanguages> by lazy {
        /**
         * Computed once per process. Locales without a two-letter region or without a language are
         * left out; each country lists its languages sorted and without duplicates.
         */
        Locale.getAvailableLocales()
            .filter { it.country.length == 2 && it.language.isNotEmpty() }
            .groupBy { it.country }
            .toSortedMap()
            .map { (country, locales) ->
                CountryLanguages(country, locales.map { it.language }.distinct().sorted(), CountryFlags.getFlag(country))
            }
    }

    /**
     * @return the user's chosen locale, or null if none was chosen
     */
    @JvmStatic
    fun getUserLocale(context: Context): Locale? {
        val tag = PreferenceStorage.getCurrentAppLanguage(context)
        if (tag.isNullOrEmpty()) return null
        // "de-AT" gives Locale("de", "AT") and "de" gives Locale("de"); only the first hyphen
        // splits.
        val parts = tag.split("-", limit = 2)
        return if (parts.size == 2) Locale(parts[0], parts[1]) else Locale(parts[0])
    }

    /**
     * Wraps the context so its resources use the user's chosen locale; unchanged when none was
     * chosen.
     */
    @JvmStatic
    fun withUserLocale(context: Context): Context {
        val locale = getUserLocale(context) ?: return context
        // This changes the default locale of the whole process, not only of the returned context.
        Locale.setDefault(locale)
        // A copy, so the configuration of the given context stays unchanged.
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        return context.createConfigurationContext(configuration)
    }
}
