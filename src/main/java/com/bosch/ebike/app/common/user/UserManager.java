/*
 * Manages the signed-in user's account and session against the remote REST services: registration,
 * login, profile fetch and update, password change and reset, logout, and push notification
 * registration. Work runs either as a task on the injected executor using blocking Retrofit
 * execute() calls, or through enqueue callbacks, and most results reach callers as EventBus posts
 * rather than return values. The AccessToken in TokenStore is the shared session state: its state
 * decides isLoggedIn and getAccessToken, and methods move it between states around each network
 * call. The Persister holds the current User, which each successful profile fetch replaces, wiping
 * local data first when the user ID changes.
 */
package com.bosch.ebike.app.common.user;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.bosch.ebike.app.common.AppServices;
import com.bosch.ebike.app.common.CancellableCallback;
import com.bosch.ebike.app.common.SyncTarget;
import com.bosch.ebike.app.common.SyncType;
import com.bosch.ebike.app.common.base.AnalyticsHelper;
import com.bosch.ebike.app.common.persistence.Persister;
import com.bosch.ebike.app.common.push.PushTokenRegistrar;
import com.bosch.ebike.app.common.rest.AccessToken;
import com.bosch.ebike.app.common.rest.ErrorCode;
import com.bosch.ebike.app.common.rest.RestClient;
import com.bosch.ebike.app.common.rest.event.InvalidAuthTokenEvent;
import com.bosch.ebike.app.common.rest.dto.AppRegistrationRequest;
import com.bosch.ebike.app.common.rest.dto.AuthResponse;
import com.bosch.ebike.app.common.rest.dto.ChangePassword;
import com.bosch.ebike.app.common.rest.dto.LoginRequest;
import com.bosch.ebike.app.common.rest.dto.PasswordRequest;
import com.bosch.ebike.app.common.rest.dto.PushRegistrationRequest;
import com.bosch.ebike.app.common.rest.dto.RegistrationRequest;
import com.bosch.ebike.app.common.rest.dto.TokenInfo;
import com.bosch.ebike.app.common.rest.dto.TokenRequest;
import com.bosch.ebike.app.common.rest.dto.UserEmailRequest;
import com.bosch.ebike.app.common.rest.dto.UserProfile;
import com.bosch.ebike.app.common.rest.dto.UserProfileUpdate;
import com.bosch.ebike.app.common.system.DeviceSyncManager;
import com.bosch.ebike.app.common.user.events.DeleteUserCompletedEvent;
import com.bosch.ebike.app.common.user.events.FetchUserRequest;
import com.bosch.ebike.app.common.user.events.FetchUserRequestCompletedEvent;
import com.bosch.ebike.app.common.user.events.LogoutEvent;
import com.bosch.ebike.app.common.user.events.LogoutRequest;
import com.bosch.ebike.app.common.user.events.UpdatePasswordCompletedEvent;
import com.bosch.ebike.app.common.user.events.UpdatePasswordFailedEvent;
import com.bosch.ebike.app.common.user.events.UpdatePasswordRequest;
import com.bosch.ebike.app.common.user.events.UpdateUserRequest;
import com.bosch.ebike.app.common.user.events.UserDeletedEvent;
import com.bosch.ebike.app.common.user.events.UserLoginCompletedEvent;
import com.bosch.ebike.app.common.user.events.UserRequest;
import com.bosch.ebike.app.common.user.events.UserSavedEvent;
import com.bosch.ebike.app.common.user.events.UserSignedUpEvent;
import com.bosch.ebike.app.common.user.events.UserUpdateCompletedEvent;
import com.bosch.ebike.app.common.user.events.UserUpdateRequestFailedEvent;
import com.bosch.ebike.app.common.user.model.Bike;
import com.bosch.ebike.app.common.user.model.BikeResult;
import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.app.common.util.AppUtils;
import com.bosch.ebike.app.common.util.PreferenceStorage;
import com.bosch.ebike.app.common.util.SecureString;
import com.bosch.ebike.app.common.util.TokenStore;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ScheduledExecutorService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserManager extends SyncTarget {
   /**
    * TAG is the log tag and also the cancellation tag given to CancellableCallback in
    * handleAuthError, so cancelByTag(TAG) there refers to callbacks created with this same value.
    */
   private static final String TAG = "b";
   private final Handler mainHandler;
   private final Context context;
   private final Persister userStorage;
   private final RestClient restClient;
   private final DeviceSyncManager appSettings;
   private final EventBus eventBus;
   private final ScheduledExecutorService executor;
   private final String clientId;
   private final String deviceId;
   /**
    * Set from the fetched profile's analytics flag on each successful refresh and left unchanged
    * when a fetch fails; isUserProfileSynced also requires a current login.
    */
   private boolean profileSynced;

   public UserManager(Context context, Persister userStorage, RestClient restClient, DeviceSyncManager appSettings,
                      EventBus eventBus, String clientId, ScheduledExecutorService executor) {
      this.mainHandler = new Handler(Looper.getMainLooper());
      this.context = context;
      this.userStorage = userStorage;
      this.restClient = restClient;
      this.appSettings = appSettings;
      this.eventBus = eventBus;
      // Registers during construction, so onInvalidAuthenticationEvent can receive events as soon
      // as the instance exists; nothing in this class unregisters it.
      this.eventBus.register(this);
      this.executor = executor;
      // Read once and reused in the registration, login, push-deletion and token-revocation
      // request bodies.
      this.deviceId = AppUtils.getDeviceId(context);
      this.clientId = clientId;
   }

   public User getCurrentUser() {
      // Reads from persistence on every call and returns whatever the Persister holds, which may
      // be null when no user is stored.
      return this.userStorage.loadUser();
   }

   public String getCurrentUserId() {
      User user = this.userStorage.loadUser();
      return user != null ? user.getUserId() : null;
   }

   public String getCurrentUserEmail() {
      User user = this.userStorage.loadUser();
      return user != null ? user.getUserId() : null;
   }

   @Override
   public void performSync(final SyncType syncType) {
      // Hands the work to the executor so the blocking profile fetch in syncUserProfile does not
      // run on the caller's thread.
      this.executor.execute(new Runnable() {
         @Override
         public void run() {
            UserManager.this.dispatchSync(syncType);
         }
      });
   }

   @Override
   public void performSyncWith(final SyncType syncType, String syncData) {
      this.executor.execute(new Runnable() {
         @Override
         public void run() {
            UserManager.this.dispatchSync(syncType);
         }
      });
   }

   private void dispatchSync(SyncType syncType) {
      // Only USER_PROFILE triggers work; every other type reaches the empty default and does
      // nothing, matching supportsType.
      switch(syncType) {
      case USER_PROFILE:
         this.syncUserProfile();
      default:
      }
   }

   @Override
   public boolean supportsType(SyncType syncType) {
      return syncType == SyncType.USER_PROFILE;
   }

   /**
    * Makes no network call when the stored token is missing or NOT_VALIDATED; after a successful
    * refresh it also requests push registration, which subscribeToNotifications skips when already
    * registered.
    */
   private void syncUserProfile() {
      if (!isLoggedIn(this.context)) {
         AppLog.info(TAG, "Aborting user sync. Not logged in.");
      } else {
         User fetchedUser = this.refreshCurrentUser();
         if (fetchedUser != null) {
            this.subscribeToNotifications();
         }
      }

   }

   /**
    * Re-announces the stored user without any network call, posting UserLoginCompletedEvent and
    * requesting push registration; when no user is stored, nothing is posted.
    */
   public void refreshUser() {
      this.executor.execute(new Runnable() {
         @Override
         public void run() {
            User currentUser = UserManager.this.userStorage.loadUser();
            if (null != currentUser) {
               UserManager.this.eventBus.post(new UserLoginCompletedEvent(currentUser));
               UserManager.this.subscribeToNotifications();
            }

         }
      });
   }

   /**
    * Compares the stored user with the given one and takes one of four paths: no stored user
    * clears the token and posts DeleteUserCompletedEvent; a stored user with an empty ID posts a
    * failure with UNKNOWN_ERROR; a differing user is uploaded as a profile update; an equal user
    * posts completion with no network call.
    */
   public void handleAuthError(final User user) {
      this.executor.execute(new Runnable() {
         @Override
         public void run() {
            final User currentUser = UserManager.this.userStorage.loadUser();
            if (currentUser == null) {
               TokenStore.clearToken(UserManager.this.context);
               UserManager.this.eventBus.post(new DeleteUserCompletedEvent());
            }
            else if (TextUtils.isEmpty(currentUser.getUserId())) {
               UserManager.this.eventBus.post(new UserUpdateRequestFailedEvent(currentUser, ErrorCode.UNKNOWN_ERROR));
            }
            else if (!currentUser.equals(user)) {
               final UserProfileUpdate request = user.toUpdateRequest();
               // Runs before the enqueue so that earlier CancellableCallbacks created with TAG are
               // cancelled by tag; the new callback below carries the same tag.
               CancellableCallback.cancelByTag(TAG);
               UserManager.this.restClient.getAppService().updateUserProfile(true, request).enqueue(new CancellableCallback<Void>(TAG) {
                  @Override
                  public void handleResponse(final Call<Void> call, final Response<Void> response) {
                     if (response.isSuccessful()) {
                        // After the server accepts the update, the profile is fetched again with a
                        // blocking call, so the stored and posted user is the server's copy with
                        // the defaults that refreshCurrentUser applies.
                        final User fetchedUser = UserManager.this.refreshCurrentUser();
                        if (fetchedUser != null) {
                           UserManager.this.eventBus.post(new UserUpdateCompletedEvent(fetchedUser));
                        }
                        else {
                           AppLog.error(UserManager.TAG, "Fetched user was null");
                        }
                     }
                     else {
                        AppLog.error(UserManager.TAG, "User profile update failed with http error code " + response.code() + ": " + response.message());
                        final ErrorCode errorCode = ErrorCode.fromResponse(response.code(), response.errorBody());
                        // The failure event carries the stored user read before the request, not
                        // the user passed in.
                        UserManager.this.eventBus.post(new UserUpdateRequestFailedEvent(currentUser, errorCode));
                     }
                  }

                  @Override
                  public void handleError(final Call<Void> call, final Throwable t) {
                     AppLog.error(UserManager.TAG, "Failed to update user profile", t);
                     final ErrorCode errorCode = ErrorCode.fromException(t, UserManager.this.context);
                     UserManager.this.eventBus.post(new UserUpdateRequestFailedEvent(currentUser, errorCode));
                  }
               });
            }
            else {
               AppLog.debug(UserManager.TAG, "User profile update not needed since User is not changed ");
               UserManager.this.eventBus.post(new UserUpdateCompletedEvent(user));
            }
         }
      });
   }

   /**
    * Sets the token to RENEWING first, so for the duration of the change getAccessToken returns
    * null while isLoggedIn stays true; a rejected change or a transport failure leaves the token
    * NOT_VALIDATED.
    */
   public void changePassword(final User user, final SecureString currentPassword, final SecureString newPassword) {
      this.executor.execute(new Runnable() {
         @Override
         public void run() {
            UserManager.this.applyTokenState(UserManager.this.context, AccessToken.State.RENEWING);
            UserManager.this.restClient.getAppService().changePassword(true, (new ChangePassword(currentPassword, newPassword))).enqueue(new Callback<Void>() {
               @Override
               public void onResponse(final Call<Void> call, final Response<Void> response) {
                  if (response.isSuccessful()) {
                     UserManager.this.applyTokenState(UserManager.this.context, AccessToken.State.VALIDATED);
                     User fetchedUser = null;
                     // Logs in again with newPassword after the change succeeded;
                     // fetchAuthenticatedUser sets the token to NOT_VALIDATED when that login
                     // fails, so this path can still end with NOT_VALIDATED.
                     final BikeResult result = UserManager.this.fetchAuthenticatedUser(user.getEmail(), newPassword);
                     // A successful re-login leads to a profile refresh; a failed one posts
                     // UpdatePasswordFailedEvent with the login's error, and the block below then
                     // also sets NOT_VALIDATED because fetchedUser stays null.
                     if (result.hasBike()) {
                        fetchedUser = UserManager.this.refreshCurrentUser();
                     }
                     else {
                        UserManager.this.eventBus.post(new UpdatePasswordFailedEvent(user, result.getError()));
                     }

                     // fetchedUser is null either when the re-login failed or when the profile
                     // fetch after it failed; both end with the token NOT_VALIDATED.
                     if (fetchedUser != null) {
                        UserManager.this.eventBus.post(new UpdatePasswordCompletedEvent(fetchedUser));
                     }
                     else {
                        UserManager.this.applyTokenState(UserManager.this.context, AccessToken.State.NOT_VALIDATED);
                        AppLog.error(UserManager.TAG, "Fetched user was null");
                     }
                  }
                  else {
                     UserManager.this.applyTokenState(UserManager.this.context, AccessToken.State.NOT_VALIDATED);
                     AppLog.warn(UserManager.TAG, "Failed to update user password: " + response.message());
                     final ErrorCode errorCode = ErrorCode.fromResponse(response.code(), response.errorBody());
                     UserManager.this.eventBus.post(new UpdatePasswordFailedEvent(user, errorCode));
                  }

                  // Both password buffers are wiped after a success or an HTTP failure, and
                  // onFailure wipes them too, so neither outlives the request.
                  currentPassword.clear();
                  newPassword.clear();
               }

               @Override
               public void onFailure(final Call<Void> call, final Throwable t) {
                  UserManager.this.applyTokenState(UserManager.this.context, AccessToken.State.NOT_VALIDATED);
                  AppLog.warn(UserManager.TAG, "Failed to update user password.", t);
                  final ErrorCode errorCode = ErrorCode.fromException(t, UserManager.this.context);
                  UserManager.this.eventBus.post(new UpdatePasswordFailedEvent(user, errorCode));
                  currentPassword.clear();
                  newPassword.clear();
               }
            });
         }
      });
   }

   /**
    * Sends a registration request built from the user's fields, the password and the device ID; it
    * is enqueued from the calling thread, not through the executor.
    */
   public void loginUser(final User user, final SecureString password) {
      this.restClient.getAppService().registerUser(new RegistrationRequest(
              user.getFirstName(), user.getLastName(), user.getEmail(), password, user.getLanguage(), user.getLanguageConfirmed(), this.deviceId)).enqueue(new Callback<AuthResponse>() {
         @Override
         public void onResponse(final Call<AuthResponse> call, final Response<AuthResponse> response) {
            final AuthResponse authResponse = response.body();
            // A 2xx response with a null body takes the failure branch, and the error code comes
            // from the response code and error body.
            if (response.isSuccessful() && authResponse != null) {
               // The new token is stored as NOT_VALIDATED, so isLoggedIn reports false until a
               // later step validates it.
               final AccessToken token = AccessToken.createNotValidated(authResponse.getAccessToken());
               // Must come before saveToken: when the stored user's ID differs, onUserChanged runs
               // clearLocalData, which clears the token, and running it later would erase the
               // token just saved.
               UserManager.this.onUserChanged(user);
               UserManager.this.saveToken(token);
               UserManager.this.userStorage.replaceUser(new User.UserBuilder(user).setUserId(authResponse.getUserId()).build());
               // The event carries the user as passed in, without the server-assigned ID that the
               // stored copy received on the line above.
               UserManager.this.eventBus.post(new UserSavedEvent(user));
            }
            else {
               final ErrorCode errorCode = ErrorCode.fromResponse(response.code(), response.errorBody());
               UserManager.this.eventBus.post(new UserRequest(user, errorCode));
            }
            password.clear();
         }

         @Override
         public void onFailure(final Call<AuthResponse> call, final Throwable t) {
            // Any transport failure is reported as SERVER_ERROR regardless of its cause.
            UserManager.this.eventBus.post(new UserRequest(user, ErrorCode.SERVER_ERROR));
            password.clear();
         }
      });
   }

   public void resetPassword(final String email) {
      // Taken from the device's default locale, for example "de" under a German locale, and sent
      // with the reset request.
      final String language = Locale.getDefault().getLanguage();
      this.restClient.getAppService().sendPasswordReset(new UserEmailRequest(email, language)).enqueue(new Callback<Void>() {
         @Override
         public void onResponse(final Call<Void> call, final Response<Void> response) {
            if (response.isSuccessful()) {
               // A successful reset request posts LogoutEvent; this method itself clears no token
               // or stored data.
               UserManager.this.eventBus.post((new LogoutEvent()));
            }
            else {
               final ErrorCode errorCode = ErrorCode.fromResponse(response.code(), response.errorBody());
               UserManager.this.eventBus.post(new UpdatePasswordRequest(errorCode));
            }
         }

         @Override
         public void onFailure(final Call<Void> call, final Throwable t) {
            UserManager.this.eventBus.post(new UpdatePasswordRequest(ErrorCode.SERVER_ERROR));
         }
      });
   }

   public void authenticateUser(final String email, final SecureString password) {
      this.executor.execute(new Runnable() {
         @Override
         public void run() {
            // Clears the push-registered flag first, so subscribeToNotifications below registers
            // again for the newly logged-in user instead of skipping.
            PreferenceStorage.setPushRegistered(UserManager.this.context, false);
            final BikeResult result = UserManager.this.fetchAuthenticatedUser(email, password);
            if (result.hasBike()) {
               final User fetchedUser = UserManager.this.refreshCurrentUser();
               if (fetchedUser != null) {
                  // fetchAuthenticatedUser already saved this token; saving it again matters
                  // because refreshCurrentUser may have run clearLocalData, which clears the
                  // token, when the fetched user's ID differed from the stored one.
                  final AccessToken token = AccessToken.createValidated(result.getBike().getToken());
                  UserManager.this.saveToken(token);
                  UserManager.this.subscribeToNotifications();
                  UserManager.this.eventBus.post(new UserSignedUpEvent(fetchedUser));
               }
               else {
                  // The login itself succeeded here, so the token stays VALIDATED while the
                  // profile-fetch failure is reported as SERVER_ERROR.
                  UserManager.this.eventBus.post(new LogoutRequest(ErrorCode.SERVER_ERROR));
               }
            }
            else {
               UserManager.this.applyTokenState(UserManager.this.context, AccessToken.State.NOT_VALIDATED);
               UserManager.this.eventBus.post(new LogoutRequest(result.getError()));
            }
            // Cleared on every path because the whole body runs in one task with no early return.
            password.clear();
         }
      });
   }

   /**
    * Blocking login that turns both transport exceptions and HTTP errors into an error BikeResult;
    * on success it stores the returned token as VALIDATED, and on failure it sets the existing
    * token to NOT_VALIDATED, or clears the store when no token was held.
    */
   private BikeResult fetchAuthenticatedUser(final String email, final SecureString password) {
      BikeResult result;
      try {
         result = this.parseAuthResponse(this.restClient.getAppService().login(new LoginRequest(email, password, this.deviceId)).execute());
      }
      catch (IOException e) {
         result = this.handleAuthenticateUserFailure(ErrorCode.fromException(e, this.context));
      }

      if (result.hasBike()) {
         final AccessToken token = AccessToken.createValidated(result.getBike().getToken());
         this.saveToken(token);
      }
      else {
         this.applyTokenState(this.context, AccessToken.State.NOT_VALIDATED);
      }

      return result;
   }

   private BikeResult parseAuthResponse(final Response<TokenInfo> response) {
      // A 2xx response is wrapped through Bike.from, and any other response becomes an error
      // result with the mapped code, which handleAuthenticateUserFailure logs.
      return response.isSuccessful() ? BikeResult.ofBike(Bike.from(response.body())) : this.handleAuthenticateUserFailure(ErrorCode.fromResponse(response.code(), response.errorBody()));
   }

   private BikeResult handleAuthenticateUserFailure(final ErrorCode errorCode) {
      AppLog.warn(TAG, "handleAuthenticateUserFailure errorCode:" + errorCode);
      return BikeResult.ofError(errorCode);
   }

   /**
    * Wipes local data only when both users exist and their IDs differ. A missing user on either
    * side, or equal IDs, keeps the data; TextUtils.equals also treats two null IDs as equal.
    * Example: stored ID "a" and new ID "b" clear everything, while "a" and "a" do not.
    */
   private void onUserChanged(final User newUser) {
      final User currentUser = this.userStorage.loadUser();
      if (currentUser != null && newUser != null && !TextUtils.equals(newUser.getUserId(), currentUser.getUserId())) {
         this.clearLocalData();
      }
   }

   /**
    * Returns the copy reloaded from storage rather than the fetched object, so callers see exactly
    * what was persisted; returns null whenever the fetch failed, in which case nothing is stored.
    */
   private User refreshCurrentUser() {
      User result;
      User user = this.fetchUser();
      if (user != null) {
         // fall back to activity level 1 when the profile has none
         if (user.getActivityLevel() == null) {
            // Example: a profile arriving with a null activity level is stored and returned with
            // level 1; a profile with level 3 is kept as it is.
            user = new User.UserBuilder(user).setActivityLevel(1).build();
         }
         this.profileSynced = user.isAnalyticsAllowed();
         // Runs before replaceUser, so a change of account clears the old data and token first and
         // the new user is then written into the emptied storage.
         this.onUserChanged(user);
         this.userStorage.replaceUser(user);
         result = this.userStorage.loadUser();
      }
      else {
         result = null;
      }
      return result;
   }

   /**
    * Blocking profile request; an IOException is reported as an UpdateUserRequest event with the
    * mapped error code, and the method returns null.
    */
   private User fetchUser() {
      User result;
      try {
         result = this.handleUserResponse(this.restClient.getMainService().getUserProfile(true).execute());
      }
      catch (IOException e) {
         AppLog.warn(TAG, "Failed executeFetchUserRequest", e);
         this.postError(ErrorCode.fromException(e, this.context));
         result = null;
      }

      return result;
   }

   private User handleUserResponse(Response<UserProfile> response) {
      User result;
      if (response.isSuccessful()) {
         result = User.fromRest(response.body());
         // Posted before the caller applies the activity-level default and stores the user, so
         // listeners of this event get the user exactly as converted from the response.
         this.eventBus.post(new FetchUserRequestCompletedEvent(result));
      }
      else {
         AppLog.warn(TAG, "executeFirmwareUpdateFotaUrlRequest not successful");
         this.postError(ErrorCode.fromResponse(response.code(), response.errorBody()));
         result = null;
      }

      return result;
   }

   private void postError(final ErrorCode errorCode) {
      this.eventBus.post(new UpdateUserRequest(errorCode));
   }

   public static AccessToken getAccessToken(Context context) {
      AccessToken accessToken = TokenStore.getToken(context);
      // Hides a token while it is RENEWING by returning null, so callers treat a password change
      // in progress as having no usable token; tokens in every other state are returned.
      return accessToken != null && accessToken.getState() != AccessToken.State.RENEWING ? accessToken : null;
   }

   /**
    * Checks the current token with the lightweight API-version request; on success the same token
    * string is stored again as VALIDATED. Returns false without any request when getAccessToken
    * yields null, and an HTTP failure or IOException leaves the stored state unchanged.
    */
   public boolean refreshToken() {
      boolean result = false;
      AccessToken accessToken = getAccessToken(this.context);
      if (null == accessToken)
         return false;

      try {
         Response<Void> response = this.restClient.getMainService().getApiVersion(true).execute();
         if (response.isSuccessful()) {
            AccessToken renewedToken = AccessToken.createValidated(accessToken.getToken());
            this.saveToken(renewedToken);
         }

         result = response.isSuccessful();
      } catch (IOException e) {
         result = false;
      }
      return result;
   }

   /**
    * Only a missing token or a NOT_VALIDATED one counts as logged out. Example: during
    * changePassword the RENEWING token makes this true while getAccessToken returns null.
    */
   public static boolean isLoggedIn(Context context) {
      AccessToken accessToken = TokenStore.getToken(context);
      return accessToken != null && accessToken.getState() != AccessToken.State.NOT_VALIDATED;
   }

   public void logout(final SecureString password) {
      // Push deletion is enqueued first and apart from the logout call, so it goes ahead even when
      // the logout itself is rejected.
      this.unsubscribeNotifications();
      final PasswordRequest request = new PasswordRequest(password);
      this.restClient.getAppService().logoutWithPassword(true, request).enqueue(new Callback<Void>() {
         @Override
         public void onResponse(final Call<Void> call, final Response<Void> response) {
            if (response.isSuccessful()) {
               // Only a successful logout clears local data and posts UserDeletedEvent(false); a
               // failure posts FetchUserRequest with the error and leaves the session in place.
               UserManager.this.clearSession(false);
            }
            else {
               final ErrorCode errorCode = ErrorCode.fromResponse(response.code(), response.errorBody());
               UserManager.this.eventBus.post(new FetchUserRequest(errorCode));
            }
            password.clear();
         }

         @Override
         public void onFailure(final Call<Void> call, final Throwable t) {
            password.clear();
            UserManager.this.eventBus.post(new FetchUserRequest(ErrorCode.SERVER_ERROR));
         }
      });
   }

   private void logoutInBackground(final boolean forced) {
      this.executor.execute(new Runnable() {
         @Override
         public void run() {
            // The blocking sign-out calls must run before clearSession, because
            // revokeAppAccessToken reads the token that clearLocalData removes.
            UserManager.this.signOut();
            UserManager.this.clearSession(forced);
            AnalyticsHelper.setAnalyticsEnabled(UserManager.this.context, false);
         }
      });
   }

   private void clearSession(boolean forced) {
      // Clears local state before posting UserDeletedEvent, so listeners of that event find the
      // token and user already gone.
      clearLocalData();
      eventBus.post(new UserDeletedEvent(forced));
   }

   /**
    * Removes the token, the stored user and all preferences, and notifies the settings handlers
    * and the sync scheduler of the logout.
    */
   private void clearLocalData() {
      TokenStore.clearToken(context);
      appSettings.refreshHandlers();
      userStorage.clearUser();
      AppServices.getInstance().getSyncScheduler().onLoggedOut();
      PreferenceStorage.clearAll(context);
   }

   /**
    * Delivered off the main thread because of ThreadMode.BACKGROUND; once the token has been
    * cleared, isLoggedIn is false, so repeated invalid-token events do nothing.
    */
   @Subscribe(threadMode = ThreadMode.BACKGROUND)
   public void onInvalidAuthenticationEvent(InvalidAuthTokenEvent event) {
      if (isLoggedIn(this.context)) {
         TokenStore.clearToken(this.context);
         eventBus.post(new DeleteUserCompletedEvent());
      }
   }

   private void subscribeToNotifications() {
      AppLog.debug(TAG, "addNotificationSubscriptionIfNeeded");
      // Skips registration while the stored flag is true; the flag becomes true only after a
      // successful registerPush response.
      if (!PreferenceStorage.isPushRegistered(this.context)) {
         PushTokenRegistrar.registerToken(this.context, this::onTokenRefresh);
      }

   }

   /**
    * Callback given to PushTokenRegistrar; it forwards the new token to the asynchronous
    * subscription below.
    */
   private void onTokenRefresh(final com.google.firebase.iid.InstanceIdResult instanceIdResult) {
      this.subscribeNotifications(instanceIdResult.getToken());
   }

   /**
    * Blocking variant that returns whether registration succeeded and updates the push-registered
    * flag to match on every outcome.
    */
   public boolean subscribeNotificationsSync(String newToken) {
      if (!isLoggedIn(this.context)) {
         AppLog.info(TAG, "Not adding push notification subscription - not logged in");
         return false;
      }
      AppLog.debug(TAG, "Synchronous notification subscription");
      // Upper-cased with Locale.US so the result does not depend on the device locale's casing
      // rules; for example "it" becomes "IT" even under a Turkish default locale.
      final String lang = Locale.getDefault().getLanguage().toUpperCase(Locale.US);
      final PushRegistrationRequest request = new PushRegistrationRequest(this.clientId, newToken, lang, "ANDROID");
      try {
         Response<Void> response = this.restClient.getAppService().registerPush(true, request).execute();
         if (response.isSuccessful()) {
            AppLog.debug(TAG, "Notification request successful");
            PreferenceStorage.setPushRegistered(this.context, true);
            return true;
         } else {
            AppLog.warn(TAG, "Notification request failure: " + response.message());
            PreferenceStorage.setPushRegistered(this.context, false);
            return false;
         }
      } catch (IOException e) {
         AppLog.warn(TAG, "Notification request IOException: " + e);
         PreferenceStorage.setPushRegistered(this.context, false);
         return false;
      }
   }

   /**
    * Asynchronous variant: returns at once, and the push-registered flag is updated only when the
    * callback arrives.
    */
   public void subscribeNotifications(String newToken) {
      if (!isLoggedIn(this.context)) {
         AppLog.info(TAG, "Not adding push notification subscription - not logged in");
      } else {
         AppLog.debug(TAG, "Add notification subscription");
         final String lang = Locale.getDefault().getLanguage().toUpperCase(Locale.US);
         final PushRegistrationRequest request = new PushRegistrationRequest(this.clientId, newToken, lang, "ANDROID");
         this.restClient.getAppService().registerPush(true, request).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
               if (response.isSuccessful()) {
                  AppLog.debug(TAG, "Notification request successful, " + response.message());
                  PreferenceStorage.setPushRegistered(UserManager.this.context, true);
               } else {
                  AppLog.error(TAG, "Notification request unsuccessful, " + response.message());
                  PreferenceStorage.setPushRegistered(UserManager.this.context, false);
               }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
               AppLog.error(TAG, "Notification request failure, " + t.getMessage());
               PreferenceStorage.setPushRegistered(UserManager.this.context, false);
            }
         });
      }
   }

   /**
    * Clears the push-registered flag only when the deletion succeeds; an HTTP failure or transport
    * error is only logged and leaves the flag as it was.
    */
   private void unsubscribeNotifications() {
      final AppRegistrationRequest body = new AppRegistrationRequest(this.clientId, this.deviceId);
      this.restClient.getAppService().deletePushRegistration(true, body).enqueue(new Callback<Void>() {
         @Override
         public void onResponse(final Call<Void> call, final Response<Void> response) {
            if (response.isSuccessful()) {
               AppLog.debug(TAG, "Notification deletion request successful, " + response.message());
               PreferenceStorage.setPushRegistered(UserManager.this.context, false);
            } else {
               AppLog.error(TAG, "Notification deletion request not successful, " + response.message());
            }
         }

         @Override
         public void onFailure(final Call<Void> call, final Throwable t) {
            AppLog.error(TAG, "Notification deletion request failure, " + t.getMessage());
         }
      });
   }

   /**
    * Runs three steps in order, deleting the local push instance, removing the server-side push
    * registration and revoking the access token; the network steps only log their failures and
    * throw nothing.
    */
   private void signOut() {
      PushTokenRegistrar.deleteInstance(this.context);
      this.deleteNotificationSubscription();
      this.revokeAppAccessToken();
   }

   private void deleteNotificationSubscription() {
      AppRegistrationRequest body = new AppRegistrationRequest(this.clientId, this.deviceId);
      try {
         // Blocking request, so this must run on a background thread, as logoutInBackground
         // ensures.
         Response<Void> response = this.restClient.getAppService().deletePushRegistration(true, body).execute();
         if (!response.isSuccessful()) {
            AppLog.warn(TAG, "Unsuccessful request to delete notification subscription");
         }
      } catch (IOException e) {
         AppLog.warn(TAG, "IOException when deleting notification subscription", e);
      }

   }

   private void revokeAppAccessToken() {
      AccessToken accessToken = getAccessToken(this.context);
      // Skipped when getAccessToken hides the token because it is RENEWING, or when the token
      // string is empty.
      if (accessToken != null && !TextUtils.isEmpty(accessToken.getToken())) {
         TokenRequest tokenRequest = new TokenRequest(accessToken.getToken(), this.deviceId);

         try {
            Response<Void> response = this.restClient.getAppService().revokeToken(true, tokenRequest).execute();
            if (!response.isSuccessful()) {
               AppLog.warn(TAG, "Unsuccessful request to revoke app access token");
            }
         } catch (IOException e) {
            AppLog.warn(TAG, "IOException when revoking app access token", e);
         }

      }
   }

   public void logoutAsync() {
      // The task only calls logoutInBackground, which queues a second task, so the actual sign-out
      // runs after anything already waiting on the executor.
      this.executor.execute(new Runnable() {
         @Override
         public void run() {
            UserManager.this.logoutInBackground(false);
         }
      });
   }

   public boolean isUserProfileSynced() {
      return this.profileSynced && isLoggedIn(this.context);
   }

   public void restoreValidatedToken(Context context) {
      this.applyTokenState(context, AccessToken.State.VALIDATED);
   }

   /**
    * Keeps the stored token string and replaces only its state. When no token is stored the string
    * is null, and for VALIDATED, NOT_VALIDATED and RENEWING saveToken then clears the store
    * instead of saving a token with no value.
    */
   private void applyTokenState(Context context, AccessToken.State state) {
      String token = null;
      // Reads through the context argument, while saveToken below always writes through the
      // instance's own context.
      AccessToken accessToken = TokenStore.getToken(context);
      if (accessToken != null) {
         token = accessToken.getToken();
      }

      switch(state) {
      case VALIDATED:
         this.saveToken(AccessToken.createValidated(token));
         break;
      case NOT_VALIDATED:
         this.saveToken(AccessToken.createNotValidated(token));
         break;
      case RENEWING:
         this.saveToken(AccessToken.createRenewing(token));
         break;
      case NO_SESSION:
         this.saveToken(AccessToken.createNoSession());
         break;
      default:
         throw new IllegalArgumentException("Unknown state");
      }

   }

   private void saveToken(AccessToken accessToken) {
      // A null token or an empty token string clears the store rather than saving, so no token
      // without a value is ever persisted.
      if (accessToken != null && !TextUtils.isEmpty(accessToken.getToken())) {
         TokenStore.saveToken(this.context, accessToken);
      } else {
         TokenStore.clearToken(this.context);
      }

   }

   /**
    * Static counterpart of saveToken for callers without an instance, following the same rule of
    * saving a non-empty token and clearing the store otherwise.
    */
   public static void persistAccessToken(Context context, AccessToken accessToken) {
      if (accessToken != null && !TextUtils.isEmpty(accessToken.getToken())) {
         TokenStore.saveToken(context, accessToken);
      } else {
         TokenStore.clearToken(context);
      }

   }
}
