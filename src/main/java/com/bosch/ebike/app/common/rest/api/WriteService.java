/*
 * Declares the backend's write endpoints (POST, PUT and DELETE) as a Retrofit interface. Each
 * method yields a Call that sends nothing until the caller executes or enqueues it. Request
 * objects are serialized by the configured converter, except RequestBody, which is passed through
 * unchanged. Most methods take an ApplyAuth boolean that Retrofit sends as the header text true or
 * false. The three public account calls take no such flag. Several paths are shared by different
 * verbs, such as app/user, app/bui and the mobile_subscriber path, so only the HTTP method selects
 * the server action.
 */
package com.bosch.ebike.app.common.rest.api;

import com.bosch.ebike.app.common.communication.token.EcoTokenResult;
import com.bosch.ebike.app.common.rest.dto.AppBatteryPackRemovalDTO;
import com.bosch.ebike.app.common.rest.dto.AppRegistrationRequest;
import com.bosch.ebike.app.common.rest.dto.AuthResponse;
import com.bosch.ebike.app.common.rest.dto.BuiPartDTO;
import com.bosch.ebike.app.common.rest.dto.BuiSyncInfo;
import com.bosch.ebike.app.common.rest.dto.ChangePassword;
import com.bosch.ebike.app.common.rest.dto.DeviceRegistration;
import com.bosch.ebike.app.common.rest.dto.DriveUnitConsumptionResponse;
import com.bosch.ebike.app.common.rest.dto.DriveUnitDevice;
import com.bosch.ebike.app.common.rest.dto.DriveUnitIdentity;
import com.bosch.ebike.app.common.rest.dto.EncodedSerialPartDTO;
import com.bosch.ebike.app.common.rest.dto.GooglePurchaseRequest;
import com.bosch.ebike.app.common.rest.dto.KeyDTO;
import com.bosch.ebike.app.common.rest.dto.LoginRequest;
import com.bosch.ebike.app.common.rest.dto.MessageDTO;
import com.bosch.ebike.app.common.rest.dto.PasswordRequest;
import com.bosch.ebike.app.common.rest.dto.PurchaseListResponse;
import com.bosch.ebike.app.common.rest.dto.PushRegistrationRequest;
import com.bosch.ebike.app.common.rest.dto.RegistrationRequest;
import com.bosch.ebike.app.common.rest.dto.RideIdRequest;
import com.bosch.ebike.app.common.rest.dto.RideTitleRequest;
import com.bosch.ebike.app.common.rest.dto.Route;
import com.bosch.ebike.app.common.rest.dto.ScreenProfileList;
import com.bosch.ebike.app.common.rest.dto.SyncedDeviceInfo;
import com.bosch.ebike.app.common.rest.dto.SystemSetDTO;
import com.bosch.ebike.app.common.rest.dto.SystemSetWithBui3xxUpdateDTO;
import com.bosch.ebike.app.common.rest.dto.TokenInfo;
import com.bosch.ebike.app.common.rest.dto.TokenRequest;
import com.bosch.ebike.app.common.rest.dto.TripTitleRequest;
import com.bosch.ebike.app.common.rest.dto.UserEmailRequest;
import com.bosch.ebike.app.common.rest.dto.UserProfileUpdate;
import com.bosch.ebike.app.common.rest.dto.WifiTokenDTO;
import com.google.gson.JsonObject;

import java.util.List;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

/**
 * Defines all endpoints which talk to the backend through http calls (put/post/delete).
 */
public interface WriteService {

    /**
     * This call, login and registerUser carry no ApplyAuth parameter, and their paths end in
     * public, unlike the rest of this interface.
     */
    @POST("app/login/reset_password/public")
    Call<Void> sendPasswordReset(@Body UserEmailRequest request);

    @POST("app/token/public")
    Call<TokenInfo> login(@Body LoginRequest request);

    @POST("app/user/registration/public")
    Call<AuthResponse> registerUser(@Body RegistrationRequest request);

    @PUT("app/drive_unit_consumption_bui27x")
    Call<Void> updateDriveUnitConsumption(@Header("ApplyAuth") boolean applyAuth, @Body DriveUnitConsumptionResponse consumptions);

    @POST("app/service/lock")
    Call<KeyDTO> lockService(@Header("ApplyAuth") boolean applyAuth, @Body EncodedSerialPartDTO encodedSerial);

    /**
     * Retrofit's plain DELETE annotation rejects a Body parameter. The generic HTTP form with
     * hasBody set to true is what lets a DELETE carry the ride id as JSON.
     */
    @HTTP(method = "DELETE", path = "app/activities/ride", hasBody = true)
    Call<Void> deleteRide(@Header("ApplyAuth") boolean applyAuth, @Body RideIdRequest ride);

    @PUT("app/devices/drive_units")
    Call<List<DriveUnitDevice>> syncDriveUnits(@Header("ApplyAuth") boolean applyAuth, @Body ScreenProfileList
            driveUnits);

    /**
     * The token to revoke travels in a DELETE body, which again needs the generic HTTP annotation
     * with hasBody.
     */
    @HTTP(method = "DELETE", path = "app/token", hasBody = true)
    Call<Void> revokeToken(@Header("ApplyAuth") boolean applyAuth, @Body TokenRequest tokenRequest);

    @PUT("app/activities/ride/title")
    Call<Void> updateRideTitle(@Header("ApplyAuth") boolean applyAuth, @Body RideTitleRequest rideTitle);

    @PUT("app/activities/trip/title")
    Call<Void> updateTripTitle(@Header("ApplyAuth") boolean applyAuth, @Body TripTitleRequest rideTitle);

    /**
     * This DELETE targets app/user, the same path that updateUserProfile uses with PUT, so
     * changing either verb changes which server action runs.
     */
    @HTTP(method = "DELETE", path = "app/user", hasBody = true)
    Call<Void> logoutWithPassword(@Header("ApplyAuth") boolean applyAuth, @Body PasswordRequest passwordHash);

    @PUT("app/user")
    Call<Void> updateUserProfile(@Header("ApplyAuth") boolean applyAuth, @Body UserProfileUpdate userUpdate);

    @HTTP(method = "DELETE", path = "app/devices/my_ebike", hasBody = true)
    Call<Void> removeDriveUnit(@Header("ApplyAuth") boolean applyAuth, @Body DriveUnitIdentity duIdentity);

    /**
     * The subscriber path is shared with deletePushRegistration below. PUT registers here, while
     * the DELETE there sends an AppRegistrationRequest instead.
     */
    @PUT("app/notification/mobile_subscriber")
    Call<Void> registerPush(@Header("ApplyAuth") boolean applyAuth, @Body PushRegistrationRequest request);

    @HTTP(method = "DELETE", path = "app/notification/mobile_subscriber", hasBody = true)
    Call<Void> deletePushRegistration(@Header("ApplyAuth") boolean applyAuth, @Body AppRegistrationRequest request);

    @PUT("app/purchase")
    Call<PurchaseListResponse> postGooglePurchase(@Header("ApplyAuth") boolean applyAuth, @Body GooglePurchaseRequest puchaseRequest);

    @PUT("app/navigation/my_items/route")
    Call<Void> updateRoute(@Header("ApplyAuth") boolean applyAuth, @Body Route route);

    /**
     * The bui27x system post returns a WifiTokenDTO. The bui3xx variant below returns Void, so
     * only this one gives its caller data back.
     */
    @POST("app/system_bui27x")
    Call<WifiTokenDTO> postSystemSet(@Header("ApplyAuth") boolean applyAuth, @Body SystemSetDTO systemSet);

    @POST("app/system_bui3xx")
    Call<Void> postSystemBui3xx(@Header("ApplyAuth") boolean applyAuth, @Body com.bosch.ebike.app.common.rest.dto
            .SystemSetWithBui3xxUpdateDTO systemSetDTO);

    @HTTP(method = "DELETE", path = "app/devices/battery", hasBody = true)
    Call<Void> removeBatteryPack(@Header("ApplyAuth") boolean applyAuth, @Body com.bosch.ebike.app.common.rest.dto
            .AppBatteryPackRemovalDTO appBatteryPackRemovalDTO);

    /**
     * DELETE on app/bui removes a device, while the POST to the same path in requestToken asks for
     * a token.
     */
    @HTTP(method = "DELETE", path = "app/bui", hasBody = true)
    Call<Void> deleteBui(@Header("ApplyAuth") boolean applyAuth, @Body BuiPartDTO deviceSerial);

    /**
     * The boolean named b fills the ApplyAuth header just as applyAuth does in the other methods.
     */
    @POST("app/bui")
    Call<EcoTokenResult> requestToken(@Header("ApplyAuth") boolean b, @Body DeviceRegistration registration);

    @PUT("app/user/password")
    Call<Void> changePassword(@Header("ApplyAuth") boolean applyAuth, @Body ChangePassword changePassword);

    /**
     * Retrofit takes a Content-Type from the Headers annotation as the body's media type, so the
     * JsonObject goes out as application/json. A null bui_serial, du_serial or last_sample is left
     * out of the query string rather than sent empty.
     */
    @Headers("Content-Type: application/json")
    @POST("app/activities")
    Call<Void> postActivities(@Header("ApplyAuth") boolean applyAuth, @Query("bui_serial") String buiSerial,
            @Query("du_serial") String duSerial, @Query("last_sample") String last_sample, @Body JsonObject json);

    @POST("app/user/events")
    Call<Void> postUserEvents(@Header("ApplyAuth") boolean applyAuth, @Body List<MessageDTO> messages);

    /**
     * A raw RequestBody skips the converter. Its bytes and media type come from whoever builds it,
     * unlike the JSON of postActivities.
     */
    @POST("app/activities_gpb")
    Call<Void> postActivitiesGpb(@Header("ApplyAuth") boolean applyAuth, @Body RequestBody requestBody);

    /**
     * This mirrors lockService, with the same EncodedSerialPartDTO in and the same KeyDTO out.
     */
    @POST("app/service/unlock")
    Call<KeyDTO> unlockService(@Header("ApplyAuth") boolean applyAuth, @Body EncodedSerialPartDTO serialPartDTO);

    /**
     * A list of sync records is sent, but the reply decodes into a single BuiSyncInfo.
     */
    @POST("app/syncdone_bui27x")
    Call<BuiSyncInfo> updateBuiSyncInfos(@Header("ApplyAuth") boolean applyAuth, @Body List<BuiSyncInfo> buiSyncInfo);

    /**
     * The bui3xx sync report sends SyncedDeviceInfo entries and returns no body, so only the
     * status code tells the caller whether it succeeded.
     */
    @POST("app/syncdone_bui3xx")
    Call<Void> postSyncDoneBui3xx(@Header("ApplyAuth") boolean applyAuth, @Body List<SyncedDeviceInfo> buiSyncInfo);

}
