/*
 * Keeps the stored licenses in step with the backend and announces them. As a sync target for
 * LICENSES it fetches the purchase list on the executor, replaces the persisted licenses and posts
 * a UserItemList. registerPurchase sends one store purchase to the backend. On success the
 * returned purchases are saved, republished and handed to the device sync manager; on an error
 * response or transport failure an EmptyMarker is posted. Listeners learn of license changes only
 * through the event bus.
 */
package com.bosch.ebike.app.common.billing;

import com.bosch.ebike.app.common.SyncTarget;
import com.bosch.ebike.app.common.SyncType;
import com.bosch.ebike.app.common.billing.event.EmptyMarker;
import com.bosch.ebike.app.common.billing.event.UserItemList;
import com.bosch.ebike.app.common.persistence.Persister;
import com.bosch.ebike.app.common.rest.RestClient;
import com.bosch.ebike.app.common.rest.dto.GooglePurchaseRequest;
import com.bosch.ebike.app.common.rest.dto.ProductPurchase;
import com.bosch.ebike.app.common.rest.dto.PurchaseListResponse;
import com.bosch.ebike.app.common.system.DeviceSyncManager;
import com.bosch.ebike.app.common.user.model.License;
import com.bosch.ebike.app.common.util.AppLog;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executor;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LicenseManager extends SyncTarget {

    private static final String TAG = "d";
    private final Persister persister;
    private final RestClient restClient;
    private final DeviceSyncManager systemLicenses;
    private final EventBus eventBus;
    private final Executor executor;

    public LicenseManager(final Persister persister,
                          final RestClient restClient,
                          final DeviceSyncManager systemLicenses,
                          final EventBus eventBus,
                          final Executor executor) {
        this.persister = persister;
        this.restClient = restClient;
        this.systemLicenses = systemLicenses;
        this.eventBus = eventBus;
        this.executor = executor;
    }

    @Override
    public boolean supportsType(SyncType type) {
        // Only LICENSES is accepted; dispatch ignores any other type.
        return type == SyncType.LICENSES;
    }

    @Override
    public void performSync(final SyncType type) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                dispatch(type);
            }
        });
    }

    /**
     * The extra argument is ignored, so this behaves exactly like performSync.
     */
    @Override
    public void performSyncWith(final SyncType type, final String extra) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                dispatch(type);
            }
        });
    }

    private void dispatch(SyncType type) {
        switch (type) {
            case LICENSES:
                onLicensesRequested();
                break;
            default:
                break;
        }
    }

    private void onLicensesRequested() {
        fetchLicenses();
    }

    /**
     * Runs the request synchronously via execute(), so a direct call blocks the calling thread. A
     * non-successful response and an IOException both leave stored licenses untouched and post
     * nothing; only the IOException is logged.
     */
    public void fetchLicenses() {
        try {
            Response<List<ProductPurchase>> response = restClient.getMainService().getPurchases(true).execute();
            if (response.isSuccessful()) {
                // The body replaces the stored set before publishing, so the task queued by
                // publishLicenses reads the new data.
                persister.replaceLicenses(response.body());
                publishLicenses();
            }
        } catch (IOException error) {
            AppLog.error(TAG, "Failed to fetch licenses: ", error);
        }
    }

    /**
     * The persister is read when the executor task runs, not at the call, so the event reflects
     * whatever is stored at that moment.
     */
    public void publishLicenses() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                List<License> matchingLicenses = persister.getLicenses();
                UserItemList result = new UserItemList(matchingLicenses);
                eventBus.post(result);
            }
        });
    }

    public void registerPurchase(InAppPurchase inAppPurchase) {
        // Asynchronous call to the REST API that posts the purchase to the backend
        GooglePurchaseRequest serverRequest = inAppPurchase.toRequest();
        // The call is enqueued rather than executed, so registerPurchase returns before the
        // backend answers and reports only through the callbacks.
        Call<PurchaseListResponse> call = restClient.getAppService().postGooglePurchase(true, serverRequest);
        call.enqueue(new Callback<PurchaseListResponse>() {
            @Override
            public void onResponse(Call<PurchaseListResponse> call, Response<PurchaseListResponse> response) {
                // HTTP error codes arrive here rather than in onFailure and are reported with the
                // same EmptyMarker as transport failures.
                if (!response.isSuccessful()) {
                    // serverside error
                    AppLog.warn(TAG, "WARNING! Registering in-app purchase to backend was unsuccessful.");
                    publishFailure();
                } else {
                    AppLog.debug(TAG, "Registering in-app purchase to backend was successful.");
                    PurchaseListResponse successResponse = response.body();
                    // the server may indicate success but provide no content
                    if (successResponse == null) {
                        // This path posts neither licenses nor the failure marker, so listeners
                        // receive no event.
                        AppLog.warn(TAG, "WARNING! Empty response when registering in-app purchase to backend.");
                    } else {
                        applyRegistration(successResponse);
                    }
                }
            }

            @Override
            public void onFailure(Call<PurchaseListResponse> call, Throwable t) {
                // client-side error
                AppLog.debug(TAG, "Failure when registering in-app purchase to backend.");
                publishFailure();
            }
        });
    }

    /**
     * Saves the returned purchases, queues a republish from storage, then passes the full response
     * to the device sync manager.
     */
    private void applyRegistration(final PurchaseListResponse successResponse) {
        persister.saveLicenses(successResponse.getPurchases());
        publishLicenses();

        systemLicenses.applySettings(successResponse);
    }

    /**
     * The marker carries no data; listeners learn only that a registration failed.
     */
    private void publishFailure() {
        eventBus.post(new EmptyMarker());
    }
}
