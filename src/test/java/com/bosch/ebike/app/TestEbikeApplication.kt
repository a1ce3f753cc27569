package com.bosch.ebike.app

import android.content.pm.PackageManager
import android.provider.Settings

/**
 * The Application Robolectric creates for each test (it prefers "Test" + the manifest's
 * Application class name): the app's own start, run once the backend address setting points at
 * the test's backend stand-in, as if saved by an earlier run. The start builds the app's REST
 * services (the Nyon module keeps them), so the address must be set before it, not in @Before.
 * A phone has an ANDROID_ID (the app's mobile id, read at the start); Robolectric leaves it unset.
 * Android creates the manifest's content providers before the Application's onCreate; Robolectric
 * only on their first use.
 */
class TestEbikeApplication : EbikeApplication() {
    override fun onCreate() {
        // This must come before super.onCreate, because the start builds the REST services with
        // whatever address is stored.
        TestBackend.pointAt(this)
        // Set before the start, which reads it as the mobile id.
        Settings.Secure.putString(contentResolver, Settings.Secure.ANDROID_ID, "phone-0001")
        // Acquiring and closing a client makes Robolectric create each provider now, before the
        // start, as Android would. providers is null when the manifest declares none.
        packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            contentResolver.acquireContentProviderClient(it.authority)?.close()
        }
        super.onCreate()
    }
}
