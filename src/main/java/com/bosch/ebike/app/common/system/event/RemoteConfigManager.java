/*
 * Wraps the shared Firebase Remote Config client: the constructor turns developer mode off and
 * loads defaults from an XML resource, so those values apply before any fetch. fetchRemoteConfig
 * starts an asynchronous fetch and hands its completion to handleFetchResult. That method
 * activates the fetched values and, when activation succeeds, posts a RemoteConfigUpdatedEvent on
 * the default EventBus.
 */
package com.bosch.ebike.app.common.system.event;

import com.bosch.ebike.app.common.AppResources;
import com.bosch.ebike.app.common.util.AppLog;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import org.greenrobot.eventbus.EventBus;

/**
 * Manages the remote config of the application
 */
public final class RemoteConfigManager {
    private static final String TAG = "v";

    /**
     * The update event goes to the app's default bus.
     */
    private FirebaseRemoteConfig remoteConfig;
    private EventBus eventBus;

    // Singleton
    private static RemoteConfigManager instance;

    private RemoteConfigManager() {
        remoteConfig = FirebaseRemoteConfig.getInstance();
        eventBus = EventBus.getDefault();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        remoteConfig.setConfigSettings(configSettings);
        remoteConfig.setDefaults(AppResources.XmlIds.defaults_remote_config);
    }

    public void fetchRemoteConfig() {
        boolean developerMode = remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled();
        // The cache lifetime, in seconds as fetch takes it, is 30 minutes in developer mode,
        // otherwise 12 hours.
        long cacheExpiration = developerMode ? 1800L  /* 30 min */ : 12 * 3600L /* 12 hours */;

        // The result arrives later on the completion listener, so this method returns before any
        // value changes.
        remoteConfig.fetch(cacheExpiration).addOnCompleteListener(this::handleFetchResult);
    }

    private void handleFetchResult(Task<Void> task) {
        if (task.isSuccessful()) {
            AppLog.debug(TAG, "Config params fetch successful");
            // When activateFetched returns false, nothing is posted, so subscribers are told only
            // when new values actually became active.
            if (remoteConfig.activateFetched()) {
                AppLog.debug(TAG, "Activate fetch successful");
                if (eventBus != null) {
                    eventBus.post(new RemoteConfigUpdatedEvent());
                }
            } else {
                AppLog.debug(TAG, "No fetched Config was found or the config was already activated.");
            }
        } else {
            AppLog.debug(TAG, "Config fetched failed");
        }
    }

    /**
     * Gets the singleton instance
     *
     * @return the singleton instance
     */
    public static RemoteConfigManager getInstance() {
        // The first call creates and configures the manager; later calls return the same object.
        if (instance == null) {
            instance = new RemoteConfigManager();
        }
        return instance;
    }
}
