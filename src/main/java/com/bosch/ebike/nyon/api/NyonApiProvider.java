package com.bosch.ebike.nyon.api;

import android.app.Application;
import android.content.Context;

import com.bosch.ebike.nyon.internal.NyonComponent;

/**
 * A provider for lazy initialization of {@link NyonApi} instances.
 */
public class NyonApiProvider {

    /**
     * Not synchronized; concurrent first calls could each create an instance.
     */
    private static NyonApiImpl instance;

    /**
     * Synchronous method to get the main API entry. It ensures, that only one instance is
     * created to avoid mixed configuration of API components.
     *
     * @param context valid application context
     * @return NyonAPI abstraction to access the library components
     */
    public static NyonApi getInstance(final Context context) {
        if (instance == null) {
            // Only an Application context is accepted, so the singleton never holds an Activity.
            // Once an instance exists, the context is ignored.
            if (context instanceof Application) {
                instance = new NyonApiImpl(context);
                NyonComponent.getInstance().setNyonContext(instance);
            } else {
                throw new IllegalArgumentException("Application context is required");
            }
        }

        return instance;
    }
}
