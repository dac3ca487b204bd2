/*
 * Extension helpers for Spring WebFlux. They read a request body as JSON and pass it through a
 * reader into an Either of AppErrors or a value, and send empty responses to an error fallback.
 * They also wrap a router so each request's handling time is logged under a tracking id, and strip
 * a URI builder down to a relative form.
 */
package com.custom.lib.toolbox.extensions

import com.custom.lib.toolbox.common.AppErrors
import com.custom.lib.toolbox.json.JsResult
import com.google.common.base.Stopwatch
import io.vavr.control.Either
import io.vavr.control.Try
import io.vavr.kotlin.option
import org.reactivecouchbase.json.JsValue
import org.reactivecouchbase.json.Json
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.core.ParameterizedTypeReference
import org.springframework.web.reactive.function.server.HandlerFunction
import org.springframework.web.reactive.function.server.RouterFunction
import org.springframework.web.reactive.function.server.ServerRequest
import org.springframework.web.reactive.function.server.ServerResponse
import org.springframework.web.util.UriBuilder
import reactor.core.publisher.Mono
import reactor.kotlin.core.publisher.switchIfEmpty
import reactor.kotlin.core.publisher.toMono

/**
 * Text that fails to parse becomes "json.invalid", a missing body becomes "json.empty", and reader
 * failures are turned into AppErrors through fromJsErrors.
 */
fun <T> ServerRequest.readBodyUsing(reader: (JsValue) -> JsResult<T>): Mono<Either<AppErrors, T>> =
        bodyToMono(object : ParameterizedTypeReference<String>() {})
                .map { body ->
                    Try.of { Json.parse(body) }
                            .toEither()
                            .mapLeft { _ -> AppErrors.error("json.invalid") }
                }
                .switchIfEmpty(Either.left<AppErrors, JsValue>(AppErrors.error("json.empty")).toMono())
                .mapEither { js ->
                    reader(js).toEither().mapLeft { errors ->
                        AppErrors.fromJsErrors(errors.asJava())
                    }
                }

fun Mono<ServerResponse>.onErrorOrEmptyResume(fallback: (Throwable) -> Mono<ServerResponse>)
        : Mono<ServerResponse> {
    // Turning an empty result into an error lets the fallback handle both failures and empty
    // streams.
    return switchIfEmpty {
        Mono.error(Exception("got unexpected empty stream while processing the request"))
    }.onErrorResume { e -> fallback(e) }
}

fun RouterFunction<ServerResponse>.mesure(): RouterFunction<ServerResponse> {
    // The local class exists only to name the logger.
    class RouterFunction(val logger: Logger = LoggerFactory.getLogger(RouterFunction::class.java))
    val logger = RouterFunction().logger

    // The id comes from the X-Track-Id header, or from randomString(20) when it is absent, and is
    // also written into the Reactor context under that key.
    val func = { serverRequest: ServerRequest,
                 handler: HandlerFunction<ServerResponse> ->
        val stopWatch = Stopwatch.createStarted()
        val id = serverRequest.headers().header("X-Track-Id").firstOrNull().option().getOrElse { randomString(20) }
        logger.info(" --- start handling http request with X-Track-Id {}", id)

        handler.handle(serverRequest)
                .doOnNext { _ ->
                    val elapsed = stopWatch.stop().elapsed()
                    // This runs only when the handler emits a response, so an empty or failed
                    // handling logs no elapsed time.
                    logger.info(" --- sending response for http request with X-Track-Id {}, elapsed in {}",
                            id,
                            elapsed.toHumanReadable()
                    )
                }
                .contextWrite { content ->
                    content.put("X-Track-Id", id)
                }

    }

    // The filter wraps every route of this router.
    return this.filter(func)
}

fun UriBuilder.toRelative(): UriBuilder {
    // Clearing scheme and host with null and the port with -1 keeps only the path and query.
    return this.scheme(null).host(null).port(-1)
}
