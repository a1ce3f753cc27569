// Stand-in for the Skobbler map SDK's SKMapInternationalizationSettings (not served by any registry): the languages of the map labels.
package com.skobbler.ngx.map;

import com.skobbler.ngx.SKMaps;

public class SKMapInternationalizationSettings {
    private SKMaps.SKLanguage primaryLanguage = SKMaps.SKLanguage.LANGUAGE_EN;
    private SKMaps.SKLanguage fallbackLanguage = SKMaps.SKLanguage.LANGUAGE_EN;

    public void setPrimaryLanguage(SKMaps.SKLanguage primaryLanguage) {
        this.primaryLanguage = primaryLanguage;
    }

    public SKMaps.SKLanguage getPrimaryLanguage() {
        return primaryLanguage;
    }

    public void setFallbackLanguage(SKMaps.SKLanguage fallbackLanguage) {
        this.fallbackLanguage = fallbackLanguage;
    }

    public SKMaps.SKLanguage getFallbackLanguage() {
        return fallbackLanguage;
    }
}
