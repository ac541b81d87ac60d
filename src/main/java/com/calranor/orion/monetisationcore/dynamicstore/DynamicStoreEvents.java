/*
 * Callbacks that deliver a store request's raw JSON reply, with product ids extracted for pack
 * requests.
 */
package com.calranor.orion.monetisationcore.dynamicstore;

import java.util.List;

public interface DynamicStoreEvents {
    void OnDynamicStoreFeedListener(int responseCode, String requestGuid, String jsonResponse);

    void OnDynamicStorePacksListener(int responseCode, String requestGuid, String jsonResponse, List<String> productIds);
}
