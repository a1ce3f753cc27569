/*
 * Follows a firmware upload by listening on an EventBus for request and progress events and
 * keeping timing and offset state. The constructor registers the instance, so events arrive from
 * creation on, and both handlers run on the main thread. A request at offset zero, or one that
 * arrives before any start, resets the state. Later requests update the last offset and log a
 * warning when the same offset is asked for twice. Progress events overwrite the last offset with
 * their done count, which the next request is compared against.
 */
package com.bosch.ebike.app.bui330

import com.bosch.ebike.app.common.location.FotaRequestEvent
import com.bosch.ebike.app.common.location.LocationProgress
import com.bosch.ebike.app.common.util.AppLog

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class FotaProgressTracker(eventBus: EventBus) {

    private var startTime: Long = 0
    private var lastActivityTime: Long = 0
    private var requestLength: Int = 0
    /**
     * -1 means no offset seen yet; real continuation offsets are above zero, so the first request
     * after a start never triggers the repeat warning.
     */
    private var lastOffset: Long = -1

    init {
        eventBus.register(this)
    }

    private fun startUpload(event: FotaRequestEvent) {
        startTime = System.currentTimeMillis()
        lastActivityTime = startTime
        requestLength = event.length
        // last offset is unknown
        lastOffset = -1
        AppLog.debug(TAG, "Starting FOTA upload, filesize ${event.firmwareSize} bytes, start offset ${event.offset}")
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFotaRequestEvent(event: FotaRequestEvent) {
        // Requests with a zero or negative firmware size or length are only logged and leave every
        // field untouched.
        if (event.firmwareSize > 0 && event.length > 0) {
            // startTime stays 0 until the first upload starts, so an offset above 0 before that
            // still goes through startUpload. Example: offset 0 restarts the upload; offset 4096
            // after a start is treated as a continuation.
            if (event.offset > 0 && startTime > 0) {
                lastActivityTime = System.currentTimeMillis()
                if (lastOffset == event.offset) {
                    AppLog.warn(TAG, "FOTA warning - same offset requested: ${event.offset}")
                }
                requestLength = event.length
                lastOffset = event.offset
            } else {
                startUpload(event)
            }
        } else {
            AppLog.debug(TAG, "FOTA request with firmwarsize ${event.firmwareSize} and length ${event.length}")
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFotaProgressUpdateEvent(event: LocationProgress) {
        AppLog.debug(TAG, "Fota progress ${event.done} of ${event.total}  percentage=${event.percent}%")
        // Because done is stored here, a following request whose offset equals that done count
        // logs the same-offset warning.
        lastOffset = event.done
    }

    companion object {

        private val TAG = FotaProgressTracker::class.java.simpleName

    }
}
