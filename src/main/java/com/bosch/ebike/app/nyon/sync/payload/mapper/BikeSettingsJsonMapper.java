/*
 * Reads every bike settings record from the SyncDataStore and copies it field by field into the
 * payload model classes used for sync. toBikeSettingsList returns those models as a list, which
 * SyncPayloadJsonMapper embeds in its full payload. toJson builds the same list and turns it into
 * a Gson JsonArray. The private helpers convert the nested timestamps, custom assistance levels
 * and favorite screens of one record. The class only reads from the store and writes nothing back.
 */
package com.bosch.ebike.app.nyon.sync.payload.mapper;

import com.bosch.ebike.app.nyon.storage.SyncDataStore;
import com.bosch.ebike.app.nyon.sync.payload.SyncTask;
import com.bosch.ebike.app.nyon.sync.payload.model.BikeSettings;
import com.bosch.ebike.app.nyon.sync.payload.model.CustomAssistanceLevel;
import com.bosch.ebike.app.nyon.sync.payload.model.FavoriteScreen;
import com.bosch.ebike.app.nyon.sync.payload.model.ModifiedTimestamps;
import com.google.gson.Gson;
import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps locally stored bike settings to their JSON representation.
 */
public class BikeSettingsJsonMapper extends SyncTask<JsonArray> {

    /**
     * Each call to toJson or toBikeSettingsList queries getAllBikeSettings again, so two calls can
     * give different results if the store changed between them.
     */
    private final SyncDataStore store;

    public BikeSettingsJsonMapper(SyncDataStore store) {
        this.store = store;
    }

    /**
     * Produces one array element per stored record, in the order getAllBikeSettings yields them,
     * and an empty store gives an empty array. The mapping body is repeated in toBikeSettingsList,
     * so both must be kept in step when a field is added.
     */
    public JsonArray toJson() {
        List<BikeSettings> settingsList = new ArrayList<>();
        for (com.bosch.ebike.app.nyon.sync.records.BikeSettings localModel : store.getAllBikeSettings()) {
            BikeSettings settings = new BikeSettings();
            settings.setName(localModel.getName());
            settings.setModifiedAt(toTimestamps(localModel.getModifiedAt()));
            // The local record's bike serial is sent under the drive_unit_serial key.
            settings.setDriveUnitSerial(localModel.getBikeSerial());
            settings.setWeight(localModel.getWeight());
            settings.setEquipmentWeight(localModel.getEquipmentWeight());
            settings.setWheelSizeCircumference(localModel.getWheelSizeCircumference());
            settings.setCustomAssistanceLevels(toCustomAssistanceLevels(localModel.getCustomAssistanceLevels()));
            settings.setFavoriteScreens(toFavoriteScreens(localModel.getFavoriteScreens()));

            settingsList.add(settings);
        }

        // A plain new Gson() ignores @Expose and omits null fields, so a record with a null name
        // yields an element without a name key. The double fields always appear, as 0.0 when
        // unset.
        return new Gson().toJsonTree(settingsList).getAsJsonArray();
    }

    /**
     * Does the same mapping as toJson but stops before serialization, so a caller can nest the
     * models in a larger object.
     */
    public List<BikeSettings> toBikeSettingsList() {
        List<BikeSettings> settingsList = new ArrayList<>();
        for (com.bosch.ebike.app.nyon.sync.records.BikeSettings localModel : store.getAllBikeSettings()) {
            BikeSettings settings = new BikeSettings();
            settings.setName(localModel.getName());
            settings.setModifiedAt(toTimestamps(localModel.getModifiedAt()));
            settings.setDriveUnitSerial(localModel.getBikeSerial());
            settings.setWeight(localModel.getWeight());
            settings.setEquipmentWeight(localModel.getEquipmentWeight());
            settings.setWheelSizeCircumference(localModel.getWheelSizeCircumference());
            settings.setCustomAssistanceLevels(toCustomAssistanceLevels(localModel.getCustomAssistanceLevels()));
            settings.setFavoriteScreens(toFavoriteScreens(localModel.getFavoriteScreens()));

            settingsList.add(settings);
        }

        return settingsList;
    }

    /**
     * There is no null check here, so a record whose getModifiedAt returns null throws
     * NullPointerException and aborts the whole mapping.
     */
    private ModifiedTimestamps toTimestamps(com.bosch.ebike.app.nyon.sync.records.BikeSettingsTimestamps localModel) {
        ModifiedTimestamps clientModel = new ModifiedTimestamps();
        clientModel.setBikeSettingsTs(localModel.getBikeSettingsTs());
        clientModel.setCustomAssistanceLevelsTs(localModel.getCustomAssistanceLevelsTs());
        clientModel.setFavoriteScreenBikeTs(localModel.getFavoriteScreenBikeTs());
        clientModel.setFavoriteScreenFitnessTs(localModel.getFavoriteScreenFitnessTs());
        return clientModel;
    }

    /**
     * Copies each level in list order. A null list throws NullPointerException in the for-each
     * loop, and an empty one gives an empty list that is serialized as an empty array.
     */
    private List<CustomAssistanceLevel> toCustomAssistanceLevels(List<com.bosch.ebike.app.nyon.sync.records.AssistanceLevel> localModels) {
        final List<CustomAssistanceLevel> clientModels = new ArrayList<>();
        for (com.bosch.ebike.app.nyon.sync.records.AssistanceLevel localModel : localModels) {
            CustomAssistanceLevel clientModel = new CustomAssistanceLevel();
            clientModel.setMaxTorque(localModel.getMaxTorque());
            clientModel.setPoint1(localModel.getPoint1());
            clientModel.setPoint2(localModel.getPoint2());
            clientModel.setPoint3(localModel.getPoint3());
            clientModel.setPoint4(localModel.getPoint4());
            clientModel.setPoint5(localModel.getPoint5());
            clientModel.setLevel(localModel.getLevel());
            clientModels.add(clientModel);
        }
        return clientModels;
    }

    private List<FavoriteScreen> toFavoriteScreens(List<com.bosch.ebike.app.nyon.sync.records.FavoriteScreen> localModels) {

        List<FavoriteScreen> favoriteScreens = new ArrayList<>();

        for (com.bosch.ebike.app.nyon.sync.records.FavoriteScreen localModel : localModels) {
            FavoriteScreen favoriteScreen = new FavoriteScreen();
            // Copies the field list into a new ArrayList so the payload does not share the
            // record's list. A null field list throws NullPointerException here.
            favoriteScreen.setScreenFields(new ArrayList<>(localModel.getFields()));
            favoriteScreen.setLayout(localModel.getLayout());
            favoriteScreen.setType(localModel.getType());
            favoriteScreen.setActive(localModel.getActive());
            favoriteScreens.add(favoriteScreen);
        }
        return favoriteScreens;
    }
}
