/*
 * Checks OkHttp client extensions against a MockWebServer: reactive and future-based calls and the
 * headers they add, failure when the server is gone, cancellation when the caller gives up, a
 * logging call tracer, and the Either helpers on CompletionStage. Each test enqueues one response
 * per call it makes, and takeRequest hands the recorded requests back in arrival order. A fresh
 * server belongs to each test instance and is shut down after each test.
 */
package com.custom.lib.toolbox.extensions

import io.vavr.control.Either
import java.io.IOException
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.ExecutionException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import reactor.core.Exceptions

class OkHttpExtensionsTest {

    private val server = MockWebServer()
    private val client = OkHttpClient()

    @AfterEach
    fun stop() = server.shutdown()

    /**
     * Lets a CompletionStage be awaited like a future; get reports a failure as an
     * ExecutionException, which the failure check below relies on.
     */
    private fun <T> CompletionStage<T>.get(): T = toCompletableFuture().get()

    @Test
    fun `calls carry a track id and a fresh request id, and fail when the server can't be reached`() {
        server.enqueue(MockResponse().setResponseCode(201))
        server.enqueue(MockResponse().setResponseCode(202))
        val url = server.url("/users")

        // The reactive call keeps the caller's X-Track-Id, while the async call, given none, must
        // get a generated one.
        val reactive = client.makeReactiveCall(Request.Builder().url(url).header("X-Track-Id", "mine").build()).block()!!
        val async = client.makeAsyncCall(Request.Builder().url(url).build()).get()
        assertEquals(listOf(201, 202), listOf(reactive.code, async.code))

        // The reactive call finished blocking before the async one started, so first is the
        // reactive request and second the async one.
        val first = server.takeRequest()
        val second = server.takeRequest()
        // values lists every X-Track-Id header, so a single element shows the caller's id was kept
        // and not joined by a second one.
        assertEquals(listOf("mine"), first.headers.values("X-Track-Id"))
        assertTrue(second.headers["X-Track-Id"]!!.matches(Regex("[A-Za-z0-9]{20}")))
        // Each call gets its own 15-character request id, so the two must differ.
        assertTrue(first.headers["X-Request-Id"]!!.matches(Regex("[A-Za-z0-9]{15}")))
        assertTrue(first.headers["X-Request-Id"] != second.headers["X-Request-Id"])

        // After shutdown the same url can't be reached, so both kinds of call must fail with an
        // IOException.
        server.shutdown()
        val unreachable = OkHttpClient()
        // block wraps the checked IOException in a RuntimeException, and Exceptions.unwrap gets
        // the original back.
        val reactiveFailure = assertThrows(RuntimeException::class.java) { unreachable.makeReactiveCall(Request.Builder().url(url).build()).block() }
        assertInstanceOf(IOException::class.java, Exceptions.unwrap(reactiveFailure))
        // The future's failure arrives as the cause of the ExecutionException thrown by get.
        val asyncFailure = assertThrows(ExecutionException::class.java) { unreachable.makeAsyncCall(Request.Builder().url(url).build()).get() }
        assertInstanceOf(IOException::class.java, asyncFailure.cause)
    }

    @Test
    fun `a call is cancelled when its caller gives it up`() {
        // NO_RESPONSE leaves each request hanging, one per call made below, so neither call can
        // finish by itself.
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        val request = Request.Builder().url(server.url("/slow")).build()

        // The timeout ends the subscription after 100 ms, and the underlying call is expected to
        // end with it.
        assertThrows(RuntimeException::class.java) { client.makeReactiveCall(request).timeout(Duration.ofMillis(100)).block() }
        // Cancelling the future is expected to cancel the OkHttp call as well.
        client.makeAsyncCall(request).cancel(true)

        // Cancellation completes asynchronously, so the dispatcher is polled for up to 2 s before
        // asserting that no call is still running.
        val deadline = System.currentTimeMillis() + 2000
        while (client.dispatcher.runningCallsCount() > 0 && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertEquals(0, client.dispatcher.runningCallsCount())
    }

    @Test
    fun `the call tracer logs each call with its ids, status and elapsed time`() {
        server.enqueue(MockResponse().setResponseCode(404))
        // The tracer is added on the builder, and the label users appears in every line it logs.
        val traced = OkHttpClient.Builder().withCallTracer("users").build()
        val request = Request.Builder().url(server.url("/users/1")).header("X-Track-Id", "t1").header("X-Request-Id", "r1").build()

        // execute is synchronous, so no wait for response lines is needed; close releases the
        // response body.
        val logs = logsOf { traced.newCall(request).execute().close() }

        val url = server.url("/users/1")
        // Here both ids come from the request's own headers and are separated by a space, unlike
        // the comma used in the Netty log.
        assertTrue(" ---> X-Track-Id: t1 requestId: r1, calling users api GET $url" in logs, logs.toString())
        assertTrue(logs.any { it.matches(Regex(" <--- X-Track-Id: t1 requestId: r1, elapsed in \\d+ms, got status 404 while calling users api GET \\Q$url\\E")) }, logs.toString())
    }

    @Test
    fun `a CompletionStage of Either passes a left on and transforms a right`() {
        val left = Either.left<String, Int>("bad").toCompletionStage()
        val right = Either.right<String, Int>(2).toCompletionStage()
        // Passed wherever the transformer must not run; its Nothing result type lets it fit any
        // transformer type, and calling it fails the test.
        val never: (Any?) -> Nothing = { throw AssertionError("the transformer was called") }

        // The Either variants run only on a right, the Left variants only on a left, and each
        // passes the other side through untouched.
        assertEquals(Either.right<String, Int>(3), right.thenApplyEither { Either.right(it + 1) }.get())
        assertEquals(Either.left<String, Int>("bad"), left.thenApplyEither<String, Int, Int>(never).get())
        assertEquals(Either.right<String, Int>(4), right.thenComposeEither { Either.right<String, Int>(it * 2).toCompletionStage() }.get())
        assertEquals(Either.left<String, Int>("bad"), left.thenComposeEither<String, Int, Int>(never).get())
        // The left bad has length 3, so recovering it by its length gives right 3.
        assertEquals(Either.right<String, Int>(3), left.thenComposeLeftEither { Either.right<String, Int>(it.length).toCompletionStage() }.get())
        assertEquals(Either.right<String, Int>(2), right.thenComposeLeftEither(never).get())
        assertEquals(Either.right<String, Int>(3), left.thenApplyLeftEither { Either.right(it.length) }.get())
        assertEquals(Either.right<String, Int>(2), right.thenApplyLeftEither(never).get())
        // thenApplyRight and thenComposeRight map the right value itself rather than returning an
        // Either.
        assertEquals(Either.right<String, String>("2"), right.thenApplyRight { it.toString() }.get())
        assertEquals(Either.left<String, String>("bad"), left.thenApplyRight<String, Int, String>(never).get())
        assertEquals(Either.right<String, String>("2"), right.thenComposeRight { it.toString().toCompletionStage() }.get())
        assertEquals(Either.left<String, String>("bad"), left.thenComposeRight<String, Int, String>(never).get())

        // The expected list ok then failure means whenSuccess saw only the completed value and
        // whenFailure only the failure.
        val seen = mutableListOf<Any>()
        val failure = IllegalStateException("failed")
        val failed = CompletableFuture.failedFuture<String>(failure)
        "ok".toCompletionStage().whenSuccess { seen += it }
        "ok".toCompletionStage().whenFailure { seen += it }
        failed.whenSuccess { seen += it }
        failed.whenFailure { seen += it }
        assertEquals(listOf("ok", failure), seen)
    }
}
