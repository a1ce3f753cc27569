package com.bosch.ebike.nyon.internal.registry;

/**
 * Checks whether a path points into a versioned cache directory.
 */
public class CachePathMatcher {
    public static boolean isCachePath(String path) {
        // Needs at least one character in every part, for example "a/v1/x/cache/f" matches and
        // "/v1/x/cache/f" does not.
        return path.matches(".+/v.+/.+/cache/.+");
    }
}
