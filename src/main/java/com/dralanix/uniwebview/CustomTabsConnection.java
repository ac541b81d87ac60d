package com.dralanix.uniwebview;

import androidx.browser.customtabs.CustomTabsServiceConnection;

/**
 * Service connection to the custom tabs service, bound to its owner.
 */
public final class CustomTabsConnection extends CustomTabsServiceConnection {

    /**
     * Handler this connection belongs to, fixed once in the constructor.
     */
    public final CustomTabsHandler owner;

    public CustomTabsConnection(CustomTabsHandler owner) {
        super();
        this.owner = owner;
    }
}
