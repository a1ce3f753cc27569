/*
 * Final class with no members, so it cannot be subclassed.
 */
package com.bosch.ebike.app.common.rest.mapper;

public final class ComponentBikeTypeMap {
}
