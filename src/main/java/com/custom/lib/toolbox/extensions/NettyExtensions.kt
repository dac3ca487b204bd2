/*
 * Logs Reactor Netty client calls and, when asked, times them. measure stores a random
 * 15-character request id and an unstarted Guava Stopwatch as a pair under the Reactor context key
 * "metrics". logCall reads that pair and an optional "X-Track-Id" from each request's context. It
 * starts the stopwatch once the request is sent and stops it after a successful response.
 */
package com.custom.lib.toolbox.extensions

import com.google.common.base.Stopwatch
import org.slf4j.LoggerFactory
import reactor.core.publisher.Mono
import reactor.netty.http.client.HttpClient

/**
 * contextWrite only reaches operators upstream of it, so measure must come after the HttpClient
 * request in the chain for logCall to see the pair.
 */
fun <T> Mono<T>.measure(): Mono<T> =
    contextWrite { it.put("metrics", randomString(15) to Stopwatch.createUnstarted()) }

fun HttpClient.logCall(downstream: String = ""): HttpClient {
    val logger = LoggerFactory.getLogger(this::class.java)
    val configuration = configuration()
    return doOnRequest { request, _ ->
        val ctx = request.currentContextView()
        // A caller's track id from the context is reused; otherwise a new 20-character id goes out
        // as the header.
        val trackId = ctx.getOrEmpty<String>("X-Track-Id").orElseGet { randomString(20) }
        request.addHeader("X-Track-Id", trackId)
    }.doAfterRequest { request, _ ->
        val ctx = request.currentContextView()
        // This reads the context, not the header set in doOnRequest, so a generated track id is
        // not logged and the line starts with a bare "--->".
        val trackTrace = ctx.getOrEmpty<String>("X-Track-Id").map { "---> X-Track-Id: $it," }.orElseGet { "--->" }

        if (ctx.hasKey("metrics")) {
            val (requestId, stopWatch) = ctx.get<Pair<String, Stopwatch>>("metrics")
            // A Guava Stopwatch throws if start() is called while it is running, so one measured
            // pair cannot serve two requests at the same time.
            stopWatch.start()
            logger.info(
                " {} requestId: {}, calling {} api {} {}{}",
                trackTrace,
                requestId,
                downstream,
                request.method().name(),
                configuration.baseUrl()?.asPathLessUri(),
                request.uri()
            )
        } else {
            logger.info(
                " {} calling {} api {} {}{}",
                trackTrace,
                downstream,
                request.method().name(),
                configuration.baseUrl()?.asPathLessUri(),
                request.uri()
            )
        }
    }.doAfterResponseSuccess { t, _ ->
        val ctx = t.currentContextView()

        val trackTrace = ctx.getOrEmpty<String>("X-Track-Id").map { "<--- X-Track-Id: $it," }.orElseGet { "<---" }

        if (ctx.hasKey("metrics")) {
            val (requestId, stopWatch) = ctx.get<Pair<String, Stopwatch>>("metrics")
            // stop() returns the same Stopwatch, so elapsed() is the time from request sent to
            // successful response; no line with a duration is logged for a failed response.
            val duration = stopWatch.stop().elapsed()
            val time = duration.toHumanReadable()
            logger.info(
                " {} requestId: {}, elapsed in {}, got status {} while calling {} api {} {}{}",
                trackTrace,
                requestId,
                time,
                t.status(),
                downstream,
                t.method().name(),
                configuration.baseUrl()?.asPathLessUri(),
                t.uri()
            )
        } else {
            logger.info(
                " {} got status {} while calling {} api {} {}{}",
                trackTrace,
                t.status(),
                downstream,
                t.method().name(),
                configuration.baseUrl()?.asPathLessUri(),
                t.uri()
            )
        }
    }
}
