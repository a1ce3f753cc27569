/*
 * Holds a key plus receive and send IVs; toString passes each hex form through Logger.redact, so
 * logs show only what the current sink allows.
 */
package com.bosch.ebike.app.bss

import com.bosch.ebike.app.bss.encoding.toHexString
import com.bosch.ebike.app.bss.logging.Logger

class SecurityKey(val securityKey: ByteArray, val ivReceive: ByteArray, val ivSend: ByteArray) {
    override fun toString(): String {
        return "SecurityKey(securityKey=" +
                "${Logger.redact(securityKey.toHexString())}, ivReceive=" +
                "${Logger.redact(ivReceive.toHexString())}, ivSend=" +
                "${Logger.redact(ivSend.toHexString())})"
    }
}
