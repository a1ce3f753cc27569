package com.bosch.ebike.app.bss.simpletransportprotocol

import com.bosch.ebike.app.bss.encoding.toHexString
import com.bosch.ebike.app.bss.logging.Logger

/**
 * The main POJO to handle a transport message for Simple Transport protocol
 *
 * @property header Header of the transport message
 * @property payload Payload of the transport message
 */
class SimpleTransportMessage(
    val header: SimpleTransportMessageHeader,
    val payload: ByteArray
) {
  /**
   * Convenience constructor that creates the header from the given values.
   *
   * @param firstPart First position (position value) of the transport message
   * @param lastPart Last position (position value) of the transport message
   * @param counter Message counter on queue
   * @param payload Payload of the transport message
   */
  constructor(
      firstPart: Boolean,
      lastPart: Boolean,
      counter: Int,
      payload: ByteArray
  ) : this(
      SimpleTransportMessageHeader(
          firstPart = firstPart,
          lastPart = lastPart,
          counter = counter,
          payloadLength = payload.size),
      payload)

  /**
   * Convenience constructor for initializing from a parsed byte array. creates
   * SimpleTransportMessageHeader.
   *
   * @throws IncompleteMessageException The received message is incomplete
   * @throws UnexpectedPayloadLengthException The received message has an unexpected payload
   */
  constructor(
      data: ByteArray
  ) : this(
      if (data.size < SimpleTransportMessageHeader.HEADER_SIZE) {
        // Rejecting short input here keeps the header constructor and copyOfRange below from
        // seeing fewer than HEADER_SIZE bytes.
        throw IncompleteMessageException(
            "Incomplete message, length expected >= '${SimpleTransportMessageHeader.HEADER_SIZE}', " +
                "actual: '${data.size}'")
      } else {
        SimpleTransportMessageHeader(data)
      },
      data.copyOfRange(SimpleTransportMessageHeader.HEADER_SIZE, data.size)) {
    // Trailing or missing bytes are rejected: the length byte must match the actual remainder
    // exactly.
    if (this.header.payloadLength != this.payload.size) {
      throw UnexpectedPayloadLengthException(
          "Unexpected payload length, expected: '${this.header.payloadLength}', " +
              "actual: '${this.payload.size}'")
    }
  }

  /** @return True if the message is first part, False if not. */
  fun isFirstPart(): Boolean = this.header.firstPart

  /** @return True if the message is last part, False if not. */
  fun isLastPart(): Boolean = this.header.lastPart

  /** @return ByteArray messages */
  fun toBytes() = this.header.toBytes() + payload

  /**
   * Payload is compared by content, since ByteArray equality would otherwise be by reference.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as SimpleTransportMessage

    if (header != other.header) return false
    if (!payload.contentEquals(other.payload)) return false

    return true
  }

  override fun hashCode(): Int {
    var result = header.hashCode()
    // Uses contentHashCode to stay consistent with the content-based equals.
    result = 31 * result + payload.contentHashCode()
    return result
  }

  /** @return A String representation of the object */
  override fun toString(): String {
    return "SimpleTransportMessage(" +
        "simpleTransportMessageHeader=$header, " +
        "payload=${Logger.redact(payload.toHexString())})"
  }
}
