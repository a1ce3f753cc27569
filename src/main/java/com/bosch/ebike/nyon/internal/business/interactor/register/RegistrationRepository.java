/*
 * Holds at most one pending display address, guarded by the repository's own lock, which callers
 * also take to check and clear in one step.
 */
package com.bosch.ebike.nyon.internal.business.interactor.register;

/**
 * Holds the address of the display whose registration is under way.
 */
public class RegistrationRepository {

    private String pendingAddress;

    public synchronized void setPendingAddress(String address) {
        this.pendingAddress = address;
    }

    public synchronized String getPendingAddress() {
        return pendingAddress;
    }

    public synchronized boolean isPending(String address) {
        // isPending(null) is always false.
        return pendingAddress != null && pendingAddress.equals(address);
    }

    public synchronized void clear() {
        pendingAddress = null;
    }
}
