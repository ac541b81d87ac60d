package com.dralanix.uniwebview;

import androidx.browser.customtabs.CustomTabsCallback;

/**
 * Custom tabs callback bound to its owner.
 */
public final class CustomTabsCallbackImpl extends CustomTabsCallback {
    /**
     * Handler this callback belongs to, fixed once in the constructor.
     */
    public final CustomTabsHandler owner;

    public CustomTabsCallbackImpl(CustomTabsHandler owner) {
        super();
        this.owner = owner;
    }
}
