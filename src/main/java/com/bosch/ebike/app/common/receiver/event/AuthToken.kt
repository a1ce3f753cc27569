package com.bosch.ebike.app.common.receiver.event

/**
 * Holds an authentication token.
 *
 * @param token the token
 */
class AuthToken(val token: String)
