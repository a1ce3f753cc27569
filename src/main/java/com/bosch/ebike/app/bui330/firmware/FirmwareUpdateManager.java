/*
 * Checks a remote firmware service for updates for each stored BUI330 device and starts the
 * matching downloads. A refresh runs on the executor: it picks the devices that are due, fetches
 * the FOTA URL synchronously, then asks for each device's next action asynchronously. The
 * next-action reply reschedules the device's next check and is posted as a links event that this
 * class also subscribes to, which triggers the config-data upload and the metadata request. Saved
 * metadata comes back through metadata events and leads to a download via the downloader. Failures
 * at each stage are posted as their own error events instead of being thrown.
 */
package com.bosch.ebike.app.bui330.firmware;

import android.content.Context;
import android.text.TextUtils;

import com.bosch.ebike.app.bui330.BUI330Device;
import com.bosch.ebike.app.bui330.persistence.SqliteBui330Repository;
import com.bosch.ebike.app.bui330.firmware.FirmwareDownloader.DownloadedFile;
import com.bosch.ebike.app.bui330.firmware.api.ConfigDataService;
import com.bosch.ebike.app.bui330.firmware.api.FirmwareService;
import com.bosch.ebike.app.bui330.firmware.event.FirmwareUpdateBuiHolder;
import com.bosch.ebike.app.bui330.firmware.event.FirmwareUpdateBuiLinksHolder;
import com.bosch.ebike.app.bui330.firmware.event.FirmwareUpdateBuiMetadataPair;
import com.bosch.ebike.app.bui330.firmware.event.FirmwareUpdateConfigDataUploadFailedEvent;
import com.bosch.ebike.app.bui330.firmware.event.FirmwareUpdateFotaUrlHolder;
import com.bosch.ebike.app.bui330.firmware.event.FirmwareUpdateMetaDataAddedEvent;
import com.bosch.ebike.app.bui330.firmware.event.FirmwareUpdateMetaDataStateChangedEvent;
import com.bosch.ebike.app.bui330.firmware.event.FirmwareUpdateMetadataFailedEvent;
import com.bosch.ebike.app.bui330.firmware.event.FirmwareUpdateMetadataRestEvent;
import com.bosch.ebike.app.bui330.firmware.event.FirmwareUpdateNextActionFailedEvent;
import com.bosch.ebike.app.bui330.firmware.model.FirmwareConfigResponse;
import com.bosch.ebike.app.bui330.firmware.model.FirmwareStatusReport;
import com.bosch.ebike.app.bui330.firmware.model.FirmwareUpdateFotaUrl;
import com.bosch.ebike.app.bui330.firmware.model.FirmwareUpdateInfo;
import com.bosch.ebike.app.bui330.firmware.model.FirmwareUpdateInfo.FirmwareDeployment;
import com.bosch.ebike.app.bui330.firmware.model.FirmwareUpdateInfo.FirmwareDeployment.FirmwareDeploymentChunk;
import com.bosch.ebike.app.bui330.firmware.model.FirmwareUpdateInfo.FirmwareDeployment.FirmwareDeploymentChunk.FirmwareChunkMetadata;
import com.bosch.ebike.app.bui330.firmware.model.FirmwareUpdateLinks;
import com.bosch.ebike.app.bui330.firmware.model.FirmwareUpdateMetadata;
import com.bosch.ebike.app.bui330.firmware.model.FirmwareUpdateMetadata.FirmwareUpdateState;
import com.bosch.ebike.app.common.CancellableCallback;
import com.bosch.ebike.app.common.rest.ErrorCode;
import com.bosch.ebike.app.common.rest.RestClient;
import com.bosch.ebike.app.common.rest.event.AppVersionOutdatedEvent;
import com.bosch.ebike.app.common.system.event.DeviceRemovedEvent;
import com.bosch.ebike.app.common.system.event.DeviceUpdatedEvent;
import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.app.common.util.AppUtils;
import com.bosch.ebike.app.common.util.PreferenceStorage;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Response;

public class FirmwareUpdateManager {

    /**
     * Combined with a device serial number, this forms the tag of every callback enqueued here, so
     * onDeviceRemovedEvent can cancel a device's pending calls.
     */
    private static final String TAG = "c";
    private final Context context;
    /**
     * Runs the refresh and sync work, including the blocking FOTA URL request, off the caller's
     * thread.
     */
    private final ScheduledExecutorService executor;
    private final EventBus eventBus;
    private final SqliteBui330Repository deviceRepository;
    private final RestClient restClient;
    /**
     * Holds downloaded firmware files per serial number and starts new downloads.
     */
    private final FirmwareDownloader firmwareUpdateStorage;

    public FirmwareUpdateManager(Context context, ScheduledExecutorService executor, EventBus eventBus, SqliteBui330Repository deviceRepository
                                 , RestClient restClient, FirmwareDownloader firmwareUpdateStorage) {
        this.context = context;
        this.restClient = restClient;
        this.eventBus = eventBus;
        this.deviceRepository = deviceRepository;
        this.firmwareUpdateStorage = firmwareUpdateStorage;

        // Registering here makes the @Subscribe methods below receive events, including the links
        // events that this class posts itself.
        eventBus.register(this);
        this.executor = executor;
    }

    /**
     * Respects each device's scheduled next-check time, so devices that are not yet due are left
     * out.
     */
    public void refresh() {
        processDevices(false);
    }

    /**
     * Includes every stored device, whatever its scheduled next-check time.
     */
    public void forceRefresh() {
        processDevices(true);
    }

    /**
     * The device list is read and the FOTA URL is fetched inside the task, so neither happens on
     * the caller's thread.
     */
    private void processDevices(final boolean forceRefresh) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // If no device is selected, no network request is made at all.
                List<BUI330Device> deviceList = getPendingDevices(forceRefresh);
                if (deviceList.size() > 0) {
                    // Fetched once and shared by all selected devices; a failed or empty URL ends
                    // the whole pass, because fetchFotaUrl has already posted any error.
                    FirmwareUpdateFotaUrl fotaUrl = fetchFotaUrl();
                    if (fotaUrl == null || TextUtils.isEmpty(fotaUrl.getFotaUrlIncludingTenant())) {
                        return;
                    }
                    for (BUI330Device bui : deviceList) {
                        requestNextAction(bui, fotaUrl);
                    }
                }
            }
        });
    }

    // Skips devices whose pending update check is not yet due, unless forced.
    private List<BUI330Device> getPendingDevices(boolean force) {
        // A device is kept unless all three hold: not forced, update pending, and next check at or
        // after now. Example: pending with next check at now plus 60000 ms is skipped on refresh
        // but kept on forceRefresh.
        List<BUI330Device> deviceList = deviceRepository.loadAll();
        List<BUI330Device> pendingDeviceList = new ArrayList<>();
        for (BUI330Device bui : deviceList) {
            if (!force && bui.hasFirmwareUpdatePending() && bui.getFirmwareUpdateNextTimestamp() >= System.currentTimeMillis()) {
                continue;
            }
            pendingDeviceList.add(bui);
        }
        return pendingDeviceList;
    }

    /**
     * Converts a successful reply into the model and broadcasts it. Otherwise it posts a REST
     * error event and returns null, which stops the caller.
     */
    private FirmwareUpdateFotaUrl handleFotaUrlResponse(Response<com.bosch.ebike.app.common.rest.dto.FirmwareUpdateInfo> fotaUrlResponse) {
        FirmwareUpdateFotaUrl fotaUrl = null;
        if (fotaUrlResponse.isSuccessful()) {
            com.bosch.ebike.app.common.rest.dto.FirmwareUpdateInfo fotaUrlDto = fotaUrlResponse.body();
            fotaUrl = FirmwareUpdateFotaUrl.fromResponse(fotaUrlDto);
            eventBus.post(new FirmwareUpdateFotaUrlHolder(fotaUrl));
        } else {
            AppLog.warn(TAG, "executeFirmwareUpdateFotaUrlRequest not successful");
            postFotaUrlError(ErrorCode.fromResponse(fotaUrlResponse.code(), fotaUrlResponse.errorBody()));
        }
        return fotaUrl;
    }

    private void postFotaUrlError(ErrorCode errorCode) {
        eventBus.post(new FirmwareUpdateMetadataRestEvent(errorCode));
    }

    /**
     * Asks the service what to do next for one device; the result comes back later on the
     * callback.
     */
    private void requestNextAction(final BUI330Device bui, FirmwareUpdateFotaUrl fotaUrl) {
        // The serial number (description) is needed for the callback tag and the repository
        // update, so devices without one are silently skipped.
        if (bui == null || TextUtils.isEmpty(bui.getDescription())) {
            return;
        }
        // Both the target key and the token must exist; a missing one is reported as
        // INVALID_INPUT_DATA for that device only, and the other devices still proceed.
        final String targetId = buildTargetKey(bui);
        final String auth = buildAuthToken(bui);
        if (targetId == null) {
            AppLog.error(TAG, "executeFirmwareUpdateNextActionRequest did not have valid targetId");
            postNextActionError(ErrorCode.INVALID_INPUT_DATA, bui);
            return;
        }
        if (auth == null) {
            AppLog.error(TAG, "executeFirmwareUpdateNextActionRequest did not have valid credentials");
            postNextActionError(ErrorCode.INVALID_INPUT_DATA, bui);
            return;
        }

        FirmwareService service = restClient.createService(FirmwareService.class);
        Call<FirmwareConfigResponse> call = service.getFirmwareDeployment(auth, fotaUrl.getFotaUrlIncludingTenant(), targetId);
        // Tagging with the serial number lets a later DeviceRemovedEvent cancel this request.
        call.enqueue(new CancellableCallback<FirmwareConfigResponse>(TAG + bui.getDescription()) {
            @Override
            public void handleResponse(Call<FirmwareConfigResponse> call, Response<FirmwareConfigResponse> response) {
                handleNextActionResponse(response, bui);
            }

            @Override
            public void handleError(Call<FirmwareConfigResponse> call, Throwable t) {
                AppLog.warn(TAG, "Failed firmwareUpdateNextActionRequest for targetId: " + targetId, t);
                ErrorCode errorCode = ErrorCode.fromException(t, context);
                postNextActionError(errorCode, bui);
            }
        });
    }

    /**
     * On success the device's next check is pushed out by the server's sleep interval, and the
     * refreshed device is posted together with its links.
     */
    private FirmwareUpdateLinks handleNextActionResponse(Response<FirmwareConfigResponse> nextActionResponse, BUI330Device currentBui) {
        FirmwareUpdateLinks nextActionLinks = null;
        if (nextActionResponse.isSuccessful()) {
            FirmwareConfigResponse linksDto = nextActionResponse.body();
            nextActionLinks = FirmwareUpdateLinks.fromResponse(linksDto);

            // The device passed on is the one returned by the repository update, so subscribers
            // see the new next-check time.
            BUI330Device lastFiredBui = loadDevice(currentBui.getDescription(), nextActionLinks.getSleep());
            eventBus.post(new FirmwareUpdateBuiLinksHolder(lastFiredBui, nextActionLinks));
        } else {
            AppLog.warn(TAG, "executeFirmwareUpdateNextActionRequest not successful");
            postNextActionError(ErrorCode.fromResponse(nextActionResponse.code(), nextActionResponse.errorBody()), currentBui);
        }
        return nextActionLinks;
    }

    /**
     * Even on failure the next check is rescheduled, with a null sleep, so the failing device is
     * retried only after the default one-day delay.
     */
    private void postNextActionError(ErrorCode errorCode, BUI330Device currentBui) {
        BUI330Device lastFiredBui = loadDevice(currentBui.getDescription(), null);
        eventBus.post(new FirmwareUpdateNextActionFailedEvent(lastFiredBui, errorCode));
    }

    /**
     * Despite the name, this writes the next-check time for the serial number and returns the
     * updated device from the repository.
     */
    private BUI330Device loadDevice(String serialNumber, String sleep) {
        long timeToCheck = computeExpiryTime(sleep);
        return deviceRepository.updateNextTimestamp(serialNumber, timeToCheck);
    }

    /**
     * Uploads the device's version report to the config-data link from the next-action reply.
     */
    private void enqueueConfigDataRequest(final BUI330Device aBui, FirmwareUpdateLinks links) {
        if (aBui == null) {
            return;
        }

        String serialNumber = aBui.getDescription();
        String partNumber = aBui.getStatus();
        // The record keeps the hardware version as its firmware version and the software
        // version as its image URL (see DeviceRecord.Builder.fromBleDevice).
        String hwVersion = aBui.getFirmwareVersion();
        String swVersion = aBui.getImageUrl();

        // All four values must be non-empty; if any one is missing, a config-data failure is
        // posted and no request is made.
        if (TextUtils.isEmpty(serialNumber) || TextUtils.isEmpty(partNumber)
                || TextUtils.isEmpty(hwVersion) || TextUtils.isEmpty(swVersion)) {
            AppLog.error(TAG, "enqueueFirmwareUpdateConfigDataRequest() invalid input serialNumber: " + serialNumber
                    + ", partNumber: " + partNumber + ", hwVersion: " + hwVersion + ", swVersion: " + swVersion);
            postConfigDataError(ErrorCode.INVALID_INPUT_DATA, aBui);
            return;
        }
        // A missing token is reported through the next-action error path, which also reschedules
        // the device one day ahead.
        final String auth = buildAuthToken(aBui);
        if (auth == null) {
            AppLog.error(TAG, "executeFirmwareUpdateNextActionRequest did not have valid credentials");
            postNextActionError(ErrorCode.INVALID_INPUT_DATA, aBui);
            return;
        }

        FirmwareStatusReport firmwareStatusReport = new FirmwareStatusReport(serialNumber, partNumber, hwVersion, swVersion);
        // Built with the download service factory rather than createService, unlike the other
        // firmware calls here.
        ConfigDataService service = restClient.createDownloadService(ConfigDataService.class);
        Call<Void> call = service.uploadConfigData(auth, links.getConfigDataLink(), firmwareStatusReport);
        call.enqueue(new CancellableCallback<Void>(TAG + aBui.getDescription()) {
            @Override
            public void handleResponse(Call<Void> call, Response<Void> response) {
                handleConfigDataResponse(response, aBui);
            }

            @Override
            public void handleError(Call<Void> call, Throwable t) {
                AppLog.warn(TAG, "Failed enqueueFirmwareUpdateConfigDataRequest ", t);
                ErrorCode errorCode = ErrorCode.fromException(t, context);
                postConfigDataError(errorCode, aBui);
            }
        });
    }

    /**
     * Success is posted as a FirmwareUpdateBuiHolder for the device; any non-2xx reply becomes a
     * config-data failure event with the error code taken from the response.
     */
    private boolean handleConfigDataResponse(Response<Void> response, final BUI330Device aBui) {
        boolean success;
        if (response.isSuccessful()) {
            success = true;
            eventBus.post(new FirmwareUpdateBuiHolder(aBui));
        } else {
            success = false;
            AppLog.debug(TAG, "handleFirmwareUpdateConfigDataResponse not successful");
            postConfigDataError(ErrorCode.fromResponse(response.code(), response.errorBody()), aBui);
        }
        return success;
    }

    private void postConfigDataError(ErrorCode errorCode, final BUI330Device aBui) {
        eventBus.post(new FirmwareUpdateConfigDataUploadFailedEvent(aBui, errorCode));
    }

    /**
     * Fetches the deployment description from the base link in the next-action reply.
     */
    private void enqueueMetaDataRequest(final BUI330Device bui, FirmwareUpdateLinks links) {
        if (bui == null || TextUtils.isEmpty(bui.getDescription())) {
            return;
        }
        final String auth = buildAuthToken(bui);
        if (auth == null) {
            AppLog.error(TAG, "enqueueFirmwareUpdateMetadataRequest did not have valid credentials");
            postNextActionError(ErrorCode.INVALID_INPUT_DATA, bui);
            return;
        }
        FirmwareService service = restClient.createService(FirmwareService.class);
        // The deployment base link is used as given; onFirmwareUpdateNextActionLoadedEvent calls
        // this only when that link is non-null.
        Call<FirmwareUpdateInfo> call = service.getFirmwareFromUrl(auth, links.getDeploymentBaseLink());
        call.enqueue(new CancellableCallback<FirmwareUpdateInfo>(TAG + bui.getDescription()) {
            @Override
            public void handleResponse(Call<FirmwareUpdateInfo> call, Response<FirmwareUpdateInfo> response) {
                handleMetaDataResponse(response, bui);
            }

            @Override
            public void handleError(Call<FirmwareUpdateInfo> call, Throwable t) {
                AppLog.warn(TAG, "Failed enqueueFirmwareUpdateMetadataRequest ", t);
                ErrorCode errorCode = ErrorCode.fromException(t, context);
                postMetaDataError(errorCode, bui);
            }
        });
    }

    /**
     * Returns the saved metadata, or null when the reply failed or the app is too old for this
     * firmware.
     */
    private FirmwareUpdateMetadata handleMetaDataResponse(Response<FirmwareUpdateInfo> fotaUrlResponse, BUI330Device bui) {
        FirmwareUpdateMetadata firmwareUpdateMetadata = null;
        if (fotaUrlResponse.isSuccessful()) {
            FirmwareUpdateInfo fotaUrlDto = fotaUrlResponse.body();
            FirmwareUpdateMetadata metadata = FirmwareUpdateMetadata.fromUpdateInfo(bui, fotaUrlDto);
            // When no chunk carries a minimum app version, null is passed on and AppUtils decides
            // how that compares. The metadata is saved only when this app is new enough to use it.
            if (AppUtils.compareVersions(AppUtils.getAppVersionName(context), getMinRequiredAppVersion(fotaUrlDto)) != -1) {
                // Saving comes before the event, so subscribers reading the repository already
                // find the metadata.
                deviceRepository.update(metadata);
                eventBus.post(new FirmwareUpdateBuiMetadataPair(bui, metadata));
                firmwareUpdateMetadata = metadata;
            } else {
                // The firmware requires a newer app version
                eventBus.post(new AppVersionOutdatedEvent());
                // Records the current app version as outdated, so the outdated state is also kept
                // outside this event.
                PreferenceStorage.setOutdatedVersion(context, AppUtils.getAppVersionName(context));
            }
        } else {
            AppLog.debug(TAG, "handleFirmwareUpdateMetadataResponse not successful");
            postMetaDataError(ErrorCode.fromResponse(fotaUrlResponse.code(), fotaUrlResponse.errorBody()), bui);
        }
        return firmwareUpdateMetadata;
    }

    /**
     * This returns the value of the first metadata entry keyed "minRequiredAppVersionAndroid" across all
     * chunks, in order. A null response, deployment, chunk list or metadata list yields null.
     */
    private String getMinRequiredAppVersion(FirmwareUpdateInfo aResponse) {
        // Each level is checked for null in turn, so a partial deployment yields null instead of
        // an exception.
        FirmwareDeployment deploymentDto = aResponse != null ? aResponse.getDeployment() : null;
        List<FirmwareDeploymentChunk> chunks = deploymentDto != null ? deploymentDto.getChunks() : null;
        if (chunks != null) {
            for (FirmwareDeploymentChunk chunk : chunks) {
                if (chunk.getMetadata() != null) {
                    for (FirmwareChunkMetadata metadata : chunk.getMetadata()) {
                        // Only the first matching key counts; later chunks with a different value
                        // are ignored.
                        if ("minRequiredAppVersionAndroid".equals(metadata.getKey())) {
                            return metadata.getValue();
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * onFirmwareUpdateFailedEvent in this class subscribes to this event and removes the device's
     * repository entry.
     */
    private void postMetaDataError(ErrorCode errorCode, BUI330Device bui) {
        eventBus.post(new FirmwareUpdateMetadataFailedEvent(bui, errorCode));
    }

    // The sleep interval arrives as "HH:mm:ss"; defaults to one day.
    private long computeExpiryTime(String sleep) {
        // This one-day value is also used when the sleep text cannot be parsed.
        long delta = TimeUnit.DAYS.toMillis(1);
        if (sleep != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
            try {
                // Parsing in UTC makes the epoch-millisecond result equal the time of day as a
                // duration. Example: "01:30:00" gives 5400000 ms, i.e. 90 minutes.
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date = sdf.parse(sleep);
                delta = date.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // An absolute timestamp; getPendingDevices compares it against the current time.
        return System.currentTimeMillis() + delta;
    }

    /**
     * Joins software version, part number and serial number with underscores, for example "1.2",
     * "P1" and "S9" give "1.2_P1_S9". Returns null when any of the three is null.
     */
    private static String buildTargetKey(BUI330Device aBui) {
        if (aBui != null) {
            String viVersion = aBui.getSoftwareVersion();
            String partNumber = aBui.getStatus();
            String serialNumber = aBui.getDescription();

            if (viVersion != null && partNumber != null && serialNumber != null) {
                return viVersion + '_' + partNumber + '_' + serialNumber;
            }
        }
        return null;
    }

    /**
     * An empty or missing rollout token yields null, which every caller treats as invalid input.
     */
    private static String buildAuthToken(BUI330Device bui) {
        if (bui == null || TextUtils.isEmpty(bui.getRolloutSecurityToken())) {
            return null;
        }
        return "TargetToken " + bui.getRolloutSecurityToken();
    }

    /**
     * Skips work when the latest stored download already matches this metadata. Otherwise it
     * discards the stale file and starts a fresh download for the device.
     */
    public void updateFirmwareMetaData(FirmwareUpdateMetadata aMetaData) {
        String serialNumber = aMetaData.getBuiSerialNumber();
        DownloadedFile currentDownload = firmwareUpdateStorage.findLatestDownload(serialNumber);
        if (currentDownload != null) {
            String version = currentDownload.getVersion();
            String hash = currentDownload.getMd5Hash();
            // A download counts as current only when both the version and the MD5 hash match; a
            // match on just one still leads to deletion and a new download.
            boolean sameVersion = version.equals(aMetaData.getFirmwareVersion());
            boolean sameHash = hash.equals(aMetaData.getMd5Hash());

            if (sameVersion && sameHash) {
                return;
            } else {
                // Deleted before the new download starts, so only one file per serial number is
                // kept.
                firmwareUpdateStorage.deleteDownload(serialNumber);
            }
        }

        // When no device with this serial number is stored, nothing is downloaded and no event is
        // posted.
        BUI330Device bui = deviceRepository.findBySerialNumber2(serialNumber);
        if (bui != null) {
            final String auth = buildAuthToken(bui);
            if (auth == null) {
                AppLog.error(TAG, "executeFirmwareUpdateMetadataRequest did not have valid credentials");
                postNextActionError(ErrorCode.INVALID_INPUT_DATA, bui);
                return;
            } else {
                firmwareUpdateStorage.startDownload(auth, aMetaData);
            }
        }
    }

    /**
     * Receives the links event posted by handleNextActionResponse, on a background thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onFirmwareUpdateNextActionLoadedEvent(FirmwareUpdateBuiLinksHolder holder) {
        BUI330Device bui = holder.getBui();
        FirmwareUpdateLinks links = holder.getLinks();
        if (links != null) {
            // The two follow-up requests are independent; either, both or neither may be sent,
            // depending on which links the server returned.
            if (links.getConfigDataLink() != null) {
                enqueueConfigDataRequest(bui, links);
            }
            if (links.getDeploymentBaseLink() != null) {
                enqueueMetaDataRequest(bui, links);
            }
        }
    }

    /**
     * Only UPDATE_AVAILABLE leads to a download check; DOWNLOAD_COMPLETE takes no action here.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onFirmwareUpdateMetaDataStateChangedEvent(FirmwareUpdateMetaDataStateChangedEvent event) {
        if (event.getFirmwareUpdateMetadata().getState() == FirmwareUpdateState.UPDATE_AVAILABLE) {
            updateFirmwareMetaData(event.getFirmwareUpdateMetadata());
        } else if (event.getFirmwareUpdateMetadata().getState() == FirmwareUpdateState.DOWNLOAD_COMPLETE) {
            event.getFirmwareUpdateMetadata().getBuiSerialNumber();
        }
    }

    /**
     * Newly added metadata in UPDATE_AVAILABLE state goes through the same download check as a
     * state change.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onFirmwareUpdateMetaDataAddedEvent(FirmwareUpdateMetaDataAddedEvent event) {
        if (event.getFirmwareUpdateMetadata().getState() == FirmwareUpdateState.UPDATE_AVAILABLE) {
            updateFirmwareMetaData(event.getFirmwareUpdateMetadata());
        }
    }

    /**
     * Removes the repository entry for the device whose metadata request failed.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onFirmwareUpdateFailedEvent(FirmwareUpdateMetadataFailedEvent event) {
        String serialNumber = event.getBui().getDescription();
        deviceRepository.remove(serialNumber);
    }

    /**
     * Cancels every pending callback tagged with this device's serial number, so replies for a
     * removed device are dropped.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onDeviceRemovedEvent(DeviceRemovedEvent event) {
        String serialNumber = event.getDevice().getDescription();
        CancellableCallback.cancelByTag(TAG + serialNumber);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onDeviceUpdatedEvent(DeviceUpdatedEvent event) {
        // Only updates between two BUI330Device objects are handled; any other device type is
        // ignored.
        if (!(event.getPrevious() instanceof BUI330Device) || !(event.getCurrent() instanceof BUI330Device)) {
            return;
        }

        BUI330Device previous = (BUI330Device) event.getPrevious();
        BUI330Device current = (BUI330Device) event.getCurrent();

        // Fires only when a rollout token first appears, because requests made without a token
        // fail with INVALID_INPUT_DATA.
        if (previous.getRolloutSecurityToken() == null && current.getRolloutSecurityToken() != null) {
            AppLog.debug(TAG, "Security token known for " + current.getTitle() + ", syncing");
            // Syncs just this device, bypassing the due-time check in getPendingDevices.
            executor.execute(() -> syncDevice(current));
        }
    }

    /**
     * Same steps as one pass of processDevices, for a single device.
     */
    private void syncDevice(BUI330Device device) {
        FirmwareUpdateFotaUrl fotaUrl = fetchFotaUrl();
        if (fotaUrl == null || TextUtils.isEmpty(fotaUrl.getFotaUrlIncludingTenant())) {
            return;
        }

        requestNextAction(device, fotaUrl);
    }

    /**
     * Blocks on the network and must therefore run on the executor, never on the main thread.
     * Returns null after posting an error event.
     */
    private FirmwareUpdateFotaUrl fetchFotaUrl() {
        FirmwareUpdateFotaUrl fotaUrl = null;
        try {
            Call<com.bosch.ebike.app.common.rest.dto.FirmwareUpdateInfo> fotaUrlCall = restClient.getMainService().getFotaUrl();
            Response<com.bosch.ebike.app.common.rest.dto.FirmwareUpdateInfo> response = fotaUrlCall.execute();
            fotaUrl = handleFotaUrlResponse(response);
        } catch (IOException e) {
            AppLog.warn(TAG, "Failed executeFirmwareUpdateFotaUrlRequest", e);
            postFotaUrlError(ErrorCode.fromException(e, context));
        }
        return fotaUrl;
    }
}
