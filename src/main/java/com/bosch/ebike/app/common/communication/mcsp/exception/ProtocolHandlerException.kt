package com.bosch.ebike.app.common.communication.mcsp.exception

/**
 * A failure inside the MCSP protocol stack, either wrapping its cause or describing it.
 */
open class ProtocolHandlerException : Exception {
    /**
     * Holds either a cause or a message. With a cause, Exception takes the cause's toString() as
     * its message.
     */
    constructor(cause: Throwable) : super(cause)
    constructor(message: String) : super(message)
}
