/*
 * Holds helpers for chaining CompletionStage values that carry vavr Either results, plus OkHttp
 * client helpers. Each Either combinator runs its transformer on one side only and passes the
 * other side through, mapped or as an already completed stage. makeReactiveCall and makeAsyncCall
 * add "X-Track-Id" when absent and a new "X-Request-Id". They enqueue the call and bridge OkHttp's
 * callback to a CompletableFuture. The withCallTracer interceptor logs those two headers, which
 * are present only when the request went through these helpers or set them itself.
 */
package com.custom.lib.toolbox.extensions

import io.vavr.control.Either
import java.io.IOException
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.slf4j.LoggerFactory
import reactor.core.publisher.Mono
import reactor.kotlin.core.publisher.toMono

/**
 * fn runs only for a non-null value, so a stage that completed with null or an error is skipped;
 * the returned stage keeps the original outcome.
 */
fun <X : CompletionStage<T>, T> X.whenSuccess(
    fn: (T) -> Unit
): CompletionStage<T> = whenComplete { value, _ -> if (value != null) fn(value) }

fun <T> CompletionStage<T>.whenFailure(
    fn: (Throwable) -> Unit
): CompletionStage<T> = whenComplete { _, maybeError -> if (maybeError != null) fn(maybeError) }

inline fun <T> T.toCompletionStage(): CompletionStage<T> = CompletableFuture.completedFuture(this)

/**
 * flatMap leaves a Left untouched, so transformer only sees Right values, and a Left it returns
 * replaces the Right.
 */
fun <Err, T, R> CompletionStage<Either<Err, T>>.thenApplyEither(
    transformer: (T) -> Either<Err, R>
): CompletionStage<Either<Err, R>> = thenApply { it.flatMap(transformer) }

fun <Err, T, R> CompletionStage<Either<Err, T>>.thenComposeEither(
    transformer: (T) -> CompletionStage<Either<Err, R>>
): CompletionStage<Either<Err, R>> = thenCompose {
    if (it.isLeft) {
        Either.left<Err, R>(it.left).toCompletionStage()
    } else {
        transformer(it.get())
    }
}

/**
 * This is the recovery path: a Right is rebuilt around its value, while a Left goes to
 * transformer, which may answer with a Right to recover or a new Left.
 */
fun <Err, T> CompletionStage<out Either<Err, out T>>.thenComposeLeftEither(
    transformer: (Err) -> CompletionStage<Either<Err, T>>
): CompletionStage<Either<Err, T>> = thenCompose {
    if (it.isRight) {
        Either.right<Err, T>(it.get()).toCompletionStage()
    } else {
        transformer(it.left)
    }
}

fun <Err, T> CompletionStage<out Either<Err, out T>>.thenApplyLeftEither(
    transformer: (Err) -> Either<Err, T>
): CompletionStage<Either<Err, T>> = thenApply {
    if (it.isRight) Either.right(it.get()) else transformer(it.left)
}

fun <Err, T, R> CompletionStage<Either<Err, T>>.thenApplyRight(
    transformer: (T) -> R
): CompletionStage<Either<Err, R>> = thenApply {
    if (it.isLeft) Either.left<Err, R>(it.left) else Either.right<Err, R>(transformer(it.get()))
}

/**
 * For example, Right(3) with a transformer returning a stage of "3" gives Right("3"), while
 * Left(e) skips transformer and gives an already completed Left(e).
 */
fun <Err, T, R> CompletionStage<Either<Err, T>>.thenComposeRight(
    transformer: (T) -> CompletionStage<R>
): CompletionStage<Either<Err, R>> = thenCompose {
    if (it.isLeft) {
        Either.left<Err, R>(it.left).toCompletionStage()
    } else {
        transformer(it.get()).thenApply { value -> Either.right<Err, R>(value) }
    }
}

fun OkHttpClient.Builder.withCallTracer(
    downstream: String = ""
): OkHttpClient.Builder {
    val logger = LoggerFactory.getLogger(this::class.java)
    return addInterceptor(object : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            logger.info(
                " ---> X-Track-Id: {} requestId: {}, calling {} api {} {}",
                request.headers["X-Track-Id"],
                request.headers["X-Request-Id"],
                downstream,
                request.method,
                request.url
            )
            // Wall-clock milliseconds taken around chain.proceed only, so reading the response
            // body later is not counted.
            val startMs = System.currentTimeMillis()
            val response: Response = try {
                chain.proceed(request)
            } catch (e: Exception) {
                // The failure is logged and rethrown unchanged, so the caller still gets the
                // original exception and no response line is logged.
                logger.error(" <-- HTTP FAILED: $e")
                throw e
            }
            val endMs = System.currentTimeMillis()
            val tookMs = endMs - startMs
            val duration = Duration.ofMillis(tookMs)
            logger.info(
                " <--- X-Track-Id: {} requestId: {}, elapsed in {}, got status {} while calling {} api {} {}",
                request.headers["X-Track-Id"],
                request.headers["X-Request-Id"],
                duration.toHumanReadable(),
                response.code,
                downstream,
                response.request.method,
                response.request.url
            )
            return response
        }
    })
}

fun OkHttpClient.makeReactiveCall(request: Request): Mono<Response> {
    // A caller's X-Track-Id is kept, and X-Request-Id is appended with a new 15-character value on
    // each call.
    val call = this
        .newCall(
            request.newBuilder()
                .addHeaderIfAbsent("X-Track-Id", randomString(20))
                .addHeader("X-Request-Id", randomString(15))
                .build()
        )
    val cptStage = CompletableFuture<Response>()
    // The call is enqueued at once, not on subscription, so the request runs even if the Mono is
    // never subscribed, and every subscriber shares this one future.
    call.enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            cptStage.completeExceptionally(e)
        }

        override fun onResponse(call: Call, response: Response) {
            // complete returns false when the future was already completed, for example cancelled
            // by the caller, so the unused response is closed to release its connection.
            if (!cptStage.complete(response)) response.close()
        }
    })
    // Any exceptional completion, including cancel() on the future, cancels the OkHttp call.
    cptStage.whenComplete { _, error -> if (error != null) call.cancel() }
    return cptStage.toMono()
}

fun OkHttpClient.makeAsyncCall(request: Request): CompletableFuture<Response> {
    val call = this
        .newCall(
            request.newBuilder()
                .addHeaderIfAbsent("X-Track-Id", randomString(20))
                .addHeader("X-Request-Id", randomString(15))
                .build()
        )
    val cptStage = CompletableFuture<Response>()
    call.enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            cptStage.completeExceptionally(e)
        }

        override fun onResponse(call: Call, response: Response) {
            if (!cptStage.complete(response)) response.close()
        }
    })
    cptStage.whenComplete { _, error -> if (error != null) call.cancel() }
    // The caller gets the future itself, so cancelling it or completing it exceptionally cancels
    // the call.
    return cptStage
}

fun Request.Builder.addHeaderIfAbsent(name: String, value: String): Request.Builder {
    // build() makes a whole Request just to read its headers, so the builder must already have a
    // URL or OkHttp throws; header() is reached only when the name has no value yet.
    return if (this.build().headers(name).isEmpty()) this.header(name, value) else this
}
