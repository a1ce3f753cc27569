/*
 * Declares the backend's read endpoints as a Retrofit interface. A generated implementation turns
 * each method into a Call, and no request is sent until the caller executes or enqueues it. Each
 * relative path resolves against the base URL of the Retrofit instance that builds the
 * implementation. Every method except getFotaUrl takes an ApplyAuth boolean, which Retrofit sends
 * as a request header with the text true or false. Void, ResponseBody and JsonObject return types
 * skip DTO decoding. Every other response is converted into the type named in its Call.
 */
package com.bosch.ebike.app.common.rest.api;

import com.bosch.ebike.app.common.rest.dto.BatteryPackDevice;
import com.bosch.ebike.app.common.rest.dto.BuiDevicesResponse;
import com.bosch.ebike.app.common.rest.dto.DestinationList;
import com.bosch.ebike.app.common.rest.dto.DriveUnitConsumptionResponse;
import com.bosch.ebike.app.common.rest.dto.DriveUnitDevice;
import com.bosch.ebike.app.common.rest.dto.FirmwareUpdateInfo;
import com.bosch.ebike.app.common.rest.dto.MyEbikesResponse;
import com.bosch.ebike.app.common.rest.dto.NewsArticle;
import com.bosch.ebike.app.common.rest.dto.ProductPurchase;
import com.bosch.ebike.app.common.rest.dto.RideDetailsDTO;
import com.bosch.ebike.app.common.rest.dto.Route;
import com.bosch.ebike.app.common.rest.dto.RoutesResponse;
import com.bosch.ebike.app.common.rest.dto.SettingsResponse;
import com.bosch.ebike.app.common.rest.dto.StatisticsDTO;
import com.bosch.ebike.app.common.rest.dto.TripHeadersSyncDTO;
import com.bosch.ebike.app.common.rest.dto.UserProfile;
import com.google.gson.JsonObject;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Defines all endpoints which talk to the backend through http get calls.
 */
public interface GetService {

    /**
     * Unlike every other method here, this takes no ApplyAuth header, and its path ends in public.
     */
    @GET("app/fota_url/bui330/public")
    Call<FirmwareUpdateInfo> getFotaUrl();

    /**
     * The Void type discards any response body, so a caller can act only on the status code and
     * headers.
     */
    @GET("app/api_version")
    Call<Void> getApiVersion(@Header("ApplyAuth") boolean applyAuth);

    /**
     * The primitive long means the timestamp query parameter is always sent, even when it is zero.
     */
    @GET("app/navigation/my_items/destinations")
    Call<DestinationList> getDestinations(@Header("ApplyAuth") boolean applyAuth, @Query("timestamp") long since);

    /**
     * A null Long here makes Retrofit throw IllegalArgumentException when it builds the request,
     * because path values cannot be null. The trip and ride header queries share
     * TripHeadersSyncDTO, so changing that class affects both.
     */
    @GET("app/activities/trip/headers/modified/{old_max_last_modified}")
    Call<TripHeadersSyncDTO> getTripHeadersModified(@Header("ApplyAuth") boolean applyAuth,
            @Path("old_max_last_modified") Long old_max_last_modified);

    /**
     * The ride and trip detail calls both decode into RideDetailsDTO, so a field change there must
     * suit both endpoints.
     */
    @GET("app/activities/ride/details/{id}")
    Call<RideDetailsDTO> getRideDetails(@Header("ApplyAuth") boolean applyAuth, @Path("id") String id);

    @GET("app/user")
    Call<UserProfile> getUserProfile(@Header("ApplyAuth") boolean applyAuth);

    @GET("app/navigation/my_items/routes")
    Call<RoutesResponse> getRoutes(@Header("ApplyAuth") boolean applyAuth, @Query("timestamp") long lastModified);

    @GET("app/activities/ride/headers/modified/{old_max_last_modified}")
    Call<TripHeadersSyncDTO> getRideHeadersModified(@Header("ApplyAuth") boolean applyAuth,
            @Path("old_max_last_modified") Long old_max_last_modified);

    @GET("app/activities/trip/details/{id}")
    Call<RideDetailsDTO> getTripDetails(@Header("ApplyAuth") boolean applyAuth, @Path("id") String id);

    @GET("app/devices/buis")
    Call<BuiDevicesResponse> getBuiDevices(@Header("ApplyAuth") boolean applyAuth);

    /**
     * The numeric id is written into the path as its decimal text, for example 42 becomes
     * route_details/42.
     */
    @GET("app/navigation/my_items/route_details/{id}")
    Call<Route> getRouteDetails(@Header("ApplyAuth") boolean applyAuth, @Path("id") long id);

    @GET("app/news/{id}")
    Call<NewsArticle> getNewsDetail(@Header("ApplyAuth") boolean applyAuth, @Path("id") String newsId);

    @GET("app/devices/my_ebikes")
    Call<MyEbikesResponse> getMyEbikes(@Header("ApplyAuth") boolean applyAuth);

    /**
     * The dashboard comes back as a raw ResponseBody with no conversion. The caller must read and
     * close it to release the connection.
     */
    @GET("app/user/dashboard")
    Call<ResponseBody> getDashboard(@Header("ApplyAuth") boolean applyAuth, @Query("timezone") long timeZone);

    @GET("app/devices/drive_units")
    Call<List<DriveUnitDevice>> getDriveUnits(@Header("ApplyAuth") boolean applyAuth);

    @GET("app/devices/batteries")
    Call<List<BatteryPackDevice>> getBatteryPacks(@Header("ApplyAuth") boolean applyAuth);

    /**
     * The sync payload is decoded only into a Gson JsonObject tree, which leaves its field layout
     * to the caller.
     */
    @GET("app/sync")
    Call<JsonObject> getSync(@Header("ApplyAuth") boolean applyAuth);

    @GET("app/purchase/licenses")
    Call<List<ProductPurchase>> getPurchases(@Header("ApplyAuth") boolean applyAuth);

    @GET("app/settings_bui27x")
    Call<SettingsResponse> getSettings(@Header("ApplyAuth") boolean applyAuth);

    @GET("app/news")
    Call<List<NewsArticle>> getNews(@Header("ApplyAuth") boolean applyAuth);

    @GET("app/drive_unit_consumption_bui27x")
    Call<DriveUnitConsumptionResponse> getDriveUnitConsumption(@Header("ApplyAuth") boolean applyAuth);

    @GET("app/statistics/box")
    Call<StatisticsDTO> getBoxStatistics(@Header("ApplyAuth") boolean applyAuth);

}
