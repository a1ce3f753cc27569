package com.bosch.ebike.app.bss.keyestablishment

import com.payneteasy.tlv.BerTag
import com.payneteasy.tlv.BerTlvParser

class HolderReferenceParser(data: ByteArray) {

  val holderReference: ByteArray?

  init {
    // Value of the first TLV with tag 5F 20, or null if absent or unparsable
    holderReference = try {
      BerTlvParser().parse(data)
          .findAll(BerTag(0x5F, 0x20))
          .firstOrNull()
          ?.bytesValue
    } catch (e: RuntimeException) {
      // Parse failures are turned into null, so callers cannot tell malformed input apart from a
      // missing tag.
      null
    }
  }
}
