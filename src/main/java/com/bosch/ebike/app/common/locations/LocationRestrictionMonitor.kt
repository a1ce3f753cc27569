package com.bosch.ebike.app.common.locations

import android.Manifest.permission
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.support.v4.content.ContextCompat
import com.bosch.ebike.app.common.location.LocationPermissionRequest
import com.bosch.ebike.app.common.locations.geocoding.LocationAvailabilityEvent
import com.bosch.ebike.app.common.locations.geocoding.ProvidersChangedEvent
import com.bosch.ebike.app.common.locations.geocoding.ReasonResult
import com.bosch.ebike.app.common.util.AppLog
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.EnumSet

/**
 * Notifies related parties about the presence of restrictions regarding the usage of the location related
 * APIs.
 * Restrictions are:
 *
 * * The device has a valid Google Play Services Installation
 * * GPS and Network Location are activated in the devices [android.location.LocationManager]
 * * Access to fine locations is permitted
 *
 */
class LocationRestrictionMonitor(
        private val context: Context,
        private val eventBus: EventBus
) {

    companion object {
        private val TAG = LocationRestrictionMonitor::class.java.simpleName
    }

    /**
     * Reasons to prevent access to location related APIs
     */
    enum class Restriction {
        /**
         * The device either has no Google Play Services installation or it does but it is not in a usable state.
         */
        GOOGLE_SERVICES,
        /**
         * Access to the devices location is prohibited.
         */
        ACCESS_TO_FINE_LOCATIONS,
        /**
         * The devices [android.location.LocationManager] has GPS and network position sources disabled.
         */
        GPS_AND_NETWORK_ENABLED
    }

    /**
     * Every read recomputes the restrictions first, so the result reflects the current device
     * state and may post ProvidersChangedEvent as a side effect.
     */
    val restrictions: Set<Restriction>
        get() {
            refresh()
            return currentRestrictions
        }

    /**
     * Computed at construction, before the receiver and bus registration in init, so the first
     * change is measured against this baseline.
     */
    private var currentRestrictions: Set<Restriction> = computeRestrictions()

    /**
     * An empty set means no restriction applies; each failed check adds exactly one entry.
     */
    private fun computeRestrictions(): Set<Restriction> = EnumSet.noneOf(Restriction::class.java).apply {
        if (!isGooglePlayServicesAvailable) {
            add(Restriction.GOOGLE_SERVICES)
        }
        if (!isLocationEnabled()) {
            add(Restriction.GPS_AND_NETWORK_ENABLED)
        }
        if (!hasFineLocationPermission()) {
            add(Restriction.ACCESS_TO_FINE_LOCATIONS)
        }
    }

    private val isGooglePlayServicesAvailable: Boolean
        get() = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS


    private fun refresh() {
        updateRestrictions(computeRestrictions())
    }

    private fun updateRestrictions(newRestrictions: Set<Restriction>) {
        // Sets compare by content, so an unchanged state posts nothing and subscribers only hear
        // about real changes.
        if (newRestrictions == currentRestrictions) {
            return
        }

        AppLog.verbose(TAG, "Imposed restrictions changed: $currentRestrictions -> $newRestrictions")
        currentRestrictions = newRestrictions
        // Posted after the field is updated, so subscribers that read restrictions see the new
        // set.
        eventBus.post(ProvidersChangedEvent)
    }

    /**
     * Each of these subscriptions only triggers a recheck; the event payload is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onStartTrackingFailedEvent(event: ReasonResult) {
        refresh()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLocationAvailabilityEvent(event: LocationAvailabilityEvent) {
        refresh()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onApprovalEvent(event: LocationPermissionRequest) {
        refresh()
    }

    /**
     * Checks the hardware location provider status.
     *
     * @return `true` if GPS and NETWORK location are enabled, otherwise `false`
     */
    private fun isLocationEnabled(): Boolean {
        // If the system service is missing or not a LocationManager, location is treated as
        // disabled.
        val locationService = context.getSystemService(Context.LOCATION_SERVICE)

        if (locationService is LocationManager) {
            val gpsEnabled = locationService.isProviderEnabled(LocationManager.GPS_PROVIDER)
            val networkEnabled = locationService.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            // Both providers must be on; GPS alone or network alone still counts as restricted.
            return gpsEnabled && networkEnabled
        }

        return false
    }

    /**
     * Fires on provider toggles so changes made in system settings are noticed without waiting for
     * a bus event.
     */
    private val locationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            refresh()
        }
    }

    private fun hasFineLocationPermission() =
            ContextCompat.checkSelfPermission(context, permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /**
     * Registers with the context and the bus; nothing here unregisters, so the instance stays
     * reachable through both.
     */
    init {
        AppLog.verbose(TAG, "Imposed restrictions: $currentRestrictions")

        context.registerReceiver(locationReceiver, IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION))
        eventBus.register(this)
    }

}
