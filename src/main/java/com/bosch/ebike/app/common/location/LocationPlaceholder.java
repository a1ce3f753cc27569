/*
 * Empty type with no fields or methods; instances carry no data.
 */
package com.bosch.ebike.app.common.location;

public class LocationPlaceholder {
}
