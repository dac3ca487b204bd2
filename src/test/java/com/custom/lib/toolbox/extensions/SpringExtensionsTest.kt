/*
 * Serves a Spring WebFlux router on a local Reactor Netty server and checks readBodyUsing, the
 * mesure wrapper, onErrorOrEmptyResume and toRelative. The POST route reads a person with a reader
 * built from two fields and answers either the joined text or the errors as path:message pairs, so
 * each failure kind can be compared as a plain string. The GET route echoes the track id found in
 * the Reactor context, which the test expects mesure to have put there.
 */
package com.custom.lib.toolbox.extensions

import com.custom.lib.toolbox.json._int
import com.custom.lib.toolbox.json._string
import com.custom.lib.toolbox.json.and
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.http.HttpStatus
import org.springframework.http.server.reactive.ReactorHttpHandlerAdapter
import org.springframework.web.reactive.function.server.RouterFunctions
import org.springframework.web.reactive.function.server.ServerResponse
import org.springframework.web.util.UriComponentsBuilder
import reactor.core.publisher.Mono
import reactor.netty.ByteBufFlux
import reactor.netty.http.client.HttpClient
import reactor.netty.http.server.HttpServer

class SpringExtensionsTest {

    /**
     * Both field readers must succeed before the function runs, so Ada and 36 give Ada is 36.
     */
    private val person = _string("name").and(_int("age")) { name, age -> "$name is $age" }

    private val router = RouterFunctions.route()
        .POST("/people") { request ->
            request.readBodyUsing(person).flatMap { either ->
                ServerResponse.ok().bodyValue(either.fold({ it.errors.joinToString { e -> "${e.path}:${e.message}" } }, { it }))
            }
        }
        .GET("/track") { Mono.deferContextual { ctx -> ServerResponse.ok().bodyValue(ctx.get<String>("X-Track-Id")) } }
        .build()
        .mesure()

    private val server = HttpServer.create().host("localhost").port(0)
        .handle(ReactorHttpHandlerAdapter(RouterFunctions.toHttpHandler(router)))
        .bindNow()

    private val client = HttpClient.create().baseUrl("http://localhost:${server.port()}")

    @AfterEach
    fun stop() = server.disposeNow()

    /**
     * A null body sends no content at all, which readBodyUsing reports as json.empty.
     */
    private fun post(body: String?): String? =
        client.post().uri("/people").send(if (body == null) Mono.empty() else ByteBufFlux.fromString(Mono.just(body)))
            .responseContent().aggregate().asString().block()

    @Test
    fun `a request body is read with a reader`() {
        assertEquals("Ada is 36", post("""{"name": "Ada", "age": 36}"""))
        // A missing field is reported under its own name, while JSON that can't be parsed gets an
        // empty path.
        assertEquals("age:path.not.found", post("""{"name": "Ada"}"""))
        assertEquals(":json.invalid", post("""{"name": """))
        assertEquals(":json.empty", post(null))
    }

    @Test
    fun `a measured router logs each request and hands its track id to the handler`() {
        // Adds the header only when an id is given, so a null id exercises the generated one.
        fun track(id: String?) = client.headers { if (id != null) it.add("X-Track-Id", id) }
            .get().uri("/track").responseContent().aggregate().asString().block()!!

        lateinit var fresh: String
        val logs = logsOf {
            assertEquals("t1", track("t1"))
            fresh = track(null)
        }

        // Without the header the router generates a 20-character alphanumeric id and hands it to
        // the handler.
        assertTrue(fresh.matches(Regex("[A-Za-z0-9]{20}")), fresh)
        // Both requests must log a start line and a response line with the elapsed time.
        for (id in listOf("t1", fresh)) {
            assertTrue(" --- start handling http request with X-Track-Id $id" in logs, logs.toString())
            assertTrue(logs.any { it.matches(Regex(" --- sending response for http request with X-Track-Id $id, elapsed in \\d+ms")) }, logs.toString())
        }
    }

    @Test
    fun `a failed or empty response goes to the fallback`() {
        // Builds a 503 response that records the error's message in a header, showing which
        // failure reached the fallback.
        val fallback = { e: Throwable -> ServerResponse.status(HttpStatus.SERVICE_UNAVAILABLE).header("reason", e.message).build() }

        val failed = Mono.error<ServerResponse>(IllegalStateException("boom")).onErrorOrEmptyResume(fallback).block()!!
        assertEquals(listOf("boom"), failed.headers()["reason"])
        // An empty Mono also goes to the fallback; the error it receives is not checked here.
        val empty = Mono.empty<ServerResponse>().onErrorOrEmptyResume(fallback).block()!!
        assertEquals(HttpStatus.SERVICE_UNAVAILABLE, empty.statusCode())
        // A response that is already present passes through with its own status.
        assertEquals(HttpStatus.OK, ServerResponse.ok().build().onErrorOrEmptyResume(fallback).block()!!.statusCode())
    }

    @Test
    fun `a relative uri drops scheme and host`() {
        // toRelative keeps the path and query but drops the scheme and host.
        assertEquals("/a/b?q=1", UriComponentsBuilder.fromUriString("https://host/a/b?q=1").toRelative().build().toString())
    }
}
