package com.bosch.ebike.app.common.util;

import android.content.Context;
import android.util.Base64;

import com.bosch.ebike.app.common.rest.AccessToken;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.nio.charset.Charset;

/**
 * Single point of access to the stored access token
 */
public final class TokenStore {

    private static final String TAG = "a";

    /**
     * Process-wide cache; every access goes through the synchronized static methods, so reads and
     * writes share the class lock.
     */
    private static AccessToken cachedToken;

    private TokenStore() {

    }

    /**
     * Saves the given token to preference storage and updates the cached token
     *
     * @param context     context to access preference storage
     * @param accessToken token to store
     */
    public static synchronized void saveToken(final Context context, final AccessToken accessToken) {
        // Serialize, encrypt, then persist; the cache is updated only after storage so a failed
        // write leaves the previous cached token.
        String json = new Gson().toJson(accessToken);
        json = encrypt(context, json);
        PreferenceStorage.setEncryptedAccessToken(context, json);
        setCachedToken(accessToken);
    }

    /**
     * Returns either the cached token or the token from preference storage or null if
     * no token can be loaded
     *
     * @param context context to access preference storage
     * @return the requested token
     */
    public static synchronized AccessToken getToken(final Context context) {
        AccessToken token = getCachedToken();
        if (token == null) {
            String json = PreferenceStorage.getEncryptedAccessToken(context);
            // No encrypted entry yet, so try the older plain-text storage once and migrate it.
            if (json == null) {
                // No encrypted token stored yet: fall back to the legacy token storage.
                token = readLegacyToken(context);
                if (token != null) {
                    // Remove the legacy access token from its old storage and add to new encrypted storage.
                    clearToken(context);
                    saveToken(context, token);
                }
            } else {
                json = decrypt(context, json);
                // A token that fails to parse here propagates as an exception; only the legacy
                // path catches JsonSyntaxException.
                token = new Gson().fromJson(json, AccessToken.class);
            }

            // A null result is cached too, which is harmless because the null check re-reads
            // storage on the next call.
            setCachedToken(token);
        }
        return token;
    }

    /**
     * Removes the cached token and removes the stored token from preference storage
     *
     * @param context to access preference storage
     */
    public static synchronized void clearToken(final Context context) {
        // Cache is cleared first so a later getToken cannot return a token whose storage is gone.
        setCachedToken(null);
        PreferenceStorage.clearAccessTokens(context);
        AppLog.debug(TAG, "access token cleared");
    }

    /**
     * Tries to read the token from the legacy storage
     *
     * @param context to access preference storage
     * @return the parsed token or null
     */
    private static AccessToken readLegacyToken(final Context context) {
        String json = PreferenceStorage.getAccessToken(context);
        if (json != null) {
            try {
                return new Gson().fromJson(json, AccessToken.class);
            } catch (final JsonSyntaxException exception) {
                // The stored legacy token is unreadable: drop it together with the sync times
                PreferenceStorage.clearAccessTokens(context);
                // Sync times are wiped along with the unreadable token.
                PreferenceStorage.clearSyncTimes(context);
                return null;
            }
        } else {
            return null;
        }
    }

    private static void setCachedToken(final AccessToken accessToken) {
        cachedToken = accessToken;
    }

    private static AccessToken getCachedToken() {
        return cachedToken;
    }

    /**
     * Encrypts the given String (using the default charset)
     *
     * @param context context to retrieve key material
     * @param value   value to encrypt
     * @return base64 encoded encrypted value
     */
    private static String encrypt(final Context context, final String value) {
        final KeyStoreRsaCipher cipher = new KeyStoreRsaCipher(context);
        // Encoding uses the default charset on both sides, so encrypt and decrypt must run with
        // the same platform charset.
        final byte[] bytes = cipher.encrypt(value.getBytes(Charset.defaultCharset()));
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    /**
     * Decrypts the given base64 encoded String
     *
     * @param context context to retrieve key material
     * @param value   encrypted value
     * @return decrypted value as String (using the default charset)
     */
    private static String decrypt(final Context context, final String value) {
        final KeyStoreRsaCipher cipher = new KeyStoreRsaCipher(context);
        final byte[] bytes = cipher.decrypt(Base64.decode(value, Base64.DEFAULT));
        return new String(bytes, Charset.defaultCharset());
    }
}
