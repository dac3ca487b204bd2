/*
 * Extension helpers for Reactor `Mono`/`Flux` values that carry vavr `Either` results, plus a few
 * small utilities. In every chaining helper a left skips the transformer and passes on unchanged,
 * rebuilt with the new right type, while a right is unwrapped with `get()`. The collection helpers
 * merge the `AppErrors` of many results into one, and the `rule` helpers turn an `Either` into a
 * validation `Rule`. String, duration and random-text utilities follow.
 */
package com.custom.lib.toolbox.extensions

import com.custom.lib.toolbox.common.AppError
import com.custom.lib.toolbox.common.AppErrors
import com.custom.lib.toolbox.validations.Rule
import io.vavr.Tuple
import io.vavr.Tuple2
import io.vavr.control.Either
import io.vavr.control.Option
import java.time.Duration
import java.util.Random
import kotlin.streams.asSequence
import org.joda.time.format.PeriodFormatterBuilder
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.web.util.UriComponentsBuilder
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono
import reactor.kotlin.core.publisher.toMono

/**
 * Because `T` is reified, the logger is named after the receiver's static type at the call site,
 * and it is looked up again on every access.
 */
inline val <reified T : Any> T.logger: Logger get() = LoggerFactory.getLogger(T::class.java)

fun <T, U> Pair<T, U>.toVavrTuple(): Tuple2<T, U> = Tuple.of(first, second)
fun <T, U> Tuple2<T, U>.toPair(): Pair<T, U> = Pair(_1(), _2())

/**
 * Delegates to `Either.flatMap`, so the transformer may turn a right into a left.
 */
fun <Err, T, R> Mono<out Either<Err, out T>>.mapEither(transformer: (T) -> Either<Err, R>): Mono<Either<Err, R>> =
    this.map { e -> e.flatMap(transformer) }

fun <Err, T, R> Mono<out Either<Err, out T>>.mapRight(transformer: (T) -> R): Mono<Either<Err, R>> =
    this.map { e ->
        when (e.isLeft) {
            // The left is rebuilt only to change the right type parameter to `R`; the transformer
            // is not called.
            true -> Either.left<Err, R>(e.left)
            else -> Either.right<Err, R>(transformer(e.get()))
        }
    }

fun <Err, T, R> Mono<out Either<Err, out T>>.flatMapRight(transformer: (T) -> Mono<R>): Mono<Either<Err, R>> =
    this.flatMap { e ->
        when (e.isLeft) {
            true -> Mono.just(Either.left<Err, R>(e.left))
            else -> transformer(e.get()).map { Either.right<Err, R>(it) }
        }
    }

/**
 * This recovers from a failure: only a left reaches the transformer, whose `Mono` may hold either
 * a right or a new left.
 */
fun <Err, T> Mono<out Either<Err, out T>>.flatMapLeftEither(transformer: (Err) -> Mono<Either<Err, T>>): Mono<Either<Err, T>> =
    this.flatMap { e -> if (e.isRight) Mono.just(Either.right<Err, T>(e.get())) else transformer(e.left) }

/**
 * This overload ignores the error value and replaces every left with whatever the supplier
 * returns.
 */
fun <Err, T> Mono<out Either<Err, out T>>.mapLeftEither(transformer: () -> Either<Err, T>): Mono<Either<Err, T>> =
    this.map { e -> if (e.isRight) Either.right<Err, T>(e.get()) else transformer() }

fun <Err, T> Mono<out Either<Err, out T>>.mapLeftEither(transformer: (Err) -> Either<Err, T>): Mono<Either<Err, T>> =
    this.map { e -> if (e.isRight) Either.right<Err, T>(e.get()) else transformer(e.left) }

fun <Err, T, R> Mono<out Either<Err, out T>>.flatMapEither(transformer: (T) -> Mono<Either<Err, R>>): Mono<Either<Err, R>> =
    this.flatMap { e ->
        when (e.isLeft) {
            true -> Mono.just(Either.left<Err, R>(e.left))
            else -> transformer(e.get())
        }
    }

fun <Err, T, R> Mono<out Either<Err, out T>>.fold(
    leftMapper: (Err) -> R,
    rightMapper: (T) -> R
): Mono<R> = this.map { e -> e.fold({ leftMapper(it) }, { rightMapper(it) }) }

/**
 * A left gives a one-element `Flux`; a right expands to one right for each element the
 * transformer's `Flux` emits.
 */
fun <Err, T, R> Mono<out Either<Err, out T>>.flatMapManyRight(
    transformer: (T) -> Flux<R>
): Flux<Either<Err, R>> = this.flatMapMany { e ->
    when {
        e.isLeft -> Mono.just(Either.left<Err, R>(e.left))
        else -> transformer(e.get()).map { Either.right<Err, R>(it) }
    }
}

/**
 * `concurrency` caps how many transformer `Mono`s are subscribed at once, and results are emitted
 * as they complete, so output order may differ from input order.
 */
fun <Err, T, R> Flux<out Either<Err, out T>>.flatMapEither(
    concurrency: Int,
    transformer: (T) -> Mono<Either<Err, R>>
): Flux<Either<Err, R>> = this.flatMap(
    { e -> when (e.isLeft) {
        true -> Mono.just(Either.left<Err,R>(e.left))
        else -> transformer(e.get())
    } },
    concurrency
)

fun <Err, T, R> Flux<out Either<Err, out T>>.flatMapEither(
    transformer: (T) -> Mono<Either<Err, R>>
): Flux<Either<Err, R>> = this.flatMap { e ->
    when (e.isLeft) {
        true -> Mono.just(Either.left<Err, R>(e.left))
        else -> transformer(e.get())
    }
}

/**
 * Each left is replaced by a new call to the transformer, and its error is discarded.
 */
fun <Err, T> Flux<out Either<Err, out T>>.flatMapLeftEither(
    transformer: () -> Mono<Either<Err, T>>
): Flux<Either<Err, T>> = this.flatMap { e -> if (e.isRight) Mono.just(Either.right<Err, T>(e.get())) else transformer() }

/**
 * `Mono.zip` hands back an `Array<Any?>`, so the cast to `T` is unchecked; if any source completes
 * empty, the zipped result is empty too.
 */
fun <T> monoTypedZip(monoList: Iterable<Mono<T>>): Mono<List<T>> = Mono.zip(monoList) { data ->
    data.map { item -> item as T }
}

fun <T> T.list(): List<T> = listOf(this)

/**
 * `orElseRun` calls the consumer only for a left, and the element is re-emitted unchanged.
 */
fun <Err, T> Mono<out Either<Err, out T>>.doOnLeft(consumer: (Err) -> Unit): Mono<out Either<Err, out T>> =
    this.doOnNext { either -> either.orElseRun(consumer) }

/**
 * The original left is emitted only after the consumer's `Mono` produces a value.
 */
fun <Err, T> Mono<out Either<Err, out T>>.doOnLeftR(consumer: (Err) -> Mono<Unit>): Mono<Either<Err, T>> =
    this.flatMap { either ->
        if (either.isLeft) consumer(either.left).map { Either.left<Err, T>(either.left) }
        else Either.right<Err, T>(either.get()).toMono()
    }

/**
 * Fixes the error type to `AppErrors`, so `Either` type arguments need not be spelled out.
 */
fun <T> T.right(): Either<AppErrors, T> = Either.right<AppErrors, T>(this)

/**
 * All errors inside `AppErrors` are spread into `Rule.invalid`; a right's value is dropped.
 */
fun <T> Either<AppErrors, T>.rule(): Rule<AppError> = this.fold(
    { error -> Rule.invalid(*error.errors.toTypedArray()) },
    { Rule.valid() }
)

fun <T> Mono<Either<AppErrors, T>>.rule(): Mono<Rule<AppError>> = this.map {
    it.fold(
        { error -> Rule.invalid(*error.errors.toTypedArray()) },
        { Rule.valid() }
    )
}

// Waits for all monos, then collects every left error into one AppErrors or returns all right values.
fun <T> Iterable<Mono<Either<AppErrors, T>>>.zipEither(): Mono<Either<AppErrors, List<T>>> =
    (if (none()) Mono.just(emptyList()) else Mono.zip(this) { it.asList() as List<Either<AppErrors, T>> })
        .map { list ->
            Either
                .sequence(list)
                .mapLeft { seq -> AppErrors.errors(seq.map { it.errors }.flatten()) }
                .map { it.asJava() }
        }

/**
 * vavr `sequenceRight` stops at the first left. For [right 1, left(e1), left(e2, e3)] this gives
 * left(e1), whereas `sequenceEither` below gives a single `AppErrors` holding [e1, e2, e3].
 */
fun <T> Iterable<Either<AppErrors, T>>.sequenceRight(): Either<AppErrors, MutableList<T>> =
    Either.sequenceRight<AppErrors, T>(this).map { it.asJava() }

fun <T> Iterable<Either<AppErrors, T>>.sequenceEither(): Either<AppErrors, MutableList<T>> =
    Either.sequence<AppErrors, T>(this)
        .map { it.asJava() }
        .mapLeft { list -> AppErrors(list.asJava().map { it.errors }.flatten()) }

/**
 * Only the empty string gives `None`; whitespace-only text passes.
 */
fun String.ensureNotEmpty(): Option<String> = Option.`when`(this.isNotEmpty(), this)
/**
 * The regex is compiled on every call, and `matches` requires the whole string to be 8-4-4-4-12
 * hex digits of either case; version bits are not checked.
 */
fun String.isUUID () : Boolean = "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}".toRegex().matches(this)
/**
 * `fromHttpUrl` accepts only http or https URLs. Only the path is cleared, so scheme, host, port
 * and query remain.
 */
fun String.asPathLessUri(): String = UriComponentsBuilder
    .fromHttpUrl(this)
    .replacePath(null)
    .toUriString()

fun Duration.toHumanReadable(): String {
    val formatter = PeriodFormatterBuilder()
            .appendDays().appendSuffix("d")
            .appendHours().appendSuffix("h")
            .appendMinutes().appendSuffix("m")
            .appendSeconds().appendSuffix("s")
            .appendMillis().appendSuffix("ms")
            .toFormatter()

    // Joda's `Duration.toPeriod` fills only precise fields (hours down to millis), so days never
    // appear. For example, 90061001 ms prints as 25h1m1s1ms, zero fields are skipped, and a zero
    // duration prints as 0ms.
    return formatter.print(org.joda.time.Duration.millis(this.toMillis()).toPeriod())
}

/**
 * Each call creates a fresh `Random`, and each of the `length` characters is drawn uniformly from
 * the 62 letters and digits. A length of 0 yields an empty string, and a negative length makes
 * `ints` throw.
 */
fun randomString(length : Int) : String {
    val source = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

    return Random()
        .ints(length.toLong(), 0, source.length)
        .asSequence()
        .map(source::get)
        .joinToString("")
}

/**
 * Draws from 16 lowercase hex digits, so `length` counts characters, not bytes.
 */
fun randomHexString(length : Int) : String {
    val source = "0123456789abcdef"

    return Random()
        .ints(length.toLong(), 0, source.length)
        .asSequence()
        .map(source::get)
        .joinToString("")
}
