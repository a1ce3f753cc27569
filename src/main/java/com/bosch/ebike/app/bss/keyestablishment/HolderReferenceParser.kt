package com.bosch.ebike.app.bss.keyestablishment

class HolderReferenceParser(data: ByteArray) {

  val holderReference: ByteArray?

  init {
    // Value of the first TLV with tag 5F 20, or null if absent or unparsable
    holderReference = try {
      com.a.a.c().a(data)
          .a(com.a.a.a_2(0x5F, 0x20))
          .firstOrNull()
          ?.c()
    } catch (e: RuntimeException) {
      // Parse failures are turned into null, so callers cannot tell malformed input apart from a
      // missing tag.
      null
    }
  }
}
