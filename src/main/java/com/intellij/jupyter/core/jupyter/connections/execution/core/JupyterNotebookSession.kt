/*
 * Listens on a Jupyter kernel WebSocket and pairs shell replies with pending requests. The request
 * function stores a deferred in shellReplies under a fresh msg_id, sends the message and then
 * waits for it. onText completes and removes the deferred whose msg_id matches the parent_header
 * of a shell message. webSocket must be assigned before any request is sent.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.google.gson.*
import java.net.http.WebSocket
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration
import kotlinx.coroutines.*
import kotlinx.coroutines.future.await

class JupyterNotebookSession : WebSocket.Listener {
    internal val sessionId = UUID.randomUUID().toString()
    lateinit var webSocket: WebSocket
    var kernelInfo: JsonObject? = null
    internal val shellReplies = ConcurrentHashMap<String, CompletableDeferred<JsonObject>>()
    private val text = StringBuilder()

    /**
     * Frames are buffered until last is true, then parsed and the buffer cleared. request(1) asks
     * the socket for the next frame on every call.
     */
    override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): Nothing? {
        text.append(data)
        if (last) {
            val message = JsonParser.parseString("$text").asJsonObject.also { text.clear() }
            if (message["channel"].asString == "shell") shellReplies.remove(message["parent_header"].asJsonObject["msg_id"].asString)?.complete(message)
        }
        webSocket.request(1)
        return null
    }
}

suspend fun JupyterNotebookSession.sendKernelInfoRequestAndWaitReply(timeout: Duration) = runCatching {
    val msgId = UUID.randomUUID().toString()
    val reply = CompletableDeferred<JsonObject>().also { shellReplies[msgId] = it }
    val header = """{"msg_id":"$msgId","msg_type":"kernel_info_request","session":"$sessionId","username":"","version":"5.3"}"""
    webSocket.sendText("""{"header":$header,"parent_header":{},"metadata":{},"content":{},"channel":"shell"}""", true).await()
    // A send failure or timeout comes back as a failed Result from runCatching instead of being
    // thrown.
    withTimeout(timeout) { reply.await() }["content"].asJsonObject
}
