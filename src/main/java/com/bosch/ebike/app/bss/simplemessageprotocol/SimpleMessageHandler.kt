package com.bosch.ebike.app.bss.simplemessageprotocol

import com.bosch.ebike.app.bss.logging.Logger
import com.bosch.ebike.app.bss.protocol.BssCommunicationChannel
import com.bosch.ebike.app.bss.simpletransportprotocol.SimpleTransportMessage
import java.util.ArrayDeque
import java.util.Queue
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Implementation for a message-based communications channel on top of a transport-based one. The
 * transport must be based onto [BssCommunicationChannel] and is expected to give reliable
 * delivery. There is no implementation for re-sending failed messages.
 *
 * Handles sending [SimpleMessage] by splitting them into [SimpleTransportMessage] instances,
 * sending them over the transport in the correct order and then combining multiple messages back
 * into simple messages.
 *
 * Incoming messages are combined from transport-messages and then forwarded to the optionally set
 * listener for forwarding. Outgoing messages are sent in the same send order as the send request.
 *
 * Internally messages are split when the send request starts and is assures no other messages are
 * sent in between.
 *
 * Once finished, close the message handler to cleanup allocated resources. Errors during parsing
 * are notified to the [ErrorListener].
 *
 * @param channel Mandatory, communications channel for actual transport
 * @param listener Optional listener for notifications on incoming messages
 */
class SimpleMessageHandler(
  private val channel: BssCommunicationChannel,
  private var listener: SimpleMessageSender.Listener? = null
) : BssCommunicationChannel.ChannelListener, SimpleMessageSender {

  companion object {
    /**
     * The tag is taken from the interface name, so log lines carry the SimpleMessageSender name
     * rather than this class's.
     */
    private val logTag = SimpleMessageSender::class.java.simpleName
  }

  private var closed = false
  /**
   * True while one transport part is handed to the channel and its send callback has not yet
   * fired; at most one part is ever outstanding.
   */
  private var transportInFlight = false
  private var currentTransmission: OutgoingTransmission? = null
  /**
   * Whole messages waiting their turn, each paired with its completion callback; they are split
   * only when they reach the head, so parts of different messages never interleave.
   */
  private val pendingMessages: Queue<Pair<SimpleMessage, () -> Unit>> =
      ArrayDeque<Pair<SimpleMessage, () -> Unit>>()
  /**
   * Parts collected since the last completed message; cleared after each assembly attempt, whether
   * it succeeds or fails, and on close.
   */
  private val receivedParts = mutableListOf<SimpleTransportMessage>()
  private val listeners = CopyOnWriteArrayList<ErrorListener>()

  init {
    channel.listener = this
  }

  override fun addListener(listener: SimpleMessageSender.Listener?) {
    this.listener = listener
  }

  fun getListener() = this.listener

  @Synchronized
  override fun send(simpleMessage: SimpleMessage, completionCallback: () -> Unit) {
    // After close, send requests are dropped silently and their completion callback never fires.
    if (this.closed) {
      return
    }

    Logger.verbose(logTag, "Enqueuing message for sending: $simpleMessage")
    pendingMessages.add(Pair(simpleMessage, completionCallback))
    sendNext()
  }

  @Synchronized
  fun close() {
    this.closed = true
    // Clearing pending work means callbacks of queued or in-flight messages are never called after
    // close.
    this.pendingMessages.clear()
    this.currentTransmission = null
    this.receivedParts.clear()
    this.channel.listener = null
    addListener(null)
    this.listeners.clear()
  }

  @Synchronized
  private fun sendNext() {
    if (closed) {
      return
    } else if (transportInFlight) {
      return
    }

    // Parts of the current message always go before any new pending message is split.
    val nextMessage = currentTransmission?.queue?.poll()

    if (nextMessage != null) {
      Logger.verbose(
          logTag,
          "Sending transport message (${currentTransmission?.queue?.size} more after this): " +
              nextMessage)
      sendTransportMessage(nextMessage)
    } else {
      // Nothing pending and no current transmission: sending goes idle until the next send call.
      val simpleMessageCallbackPair = pendingMessages.poll() ?: return
      val (simpleMessage, completionCallback) = simpleMessageCallbackPair
      // There is no more in-flight message, so splitting next message into transport messages
      Logger.verbose(logTag, "Splitting message for sending: $simpleMessage")

      // The completion lambda runs from onSimpleTransportMessageSent after the last part is sent,
      // then calls sendNext to start the next pending message.
      currentTransmission =
          OutgoingTransmission(simpleMessage) {
            if (!closed) {
              Logger.verbose(logTag, "Message send done: $simpleMessage")
              completionCallback()
              sendNext()
            }
          }

      // Recursion sends the first part of the freshly split message; an empty split list would
      // instead poll the next pending message.
      sendNext()
    }
  }

  @Synchronized
  private fun sendTransportMessage(transportMessage: SimpleTransportMessage) {
    // Set before channel.send so a synchronous callback clears it and re-entering sendNext cannot
    // send two parts at once.
    this.transportInFlight = true

    val transportMessageByteArray = transportMessage.toBytes()
    channel.send(transportMessageByteArray) { onSimpleTransportMessageSent() }
  }

  @Synchronized
  private fun onSimpleTransportMessageSent() {
    if (this.closed) {
      return
    }

    transportInFlight = false
    // Null here only if the transmission was dropped; the flag is still reset so later sends are
    // not blocked.
    val currentTransmission = this.currentTransmission ?: return

    if (currentTransmission.queue.isEmpty()) {
      // Queue is empty, so the transmission is done. The callback resumes sending others if
      // there is something more to send at that time.
      this.currentTransmission = null
      currentTransmission.completionCallback()
    } else {
      // There is something more in the queue to continue sending
      sendNext()
    }
  }

  @Synchronized
  override fun onMessage(message: ByteArray) {
    if (closed) {
      return
    }

    Logger.verbose(
          logTag,
          "Received simple transport message, ${message.size} byte(s) of data",
      )
    val transportMessage =
        try {
          SimpleTransportMessage(message)
        } catch (e: Exception) {
          Logger.warnWithThrowable(logTag, "Failed to parsed incoming transport message", e)
          listeners.forEach { it.onError(e) }
          return
        }

    // Parts are appended in arrival order and trusted to be in sequence; no counter check is done
    // here.
    receivedParts.add(transportMessage)
    if (transportMessage.isLastPart()) {
      Logger.verbose(logTag, "Simple transport message is last part, assembling simple message")

      val simpleMessage =
          try {
            SimpleMessage(receivedParts)
          } catch (e: Exception) {
            Logger.warnWithThrowable(logTag, "Failed to parsed incoming message", e)
            listeners.forEach { it.onError(e) }
            // On a failed assembly the collected parts are discarded, so the next message starts
            // from an empty list.
            receivedParts.clear()
            return
          }

      receivedParts.clear()
      getListener()?.onMessage(simpleMessage)
    }
  }

  fun addListener(listener: ErrorListener) {
    listeners.add(listener)
  }

  private class OutgoingTransmission(
      message: SimpleMessage,
      val completionCallback: () -> Unit,
  ) {
    val queue: Queue<SimpleTransportMessage> = ArrayDeque<SimpleTransportMessage>()

    init {
      // Splitting happens eagerly at construction, so a splitter exception surfaces from sendNext
      // inside the send call.
      queue.addAll(message.splitToTransportMessages())
    }
  }
}
