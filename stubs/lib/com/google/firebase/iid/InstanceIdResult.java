// Stand-in for Firebase Instance ID's InstanceIdResult (not served by any registry): the token of an app instance.
package com.google.firebase.iid;

/**
 * Only the token here; Firebase's InstanceIdResult also has getId.
 */
public interface InstanceIdResult {
    String getToken();
}
