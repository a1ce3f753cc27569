package com.bosch.ebike.app.common.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.bosch.ebike.app.common.system.event.CommunicationState;
import com.bosch.ebike.app.common.system.BikeInfo;
import com.bosch.ebike.app.common.system.BikeConnectionType;

/**
 * Device Feature plugin
 * <p>
 * Describes the functionality that can be performed with the device.
 */
public interface DeviceFeature {

    /**
     * Gets the category
     *
     * @return the category
     */
    AddDeviceResourceData getCategory();

    /**
     * Gets the title of the device
     *
     * @return the title
     */
    String getTitle();

    /**
     * Gets the summary of the device
     *
     * @param context the context, to get the correct version of the string
     * @return the summary of the device
     */
    String getSummary(Context context);

    /**
     * Gets icon resource id
     *
     * @return icon resource id
     */
    int getIconRes();

    /**
     * Can handle boolean.
     *
     * @param device the device
     * @return true if this feature can handle {@code device}
     */
    boolean canHandle(BikeInfo device);

    /**
     * Can handle in context boolean.
     *
     * @param context the context
     * @param device  the device
     * @return whether this feature is available for {@code device} in {@code context}
     */
    boolean canHandleInContext(Context context, BikeInfo device);

    /**
     * Create status view
     *
     * @param context       the context
     * @param device        the device
     * @param communicationState the communication state
     * @return the view that describes the device status
     */
    View createStatusView(Context context, BikeInfo device, CommunicationState communicationState);

    /**
     * Create pairing Intent.
     *
     * @param context the context
     * @return the intent for pairing
     */
    Intent createPairingIntent(Context context);

    /**
     * Create detail intent
     *
     * @param context the context
     * @return the detail intent
     */
    Intent createDetailIntent(Context context);

    /**
     * Gets presenter.
     *
     * @return the presenter
     */
    DeviceResourceData getPresenter();

    /**
     * Gets device info.
     *
     * @return the device info
     */
    BikeConnectionType getDeviceInfo();

    /**
     * Launch.
     *
     * @param context the context
     */
    void launch(Context context);
}
