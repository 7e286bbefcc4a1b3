/*
 * Sends the client's location and API calls over one shared OkHttp WebSocket, and only when
 * WEBSOCKET_PRIMARY is set. connect() needs a session token, and onOpen then sets isConnected and
 * sends a hello. requestRaw sends a client:api envelope under a fresh request_id and waits on a
 * deferred in pending, which onMessage completes when the answer arrives. After a failure or a
 * close, the listener reconnects five seconds later. Callbacks from a socket that is no longer the
 * current one are ignored.
 */
package co.bradetra.client.realtime

import android.content.Context
import co.bradetra.client.BuildConfig
import co.bradetra.client.data.api.ApiResponse
import co.bradetra.client.data.local.SessionManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

object ClientWebSocketClient {
    /**
     * A read timeout of 0 turns the read timeout off, so an idle socket is not dropped while it
     * waits for messages; the 20-second pings check that the link is still alive.
     */
    private val client = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .build()

    /**
     * This is public because the public inline requestApi reads it. Unknown fields are skipped,
     * and coerceInputValues lets defaults replace nulls or unknown enum values.
     */
    val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        isLenient = true
    }

    private var socket: WebSocket? = null
    @Volatile var isConnected = false
        private set
    /**
     * Blocks a second connect while a handshake is under way. onOpen, onFailure, onClosed or
     * disconnect clears it.
     */
    private var connecting = false
    // Open API requests keyed by request_id, completed when the matching api:response arrives.
    private val pending = ConcurrentHashMap<String, CompletableDeferred<String>>()

    @Synchronized
    fun connect(context: Context) {
        if (!BuildConfig.WEBSOCKET_PRIMARY || isConnected || connecting) return
        val appContext = context.applicationContext
        val token = SessionManager(appContext).getToken()
        // With no token there is no socket, and so no reconnect loop either.
        if (token.isNullOrBlank()) return
        connecting = true
        val request = Request.Builder()
            .url(System.getProperty("bradetra.websocketUrl", BuildConfig.WEBSOCKET_URL))
            .header("Authorization", "Bearer $token")
            .header("X-BradeTra-App", "klijent")
            .build()
        // socket is assigned while the lock is held. Callbacks call the synchronized isReplaced,
        // so they wait until this assignment is done.
        socket = client.newWebSocket(request, listener(appContext))
    }

    @Synchronized
    fun disconnect() {
        connecting = false
        isConnected = false
        // Waiters fail, so requestRaw's runCatching turns their await into null.
        pending.values.forEach { it.completeExceptionally(IllegalStateException("WebSocket je zatvoren.")) }
        pending.clear()
        // Once socket is null, this socket's own onClosed is seen as replaced and starts no
        // reconnect.
        socket?.close(1000, "client disconnect")
        socket = null
    }

    /**
     * Returns false when not connected or when OkHttp refuses the frame. org.json drops a key that
     * is put with null, so missing coordinates are left out.
     */
    fun sendLocation(lat: Double?, lng: Double?, accuracy: Double? = null): Boolean {
        if (!BuildConfig.WEBSOCKET_PRIMARY || !isConnected) return false
        val data = JSONObject()
            .put("lat", lat)
            .put("lng", lng)
            .put("accuracy", accuracy)
        return socket?.send(
            JSONObject()
                .put("type", "client:location")
                .put("data", data)
                .toString()
        ) == true
    }

    /**
     * A null result means no usable answer came over the socket: not connected, timed out,
     * undecodable, or a proxy failure. reified keeps T for decoding.
     */
    suspend inline fun <reified T> requestApi(
        path: String,
        method: String = "POST",
        bodyJson: String? = null,
        timeoutMs: Long = 8000L
    ): ApiResponse<T>? {
        if (!BuildConfig.WEBSOCKET_PRIMARY || !isConnected) return null
        return requestRaw(path, method, bodyJson, timeoutMs)?.let { raw ->
            runCatching { json.decodeFromString<ApiResponse<T>>(raw) }
                .getOrNull()
                ?.takeUnless { it.isWebSocketProxyFailure() }
        }
    }

    suspend fun requestRaw(
        path: String,
        method: String = "POST",
        bodyJson: String? = null,
        timeoutMs: Long = 8000L
    ): String? = withContext(Dispatchers.IO) {
        if (!BuildConfig.WEBSOCKET_PRIMARY || !isConnected) return@withContext null
        val requestId = UUID.randomUUID().toString()
        val deferred = CompletableDeferred<String>()
        // The entry is registered before sending, so a fast answer still finds it.
        pending[requestId] = deferred
        val envelope = JSONObject()
            .put("type", "client:api")
            .put("request_id", requestId)
            .put("path", path)
            .put("method", method.uppercase())
        // The body is nested as a JSON object, not as a string.
        if (!bodyJson.isNullOrBlank()) envelope.put("body", JSONObject(bodyJson))
        val ws = socket ?: run {
            pending.remove(requestId)
            return@withContext null
        }
        if (!ws.send(envelope.toString())) {
            pending.remove(requestId)
            return@withContext null
        }
        // A socket that fails or is closed while the answer is awaited ends the request in null too.
        withTimeoutOrNull(timeoutMs) { runCatching { deferred.await() }.getOrNull() }.also { pending.remove(requestId) }
    }

    private fun listener(context: Context) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // A stale socket opening late must not mark the client connected.
            if (isReplaced(webSocket)) return
            connecting = false
            isConnected = true
            webSocket.send(JSONObject()
                .put("type", "client:hello")
                .put("role", "klijent")
                .put("app", "klijent")
                .toString())
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val packet = runCatching { JSONObject(text) }.getOrNull() ?: return
            if (packet.optString("type") != "api:response") return
            val requestId = packet.optString("request_id")
            // The response may be an object, which is serialized again, or a plain string. If its
            // request_id has already timed out or been removed, remove returns null and the answer
            // is dropped.
            val payload = packet.optJSONObject("response")?.toString() ?: packet.optString("response")
            pending.remove(requestId)?.complete(payload)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (isReplaced(webSocket)) return
            connecting = false
            isConnected = false
            socket = null
            // Each waiter gets the socket error, which requestRaw turns into null.
            pending.values.forEach { it.completeExceptionally(t) }
            pending.clear()
            reconnectLater(context)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            if (isReplaced(webSocket)) return
            connecting = false
            isConnected = false
            socket = null
            reconnectLater(context)
        }
    }

    // A socket that disconnect() or a newer connect() has replaced changes nothing.
    @Synchronized
    private fun isReplaced(webSocket: WebSocket) = webSocket !== socket

    /**
     * connect does nothing when a connection already exists, a handshake is running or there is no
     * token, so after clear() the retries stop.
     */
    private fun reconnectLater(context: Context) {
        if (!BuildConfig.WEBSOCKET_PRIMARY) return
        Thread {
            Thread.sleep(5_000)
            connect(context)
        }.start()
    }

    /**
     * A success never counts. A failure whose lowercased message contains one of these phrases is
     * treated by requestApi as no answer.
     */
    fun <T> ApiResponse<T>.isWebSocketProxyFailure(): Boolean {
        if (success) return false
        val message = message.lowercase()
        return message.contains("websocket api proxy") ||
            message.contains("api nije vratio validan json") ||
            message.contains("invalid json") ||
            message.contains("service unavailable")
    }
}
