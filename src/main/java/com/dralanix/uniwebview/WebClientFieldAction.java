/*
 * Action that, when invoked, reads the owner's web client through its release accessor and returns
 * that client's state field.
 */
package com.dralanix.uniwebview;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class WebClientFieldAction extends Lambda implements Function0 {
    public final WebViewHost owner;

    @Override
    public final Object invoke() {
        return owner.get_webClient$uniwebview_release().state;
    }

    public WebClientFieldAction(WebViewHost owner) {
        super(0);
        this.owner = owner;
    }
}
