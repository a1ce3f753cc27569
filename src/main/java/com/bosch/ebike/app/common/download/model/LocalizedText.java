/*
 * Holds one name in several languages and picks the one to show for the default locale's language,
 * with English as the fallback.
 */
package com.bosch.ebike.app.common.download.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.bosch.ebike.app.common.download.store.LanguageName;

public final class LocalizedText implements Serializable {
    private final List<LocalizedName> entries = new ArrayList<>();

    public LocalizedText(List<LanguageName> names) {
        for (LanguageName name : names) {
            entries.add(new LocalizedName(name.code, name.name));
        }
    }

    /**
     * Returns the first entry whose language equals the default locale's language. Otherwise it
     * returns the last English entry seen, or an empty string if there is none. For example, with
     * a Swedish default and entries de and en, it returns the English name.
     */
    public String getLocalizedName() {
        String defaultName = "";
        for (LocalizedName entry : entries) {
            if (new Locale(entry.getCode()).getLanguage().
                    equals(Locale.getDefault().getLanguage())) {
                return entry.getName();
            } else if (new Locale(entry.getCode()).getLanguage().
                    equals(new Locale("en").getLanguage())) {
                defaultName = entry.getName();
            }
        }
        return defaultName;
    }
}
