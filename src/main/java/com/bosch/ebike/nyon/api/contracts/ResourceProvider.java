package com.bosch.ebike.nyon.api.contracts;

/**
 * Supplies resource bytes by location and reports whether it can serve them yet.
 */
public interface ResourceProvider {
    /**
     * Reads the resource at the given location.
     *
     * @param location the location specifier string.
     * @return the resource content.
     */
    byte[] readResource(String location);

    /**
     * @return boolean true if the provider is ready, false otherwise
     */
    boolean isReady();
}
