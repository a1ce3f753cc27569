/*
 * Scheduled thread pool that wraps each Runnable task so that any Throwable it throws goes to
 * AppUtils.crashApp. Without the wrapper, the base executor would store the failure in the
 * returned future, where it stays unseen, and a periodic task would stop running. A static
 * instance with one core thread is shared through getSharedExecutor, and callers may also build
 * their own pools.
 */
package com.bosch.ebike.app.common.util;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class SafeScheduledExecutor1 extends ScheduledThreadPoolExecutor {

    /**
     * With a single core thread, tasks on this shared instance run one at a time, so a long task
     * delays every later one.
     */
    private static final ScheduledExecutorService sharedExecutor = new SafeScheduledExecutor1(1);

    public SafeScheduledExecutor1(final int corePoolSize) {
        super(corePoolSize);
    }

    public static ScheduledExecutorService getSharedExecutor() {
        return SafeScheduledExecutor1.sharedExecutor;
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
