// Stand-in for Firebase Instance ID (not served by any registry): one random instance id and token per Firebase app, kept until deleted.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class FirebaseInstanceId {
    private static final Map<String, FirebaseInstanceId> INSTANCES = new HashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final FirebaseApp app;
    private String token;

    private FirebaseInstanceId(FirebaseApp app) {
        this.app = app;
    }

    public static FirebaseInstanceId getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    public static FirebaseInstanceId getInstance(FirebaseApp app) {
        synchronized (INSTANCES) {
            FirebaseInstanceId instance = INSTANCES.get(app.getName());
            if (instance == null) {
                instance = new FirebaseInstanceId(app);
                INSTANCES.put(app.getName(), instance);
            }
            return instance;
        }
    }

    /** The token is made on first use: a random instance id, then the app's id and random digits. */
    public synchronized Task<InstanceIdResult> getInstanceId() {
        if (token == null) {
            token = randomHex(8) + ":" + app.getOptions().getApplicationId() + ":" + randomHex(32);
        }
        final String current = token;
        return Tasks.forResult(() -> current);
    }

    /** Forgets the token, so the next getInstanceId makes a new one. */
    public synchronized void deleteInstanceId() throws IOException {
        token = null;
    }

    private static String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        RANDOM.nextBytes(data);
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
