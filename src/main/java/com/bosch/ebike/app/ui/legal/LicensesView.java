package com.bosch.ebike.app.ui.legal;

import java.util.List;
import java.util.Map;

/**
 * Lists the licenses of the libraries the app uses, driven by {@link LicensesPresenter}.
 */
public interface LicensesView {
    /**
     * @param data    one map per license
     * @param textKey the key of the text shown in each row
     */
    void showLicenses(List<Map<String, String>> data, String textKey);

    /**
     * Receives the text from the same map as the clicked row.
     */
    void showLicenseText(String licenseText);
}
