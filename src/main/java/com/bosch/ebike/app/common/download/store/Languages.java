/*
 * Gson-mapped names keyed by language code, one field per supported language, plus a conversion
 * into a list of code and name pairs. A language absent from the JSON stays null and is dropped by
 * that conversion, so only present names reach LocalizedText.
 */
package com.bosch.ebike.app.common.download.store;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Languages {

    @SerializedName("de")
    @Expose
    public String german;
    @SerializedName("da")
    @Expose
    public String danish;
    @SerializedName("it")
    @Expose
    public String italian;
    @SerializedName("pt")
    @Expose
    public String portuguese;
    @SerializedName("sv")
    @Expose
    public String swedish;
    @SerializedName("fr")
    @Expose
    public String french;
    @SerializedName("en")
    @Expose
    public String english;
    @SerializedName("es")
    @Expose
    public String spanish;
    @SerializedName("nl")
    @Expose
    public String dutch;

    /**
     * Entries come out in the fixed order de, da, it, pt, sv, fr, en, es, nl, not in JSON order.
     * For example, JSON with only "en" and "de" gives [de, en]. An object with every field null
     * gives an empty list, which LocalizedText then resolves to an empty name.
     */
    public List<LanguageName> toLanguageNames() {
        List<LanguageName> languageNames = new ArrayList<>();
        if (german != null) {
            languageNames.add(new LanguageName("de", german));
        }
        if (danish != null) {
            languageNames.add(new LanguageName("da", danish));
        }
        if (italian != null) {
            languageNames.add(new LanguageName("it", italian));
        }
        if (portuguese != null) {
            languageNames.add(new LanguageName("pt", portuguese));
        }
        if (swedish != null) {
            languageNames.add(new LanguageName("sv", swedish));
        }
        if (french != null) {
            languageNames.add(new LanguageName("fr", french));
        }
        if (english != null) {
            languageNames.add(new LanguageName("en", english));
        }
        if (spanish != null) {
            languageNames.add(new LanguageName("es", spanish));
        }
        if (dutch != null) {
            languageNames.add(new LanguageName("nl", dutch));
        }
        return languageNames;
    }
}
