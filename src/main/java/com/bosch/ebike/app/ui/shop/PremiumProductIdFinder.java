/*
 * Collects, from the modes of every device that settings.collectDevices() returns, which of three
 * premium product ids apply to this user, with the eBike lock id added only when
 * licenseManager.isEligible() is true.
 */
package com.bosch.ebike.app.ui.shop;

import com.bosch.ebike.app.common.billing.BikeLicenseChecker;
import com.bosch.ebike.app.common.system.BikeInfo;
import com.bosch.ebike.app.common.system.DeviceSyncManager;

import java.util.List;

/**
 * Checks your devices to find out for which premium features you need a license.
 */
public class PremiumProductIdFinder {
    public static String[] findPremiumProductIds(DeviceSyncManager settings, BikeLicenseChecker licenseManager) {
        // Fixed slots: 0 is real reach view, 1 is custom modes and 2 is eBike lock. A slot stays
        // null when no device reports that mode, so an empty device list returns three nulls.
        String owns[] = new String[3];
        List<BikeInfo> bikeInfos = settings.collectDevices();
        for (BikeInfo device : bikeInfos) {
            for (String mode : device.getModes()) {
                switch (mode) {
                    case "com.bosch.ebike.premium.realreachview":
                        owns[0] = "com.bosch.ebike.premium.realreachview";
                        break;
                    case "com.bosch.ebike.premium.custommodes":
                        owns[1] = "com.bosch.ebike.premium.custommodes";
                        break;
                    case "com.bosch.ebike.premium.ebikelock":
                        if (licenseManager.isEligible()) {
                            owns[2] = "com.bosch.ebike.premium.ebikelock";
                        }
                        break;
                }
            }
        }
        return owns;
    }
}
