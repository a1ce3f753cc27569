/*
 * Scheduled thread pool that wraps each Runnable task so that any Throwable it throws goes to
 * AppUtils.crashApp instead of being kept unseen in the returned future. The class is not final,
 * so subclasses keep this wrapping unless they override these methods again. A static instance
 * with two core threads is shared through getSharedExecutor.
 */
package com.bosch.ebike.app.common.util;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SafeScheduledExecutorPool2 extends ScheduledThreadPoolExecutor {

    /**
     * Two core threads let two due tasks run at the same time, so tasks on the shared instance
     * must not assume they run one after another.
     */
    private static final ScheduledExecutorService sharedExecutor = new SafeScheduledExecutorPool2(2);

    public SafeScheduledExecutorPool2(final int corePoolSize) {
        super(corePoolSize);
    }

    public static ScheduledExecutorService getSharedExecutor() {
        return SafeScheduledExecutorPool2.sharedExecutor;
    }

    @Override
    public ScheduledFuture<?> schedule(final Runnable command, final long delay, final TimeUnit unit) {
        // Only the three Runnable overloads are wrapped. The inherited schedule that takes a
        // Callable runs its task unwrapped.
        return super.schedule(new ExceptionSafeRunnable(command), delay, unit);
    }

    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(final Runnable command,
                                                     final long initialDelay,
                                                     final long delay,
                                                     final TimeUnit unit) {
        return super.scheduleWithFixedDelay(new ExceptionSafeRunnable(command), initialDelay, delay, unit);
    }

    @Override
    public ScheduledFuture<?> scheduleAtFixedRate(final Runnable command,
                                                  final long initialDelay,
                                                  final long period,
                                                  final TimeUnit unit) {
        return super.scheduleAtFixedRate(new ExceptionSafeRunnable(command), initialDelay, period, unit);
    }

    private static class ExceptionSafeRunnable implements Runnable {

        private final Runnable delegate;

        private ExceptionSafeRunnable(final Runnable delegate) {
            this.delegate = delegate;
        }

        @Override
        public void run() {
            try {
                this.delegate.run();
            } catch (final Throwable exception) {
                AppUtils.crashApp(exception);
            }
        }
    }

}
