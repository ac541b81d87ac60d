package com.dralanix.uniwebview;

/**
 * Reads a feature flag.
 */
public abstract class FlagReader {

    public static final boolean isEnabled() {
        // Reads FeatureFlags.active at call time; nothing is cached here.
        return FeatureFlags.active;
    }
}
