package com.bosch.ebike.app.common.ui

/**
 * String resource ids of the pairing screen; -1 marks a text the device does not have.
 *
 * @property descriptionRes     the pairing description
 * @property detailsRes         the detailed pairing instructions
 * @property detailsLinkRes     the button text that hides the detailed instructions
 * @property descriptionLinkRes the button text that shows the detailed instructions
 */
data class AddDeviceResourceData(
        val descriptionRes: Int,
        val detailsRes: Int,
        val detailsLinkRes: Int,
        val descriptionLinkRes: Int
)
