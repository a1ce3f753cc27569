/*
 * Declares an empty public class with no fields or methods.
 */
package com.bosch.ebike.app.common.ui.adddevice.events;

public class PlaceholderModel {
}
