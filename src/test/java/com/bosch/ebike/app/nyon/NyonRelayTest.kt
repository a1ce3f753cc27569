package com.bosch.ebike.app.nyon

import com.skobbler.ngx.SKMaps
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** The display's requests to other hosts: map tiles from the app's offline maps, anything else relayed. */
@RunWith(RobolectricTestRunner::class)
class NyonRelayTest {
    /**
     * Port 0 takes any free port. The server listens on loopback only, with a backlog of 10.
     */
    private val server = ServerSocket(0, 10, InetAddress.getLoopbackAddress())
    /** The request line of each request the web server on [server] got; it answers with that line. */
    private val served = CopyOnWriteArrayList<String>()

    @Before
    fun setUp() {
        NyonRig.setUp()
        thread(isDaemon = true) {
            while (!server.isClosed) {
                // accept throws once tearDown closes the socket, which ends the loop.
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                socket.use {
                    val line = it.getInputStream().bufferedReader().readLine()
                    served += line
                    // Content-Length counts chars, which equals bytes only for ASCII request
                    // lines.
                    it.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: ${line.length}\r\n\r\n$line".toByteArray())
                }
            }
        }
    }

    @After
    fun tearDown() {
        server.close()
        NyonRig.tearDown()
    }

    @Test
    fun tilesComeFromTheOfflineMapsOrTheirHostAndOtherRequestsAreRelayed() {
        val display = NyonRig.display()
        NyonRig.signedInWith(display)
        NyonRig.connect(display)
        // A road tile of a downloaded map package, where the map SDK keeps it.
        File(SKMaps.getInstance().mapInitSettings.mapsPath, "tiles/TILE_TYPE_ROAD/1234").apply { parentFile!!.mkdirs() }
            .writeText("road tile 1234")

        // Raw HTTP to the test server's port; the app decides whether it serves the request itself
        // or relays it.
        fun get(path: String) = display.send("GET $path HTTP/1.1\r\nHost: localhost\r\n\r\n".toByteArray(), "localhost", server.localPort)
        val answers = NyonRig.answers(get("/tiles/v1/eu/cache/1234.rng?lang=en"), get("/tiles/v1/eu/cache/999.rng"), get("/feeds/news"))
            .map { String(it).substringAfter("\r\n\r\n") }

        // The stored tile from the app; the missing one and the other request from the host.
        assertEquals(listOf("road tile 1234", "GET /tiles/v1/eu/cache/999.rng HTTP/1.1", "GET /feeds/news HTTP/1.1"), answers)
        // The stored tile never reached the host; only the other two requests did.
        assertEquals(answers.drop(1).toSet(), served.toSet())
    }
}
