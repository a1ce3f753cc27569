package com.bosch.ebike.app.bss.simpletransportprotocol

/**
 * The main POJO to handle a transport message header for Simple Transport protocol
 *
 * Transport mesage header contains the information of the header of the transport message
 *
 * @property protocolVersion Version of the protocol
 * @property firstPart First position (position value) of the transport message
 * @property lastPart Last position (position value) of the transport message
 * @property counter Message counter on queue
 * @property payloadLength The length of incoming payload
 */
class SimpleTransportMessageHeader {

  /** Supported versions of the protocol version. */
  private val supportedVersions = intArrayOf(DEFAULT_PROTOCOL_VERSION)
  /** Maximum counter range. */
  private val maxCounter = 0xf

  val protocolVersion: Int
  val firstPart: Boolean
  val lastPart: Boolean
  val counter: Int
  val payloadLength: Int

  constructor(
      protocolVersion: Int,
      firstPart: Boolean,
      lastPart: Boolean,
      counter: Int,
      payloadLength: Int
  ) {
    if (protocolVersion !in supportedVersions) {
      throw UnsupportedVersionException(
          "Unsupported protocol version, expected value in: '${supportedVersions.contentToString()}', " +
              "actual: '$protocolVersion'")
    } else if (payloadLength !in 0..MAX_VALUE) {
      throw InvalidPayloadLengthException(
          "Invalid payload length, expected value in: '${0..MAX_VALUE}', " +
              "actual: '$payloadLength'")
    }

    // Only this constructor validates counter rules; the byte-array constructor does not call it.
    validateCounter(firstPart, lastPart, counter)

    this.protocolVersion = protocolVersion
    this.firstPart = firstPart
    this.lastPart = lastPart
    this.counter = counter
    this.payloadLength = payloadLength
  }

  /**
   * Convenience constructor for optional protocol version, used for normal operation
   *
   * @param firstPart First position (position value) of the transport message
   * @param lastPart Last position (position value) of the transport message
   * @param counter Message counter on queue
   * @param payloadLength The length of incoming payload
   */
  constructor(
      firstPart: Boolean,
      lastPart: Boolean,
      counter: Int,
      payloadLength: Int
  ) : this(
      protocolVersion = DEFAULT_PROTOCOL_VERSION,
      firstPart = firstPart,
      lastPart = lastPart,
      counter = counter,
      payloadLength = payloadLength)

  constructor(data: ByteArray) {
    if (data.size < HEADER_SIZE) {
      throw IncompleteHeaderException(
          "Incomplete header, length expected: '$HEADER_SIZE', actual: '${data.size}'")
    }

    // Version sits in the top two bits of the first byte, e.g. 0x40 gives version 1, which is
    // rejected.
    val protocolVersion = (data[0].toInt() and 0b1100_0000) shr 6

    if (protocolVersion !in supportedVersions) {
      throw UnsupportedVersionException(
          "Unsupported protocol version, expected value in: '${supportedVersions.contentToString()}', " +
              "actual: '$protocolVersion'")
    }

    this.protocolVersion = protocolVersion
    // Bit 4 marks the last part and bit 5 the first part; a single-part message has both set, e.g.
    // first byte 0x30.
    this.lastPart = (data[0].toInt() and 0b0001_0000) != 0
    this.firstPart = (data[0].toInt() and 0b0010_0000) != 0
    this.counter = data[0].toInt() and 0b0000_1111
    // Masking with 0xff turns the signed byte into 0..255, so a length byte of 0xC8 reads as 200,
    // not -56.
    this.payloadLength = data[1].toInt() and 0xff
    // There is no check to be performed on payload length for the consistency of the message,
    // since it happens while creating the SimpleTransportMessage in the next step
  }

  /**
   * Checks if the counter is in correct value depending on the first and last part information.
   *
   * @param firstPart The position (position value) of the transport message
   * @param lastPart The position (position value) of the transport message
   * @param counter Message counter
   */
  private fun validateCounter(firstPart: Boolean, lastPart: Boolean, counter: Int) {
    when {
      // A single-part message counts as a first part, so it must carry counter 0; this arm only
      // gives a more specific message.
      firstPart && lastPart && counter != 0 -> {
        throw InvalidCounterException(
            "Invalid single part message counter, expected: '0', " + "actual: '$counter'")
      }
      // Only first parts are fixed to 0; later parts may carry any value in range, and the
      // sequence is not checked here.
      firstPart && counter != 0 -> {
        throw InvalidCounterException(
            "Invalid first part message counter, expected: '0', " + "actual: '$counter'")
      }
      counter !in 0..maxCounter -> {
        throw InvalidCounterException(
            "Invalid counter, expected value in: '${0..maxCounter}', " + "actual: '$counter'")
      }
    }
  }

  /** @return ByteArray Header */
  fun toBytes(): ByteArray {
    // Version bits 6 and 7 stay zero, which matches only DEFAULT_PROTOCOL_VERSION; counter 3 with
    // both flags gives byte 0x33.
    var header: Int = counter and 0xff

    if (this.firstPart) {
      header = header or (1 shl 5)
    }
    if (this.lastPart) {
      header = header or (1 shl 4)
    }

    // The payload length was validated to 0..255, so toByte keeps it unchanged when read back with
    // the 0xff mask.
    return byteArrayOf(header.toByte(), payloadLength.toByte())
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as SimpleTransportMessageHeader

    if (protocolVersion != other.protocolVersion) return false
    if (firstPart != other.firstPart) return false
    if (lastPart != other.lastPart) return false
    if (counter != other.counter) return false

    return payloadLength == other.payloadLength
  }

  override fun hashCode(): Int {
    var result = protocolVersion
    result = 31 * result + firstPart.hashCode()
    result = 31 * result + lastPart.hashCode()
    result = 31 * result + counter
    result = 31 * result + payloadLength
    return result
  }

  override fun toString(): String {
    return "SimpleTransportMessageHeader(protocolVersion=$protocolVersion, firstPart=$firstPart, " +
        "lastPart=$lastPart, counter=$counter, payloadLength=$payloadLength)"
  }

  companion object {
    /** Constant value for header size. */
    const val HEADER_SIZE = 2
    /** Biggest possible value for the payload. */
    const val MAX_VALUE = 0xff

    /** Default protocol version, for SimpleTransportMessageHeader() creation. */
    const val DEFAULT_PROTOCOL_VERSION = 0
  }
}
