/*
 * Supplies the Nyon module with app-side data as JSON arrays, JSON objects, maps and a seed-file
 * stream, by implementing UserDataSource. Most methods build a new helper object on each call and
 * return its result. Each helper wraps one or more of the injected stores or managers, so nothing
 * is cached between calls and every call reads the stored state as it is at that moment.
 * getNotificationArray goes straight to the consumption manager instead. getSession is the only
 * method here that catches errors, turning file failures into a status on the returned
 * FileLoadResult.
 */
package com.bosch.ebike.app.nyon.sync

import android.content.Context
import com.bosch.ebike.app.common.persistence.Persister
import com.bosch.ebike.app.common.user.UserManager
import com.bosch.ebike.app.nyon.BluetoothNyonManager
import com.bosch.ebike.app.nyon.activities.ActivitySyncer
import com.bosch.ebike.app.nyon.consumption.ConsumptionSyncTask
import com.bosch.ebike.app.nyon.consumption.toJsonArray
import com.bosch.ebike.app.nyon.storage.SyncDataStore
import com.bosch.ebike.app.nyon.sync.runner.SeedFileDownloader
import com.bosch.ebike.app.nyon.sync.payload.ActivitiesSyncTask
import com.bosch.ebike.app.nyon.sync.payload.CurrentTimeProvider
import com.bosch.ebike.app.nyon.sync.payload.DistancesSyncTask
import com.bosch.ebike.app.nyon.sync.payload.HostAddressLookup
import com.bosch.ebike.app.nyon.sync.payload.HostNameLookup
import com.bosch.ebike.app.nyon.sync.payload.LocationsCollector
import com.bosch.ebike.app.nyon.sync.payload.RecentRoutesCollector
import com.bosch.ebike.app.nyon.sync.payload.RouteJsonBuilder
import com.bosch.ebike.app.nyon.sync.payload.SettingsSyncTask
import com.bosch.ebike.app.nyon.sync.payload.SyncStatusReader
import com.bosch.ebike.app.nyon.sync.helpers.SystemMapBuilder
import com.bosch.ebike.app.nyon.sync.payload.UserModelsSyncTask
import com.bosch.ebike.app.nyon.sync.payload.UserPayloadBuilder
import com.bosch.ebike.app.nyon.sync.payload.mapper.BikeSettingsJsonMapper
import com.bosch.ebike.nyon.api.NyonApi
import com.bosch.ebike.nyon.api.contracts.UserDataSource
import com.bosch.ebike.nyon.internal.user.FileLoadResult
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.FileNotFoundException
import java.io.IOException

/**
 * Context and the two persisters are handed to the per-call helpers, and the user, Bluetooth,
 * sync-state and module managers are passed on to payload builders. seedFileManager and
 * consumptionManager are called directly.
 */
class NyonDataProvider(private val context: Context,
                       private val commonPersister: Persister,
                       private val nyonManager: BluetoothNyonManager,
                       private val nyonPersister: SyncDataStore,
                       private val userManager: UserManager,
                       private val syncStatesManager: ActivitySyncer,
                       private val seedFileManager: SeedFileDownloader,
                       private val consumptionManager: ConsumptionSyncTask,
                       private val nyonModuleManager: NyonApi) : UserDataSource {

    companion object Defaults {
        private val TAG = NyonDataProvider::class.java.simpleName
    }


    /**
     * getTimestamp and getDeviceArray each construct their own LocationsCollector, so the
     * timestamp and the locations array come from separate reads rather than one snapshot.
     */
    override fun getTimestamp(): Long {
        return LocationsCollector(context, commonPersister).lastSyncTime
    }

    override fun getDeviceArray(): JsonArray {
        return LocationsCollector(context, commonPersister).locationsJson
    }

    /**
     * Like the pair above, getLastUpdate and getSettingsArray each use a separate
     * RecentRoutesCollector instance.
     */
    override fun getLastUpdate(): Long {
        return RecentRoutesCollector(context, commonPersister).lastTripTime
    }

    override fun getSettingsArray(): JsonArray {
        return RecentRoutesCollector(context, commonPersister).recentRoutesJson
    }

    override fun getUserMap(): Map<String, Any> {
        return SystemMapBuilder().build(context)
    }

    override fun getProfileObject(): JsonObject {
        return SettingsSyncTask(nyonPersister).settingsJson
    }

    override fun getActivityArray(): JsonArray {
        return ActivitiesSyncTask(nyonPersister).buildActivitiesJson()
    }

    override fun getStatsObject(): JsonObject {
        return CurrentTimeProvider().currentTimeJson
    }

    override fun getConfigObject(): JsonObject {
        return DistancesSyncTask(nyonPersister).buildDistancesJson()
    }

    override fun getHistoryArray(): JsonArray {
        return UserModelsSyncTask(commonPersister).userModelsJson
    }

    /**
     * This map comes from UserPayloadBuilder, built from the user, Bluetooth and module managers;
     * getUserMap above returns a different map, built by SystemMapBuilder from the context.
     */
    override fun getSettingMap(): Map<String, Any> {
        return UserPayloadBuilder(userManager, nyonManager, nyonModuleManager).getUserMap()
    }

    override fun getDeviceObject(): JsonObject {
        return SyncStatusReader(userManager, syncStatesManager).syncStatusJson
    }

    /**
     * Passes the builder's nullable result through unchanged, so a navigation item id with no
     * route data can reach the caller as null.
     */
    override fun getDeviceField(navigationItemId: String): JsonObject? {
        return RouteJsonBuilder(commonPersister).getRouteJson(navigationItemId)
    }

    override fun getSession(): FileLoadResult {
        val result = FileLoadResult()
        // The name is taken from the seed file path before the file is opened, so the result
        // carries the file name whatever the outcome.
        result.name = java.io.File(seedFileManager.seedFilePath).name
        try {
            result.stream = seedFileManager.openSeedFile()
            result.status = FileLoadResult.LoadStatus.OK
        } catch (e: FileNotFoundException) {
            seedFileManager.deleteExistingFile()
            result.status = FileLoadResult.LoadStatus.NOT_FOUND
        } catch (ignored: IOException) {
            result.status = FileLoadResult.LoadStatus.INTERNAL_ERROR
        }

        return result
    }

    override fun getAlarmArray(): JsonArray {
        return BikeSettingsJsonMapper(nyonPersister).toJson()
    }

    /**
     * Builds a new lookup helper per call and returns its JSON for the given address;
     * getSettingObject below does the reverse lookup from a host name.
     */
    override fun getUserObject(address: String): JsonObject {
        return HostNameLookup().lookupHostName(address)
    }

    override fun getSettingObject(hostname: String): JsonObject {
        return HostAddressLookup().lookupAddresses(hostname)
    }

    override fun getNotificationArray(): JsonArray {
        // Loads the saved consumption tables and converts them with the toJsonArray extension from
        // the consumption package.
        return consumptionManager.loadConsumptionTables().toJsonArray()
    }


}
