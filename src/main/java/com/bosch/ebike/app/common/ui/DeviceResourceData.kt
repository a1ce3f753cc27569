package com.bosch.ebike.app.common.ui

/**
 * Resource ids that describe one device type on the device screens.
 *
 * @property nameRes        string: the device name
 * @property iconRes        drawable: the device image in the device type pager
 * @property layoutRes      layout: the device description shown below the pager
 * @property deviceIconRes  drawable: the device icon in the my eBike list
 * @property icon           drawable: the small black device icon of settings items
 * @property pairingIconRes drawable: the device icon of the pairing screen
 * @property imageRes       drawable: the device image of the troubleshooting screen
 * @property titleRes       string: the device title of the add button
 */
data class DeviceResourceData(
        val nameRes: Int,
        val iconRes: Int,
        val layoutRes: Int,
        val deviceIconRes: Int,
        val icon: Int,
        val pairingIconRes: Int,
        val imageRes: Int,
        val titleRes: Int
)
