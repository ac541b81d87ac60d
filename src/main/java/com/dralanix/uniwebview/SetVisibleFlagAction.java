/*
 * Action that, when invoked, writes its stored boolean into the static visible field of
 * FeatureFlags and returns Unit; repeated calls write the same value.
 */
package com.dralanix.uniwebview;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class SetVisibleFlagAction extends Lambda implements Function0 {
    public final boolean enabled;

    @Override
    public final Object invoke() {
        FeatureFlags.visible = enabled;
        return Unit.INSTANCE;
    }

    public SetVisibleFlagAction(boolean enabled) {
        super(0);
        this.enabled = enabled;
    }
}
