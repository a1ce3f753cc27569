package com.bosch.ebike.app.bss.simplemessageprotocol

import com.bosch.ebike.app.bss.encoding.toHexString
import com.bosch.ebike.app.bss.logging.Logger
import com.bosch.ebike.app.bss.simpletransportprotocol.IncompleteMessageException
import com.bosch.ebike.app.bss.simpletransportprotocol.SimpleTransportMessage
import com.bosch.ebike.app.bss.simpletransportprotocol.UnexpectedPayloadLengthException

/**
 * Wire layout: four header bytes, the payload, then a big-endian CRC16 over header and payload.
 */
class SimpleMessage {
  val header: SimpleMessageHeader
  val payload: ByteArray
  private val crc: Int

  /**
   * Create a SimpleMessage by reassembling received [SimpleTransportMessage] parts.
   *
   * @param transportList the list containing all received [SimpleTransportMessage] parts to be reassembled.
   *
   * @throws UnexpectedPayloadLengthException when the length of the given transport messages does not match the
   * length calculated
   * @throws IncompleteMessageException when the given transport list does not satisfy all constraints of
   *                                    [isValidTransportList]
   */
  internal constructor(transportList: List<SimpleTransportMessage>) {
    // Order and completeness are checked before any bytes are joined, so a partial or reordered
    // list never reaches decode.
    if (!isValidTransportList(transportList)) {
      throw IncompleteMessageException("Invalid SimpleTransportMessage list")
    }

    var reassembledPayload = byteArrayOf()
    transportList.forEach { message -> reassembledPayload += message.payload }

    val decoded = decode(reassembledPayload)
    header = decoded.first
    payload = decoded.second
    crc = decoded.third
  }

  constructor(
    domain: Domain = Domain.KEY_ESTABLISHMENT,
    messageType: MessageType,
    payload: ByteArray,
  ) : this(SimpleMessageHeader(domain, messageType, payload.size), payload)

  /**
   * Create a SimpleMessage from a header and its payload; the CRC is calculated over both.
   *
   * @param header the already decoded header
   * @param payload the payload coming from the same message as [header]
   */
  constructor(header: SimpleMessageHeader, payload: ByteArray) {
    this.header = header
    this.payload = payload
    // The CRC is recomputed here, never taken from input, so messages built this way are always
    // consistent.
    this.crc = Crc16Calculator.crc16(header.toBytes() + payload)
  }

  fun toBytes(): ByteArray {
    // High byte first, matching the parse order in decode.
    val crcBytes = byteArrayOf(((crc and 0xFF00) shr 8 and 0xFF).toByte(), (crc and 0xFF).toByte())
    return header.toBytes() + payload + crcBytes
  }

  /**
   * Check whether the order of [SimpleTransportMessage] elements is valid in the given list.
   *
   * @param list the list of [SimpleTransportMessage] elements
   *
   * @return `false` if the list is empty, its first element is not a first part or its last element is not a
   *         last part or
   *         `false` if any [SimpleTransportMessage] has an invalid sequence number or
   *         `true` otherwise.
   */
  private fun isValidTransportList(list: List<SimpleTransportMessage>): Boolean {
    if (list.isEmpty())
      return false

    val lastIndex = list.lastIndex

    if (!list.first().isFirstPart()) {
      return false
    }

    if (!list[lastIndex].isLastPart()) {
      return false
    }

    // Sequence numbers wrap at 16, so a list of 17 parts expects 0 again on the last one; swapped
    // parts more than 16 apart go unnoticed.
    list.forEachIndexed { index, element ->
      if (element.header.counter != index % 16) {
        return false
      }
    }

    return true
  }

  private fun decode(bytes: ByteArray): Triple<SimpleMessageHeader, ByteArray, Int> {
    // Four header bytes plus two CRC bytes; a zero-length payload is allowed.
    if (bytes.size < 6) {
      throw IncompleteMessageException("Incomplete message, length expected >= '6', actual: '${bytes.size}'")
    }

    val header = SimpleMessageHeader(bytes)
    val payload = bytes.copyOfRange(4, bytes.size - 2)
    val crcBytes = bytes.copyOfRange(bytes.size - 2, bytes.size)
    val crc = ((crcBytes[0].toInt() shl 8) or (crcBytes[1].toInt() and 0xFF)) and 0xFFFF

    // Checked before the CRC so a length mismatch is reported as such.
    if (header.payloadLength != payload.size) {
      throw UnexpectedPayloadLengthException(
        "Unexpected payload length, expected: '${header.payloadLength}', actual: '${payload.size}'"
      )
    }

    val calculatedCrc = Crc16Calculator.crc16(header.toBytes() + payload)

    if (calculatedCrc != crc) {
      throw InvalidCrcException("Invalid CRC, expected: '${calculatedCrc}', actual: '${crc}'")
    }

    return Triple(header, payload, crc)
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as SimpleMessage

    if (header != other.header) return false
    if (!payload.contentEquals(other.payload)) return false
    if (crc != other.crc) return false

    return true
  }

  override fun hashCode(): Int {
    var result = header.hashCode()
    result = 31 * result + payload.contentHashCode()
    result = 31 * result + crc
    return result
  }

  /**
   * The payload is passed through the redactor so key material does not reach logs verbatim.
   */
  override fun toString(): String = "SimpleMessage(" +
      "simpleMessageHeader=$header," +
      "payload=${Logger.redact(payload.toHexString())}," +
      "crc=${crc}" +
      ")"

  companion object
}
