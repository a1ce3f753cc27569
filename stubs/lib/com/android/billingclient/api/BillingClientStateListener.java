// Stand-in for Play Billing's BillingClientStateListener (not served by any registry): hears the end of setup and disconnects.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
