// Stand-in for Fabric's Kit (not served by any registry): a component that Fabric starts, with the kits it bundles.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public abstract class Kit {
    /** Starts the kit; Fabric calls it once, after starting the bundled kits. */
    protected abstract void onInitialize(Context context);

    /** The kits this one bundles. */
    protected List<Kit> getKits() {
        return Collections.emptyList();
    }
}
