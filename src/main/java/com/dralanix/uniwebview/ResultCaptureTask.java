/*
 * Runs a wrapped task, stores its return value in a shared reference, and releases a latch so a
 * waiting thread can read the result. Invoking it returns Unit; if the task throws, the reference
 * is not written, yet the latch is still released.
 */
package com.dralanix.uniwebview;

import java.util.concurrent.CountDownLatch;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref.ObjectRef;

public final class ResultCaptureTask extends Lambda implements Function0 {
    public final ObjectRef result;
    public final Function0 task;
    public final CountDownLatch latch;

    @Override
    public final Object invoke() {
        try {
            result.element = task.invoke();
        } finally {
            // The latch is counted down even if the task throws.
            latch.countDown();
        }
        return Unit.INSTANCE;
    }

    public ResultCaptureTask(ObjectRef result, Function0 task, CountDownLatch latch) {
        super(0);
        this.result = result;
        this.task = task;
        this.latch = latch;
    }
}
