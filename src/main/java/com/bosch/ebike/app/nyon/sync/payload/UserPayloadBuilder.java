package com.bosch.ebike.app.nyon.sync.payload;

import com.bosch.ebike.app.common.user.User;
import com.bosch.ebike.app.common.user.UserManager;
import com.bosch.ebike.app.common.user.model.Address;
import com.bosch.ebike.app.common.user.model.Location2;
import com.bosch.ebike.app.nyon.BluetoothNyonManager;
import com.bosch.ebike.app.nyon.NyonDevice;
import com.bosch.ebike.app.nyon.NyonDevices;
import com.bosch.ebike.nyon.api.NyonApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the user payload by collecting the user data, the address information and the wifi tokens of the
 * registered devices.
 */
public class UserPayloadBuilder {

    private final UserManager userStore;
    private final NyonApi apiClient;
    private final BluetoothNyonManager settings;

    public UserPayloadBuilder(UserManager userStore, BluetoothNyonManager settings,
                              NyonApi apiClient) {
        this.userStore = userStore;
        this.settings = settings;
        this.apiClient = apiClient;
    }

    /**
     * Prepares the current user's data as map which can be sent to the backend.
     *
     * @return the user {@link Map}, empty if there is no current user
     */
    public Map<String, Object> getUserMap() {
        // With no current user an empty map is returned and no wifi tokens are built.
        if (userStore.getCurrentUser() == null) {
            return new HashMap<String, Object>();
        }
        // The current user is read a second time here; both reads assume it is unchanged.
        Map<String, Object> outputMap = buildUserMap(userStore.getCurrentUser());
        // Only the instance method adds "wifi_token_list"; toUserMap does not.
        outputMap.put("wifi_token_list", buildWifiTokenList(apiClient, settings.getItems()));
        return outputMap;
    }

    /**
     * Prepares the user's data as map which can be sent to the backend.
     *
     * @param user user to be mapped
     * @return the properly mapped user
     */
    public static Map<String, Object> toUserMap(User user) {
        // Null gives an empty map, matching getUserMap.
        if (user == null) {
            return new HashMap<String, Object>();
        }
        return buildUserMap(user);
    }

    /**
     * Actually builds the user map that is returned.
     *
     * @param user user to be mapped
     * @return the properly mapped user
     */
    private static Map<String, Object> buildUserMap(User user) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("user_id", user.getUserId());
        map.put("facebook", user.getFacebook());
        map.put("twitter", user.getTwitter());
        map.put("picture", user.getPicture());

        map.put("first_name", user.getFirstName());
        map.put("last_name", user.getLastName());
        map.put("email", user.getEmail());

        map.put("gender", user.getGender());
        map.put("date_of_birth", user.getDateOfBirth());
        map.put("height", user.getHeight());
        map.put("weight", user.getWeight());

        map.put("activity_level", user.getActivityLevel());

        // Missing addresses become empty maps, never null, so the keys are always present.
        map.put("home_address", buildAddressMap(user.getHomeAddress()));
        map.put("work_address", buildAddressMap(user.getWorkAddress()));
        return map;
    }

    /**
     * Builds the Map for a single address object.
     *
     * @param address address to be mapped
     * @return the mapped address
     */
    private static Object buildAddressMap(Address address) {
        Map<String, Object> addressMap = new HashMap<String, Object>();
        if (address != null) {
            addressMap.put("street", address.getStreet());
            addressMap.put("number", address.getStreetNumber());
            addressMap.put("zip", address.getZip());
            addressMap.put("city", address.getCity());
            addressMap.put("state", address.getState());
            addressMap.put("country", address.getCountry());
            addressMap.put("name", address.getName());
            addressMap.put("created_at", address.getCreation());
            Location2 location = address.getLocation();
            // "location" is left out when the address has no coordinates.
            if (location != null) {
                Map<String, Object> locationMap = new HashMap<String, Object>();
                locationMap.put("latitude", location.getLatitude());
                locationMap.put("longitude", location.getLongitude());
                addressMap.put("location", locationMap);
            }
        }
        return addressMap;
    }

    /**
     * Builds a list of maps, each describing a single wifi-token-mobile-id combination to be sent to the backend.
     *
     * @param api the nyonAPI
     * @param items all registered dus mapped to the current user
     * @return a list of Maps describing the wifi-token-mobile-id combinations
     */
    private static Object buildWifiTokenList(NyonApi api, List<NyonDevice> items) {
        List<Object> wifiTokenList = new ArrayList<Object>();
        // A null device list gives an empty token list.
        if (items != null) {
            for (NyonDevice du : items) {
                // Only devices registered with the API contribute a token.
                if (api.isRegistered(NyonDevices.getShortName(du))) {
                    Map<String, Object> wifiToken = new HashMap<String, Object>();
                    wifiToken.put("token_value", du.getWifiToken());
                    wifiToken.put("mobile_id", du.getEncodedSerialNumber());
                    wifiTokenList.add(wifiToken);
                }
            }
        }
        return wifiTokenList;
    }

}
