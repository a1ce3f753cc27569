/*
 * Future that is completed by hand rather than by a running task. The first call to complete or
 * cancel moves it out of NOT_DONE, and later calls return false and change nothing. Every method
 * is synchronized on the instance, so threads blocked in get wait on its monitor until notifyAll
 * wakes them.
 */
package com.bosch.ebike.app.common.util;

import java.util.Date;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class SettableFuture<T> implements Future<T>
{
    private FutureState state;
    private T value = null;

    enum FutureState
    {
        NOT_DONE,
        CANCELLED,
        COMPLETED
    }

    public SettableFuture()
    {
        state = FutureState.NOT_DONE;
    }

    @Override
    public synchronized boolean cancel(boolean mayInterruptIfRunning)
    {
        if (this.isDone())
        {
            return false;
        }
        else
        {
            state = FutureState.CANCELLED;
            this.notifyAll();
            return true;
        }
    }

    @Override
    public synchronized boolean isCancelled()
    {
        return state == FutureState.CANCELLED;
    }

    @Override
    public synchronized boolean isDone()
    {
        return state != FutureState.NOT_DONE;
    }

    @Override
    public synchronized T get() throws InterruptedException
    {
        // Waiting in a loop rather than once means a spurious wakeup goes back to waiting.
        while (!this.isDone())
        {
            this.wait();
        }
        if (this.isCancelled())
        {
            throw new CancellationException("Future cancelled");
        }
        else
        {
            return value;
        }
    }

    @Override
    public synchronized T get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException
    {
        // Sets a fixed deadline. With a 500 ms timeout and a wakeup after 300 ms, the next wait is
        // for the remaining 200 ms. A zero or negative timeout skips the loop and times out unless
        // the future is already done.
        Date endTime = new Date(new Date().getTime() + unit.toMillis(timeout));
        while (new Date().before(endTime) && !this.isDone())
        {
            // Skips the wait when no time is left, because wait(0) would block with no limit.
            if ((endTime.getTime() - new Date().getTime()) > 0)
            {
                this.wait(endTime.getTime() - new Date().getTime());
            }
        }
        if (this.isCancelled())
        {
            throw new CancellationException("Future cancelled");
        }
        else if (!this.isDone())
        {
            throw new TimeoutException("Future timed out");
        }
        else
        {
            return value;
        }
    }

    /**
     * Null is accepted and stored as the result, so get returns null for it.
     */
    public synchronized boolean complete(T value)
    {
        if (this.isDone())
        {
            return false;
        }
        else
        {
            this.value = value;
            state = FutureState.COMPLETED;
            this.notifyAll();
            return true;
        }
    }
}
