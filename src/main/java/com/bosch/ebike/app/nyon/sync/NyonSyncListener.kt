/*
 * Receives callbacks from the Nyon module through SessionController and routes them into app
 * components. Settings are saved, battery levels go to BluetoothNyonManager, user events are
 * stored and then uploaded, consumption tables are saved, activity samples are uploaded, system
 * sets are sent, and logout starts a sync run. Several callbacks only write a debug log. Parse
 * failures for user events and consumption tables are caught and logged, so a malformed payload
 * from the module ends the callback without saving anything.
 */
package com.bosch.ebike.app.nyon.sync

import android.content.Context
import com.bosch.ebike.app.common.util.AppLog
import com.bosch.ebike.app.nyon.BluetoothNyonManager
import com.bosch.ebike.app.nyon.activities.ActivityDataUploader
import com.bosch.ebike.app.nyon.consumption.ConsumptionSyncTask
import com.bosch.ebike.app.nyon.consumption.DriveUnitConsumptionList
import com.bosch.ebike.app.nyon.userevents.UserEventsList
import com.bosch.ebike.app.nyon.userevents.UserEventsUploader
import com.bosch.ebike.app.nyon.sync.runner.OnlineSyncController
import com.bosch.ebike.app.nyon.sync.runner.SettingsSyncTask
import com.bosch.ebike.app.nyon.sync.payload.SampleUploader
import com.bosch.ebike.app.nyon.sync.payload.SyncRunner
import com.bosch.ebike.app.nyon.sync.payload.SystemSetSender
import com.bosch.ebike.app.nyon.sync.records.BuiSettings
import com.bosch.ebike.nyon.api.contracts.SessionController
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonSyntaxException

class NyonSyncListener(private val settingsManager: SettingsSyncTask,
                       private val syncManager: OnlineSyncController,
                       private val nyonManager: BluetoothNyonManager,
                       private val activityUploadManager: ActivityDataUploader,
                       private val consumptionManager: ConsumptionSyncTask,
                       private val userEventsManager: UserEventsUploader,
                       private val context: Context) : SessionController {

    companion object Defaults {
        /**
         * Inside the companion object `this` is the companion itself, so enclosingClass is needed
         * to get NyonSyncListener's name for the tag.
         */
        private val TAG = this::class.java.enclosingClass.simpleName
    }

    override fun onSuccess(buiSettings: JsonObject) {
        // Converts the received JSON into BuiSettings before logging. No parse errors are caught
        // here, unlike in sendRequest and onCreate.
        settingsManager.saveSetting(BuiSettings.fromJson(buiSettings))
        AppLog.debug(TAG, "didReceiveBuiSettings: $buiSettings")
    }

    override fun onFailure(navigationRange: JsonObject) {
        AppLog.debug(TAG, "didReceiveNavigationRange: $navigationRange")
    }

    override fun onUpdate(trackHistory: JsonObject) {
        AppLog.debug(TAG, "didReceiveTrackHistory: $trackHistory")
    }

    override fun onStatusMessage(batteryLevel: Int, driveUnitSerial: String) {
        AppLog.debug(TAG, "didReceiveBatteryLevel: $batteryLevel for DU: $driveUnitSerial")
        // Only positive levels are forwarded, together with the drive unit serial: 57 is stored,
        // while 0 or -1 is logged and dropped.
        if (batteryLevel > 0) {
            nyonManager.setDeviceSetting(batteryLevel, driveUnitSerial)
        }
    }

    override fun onStatusChanged(batteryLevel: Int) {
        AppLog.debug(TAG, "didReceiveBatteryLevel: $batteryLevel")
        // Same rule as onStatusMessage, but without a drive unit serial, so null is passed as the
        // serial.
        if (batteryLevel > 0) {
            nyonManager.setDeviceSetting(batteryLevel, null)
        }
    }


    override fun sendPayload(systemSet: JsonObject) {
        SystemSetSender(nyonManager).sendSystemSet(systemSet)
    }

    override fun connect() {
        AppLog.debug(TAG, "nyonDidBecomeDetached")
    }

    override fun disconnect() {
        nyonManager.syncLastSyncTimestamp()
    }

    override fun saveSettings(uri: String, activityData: JsonObject): Boolean {
        // The module receives the uploader's boolean result, which tells it whether the sample was
        // accepted.
        return SampleUploader(activityUploadManager, context).uploadSample(uri, activityData)
    }

    override fun login() {
        AppLog.debug(TAG, "nyonDidBecomeAttached")
    }

    override fun sendRequest(userEventsJson: JsonArray) {
        try {
            // Events are stored before the upload is requested, so they stay persisted if the
            // upload fails. uploadUserEvents only queues work on a background executor and returns
            // at once. That upload sends whatever the store holds when it runs, not just this
            // batch.
            val eventsList = UserEventsList.Parser.parse(userEventsJson)
            userEventsManager.storeUserEvents(eventsList)
            userEventsManager.uploadUserEvents()
        } catch (e: JsonSyntaxException) {
            AppLog.warn(TAG, "Could not parse user events from Nyon: " + e.message)
        }
    }

    /**
     * Always reports true after logging the completed registration sync.
     */
    override fun isActive(): Boolean {
            AppLog.debug(TAG, "Nyon did complete registration sync")
            return true
        }

    override fun onCreate(consumptionTablesJson: JsonObject) {
        try {
            // If mapping fails, saveConsumptionTables is never reached and the previously saved
            // tables are left as they are.
            val consumptionList: DriveUnitConsumptionList = DriveUnitConsumptionList.Mapper.fromJson(consumptionTablesJson)
            consumptionManager.saveConsumptionTables(consumptionList)
        } catch (e: JsonSyntaxException) {
            AppLog.warn(TAG, "Could not parse consumption tables from Nyon: " + e.message)
        }
    }

    override fun logout() {
        // Logout from the module starts a run of the online sync controller through SyncRunner.
        SyncRunner(syncManager).runSync()
    }
}
