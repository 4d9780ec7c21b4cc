package net.torsaria.relay

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.content.ContextCompat
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import java.net.InetSocketAddress

/** The on-device relay: a WebSocket server that hands every text message on to the other clients. */
class RelayService : Service() {
    private var server: WebSocketServer? = null

    override fun onCreate() {
        super.onCreate()
        val title = getString(R.string.relay_running)
        // The channel must exist before startForeground posts a notification to it.
        getSystemService(NotificationManager::class.java)!!
            .createNotificationChannel(NotificationChannel(CHANNEL, title, NotificationManager.IMPORTANCE_LOW))
        startForeground(1, Notification.Builder(this, CHANNEL).setContentTitle(title)
            .setSmallIcon(android.R.drawable.stat_notify_sync).build())
        // Cleared so that an error from an earlier run is not shown for this one.
        lastError = null
        // isReuseAddr must be set before start() so the port can be bound again soon after a
        // previous server closed. start() returns at once and binds on the server's own thread, so
        // link or lastError is set later.
        server = Relay().apply { isReuseAddr = true; start() }
    }

    // Stop the server so the port is free again.
    override fun onDestroy() {
        server?.stop()
        server = null
        link = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    // Listens on all interfaces, so devices on the same network can reach it too.
    private class Relay : WebSocketServer(InetSocketAddress(PORT)) {
        /**
         * This runs only once the socket is listening, so a non-null link means the port is bound.
         * onDestroy clears it.
         */
        override fun onStart() { link = "https://www.relayhub.example/?relay=ws://127.0.0.1:$PORT" }
        override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {}
        override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {}
        /**
         * The sender is left out, so a client never gets its own message back.
         */
        override fun onMessage(conn: WebSocket, message: String) = broadcast(message, connections - conn)
        // A null connection is the server's own failure, e.g. the port is taken.
        override fun onError(conn: WebSocket?, ex: Exception) { if (conn == null) lastError = ex.toString() }
    }

    companion object {
        const val PORT = 8787
        private const val CHANNEL = "relay"
        /**
         * These are volatile because the server thread writes them and the main thread reads them.
         */
        @Volatile var link: String? = null
        @Volatile var lastError: String? = null

        /**
         * A service started this way must call startForeground soon, which onCreate does.
         */
        fun start(ctx: Context) = ContextCompat.startForegroundService(ctx, Intent(ctx, RelayService::class.java))
        fun stop(ctx: Context) = ctx.stopService(Intent(ctx, RelayService::class.java))
    }
}
