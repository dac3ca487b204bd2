package com.custom.lib.toolbox.json

import io.vavr.collection.List
import io.vavr.collection.Seq
import io.vavr.control.Either

/**
 * The result of reading a JSON value: a success holding the value, or an error holding the errors
 * met on the way, each with the path where it was met.
 */
sealed class JsResult<out T> {

    abstract val errors: Seq<Error>

    val isSuccess: Boolean get() = this is Success
    val isError: Boolean get() = this is Failure

    abstract fun get(): T

    fun <R> flatMap(func: (T) -> JsResult<R>): JsResult<R> = when (this) {
        is Success -> func(value)
        is Failure -> this
    }

    fun <R> map(func: (T) -> R): JsResult<R> = flatMap { success(func(it)) }

    fun mapError(func: (Seq<Error>) -> Seq<Error>): JsResult<T> = if (isError) error(func(errors)) else this

    fun toEither(): Either<Seq<Error>, @UnsafeVariance T> = if (isError) Either.left(errors) else Either.right(get())

    private class Success<T>(val value: T) : JsResult<T>() {
        override val errors: Seq<Error> = List.empty()
        override fun get(): T = value
    }

    private class Failure(override val errors: Seq<Error>) : JsResult<Nothing>() {
        override fun get(): Nothing = throw NoSuchElementException("no value in a failed JsResult: $errors")
    }

    data class Error(val path: String, val message: String, val args: kotlin.collections.List<Any?>) {

        /** Puts the prefix in front of this error's path: a.b for a field, items[0] for an element. */
        fun repath(prefix: String): Error = copy(
            path = if (path.isEmpty() || path.startsWith("[")) prefix + path else "$prefix.$path"
        )

        companion object {
            fun error(message: String): Error = Error("", message, emptyList())

            fun error(path: String, message: String): Error = Error(path, message, emptyList())

            fun error(message: String, vararg args: Any?): Error = Error("", message, args.toList())
        }
    }

    companion object {
        fun <T> success(value: T): JsResult<T> = Success(value)

        fun error(error: Error): JsResult<Nothing> = Failure(List.of(error))

        fun error(errors: Seq<Error>): JsResult<Nothing> = Failure(errors)

        fun error(errors: Array<Error>): JsResult<Nothing> = Failure(List.of(*errors))
    }
}

/** Appends this element's value to the values read so far, or gathers its errors after theirs. */
fun <T> JsResult<T>.combineMany(previous: JsResult<List<T>>): JsResult<List<T>> = when {
    isSuccess && previous.isSuccess -> JsResult.success(previous.get().append(get()))
    isError && previous.isError -> JsResult.error(previous.errors.appendAll(errors))
    isError -> JsResult.error(errors)
    else -> previous
}
