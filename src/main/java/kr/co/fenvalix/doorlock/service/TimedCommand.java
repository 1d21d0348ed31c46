/*
 * Base for a unit of work whose completion another thread signals through a one-shot latch. A
 * caller arms a fresh latch, runs execute, then calls await, which blocks for at most the current
 * timeout in milliseconds and returns silently if that time runs out. setTimeout changes the wait
 * for the next await only until isPending restores the default. isPending also reports whether the
 * latch is still unreleased.
 */
package kr.co.fenvalix.doorlock.service;

import android.os.Bundle;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

abstract class TimedCommand {
    TimedCommand() {
        this(1000);
    }

    TimedCommand(long timeout) {
        defaultTimeout = timeout;
        this.timeout = timeout;
    }

    final void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public boolean isPending(Bundle extras) {
        synchronized (this) {
            timeout = defaultTimeout;
            return (latch.getCount() > 0);
        }
    }

    /**
     * Must run before await, countDown or isPending, because the latch is null until the first
     * arm.
     */
    final void arm() {
        latch = new CountDownLatch(1);
    }

    final void await() {
        try {
            latch.await(timeout, TimeUnit.MILLISECONDS);
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    final void countDown() {
        latch.countDown();
    }

    abstract boolean execute(Bundle extras);

    private long defaultTimeout;
    private long timeout;
    private CountDownLatch latch;

    // Rethrows checked exceptions without declaring them.
    private static RuntimeException rethrowUnchecked(Throwable throwable) {
        return TimedCommand.<RuntimeException>rethrow(throwable);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
