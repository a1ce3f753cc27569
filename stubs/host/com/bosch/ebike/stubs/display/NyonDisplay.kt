// Stands in for the bike's classic-Bluetooth display (Nyon): a bonded, discoverable device on Robolectric's Bluetooth shadows that connects to the app's RFCOMM server, sends HTTP requests in the app's proxy frames and reads the answers, and answers the app's own link to it, keeping what it received.
package com.bosch.ebike.stubs.display

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.os.Parcel
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * One display, named after its 4-digit [id]. [discover] shows it to a running discovery; [attach]
 * bonds it and lets it answer the app's link (the app's requests land in [received]). [connect]
 * opens its own link to the app's Bluetooth server; [send] and [request] then put an HTTP request
 * in a proxy frame on a new connection and complete with what the app answers on it.
 *
 * Everything it writes to a link comes from a thread that lives as long as that link, as the
 * platform's pipes behind Robolectric's sockets need.
 */
class NyonDisplay(
    val id: String = "4711",
    val name: String = "Bosch Nyon $id",
    val address: String = "C0:FF:EE:00:02:70",
    /** What it reports in POST /system when it registers: {"bui":{…}, "drive_unit":{…}, …}. */
    val systemSet: String = "{}",
    val deviceClass: Int = BluetoothClass.Device.COMPUTER_PALM_SIZE_PC_PDA,
    /** The API version its requests ask for in their Accept header. */
    val apiVersion: Int = 4,
) {
    class Request(val method: String, val path: String, val headers: Map<String, String>, val body: String)

    class Answer(val status: Int, val headers: Map<String, String>, val body: String)

    val device: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)

    /** How it answers the handshake of the app's link: [ACCEPT], [REJECT], or null for silence (it then answers no request). */
    @Volatile
    var handshakeAnswer: Byte? = ACCEPT

    /** Every request the app sent over its link, in order. */
    val received = CopyOnWriteArrayList<Request>()

    /** Writes one answer on the app's latest link to it, while that link is open. */
    @Volatile
    private var answerOnLink: () -> Unit = {}

    @Volatile
    private var attached = false
    private var linkThread: Thread? = null
    @Volatile
    private var link: Link? = null
    private val connections = AtomicInteger()

    /** Reports itself to a discovery the phone runs, as the Bluetooth stack does with ACTION_FOUND. */
    fun discover() {
        known()
        if (BluetoothAdapter.getDefaultAdapter().isDiscovering) {
            RuntimeEnvironment.getApplication().sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_NAME, name)
                .putExtra(BluetoothDevice.EXTRA_CLASS, device.bluetoothClass))
        }
    }

    /** Bonds with the phone and answers the app's link from now on (one display at a time: Robolectric has one outgoing socket). */
    fun attach(): NyonDisplay {
        known()
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setBondedDevices(adapter.bondedDevices + device)
        attached = true
        linkThread = thread(isDaemon = true, name = "$name link") {
            while (attached) awaitAppLink()
        }
        return this
    }

    private fun known() {
        shadowOf(device).setName(name)
        shadowOf(device).setBluetoothClass(Parcel.obtain().run {
            writeInt(deviceClass)
            setDataPosition(0)
            BluetoothClass.CREATOR.createFromParcel(this).also { recycle() }
        })
    }

    /** Takes the app's next link to it and serves it on a thread of its own until the app closes it. */
    private fun awaitAppLink() {
        // Robolectric hands every outgoing RFCOMM socket of the process out as one shared socket.
        val socket = device.createRfcommSocketToServiceRecord(LINK_UUID)
        ReflectionHelpers.setField(socket, "mDevice", device)
        while (attached && !socket.isConnected) Thread.sleep(5)
        if (!attached) return
        // A closed socket does not connect again: the app's next link gets a new one.
        ShadowBluetoothDevice.reset()
        thread(isDaemon = true, name = "$name serving") { serveAppLink(socket) }
    }

    private fun serveAppLink(socket: BluetoothSocket) {
        val fromApp = shadowOf(socket).outputStreamSink
        val toApp = shadowOf(socket).inputStreamFeeder
        val open = { attached && socket.isConnected }
        if (read(fromApp, 1, open)?.get(0) != HANDSHAKE) return
        val answer = handshakeAnswer
        if (answer != null) write(toApp, byteArrayOf(answer), open)
        val ok = "HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".toByteArray()
        answerOnLink = { write(toApp, ok, open) }
        var pending = ByteArray(0)
        while (true) {
            pending += available(fromApp, open) ?: return
            while (true) {
                // The app ends a body with an extra blank line, which the next request skips.
                val start = pending.indexOfFirst { it != CR && it != LF }.takeIf { it >= 0 } ?: break
                val head = head(pending, start) ?: break
                val end = head.bodyStart + (head.headers["content-length"]?.toInt() ?: 0)
                if (end > pending.size) break
                val line = head.firstLine.split(" ")
                received += Request(line[0], line[1], head.headers, String(pending, head.bodyStart, end - head.bodyStart))
                pending = pending.copyOfRange(end, pending.size)
                if (handshakeAnswer != null) write(toApp, ok, open)
            }
        }
    }

    /** An answer that comes late: what it gives writes one on the app's link as it is now, whatever the app asked since. */
    fun lateAnswer(): () -> Unit = answerOnLink

    /** Connects to the app's Bluetooth server and sends the handshake byte; true when the app accepts. */
    fun connect(timeoutMs: Long = 10_000): Boolean {
        known()
        link?.close()
        val server = RfcommServers.listening[SERVER_UUID] ?: return false
        val socket = shadowOf(server).deviceConnected(device)
        val link = Link(socket)
        val deadline = System.currentTimeMillis() + timeoutMs
        val open = { link.open && System.currentTimeMillis() < deadline }
        while (!socket.isConnected && System.currentTimeMillis() < deadline) Thread.sleep(5)
        link.writer.submit { write(link.toApp, byteArrayOf(HANDSHAKE), open) }.get()
        if (read(link.fromApp, 1, open)?.get(0) != ACCEPT) {
            link.close()
            return false
        }
        this.link = link
        thread(isDaemon = true, name = "$name proxy") { link.readAnswers() }
        return true
    }

    /**
     * Sends [request], the bytes of an HTTP request, for [host]:[port] on a new proxy connection;
     * completes with the bytes the app sends back on it, up to the end of its HTTP answer or the
     * connection's close.
     */
    fun send(request: ByteArray, host: String = LOCAL_HOST, port: Int = 80): CompletableFuture<ByteArray> {
        val link = link ?: throw IllegalStateException("$name is not connected")
        val connection = connections.incrementAndGet()
        val answer = CompletableFuture<ByteArray>()
        link.answers[connection] = ByteArrayOutputStream() to answer
        val hostBytes = host.toByteArray()
        val frame = ByteBuffer.allocate(25 + hostBytes.size + request.size).order(ByteOrder.LITTLE_ENDIAN)
            .put(CONTROL).putInt(1).putInt(connection).putInt(1).putInt(hostBytes.size).put(hostBytes)
            .putInt(port).putInt(request.size).put(request).array()
        link.writer.execute { write(link.toApp, frame) { link.open } }
        return answer
    }

    /** An HTTP request to the app's local API, with the display's Accept header unless [headers] say otherwise. */
    fun request(method: String, path: String, body: String = "",
                headers: Map<String, String> = mapOf("Accept" to "application/vnd.ebike-connect.com.v$apiVersion+json, application/json"))
            : CompletableFuture<Answer> {
        val bytes = body.toByteArray()
        val text = StringBuilder("$method $path HTTP/1.1\r\n")
        headers.forEach { (name, value) -> text.append("$name: $value\r\n") }
        text.append("Content-Length: ${bytes.size}\r\n\r\n")
        return send(text.toString().toByteArray() + bytes).thenApply { answer ->
            val head = head(answer, 0) ?: throw IOException("No HTTP answer: ${String(answer)}")
            Answer(head.firstLine.split(" ")[1].toInt(), head.headers, String(answer, head.bodyStart, answer.size - head.bodyStart))
        }
    }

    /** Registers as a display does: its system set in POST /system, then POST /registrationsyncdone. */
    fun register(): CompletableFuture<Answer> =
        request("POST", "/system", """{"system_set":$systemSet}""").thenCompose { request("POST", "/registrationsyncdone") }

    /** Closes its link to the app (the app reads its end) and stops answering the app's link. */
    fun close() {
        attached = false
        linkThread?.join(1000)
        link?.close()
        link = null
    }

    private inner class Link(val socket: BluetoothSocket) {
        val toApp = shadowOf(socket).inputStreamFeeder
        val fromApp = shadowOf(socket).outputStreamSink
        val writer: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "$name proxy writer").apply { isDaemon = true } }
        val answers = ConcurrentHashMap<Int, Pair<ByteArrayOutputStream, CompletableFuture<ByteArray>>>()
        @Volatile
        private var closed = false
        val open get() = !closed && socket.isConnected

        /** Frames: control byte, channel, connection, status (0 = closed), host length, host, port, data length, data. */
        fun readAnswers() {
            while (true) {
                val head = read(fromApp, 17) { open } ?: break
                val ints = ByteBuffer.wrap(head, 1, 16).order(ByteOrder.LITTLE_ENDIAN)
                ints.getInt()
                val connection = ints.getInt()
                val status = ints.getInt()
                val hostLength = ints.getInt()
                val lengths = read(fromApp, hostLength + 8) { open } ?: break
                val data = read(fromApp, ByteBuffer.wrap(lengths, hostLength + 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt()) { open } ?: break
                val (buffer, answer) = answers[connection] ?: continue
                buffer.write(data)
                val bytes = buffer.toByteArray()
                val http = head(bytes, 0)
                if (status == 0 || http != null && bytes.size - http.bodyStart >= (http.headers["content-length"]?.toInt() ?: Int.MAX_VALUE)) {
                    answers.remove(connection)
                    answer.complete(bytes)
                }
            }
            answers.values.forEach { it.second.completeExceptionally(IOException("$name: link closed")) }
        }

        fun close() {
            closed = true
            writer.shutdown()
            // The app's read ends here; its server then listens again.
            try {
                toApp.close()
            } catch (e: IOException) {
                // already closed
            }
        }
    }

    private class Head(val firstLine: String, val headers: Map<String, String>, val bodyStart: Int)

    companion object {
        /** The handshake request, and the accept and reject answers. */
        const val HANDSHAKE: Byte = 0x2A
        const val ACCEPT: Byte = 0x07
        const val REJECT: Byte = 0x0D
        const val LOCAL_HOST = "127.0.0.1"
        /** The service the app's Bluetooth server offers, and the one the display offers the app. */
        val SERVER_UUID: UUID = UUID.fromString("a0030388-10ca-4184-8c54-d733b4f16f97")
        val LINK_UUID: UUID = UUID.fromString("e8e10f95-1a70-4b27-9ccf-02010264e9c8")
        private const val CONTROL: Byte = 0x5B
        private const val CR = '\r'.code.toByte()
        private const val LF = '\n'.code.toByte()

        /** The start line and headers (names in lower case) of the HTTP message at [from], once its blank line is in. */
        private fun head(bytes: ByteArray, from: Int): Head? {
            val text = String(bytes, from, bytes.size - from, Charsets.ISO_8859_1)
            val end = text.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: return null
            val lines = text.substring(0, end).split("\r\n")
            val headers = lines.drop(1).associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
            return Head(lines[0], headers, from + end + 4)
        }

        /**
         * Waits until the app has written something; false once not [open]. Polled: a blocking
         * read of the platform's pipe would wait for ever on a writer that never came.
         */
        private fun awaitInput(stream: InputStream, open: () -> Boolean): Boolean {
            while (stream.available() == 0) {
                if (!open()) return false
                Thread.sleep(5)
            }
            return true
        }

        /** What the app has written so far, once there is something; null once not [open]. */
        private fun available(stream: InputStream, open: () -> Boolean): ByteArray? {
            if (!awaitInput(stream, open)) return null
            val bytes = ByteArray(stream.available())
            return bytes.copyOf(stream.read(bytes))
        }

        /** Reads [count] bytes; null once not [open]. */
        private fun read(stream: InputStream, count: Int, open: () -> Boolean): ByteArray? {
            var bytes = ByteArray(0)
            while (bytes.size < count) {
                if (!awaitInput(stream, open)) return null
                val more = ByteArray(minOf(stream.available(), count - bytes.size))
                bytes += more.copyOf(stream.read(more))
            }
            return bytes
        }

        /** Writes [bytes]; the pipe refuses while its reader thread is gone, so it retries while [open]. */
        private fun write(stream: OutputStream, bytes: ByteArray, open: () -> Boolean) {
            while (open()) {
                try {
                    stream.write(bytes)
                    stream.flush()
                    return
                } catch (e: IOException) {
                    Thread.sleep(5)
                }
            }
        }
    }
}
