/*
 * Combines event-bus inputs into an availability signal. The constructor registers it on the bus,
 * and its handlers update three flags from four event types: loaded bikes and extras, advertised
 * device endpoints, device connection changes and loaded licenses. An AvailabilityFlag of true is
 * posted only through publishIfEligible, while no premium license is known and isEligible holds. A
 * false flag is posted when no device is selected any more or the premium license is found.
 * bikesLicensed is recorded and exposed, but it does not feed isEligible.
 */
package com.bosch.ebike.app.common.billing;

import com.bosch.ebike.app.common.CommonFlags;
import com.bosch.ebike.app.common.billing.event.AvailabilityFlag;
import com.bosch.ebike.app.common.billing.event.UserItemList;
import com.bosch.ebike.app.common.bui.BuiEndpointsEvent;
import com.bosch.ebike.app.common.persistence.Persister;
import com.bosch.ebike.app.common.system.Bike;
import com.bosch.ebike.app.common.system.BikeExtra;
import com.bosch.ebike.app.common.system.DeviceSelector;
import com.bosch.ebike.app.common.system.LockServiceStatus;
import com.bosch.ebike.app.common.system.event.BikesAndExtrasLoadedEvent;
import com.bosch.ebike.app.common.system.event.DeviceConnectionEvent;
import com.bosch.ebike.app.common.user.model.License;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BikeLicenseChecker {

    private final DeviceSelector systemManager;
    private final Persister userRepository;
    private final EventBus eventBus;
    /**
     * Set once a licenses event contains the compared product id; nothing in this class resets it,
     * so afterwards publishIfEligible never posts true.
     */
    private boolean premiumUnlocked;
    /**
     * Set true by a matching endpoints event and false by a connection event that leaves no device
     * selected.
     */
    private boolean endpointAvailable;
    /**
     * Recomputed from scratch on every bikes-and-extras event, not merged with earlier results.
     */
    private boolean bikesLicensed;

    public BikeLicenseChecker(final DeviceSelector systemManager,
                              final Persister userRepository,
                              final EventBus eventBus) {
        this.systemManager = systemManager;
        this.userRepository = userRepository;
        this.eventBus = eventBus;
        // Registering here is what lets the @Subscribe methods below receive events; this class
        // never unregisters.
        eventBus.register(this);
    }

    public boolean isEligible() {
        // All three must hold: an active lock in the persister, a seen endpoint and the debug
        // flag. bikesLicensed and premiumUnlocked play no part here.
        return userRepository.hasActiveLock() && endpointAvailable && CommonFlags.debugEnabled;
    }

    public boolean isPremiumUnlocked() {
        return premiumUnlocked;
    }

    public boolean isBikeLicensed() {
        return bikesLicensed;
    }

    /**
     * True when some extra belongs to this bike by serial and reports an activated lock service.
     * An empty list or a null bike gives false without looping. Example: bike serial S with extras
     * [S/ACTIVATED_WITHOUT_SOUND] yields true, while [S/any other status] yields false.
     */
    public boolean hasMatchingDevice(final Bike bike, final List<BikeExtra> extras) {
        if (extras.size() > 0 && bike != null) {
            for (BikeExtra entry : extras) {
                if (entry.getBikeSerial().equals(bike.getSerialNumber())
                         && matchesDevice(entry)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean matchesDevice(final BikeExtra entry) {
        return isActivated(entry.getLockServiceStatus());
    }

    /**
     * Both activated variants count; any other status, including null, counts as not activated.
     */
    public static boolean isActivated(final LockServiceStatus serviceState) {
        return serviceState == LockServiceStatus.ACTIVATED_WITH_SOUND
                || serviceState == LockServiceStatus.ACTIVATED_WITHOUT_SOUND;
    }

    /**
     * One bike with a matching extra is enough; the extras list is scanned again for each bike.
     */
    private boolean anyDeviceMatches(final List<Bike> bikes, final List<BikeExtra> extras) {
        if (bikes.size() > 0) {
            for (Bike bike : bikes)
                if (hasMatchingDevice(bike, extras)) {
                    return true;
                }
        }
        return false;
    }

    /**
     * Posts only the positive flag and only while premium is not owned; when not eligible it posts
     * nothing rather than false.
     */
    private void publishIfEligible() {
        if (!premiumUnlocked) {
            if (isEligible()) eventBus.post(new AvailabilityFlag(true));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBikesLoadedEvent(final BikesAndExtrasLoadedEvent event) {
        bikesLicensed = anyDeviceMatches(event.getBikes(), event.getBikeExtras());
        publishIfEligible();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEndpointsEvent(final BuiEndpointsEvent event) {
        // The event carries the device address, so it is matched against the device id (its MAC).
        // Throws if there is no previous device, since the id is read without a null check.
        String current = systemManager.getSelectedDevice().getId();

        // Both the serial match and the endpoint path are required; a non-matching event leaves
        // endpointAvailable as it was instead of clearing it.
        if (current != null && current.equals(event.getSerialNumber())
                && event.getEndpoints().contains("v1/disabler_service")) {
            endpointAvailable = true;
            publishIfEligible();
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onDeviceDeletedEvent(final DeviceConnectionEvent event) {
        // Any connection event triggers this, but the flag is cleared only when no device is
        // selected afterwards; the false flag is posted whatever the premium state.
        if (systemManager.getSelectedDevice() == null) {
            endpointAvailable = false;
            eventBus.post(new AvailabilityFlag(false));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLicensesLoadedEvent(final UserItemList event) {
        // An empty list changes nothing. Each license with the compared product id sets
        // premiumUnlocked and posts false, so duplicate licenses post more than once.
        if (!event.getItems().isEmpty()) {
            for (License license : event.getItems()) {
                if (license.getProductId().equals("com.bosch.ebike.premium.ebikelock")) {
                    premiumUnlocked = true;
                    eventBus.post(new AvailabilityFlag(false));
                }
            }
        }
    }
}
