package com.bosch.ebike.app

/**
 * The Application Robolectric creates for each test (it prefers "Test" + the manifest's
 * Application class name): the app's own start, run once the backend address setting points at
 * the test's backend stand-in, as if saved by an earlier run. The start builds the app's REST
 * services (the Nyon module keeps them), so the address must be set before it, not in @Before.
 */
class TestEbikeApplication : EbikeApplication() {
    override fun onCreate() {
        TestBackend.pointAt(this)
        super.onCreate()
    }
}
