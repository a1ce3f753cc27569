/*
 * Enum with a single constant, a common way to hold exactly one instance per class loader.
 */
package com.bosch.ebike.app.common.system.event

enum class SingletonInstance {
    INSTANCE
}
