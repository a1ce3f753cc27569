// Stand-in for Firebase's FirebaseApp (not served by any registry): named apps with their options, the default one read from the google_app_id resource.
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseApp {
    public static final String DEFAULT_APP_NAME = "[DEFAULT]";

    private static final Map<String, FirebaseApp> APPS = new LinkedHashMap<>();

    private final Context context;
    private final String name;
    private final FirebaseOptions options;

    private FirebaseApp(Context context, String name, FirebaseOptions options) {
        this.context = context;
        this.name = name;
        this.options = options;
    }

    /**
     * The apps made so far. As Firebase's start-up provider would, the default app is made first
     * from the google_app_id string resource when the app defines one.
     */
    public static List<FirebaseApp> getApps(Context context) {
        synchronized (APPS) {
            if (!APPS.containsKey(DEFAULT_APP_NAME)) {
                FirebaseOptions options = FirebaseOptions.fromResource(context);
                if (options != null) {
                    initializeApp(context, options, DEFAULT_APP_NAME);
                }
            }
            return new ArrayList<>(APPS.values());
        }
    }

    /**
     * Unlike Firebase, where a start-up provider makes the default app, here the default app
     * exists only after getApps or initializeApp has run, so an earlier call throws even when
     * google_app_id is defined.
     */
    public static FirebaseApp getInstance() {
        synchronized (APPS) {
            FirebaseApp app = APPS.get(DEFAULT_APP_NAME);
            if (app == null) {
                throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
            }
            return app;
        }
    }

    public static FirebaseApp initializeApp(Context context, FirebaseOptions options, String name) {
        String key = name.trim();
        synchronized (APPS) {
            if (APPS.containsKey(key)) {
                throw new IllegalStateException("FirebaseApp name " + key + " already exists!");
            }
            Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            FirebaseApp app = new FirebaseApp(appContext, key, options);
            APPS.put(key, app);
            return app;
        }
    }

    public String getName() {
        return name;
    }

    public FirebaseOptions getOptions() {
        return options;
    }

    public Context getApplicationContext() {
        return context;
    }

    @Override
    public String toString() {
        return "FirebaseApp{name=" + name + ", applicationId=" + options.getApplicationId() + "}";
    }
}
