/*
 * True when the list has at least one event; the uploader skips posting otherwise.
 */
package com.bosch.ebike.app.nyon.userevents

fun List<UserEvent>.hasEvents(): Boolean {
    return this.isNotEmpty()
}
