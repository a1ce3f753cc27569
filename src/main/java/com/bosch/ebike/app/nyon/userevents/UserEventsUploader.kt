/*
 * Uploads stored user events to the write endpoint and serves as the sync target for USER_EVENTS.
 * The store is cleared only after a successful response. Events arrive through storeUserEvents,
 * and uploadUserEvents then hands the work to the background executor. Storing and uploading are
 * synchronized on the same instance. A store through this class therefore waits for any upload in
 * progress, so the clear cannot remove events saved between the read and the clear.
 */
package com.bosch.ebike.app.nyon.userevents

import com.bosch.ebike.app.common.SyncTarget
import com.bosch.ebike.app.common.SyncType
import com.bosch.ebike.app.common.rest.api.WriteService
import com.bosch.ebike.app.common.rest.dto.MessageDTO
import com.bosch.ebike.app.common.util.AppLog
import com.bosch.ebike.app.nyon.storage.SyncDataStore
import java.io.IOException
import java.util.ArrayList
import java.util.concurrent.ScheduledExecutorService

/**
 * Coordinates upload and reception of user events
 */
class UserEventsUploader(private val backgroundExecutor: ScheduledExecutorService,
                         private val commonWriteEndpointApi: WriteService,
                         private val persister: SyncDataStore) : SyncTarget() {

    companion object Defaults {
        private val TAG = UserEventsUploader::class.java.simpleName
    }

    override fun supportsType(type: SyncType?): Boolean = SyncType.USER_EVENTS == type

    override fun performSync(type: SyncType?) {
        if (SyncType.USER_EVENTS != type) return
        uploadUserEvents()
    }

    override fun performSyncWith(type: SyncType?, extra: String?) {
        //NOP
    }

    fun uploadUserEvents() {
        backgroundExecutor.execute(object : Runnable {
            override fun run() { uploadPendingEvents() }
        })
    }

    @Synchronized
    fun uploadPendingEvents(): Boolean {
        val userEventsList = persister.userEvents
        if (userEventsList.hasEvents()) {
            val didSucceed = uploadEvents(userEventsList)
            if (didSucceed) {
                persister.clearUserEvents()
            }
            return didSucceed
        }
        return true
    }

    private fun uploadEvents(userEvents: List<UserEvent>): Boolean {
        val mappedEvents = ArrayList<MessageDTO>(userEvents.size)
        for (event in userEvents) {
            mappedEvents.add(event.toRestModel())
        }
        return try {
            // execute() is a blocking call, which is why this runs on the executor thread. A
            // non-successful HTTP response counts as a failure, just like an IOException.
            val response = commonWriteEndpointApi.postUserEvents(true, mappedEvents).execute()
            response.isSuccessful
        } catch (error: IOException) {
            AppLog.debug(TAG, "Failed to upload user events: " + error.message)
            false
        }
    }

    @Synchronized
    fun storeUserEvents(userEventsList: UserEventsList) {
        persister.saveUserEvents(userEventsList.userEvents)
    }
}
