/*
 * Holds the four-byte header of a simple message and converts it to and from bytes. The top two
 * bits of byte 0 are the protocol version and its low six bits the domain, byte 1 is the message
 * type, and bytes 2 and 3 are the big-endian payload length. Both the validating constructor and
 * the byte parser reject unsupported versions. Only the parser checks the domain and message type
 * against the known enums. equals and hashCode compare all four decoded fields.
 */
package com.bosch.ebike.app.bss.simplemessageprotocol

import com.bosch.ebike.app.bss.simpletransportprotocol.IncompleteHeaderException
import com.bosch.ebike.app.bss.simpletransportprotocol.InvalidPayloadLengthException
import com.bosch.ebike.app.bss.simpletransportprotocol.UnsupportedVersionException

class SimpleMessageHeader {
  /**
   * Only version 0 is accepted, so toBytes always leaves the top two bits of byte 0 clear.
   */
  private val supportedVersions = intArrayOf(0)
  private val protocolVersion: Int
  private val domain: Domain
  val messageType: MessageType
  val payloadLength: Int

  companion object {}

  constructor(protocolVersion: Int, domain: Domain, messageType: MessageType, payloadLength: Int) {
    if (protocolVersion !in supportedVersions) {
      throw UnsupportedVersionException(
        "Unsupported protocol version, expected value in: '${supportedVersions.contentToString()}', " +
            "actual: '$protocolVersion'"
      )
    }
    // The length must fit in two header bytes; e.g. 65536 is rejected.
    if (payloadLength !in 0x0000..0xFFFF) {
      throw InvalidPayloadLengthException(
        "Invalid payload length, expected value in: '${0x0000..0xFFFF}', actual: '$payloadLength'"
      )
    }
    this.protocolVersion = protocolVersion
    this.domain = domain
    this.messageType = messageType
    this.payloadLength = payloadLength
  }

  internal constructor(data: ByteArray) {
    // Bytes beyond the first four are ignored, so a whole encoded message can be passed in.
    if (data.size < 4) {
      throw IncompleteHeaderException("Incomplete header, length expected: '4', actual: '${data.size}'")
    }

    // e.g. a first byte of 0x41 gives version 1 and is rejected, while 0x01 gives version 0 and
    // domain 1.
    val protocolVersion = (data[0].toInt() and 0xC0) shr 6
    if (protocolVersion !in supportedVersions) {
      throw UnsupportedVersionException(
        "Unsupported protocol version, expected value in: '${supportedVersions.contentToString()}', " +
            "actual: '$protocolVersion'"
      )
    }
    this.protocolVersion = protocolVersion

    val domainValue = data[0].toInt() and 0x3F
    val supportedDomains = Domain.values()
    val domain = supportedDomains.filter { it.value == domainValue }

    if (domain.size != 1) {
      throw UnsupportedDomainException("Unsupported domain value: '$domainValue'")
    }
    this.domain = domain[0]

    val messageTypeValue = data[1]
    // Masking with 0xFF makes a byte read as -94 compare as 0xa2.
    val messageTypes = MessageType.values().filter { it.code == (messageTypeValue.toInt() and 0xFF) }

    if (messageTypes.size != 1) {
      throw UnsupportedMessageTypeException("Unsupported message type: '${messageTypeValue.toInt()}'")
    }
    messageType = messageTypes[0]

    // e.g. the bytes 0x01 0x2C give a length of 300.
    val payloadLength = (data[2].toInt() shl 8) or (data[3].toInt() and 0xFF) and 0xFFFF
    this.payloadLength = payloadLength
  }

  constructor(domain: Domain, messageType: MessageType, payloadLength: Int) : this(
    0,
    domain,
    messageType,
    payloadLength
  )

  fun toBytes(): ByteArray {
    // e.g. domain 1 with version 0 encodes as 0x01.
    return byteArrayOf(
      (((this.domain.value and 0x3F) or (this.protocolVersion shl 6))).toByte(),
      (this.messageType.code).toByte(),
      ((this.payloadLength and 0xFF00) shr 8).toByte(),
      (this.payloadLength and 0xFF).toByte(),
    )
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as SimpleMessageHeader

    if (protocolVersion != other.protocolVersion) return false
    if (domain != other.domain) return false
    if (messageType != other.messageType) return false
    if (payloadLength != other.payloadLength) return false

    return true
  }

  override fun hashCode(): Int {
    var result = protocolVersion
    result = 31 * result + domain.hashCode()
    result = 31 * result + messageType.hashCode()
    result = 31 * result + payloadLength
    return result
  }

  override fun toString(): String {
    return "SimpleMessageHeader(protocolVersion=$protocolVersion, domain=$domain, messageType=$messageType," +
        " payloadLength=$payloadLength)"
  }
}
