/*
 * Runs the real RelayService under Robolectric and talks to it over WebSockets on its fixed port,
 * checking relaying, port release, startup failure and the boot receiver. The server runs on its
 * own threads, so the tests wait with await.
 */
package net.torsaria.relay

import android.content.Intent
import android.webkit.WebView
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.net.ServerSocket
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class RelayServiceTest {
    @Before fun reset() { RelayService.link = null; RelayService.lastError = null }

    /**
     * The server starts in onCreate; startCommand only completes the lifecycle.
     */
    private fun startRelay() = Robolectric.buildService(RelayService::class.java).create().startCommand(0, 1)

    private class Client : WebSocketClient(URI(RelayService.link!!.substringAfter("relay="))) {
        val received = CopyOnWriteArrayList<String>()
        init { assertTrue(connectBlocking()) }
        override fun onOpen(handshake: ServerHandshake) {}
        override fun onMessage(message: String) { received += message }
        override fun onClose(code: Int, reason: String, remote: Boolean) {}
        override fun onError(ex: Exception) {}
    }

    @Test fun relaysToOtherClientsOnlyAndFreesPortWhenDestroyed() {
        val service = startRelay()
        try {
            await { RelayService.link != null }
            val a = Client()
            val b = Client()
            a.send("hello")
            await { b.received.isNotEmpty() }
            b.send("back") // reaches a after anything the relay sent a before it
            await { a.received.isNotEmpty() }
            // Each client got only the other's message, so the sender is left out of its own
            // broadcast.
            assertEquals(listOf("hello"), b.received)
            assertEquals(listOf("back"), a.received)
        } finally { service.destroy() }
        assertNull(RelayService.link)
        // Binding the port again throws if the destroyed service still held it.
        ServerSocket(RelayService.PORT).close()
    }

    @Test fun takenPortShowsErrorScreen() {
        // Holding the port makes the server fail to bind; that error comes with no connection, so
        // lastError is set and link never is.
        ServerSocket(RelayService.PORT).use {
            val service = startRelay()
            try {
                await { RelayService.lastError != null }
                assertNull(RelayService.link)
                val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
                val screen = shadowOf(activity.findViewById<WebView>(R.id.web)!!).lastLoadDataWithBaseURL.data
                assertTrue(screen, screen.contains("The hub couldn't start") && screen.contains(RelayService.lastError!!))
            } finally { service.destroy() }
        }
    }

    @Test fun bootStartsRelayOnlyWithAutoStartOn() {
        val app = RuntimeEnvironment.getApplication()
        for (on in listOf(false, true)) {
            RelayPrefs.setAutoStart(app, on)
            app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
            ShadowLooper.idleMainLooper()
            // With the preference off no service start is recorded; with it on, the boot broadcast
            // starts RelayService.
            assertEquals(if (on) RelayService::class.java.name else null, shadowOf(app).nextStartedService?.component?.className)
        }
    }
}
