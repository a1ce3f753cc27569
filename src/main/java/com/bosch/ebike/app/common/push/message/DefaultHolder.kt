package com.bosch.ebike.app.common.push.message

/**
 * Stateless marker object.
 */
object DefaultHolder
