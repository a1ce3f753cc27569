/*
 * Synchronizes bike, device and battery data between the REST server, local storage and a set of
 * BikeManager handlers keyed by name, and publishes the results on the EventBus. A SYSTEM sync
 * runs on the executor and starts two independent chains. One fetches bike links, then devices and
 * batteries with those links; the other uploads stored bikes or downloads drive units, saves them
 * and prunes bikes the server no longer lists. Requests are enqueued with Retrofit, so their
 * callbacks run later and in no fixed order. The handler map is locked on itself and copied before
 * any iteration, so handler calls run outside the lock.
 */
package com.bosch.ebike.app.common.system;

import android.content.Context;
import android.util.ArrayMap;
import android.util.Pair;

import com.bosch.ebike.app.common.AppServices;
import com.bosch.ebike.app.common.SyncTarget;
import com.bosch.ebike.app.common.SyncType;
import com.bosch.ebike.app.common.locations.Route2;
import com.bosch.ebike.app.common.persistence.Persister;
import com.bosch.ebike.app.common.rest.ErrorCode;
import com.bosch.ebike.app.common.rest.RestClient;
import com.bosch.ebike.app.common.rest.dto.AppBatteryPackRemovalDTO;
import com.bosch.ebike.app.common.rest.dto.BatteryPackDevice;
import com.bosch.ebike.app.common.rest.dto.BuiDevicesResponse;
import com.bosch.ebike.app.common.rest.dto.DriveUnitDevice;
import com.bosch.ebike.app.common.rest.dto.DriveUnitIdentity;
import com.bosch.ebike.app.common.rest.dto.Ebike;
import com.bosch.ebike.app.common.rest.dto.MyEbikesResponse;
import com.bosch.ebike.app.common.rest.dto.PurchaseListResponse;
import com.bosch.ebike.app.common.rest.dto.ScreenProfileList;
import com.bosch.ebike.app.common.system.event.BatteriesLoadedEvent;
import com.bosch.ebike.app.common.system.event.BatteryDeletedEvent;
import com.bosch.ebike.app.common.system.event.BatteryDeletionFailedEvent;
import com.bosch.ebike.app.common.system.event.BikeEvent;
import com.bosch.ebike.app.common.system.event.BikeResponseEvent;
import com.bosch.ebike.app.common.system.event.BikeSelectedEvent;
import com.bosch.ebike.app.common.system.event.BikesAndExtrasLoadedEvent;
import com.bosch.ebike.app.common.system.event.DevicesLoadedEvent;
import com.bosch.ebike.app.common.system.event.ObjectFlagsEvent;
import com.bosch.ebike.app.common.system.event.ResetEvent;
import com.bosch.ebike.app.common.util.AppLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import org.greenrobot.eventbus.EventBus;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DeviceSyncManager extends SyncTarget {

    private final Context context;
    private final Persister storage;
    private final RestClient apiClient;
    private final EventBus eventBus;
    /**
     * Guarded by synchronizing on the map itself; read only through getHandler or
     * snapshotHandlers.
     */
    private final ArrayMap<String, BikeManager> deviceHandlers = new ArrayMap<>();
    private final ScheduledExecutorService executor;
    /** Held while a device list is collected and posted, so the list posted last is the latest. */
    private final Object publishLock = new Object();
    private static final String TAG = "r";

    public DeviceSyncManager(Context context, Persister storage, RestClient apiClient, EventBus eventBus, ScheduledExecutorService executor) {
        this.context = context;
        this.storage = storage;
        this.apiClient = apiClient;
        this.eventBus = eventBus;
        this.executor = executor;
    }

    /**
     * A handler registered under a name that is already in use replaces the earlier one.
     */
    public void registerHandler(BikeManager handler) {
        synchronized (deviceHandlers) {
            deviceHandlers.put(handler.getName(), handler);
        }
    }

    /**
     * Returns null when no handler is registered under that name.
     */
    public BikeManager getHandler(String name) {
        BikeManager bikeManager;
        synchronized (deviceHandlers) {
            bikeManager = deviceHandlers.get(name);
        }
        return bikeManager;
    }

    /**
     * Copies the handlers under the lock so callers can iterate, and handlers can call back,
     * without holding it. A handler registered during an iteration is not seen by that iteration.
     */
    private List<BikeManager> snapshotHandlers() {
        List<BikeManager> managers;
        synchronized (deviceHandlers) {
            managers = new ArrayList<>(deviceHandlers.values());
        }
        return managers;
    }

    public void refreshHandlers() {
        for (BikeManager handler : snapshotHandlers()) {
            handler.clear();
        }
    }

    /**
     * Queues the work on the executor and returns at once. Only SYSTEM starts a sync; any other
     * type does nothing when the task runs.
     */
    @Override
    public void performSync(final SyncType type) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (type == SyncType.SYSTEM) {
                    syncFromServer();
                }
            }
        });
    }

    @Override
    public void performSyncWith(final SyncType type, String forceUser) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (type == SyncType.SYSTEM) {
                    syncFromServer();
                }
            }
        });
    }

    @Override
    public boolean supportsType(SyncType type) {
        return type == SyncType.SYSTEM;
    }

    /**
     * Both calls only enqueue requests, so the link, device and battery chain and the bike chain
     * run side by side.
     */
    private void syncFromServer() {
        fetchLinkedBikes();
        loadBikes();
    }

    private void fetchLinkedBikes() {
        this.apiClient.getMainService().getMyEbikes(true).enqueue(new Callback<MyEbikesResponse>() {
            @Override
            public void onResponse(Call<MyEbikesResponse> call, Response<MyEbikesResponse> response) {
                // A failed response is logged, and its body is still passed on. Retrofit leaves
                // that body null for unsuccessful responses, so devices and batteries are still
                // fetched, just without links.
                if (!response.isSuccessful()) {
                    AppLog.error(TAG, "Failed to fetch LinkBetweenDevicesAndBikes: " + response.message());
                }
                applyLinks(response.body());
            }

            @Override
            public void onFailure(Call<MyEbikesResponse> call, Throwable t) {
                AppLog.error(TAG, "Failed to fetch LinkBetweenDevicesAndBikes", t);
                applyLinks(null);
            }

            // Devices and batteries are fetched with whatever links were received, possibly none.
            private void applyLinks(MyEbikesResponse response) {
                DeviceSyncManager.this.fetchDevices(response);
                DeviceSyncManager.this.fetchBatteries(response);
            }
        });
    }

    private void fetchDevices(final MyEbikesResponse ebikesList) {
        this.apiClient.getMainService().getBuiDevices(true).enqueue(new Callback<BuiDevicesResponse>() {
            @Override
            public void onResponse(Call<BuiDevicesResponse> call, Response<BuiDevicesResponse> response) {
                // Every handler gets the same response body. A handler that reports false is only
                // logged, and the remaining handlers still proceed. Links are applied only after
                // every handler has taken the devices, and the list is published after that.
                if (response.isSuccessful()) {
                    for (BikeManager handler : DeviceSyncManager.this.snapshotHandlers()) {
                        boolean success = handler.applyResponse(response.body());
                        AppLog.debug(TAG, handler.getName() + ".syncDevices() success:" + success);
                    }
                    DeviceSyncManager.this.applyDeviceLinks(ebikesList);
                    // A list published while the handlers stored the devices (a DeviceAddedEvent)
                    // lacks the links; the one published now replaces it.
                    DeviceSyncManager.this.publishAllDevices();
                    // Posted last. The publish itself runs later on the executor, so
                    // DeviceSelector may handle this reset before the new list is posted. A failed
                    // or erroring fetch posts neither, leaving the selection as it was.
                    eventBus.post(new ResetEvent());
                    return;
                }
                AppLog.error(TAG, "Failed to get devices: " + response.message());
            }

            @Override
            public void onFailure(Call<BuiDevicesResponse> call, Throwable t) {
                AppLog.error(TAG, "Failed to get devices", t);
            }
        });
    }

    /**
     * A null link response leaves the handlers' members as they were; otherwise each handler
     * receives the same ebike list.
     */
    private void applyDeviceLinks(MyEbikesResponse ebikesList) {
        if (ebikesList != null) {
            List<Ebike> myEbikes = ebikesList.getMyEbikes();
            for (BikeManager handler : snapshotHandlers()) {
                handler.setMembers(myEbikes);
            }
        }
    }

    private void fetchBatteries(final MyEbikesResponse ebikesList) {
        this.apiClient.getMainService().getBatteryPacks(true).enqueue(new Callback<List<BatteryPackDevice>>() {
            @Override
            public void onResponse(Call<List<BatteryPackDevice>> call, Response<List<BatteryPackDevice>> response) {
                List<BatteryPackDevice> bikes = response.body();
                if (response.isSuccessful() && bikes != null) {
                    List<Battery> list = new ArrayList<>();
                    for (BatteryPackDevice bike : bikes) {
                        // Each DTO is converted together with the link response, which may be
                        // null, and DTOs that fail to convert are logged and left out. A
                        // successful empty list still saves an empty list, while a failed request
                        // leaves storage untouched.
                        Battery battery = Battery.fromDto(bike, ebikesList);
                        if (battery != null) {
                            list.add(battery);
                        } else {
                            AppLog.debug(TAG, "Failed to parse battery DTO: " + bike);
                        }
                    }
                    DeviceSyncManager.this.storage.saveBatteries(list);
                }
            }

            @Override
            public void onFailure(Call<List<BatteryPackDevice>> call, Throwable t) {
                AppLog.error(TAG, "Failed to get batteries", t);
            }

        });
    }

    // Stored bikes are uploaded first; the server list is only fetched when nothing is stored.
    private void loadBikes() {
        // Read once before any request. When it is empty, it is passed on as the synced list, so a
        // failed download reports an empty list to notifyHandlers.
        final List<Bike> bikes = this.storage.getAllBikes();
        if (bikes.size() > 0) {
            uploadBike(null, bikes);
        } else {
            this.apiClient.getMainService().getDriveUnits(true).enqueue(new Callback<List<DriveUnitDevice>>() {
                @Override
                public void onResponse(Call<List<DriveUnitDevice>> call, Response<List<DriveUnitDevice>> response) {
                    handleBikeSync(response, null, bikes);
                }

                @Override
                public void onFailure(Call<List<DriveUnitDevice>> call, Throwable t) {
                    AppLog.error(TAG, "Failed to get bikes", t);
                }
            });
        }
    }

    /**
     * Saves the bike locally on the executor before uploading, so it is stored even when the
     * upload fails. The source object is passed through to notifyHandlers, which gives it back
     * through the selected handler or in an ObjectFlagsEvent.
     */
    public void addDevice(final Object source, final Bike bike) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                List<Bike> bikes = Collections.singletonList(bike);
                DeviceSyncManager.this.storage.saveBikes(bikes);
                DeviceSyncManager.this.uploadBike(source, bikes);
            }
        });
    }

    private void uploadBike(final Object source, final List<Bike> bikes) {
        // The bikes are converted one by one into a single profile list and sent in one request.
        // The reply is handled by handleBikeSync in the same way as a download.
        ScreenProfileList restBikes = new ScreenProfileList();
        for (Bike bike : bikes) {
            restBikes.addProfile(bike.toRestBike());
        }
        this.apiClient.getAppService().syncDriveUnits(true, restBikes).enqueue(new Callback<List<DriveUnitDevice>>() {
            @Override
            public void onResponse(Call<List<DriveUnitDevice>> call, Response<List<DriveUnitDevice>> response) {
                handleBikeSync(response, source, bikes);
            }

            @Override
            public void onFailure(Call<List<DriveUnitDevice>> call, Throwable t) {
                AppLog.error(TAG, "Failed to sync and save bike" + t);
                // A transport failure reports the bikes that were sent, with result false.
                DeviceSyncManager.this.notifyHandlers(source, bikes, false);
            }

        });
    }

    // Saves the server's bikes and removes stored bikes the server no longer lists.
    private void handleBikeSync(Response<List<DriveUnitDevice>> response, Object source, List<Bike> synced) {
        List<DriveUnitDevice> result = response.body();
        if (response.isSuccessful() && result != null) {
            List<Bike> list = new ArrayList<>();
            for (DriveUnitDevice device : result) {
                list.add(Bike.fromDto(device));
            }
            this.storage.saveBikes(list);
            notifyHandlers(source, list, true);
            // Storage is read again after the save and compared with the server list by serial
            // number. Example: with A, B and C stored and the server returning A and C, B is
            // deleted and one BikeEvent for B is posted.
            for (Bike bike : this.storage.getAllBikes()) {
                if (!containsDevice(list, bike)) {
                    this.storage.deleteBike(bike.getSerialNumber());
                    this.eventBus.post(new BikeEvent(bike));
                }
            }
            return;
        }
        // An unsuccessful reply, or a successful one without a body, reports the bikes originally
        // passed in, with result false.
        AppLog.error(TAG, "Failed to sync bikes" + response.code() + " " + response.message());
        notifyHandlers(source, synced, false);
    }

    private boolean containsDevice(List<Bike> list, Bike bike) {
        for (Bike item : list) {
            if (item.getSerialNumber().equals(bike.getSerialNumber())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every handler is given every bike through setBike, and then the outcome goes to one place.
     * That is the selected device's handler when the selector reports a connection, and an
     * ObjectFlagsEvent otherwise. A connection is only reported while a device is selected,
     * because getCommunicationState returns INACTIVE without one.
     */
    private void notifyHandlers(Object source, Collection<? extends Bike> bikes, boolean result) {
        DeviceSelector registry = AppServices.getInstance().getSystemManager();
        for (BikeManager manager : snapshotHandlers()) {
            for (Bike bike : bikes) {
                manager.setBike(bike);
            }
        }
        if (registry.isConnected()) {
            BikeManager handler = getHandler(registry.getSelectedDevice().getDeviceName());
            handler.setValue(source, result);
        } else {
            this.eventBus.post(new ObjectFlagsEvent(source, result, false));
        }
    }

    /**
     * Hands the same purchase-list response to every handler.
     */
    public void applySettings(PurchaseListResponse response) {
        for (BikeManager manager : snapshotHandlers()) {
            manager.setInfo(response);
        }
    }

    /**
     * Sends a battery-pack removal request from the executor. The stored battery is deleted and
     * BatteryDeletedEvent posted only after the server accepts the request. An error status or a
     * transport failure leaves storage alone and posts BatteryDeletionFailedEvent, with an
     * ErrorCode built from the response code and error body or from the exception.
     */
    public void updateBattery(final Battery battery) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                AppBatteryPackRemovalDTO restDevice = new AppBatteryPackRemovalDTO(battery.getSerialNumber(), battery.getPartNumber());
                apiClient.getAppService().removeBatteryPack(true, restDevice)
                        .enqueue(new Callback<Void>() {
                            @Override
                            public void onResponse(Call<Void> call, Response<Void> response) {
                                if (response.isSuccessful()) {
                                    storage.deleteBattery(battery.getSerialNumber());
                                    eventBus.post(new BatteryDeletedEvent(battery));
                                    return;
                                }
                                eventBus.post(new BatteryDeletionFailedEvent(battery, ErrorCode.fromResponse(response.code(), response.errorBody())));
                            }

                            @Override
                            public void onFailure(Call<Void> call, Throwable t) {
                                eventBus.post(new BatteryDeletionFailedEvent(battery, ErrorCode.fromException(t, context)));
                            }

                        });
            }
        });
    }

    /**
     * Follows the same pattern for a drive unit. On success it deletes the bike locally and posts
     * BikeEvent, the event handleBikeSync also posts for bikes it prunes. Any failure posts
     * BikeResponseEvent with an ErrorCode.
     */
    public void updateDevice(final Bike bike) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                DriveUnitIdentity bikeIdentity = new DriveUnitIdentity(bike.getSerialNumber(), bike.getPartNumber());
                apiClient.getAppService().removeDriveUnit(true, bikeIdentity)
                        .enqueue(new Callback<Void>() {
                            @Override
                            public void onResponse(Call<Void> call, Response<Void> response) {
                                if (response.isSuccessful()) {
                                    storage.deleteBike(bike.getSerialNumber());
                                    eventBus.post(new BikeEvent(bike));
                                    return;
                                }
                                eventBus.post(new BikeResponseEvent(bike, ErrorCode.fromResponse(response.code(), response.errorBody())));

                            }

                            @Override
                            public void onFailure(Call<Void> call, Throwable t) {
                                eventBus.post(new BikeResponseEvent(bike, ErrorCode.fromException(t, context)));
                            }
                        });
            }
        });
    }

    /**
     * Reads bikes and their extras in one storage call on the executor and posts them together:
     * the pair's first element as the bikes, its second as the extras.
     */
    public void publishStoredDevices() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Pair<List<Bike>, List<BikeExtra>> drive_infos = storage.getBikesWithExtras();
                eventBus.post(new BikesAndExtrasLoadedEvent(drive_infos.first, drive_infos.second));
            }
        });
    }

    /**
     * Looks up the serial number on the executor and posts whatever storage returns for it.
     */
    public void publishDevice(final String serialNumber) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                eventBus.post(new BikeSelectedEvent(storage.getBikeBySerial(serialNumber)));
            }
        });
    }

    /**
     * Runs on the caller's thread and concatenates every handler's items, handler by handler in
     * snapshot order, into a new list on each call. DeviceSelector's backwards scan in
     * getNewDevice depends on this order.
     */
    public List<BikeInfo> collectDevices() {
        List<BikeInfo> info = new ArrayList<>();
        for (BikeManager<?> handler : snapshotHandlers()) {
            for (BikeInfo device : handler.getItems()) {
                AppLog.debug(TAG, "Adding device " + device.getTitle() + " with MAC: " + device.getId());
                info.add(device);
            }
        }
        return info;
    }

    /**
     * Collects the devices on the executor and posts a DevicesLoadedEvent, which DeviceSelector
     * uses to refresh its selected device object.
     */
    public void publishAllDevices() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (publishLock) {
                    List<BikeInfo> devices = collectDevices();
                    eventBus.post(new DevicesLoadedEvent(devices));
                }
            }
        });
    }

    /**
     * Posts a BatteriesLoadedEvent with every stored battery, read on the executor.
     */
    public void publishBikes() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                eventBus.post(new BatteriesLoadedEvent(storage.getAllBatteries()));
            }
        });
    }

    /**
     * Pushes the route to the selected device's handler only when both the selector and that
     * handler report a connection. With no selection, the update is dropped.
     */
    public void onLocationUpdate(Route2 route) {
        DeviceSelector registry = AppServices.getInstance().getSystemManager();
        BikeInfo current = registry.getSelectedDevice();
        if (current != null) {
            BikeManager handler = getHandler(current.getDeviceName());
            if (registry.isConnected() && handler.isConnected()) {
                handler.setSettings(route.toDto());
            }
        }
    }

    /**
     * Writes only when no extra is stored for the serial number or the stored level differs.
     * Example: stored 80 and new 80 skips the write, while a new value of 75 stores 75.
     */
    public void updateDeviceState(int batteryLevel, String serialNumber) {
        BikeExtra current = this.storage.getBikeExtra(serialNumber);
        if (current == null || current.getBatteryLevel() != batteryLevel) {
            this.storage.setBatteryLevel(serialNumber, batteryLevel);
        }
    }
}
