/*
 * Runs a local Reactor Netty server on a free port that answers 201 with the X-Track-Id it
 * received, and checks that a client wrapped by logCall sends a track id and logs each call and
 * its status. Logs are captured with logsOf, which waits for two response lines because they may
 * be written after block returns.
 */
package com.custom.lib.toolbox.extensions

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import reactor.core.publisher.Mono
import reactor.netty.http.client.HttpClient
import reactor.netty.http.server.HttpServer
import reactor.util.context.Context
import io.netty.handler.codec.http.HttpResponseStatus

class NettyExtensionsTest {

    // Answers 201 with the X-Track-Id the request came with.
    private val server = HttpServer.create().host("localhost").port(0)
        .handle { request, response -> response.status(HttpResponseStatus.CREATED).sendString(Mono.just(request.requestHeaders()["X-Track-Id"] ?: "")) }
        .bindNow()

    @AfterEach
    fun stop() = server.disposeNow()

    @Test
    fun `logged calls carry a track id and log the call and its status`() {
        val base = "http://localhost:${server.port()}"
        val client = HttpClient.create().baseUrl(base).logCall("users")
        // Pairs the status code with the body, which is the track id the server saw.
        fun call() = client.get().uri("/users/1").responseSingle { response, body -> body.asString().map { response.status().code() to it } }

        val logs = logsOf(arrows = 2) {
            // The track id comes from the Reactor context; measure adds a requestId and an elapsed
            // time to the log lines.
            assertEquals(201 to "t1", call().measure().contextWrite(Context.of("X-Track-Id", "t1")).block())
            val (_, freshId) = call().block()!!
            // Without an id in the context the client sends a freshly generated 20-character
            // alphanumeric one.
            assertTrue(freshId.matches(Regex("[A-Za-z0-9]{20}")), freshId)
        }

        // Captures the measured call's 15-character requestId so its response line can be matched
        // to the same call.
        val measured = Regex(" ---> X-Track-Id: t1, requestId: (\\w{15}), calling users api GET \\Q$base/users/1\\E").find(logs.joinToString("\n"))
        assertTrue(measured != null, logs.toString())
        val requestId = measured!!.groupValues[1]
        assertTrue(logs.any { it.matches(Regex(" <--- X-Track-Id: t1, requestId: $requestId, elapsed in \\d+ms, got status 201 Created while calling users api GET \\Q$base/users/1\\E")) }, logs.toString())
        // The call without measure logs the same request and response without any ids.
        assertTrue(" ---> calling users api GET $base/users/1" in logs, logs.toString())
        assertTrue(" <--- got status 201 Created while calling users api GET $base/users/1" in logs, logs.toString())
    }
}
