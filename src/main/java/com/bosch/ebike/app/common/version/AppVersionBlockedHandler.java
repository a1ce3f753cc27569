/*
 * Records that the app version is blocked once the rest layer posts a blocked-response event, and
 * republishes that state as an AppVersionBlockedEvent. The constructor registers the instance on
 * the bus, with a guard against double registration. The state starts unset, and the code here
 * only ever sets it to true.
 */
package com.bosch.ebike.app.common.version;

import android.content.Context;

import com.bosch.ebike.app.common.rest.RestClient;
import com.bosch.ebike.app.common.rest.event.AppVersionBlockedResponseEvent;
import com.bosch.ebike.app.common.version.event.AppVersionBlockedEvent;

import java.util.concurrent.ScheduledExecutorService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Keeps track of whether the app version is blocked and posts an
 * {@link AppVersionBlockedEvent} when the state is set.
 */
public class AppVersionBlockedHandler {
    private static final String TAG = "a";
    private final Context context;
    private final RestClient restClient;
    private final EventBus eventBus;
    private final ScheduledExecutorService executor;
    /**
     * Boxed so that never set (null) stays distinct from false; getBlocked reports null as false.
     */
    private Boolean blocked;

    public AppVersionBlockedHandler(final Context context,
                                    final RestClient restClient,
                                    final EventBus eventBus,
                                    final ScheduledExecutorService executor) {
        this.context = context;
        this.restClient = restClient;
        this.eventBus = eventBus;
        this.executor = executor;

        // The isRegistered check avoids the exception EventBus throws when the same instance
        // registers twice.
        if (!this.eventBus.isRegistered(this)) {
            this.eventBus.register(this);
        }
    }


    public boolean getBlocked() {
        return blocked == null ? false : blocked;
    }

    private void setBlocked(boolean blocked) {
        this.blocked = blocked;
        // Posts on every call, even when the value is unchanged, so each blocked response produces
        // its own event.
        eventBus.post(new AppVersionBlockedEvent(blocked));
    }

    /**
     * A blocked response from the rest layer marks the app version as blocked.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAppVersionBlockedEvent(final AppVersionBlockedResponseEvent event) {

        setBlocked(true);
    }
}
