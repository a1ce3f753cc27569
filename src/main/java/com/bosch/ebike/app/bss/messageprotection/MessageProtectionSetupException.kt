/*
 * Wraps a cipher engine failure; only code in this module can create it.
 */
package com.bosch.ebike.app.bss.messageprotection

class MessageProtectionSetupException internal constructor(cause: Throwable) : Exception(cause)
