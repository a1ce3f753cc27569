/*
 * Holds the application context, connection listeners and framework contracts as final fields.
 * Changes go through NyonConfigBuilder, which can start from an existing config and build a new
 * one.
 */
package com.bosch.ebike.nyon.api;

import android.content.Context;

import com.bosch.ebike.nyon.api.callbacks.NyonConnectionListener;
import com.bosch.ebike.nyon.api.contracts.FrameworkContracts;
import com.bosch.ebike.nyon.api.contracts.NyonIdentity;

import java.util.List;

/**
 * Valuetype that is used to configure runtime contracts, specifiecd via exchangeable dependensies
 */
public class NyonConfig {

    private final Context context;
    /**
     * Stored as given, not copied, so a caller that changes the list afterwards changes it here
     * too.
     */
    private final List<NyonConnectionListener> listeners;
    private final FrameworkContracts contracts;

    private NyonConfig(Context context,
                       List<NyonConnectionListener> listeners,
                       FrameworkContracts contracts,
                       NyonIdentity settings) {
        this.context = context;
        this.listeners = listeners;
        this.contracts = contracts;
    }

    public Context getContext() {
        return context;
    }

    public List<NyonConnectionListener> getListeners() {
        return listeners;
    }

    public FrameworkContracts getContracts() {
        return contracts;
    }

    public static class NyonConfigBuilder {
        private Context context;
        private List<NyonConnectionListener> listeners;
        private FrameworkContracts contracts;
        private NyonIdentity settings;

        /**
         * Copies references, not contents: the new config shares the base's listener list, so
         * callers copy the list before changing it.
         */
        public NyonConfigBuilder(final NyonConfig base) {
            this.context = base.getContext();
            this.listeners = base.getListeners();
            this.contracts = base.getContracts();
        }

        public NyonConfigBuilder() {
        }

        public NyonConfigBuilder setContext(Context context) {
            this.context = context;
            return this;
        }

        public NyonConfigBuilder setListeners(List<NyonConnectionListener> listeners) {
            this.listeners = listeners;
            return this;
        }

        public NyonConfigBuilder setContracts(FrameworkContracts contracts) {
            this.contracts = contracts;
            return this;
        }

        /**
         * Nothing is validated. Unset fields stay null, so a builder with no setters yields a
         * config whose getters all return null.
         */
        public NyonConfig build() {
            return new NyonConfig(context, listeners, contracts, settings);
        }
    }
}
