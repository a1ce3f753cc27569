/*
 * Empty type with no fields or methods; instances carry no data.
 */
package com.bosch.ebike.app.common.config;

public class EmptyConfig {
}
