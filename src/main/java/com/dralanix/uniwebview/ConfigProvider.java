package com.dralanix.uniwebview;

/**
 * Returns the shared configuration object.
 */
public abstract class ConfigProvider {

    public static final UniWebViewConfig getInstance() {
        // Returns the one static instance, not a new object per call.
        return UniWebViewConfig.shared;
    }
}
