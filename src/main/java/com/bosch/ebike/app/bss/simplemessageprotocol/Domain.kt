/*
 * Protocol domains, each with the six-bit value written into the header.
 */
package com.bosch.ebike.app.bss.simplemessageprotocol

enum class Domain(val value: Int) {
  KEY_ESTABLISHMENT(0x01)
}
