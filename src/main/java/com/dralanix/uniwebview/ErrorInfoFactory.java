package com.dralanix.uniwebview;

import java.util.HashMap;
import java.util.Map;

/**
 * A helper class to create an `ErrorInfo` from a standard callback
 * from webview.
 */
public abstract class ErrorInfoFactory {
    public static ErrorInfo create(String url, int errorCode, String description) {
        Map<String, String> extra = null;
        // Without a URL, extra stays null rather than becoming an empty map.
        if (url != null) {
            extra = new HashMap<String, String>();
            extra.put("failingURL", url);
        }

        // A null description becomes "", and the code is sent as text, so -2 gives "-2".
        return new ErrorInfo("", String.valueOf(errorCode), description != null ? description : "", extra);
    }

}
