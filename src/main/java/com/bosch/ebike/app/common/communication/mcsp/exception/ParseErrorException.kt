package com.bosch.ebike.app.common.communication.mcsp.exception

/**
 * Received MCSP data that cannot be parsed.
 */
class ParseErrorException(message: String) : ProtocolHandlerException(message)
