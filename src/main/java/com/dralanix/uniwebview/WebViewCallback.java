/*
 * Callbacks for reporting load progress and errors, loading a URL, and clearing.
 */
package com.dralanix.uniwebview;

public interface WebViewCallback {

    public void setProgress(String url, int progress);

    public void reportError(ErrorInfo error);

    public void loadUrl(String url);

    public void clear();
}
