/*
 * Builds JSON readers, which are functions from JsValue to JsResult, and combines them with the
 * extension functions and, map, flatMap and flatMapResult. A reader does nothing until its
 * returned function is invoked on a JsValue. Field readers look up a path, treat a missing key,
 * JsNull and JsUndefined alike, and prefix a nested reader's errors with the path through repath.
 * List readers skip null and undefined elements, repath each element's errors with its original
 * index, and fold the element results through combineMany. Scalar readers check the JSON type and
 * report keys such as "number.expected", "array.expected" or "pattern.invalid".
 */
package com.custom.lib.toolbox.json

import io.vavr.collection.List
import io.vavr.collection.Set
import io.vavr.control.Option
import io.vavr.control.Try
import io.vavr.kotlin.component1
import io.vavr.kotlin.option
import java.math.BigDecimal
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.reactivecouchbase.json.JsArray
import org.reactivecouchbase.json.JsNull
import org.reactivecouchbase.json.JsNumber
import org.reactivecouchbase.json.JsObject
import org.reactivecouchbase.json.JsString
import org.reactivecouchbase.json.JsUndefined
import org.reactivecouchbase.json.JsValue

/**
 * Both readers always run on the same input, so a failure in one does not hide the errors of the
 * other. func is called only when both succeed; for example, if each side fails with one error,
 * the result carries two errors, this reader's first.
 */
fun <T, T2, R> ((JsValue) -> JsResult<T>).and(other: (JsValue) -> JsResult<T2>, func: (T, T2) -> R) : (JsValue) -> JsResult<R> {
    return { json ->
        val thisRead = this.invoke(json)
        // Evaluated even when thisRead has failed; that is what lets errors from both sides
        // accumulate.
        val otherRead = other.invoke(json)
        when {
            thisRead.isSuccess && otherRead.isSuccess -> JsResult.success(func(thisRead.get(), otherRead.get()))
            thisRead.isError && otherRead.isError -> JsResult.error(
                thisRead.errors.appendAll(otherRead.errors)
            )
            // The else branch below is the remaining case, where this reader succeeded and other
            // failed.
            thisRead.isError && otherRead.isSuccess -> JsResult.error(thisRead.errors)
            else -> {
                JsResult.error(otherRead.errors)
            }
        }
    }
}

/**
 * Only the read result is transformed, through JsResult.map, so the reader's own errors decide
 * failure.
 */
fun <R, T> ((JsValue) -> JsResult<T>).map(func: (T) -> R) : (JsValue) -> JsResult<R> {
    return { json -> this.invoke(json).map(func) }
}
/**
 * func chooses the next reader from the first value; the closure also receives the original json,
 * so the chosen reader gets the same input rather than the extracted value.
 */
fun <T, R> ((JsValue) -> JsResult<T>).flatMap(func: (T) -> ((JsValue) -> JsResult<R>)) : (JsValue) -> JsResult<R> {
    return { json -> this.invoke(json).flatMap(JsonExtFlatMapClosure(func, json)) }
}

/**
 * Unlike flatMap, func returns a JsResult directly; the date, enum and range readers use this to
 * validate a string after it has been read.
 */
fun <T, R> ((JsValue) -> JsResult<T>).flatMapResult(func: (T) -> (JsResult<R>)) : (JsValue) -> JsResult<R> {
    return { json -> this.invoke(json).flatMap(JsonExtFlatMapResultClosure(func)) }
}



fun _object() : (JsValue) -> JsResult<JsObject> = JsonExt_objectClosure

fun _array() : (JsValue) -> JsResult<JsArray> = JsonExt_arrayClosure

fun _jsValue() : (JsValue) -> JsResult<JsValue> = JsonExt_jsValueClosure

/**
 * A missing key, JsNull or JsUndefined gives "path.not.found" at path, so {"a": null} read at "a"
 * fails instead of reaching r.
 */
fun <T> _field(path: String, r: (JsValue) -> JsResult<T>): (JsValue) -> JsResult<T> = { json ->
    if (json != null) {
        val jsValue = json.field(path)
        if (json.exists(path) && !jsValue.`is`(JsNull::class.java) && !jsValue.`is`(JsUndefined::class.java)) {
            // Try catches an exception thrown by r, turning it into a single "error" at path;
            // normal errors from r are kept but repathed under path.
            Try.of(JsonExt_fieldClosure(r, jsValue))
                    .map { v -> v.mapError { errors -> errors.map { error -> error.repath(path) } } }
                    .getOrElseGet { JsResult.error(JsResult.Error.error(path, "error")) }
        } else {
            JsResult.error(JsResult.Error.error(path, "path.not.found"))
        }
    } else {
        JsResult.error(JsResult.Error.error(path, "path.not.found"))
    }
}

fun <T, R> _field(path: String, r: (JsValue) -> JsResult<T>, func: (T) -> R): (JsValue) -> JsResult<R> = _field(path, r).map(func)

/**
 * An absent, null or undefined field succeeds with none. A present value that r rejects is an
 * error, not none, and its errors are repathed with path.
 */
fun <T> _opt(path: String, r: (JsValue) -> JsResult<T>): (JsValue) -> JsResult<Option<T>> = { json ->
    if (json != null
            && json.exists(path)
            && !json.field(path).`is`(JsNull::class.java)
            && !json.field(path).`is`(JsUndefined::class.java)) {
        val value = json.field(path)
        r.invoke(value).mapError(JsonExt_optRepathClosure(path)).map(JsonExt_optValueClosure())
    } else JsResult.success(Option.none<T>())
}

fun <T, R> _opt(path: String, r: (JsValue) -> JsResult<T>, func: (Option<T>) -> R): (JsValue) -> JsResult<R> = _opt(path, r).map(func)

/**
 * With no path, the input itself must be the array.
 */
fun <T> _list(r: (JsValue) -> JsResult<T>): (JsValue) -> JsResult<List<T>> = _list(null, r)


/**
 * Same element handling as _list(path, r), but an absent value and an array with no usable
 * elements are errors instead of an empty success.
 */
fun<T> _nonEmptyList(path: String?, r: (JsValue) -> JsResult<T>): (JsValue) -> JsResult<List<T>> = { json ->
    json.option()
            .map { j ->
                val jsValue: JsValue? = path.option().map { json.field(path) }.getOrElse(j)
                if (jsValue != null && !jsValue.`is`(JsNull::class.java) && !jsValue.`is`(JsUndefined::class.java)) {
                    if (jsValue.`is`(JsArray::class.java)) {
                        // Indices are attached before filtering, so they are original positions:
                        // in [null, "x"], a failure on "x" is reported at "[1]", prefixed by path
                        // when one is given.
                        val nodes = List.ofAll(jsValue.asArray().values)
                                .zipWithIndex()
                                .filter { (node) -> node != null && !node.`is`(JsNull::class.java) && !node.`is`(JsUndefined::class.java) }
                        // Emptiness is checked after filtering, so [null] also gives
                        // "non.empty.array.expected".
                        if (nodes.isEmpty) {
                            JsResult.error(path.option().map { path -> JsResult.Error.error(path, "non.empty.array.expected") }.getOrElse { JsResult.Error.error("non.empty.array.expected") })
                        } else {
                            val results = nodes
                                .map { t -> r(t._1).mapError { errors -> errors.map { error -> error.repath(path.option().getOrElse("") + "[" + t._2 + "]") } } }

                            // Starting from an empty success, each element result is merged into
                            // the accumulator through combineMany; the combined list then passes
                            // through JsonExt_nonEmptyListClosure.
                            results.foldLeft(JsResult.success<List<T>>(List.empty<T>())) { r1,r2 -> r2.combineMany(r1)  }.map(JsonExt_nonEmptyListClosure())
                        }
                    } else {
                        JsResult.error(path.option().map { path -> JsResult.Error.error(path, "array.expected") }.getOrElse { JsResult.Error.error("array.expected") })
                    }
                } else {
                    // With a null path the key is "array.expected" without a path, because the
                    // input itself was null or undefined.
                    JsResult.error(path.option().map { path -> JsResult.Error.error(path, "path.not.found") }.getOrElse { JsResult.Error.error("array.expected") })
                }
            }
            .getOrElse(JsResult.success(List.empty()))
}

/**
 * Lenient list reader: an absent, null or undefined value and an empty array all give an empty
 * success, and only a non-array value fails.
 */
fun<T> _list(path: String?, r: (JsValue) -> JsResult<T>): (JsValue) -> JsResult<List<T>> = { json ->
    json.option()
            .map {j ->
                val jsValue: JsValue? = path.option().map { json.field(path) }.getOrElse(j)
                if (jsValue != null && !jsValue.`is`(JsNull::class.java) && !jsValue.`is`(JsUndefined::class.java)) {
                    if (jsValue.`is`(JsArray::class.java)) {
                        val results = List.ofAll(jsValue.asArray().values)
                                .zipWithIndex()
                                .filter { (node) -> node != null && !node.`is`(JsNull::class.java) && !node.`is`(JsUndefined::class.java) }
                                .map { t -> r(t._1).mapError { errors -> errors.map { error -> error.repath(path.option().getOrElse("") + "[" + t._2 + "]") } } }
                        // Element results are merged with combineMany starting from an empty
                        // success, then passed through JsonExt_listClosure.
                        results.foldLeft(JsResult.success<List<T>>(List.empty<T>())) { r1,r2 -> r2.combineMany(r1)  }.map(JsonExt_listClosure())
                    } else {
                        JsResult.error(path.option().map { path -> JsResult.Error.error(path, "array.expected") }.getOrElse { JsResult.Error.error("array.expected") })
                    }
                } else {
                    JsResult.success(List.empty<T>())
                }
            }.getOrElse(JsResult.success(List.empty<T>()))
}

/**
 * Reads through _list(path, r), so its errors and absent-value handling apply, then converts
 * through JsonExt_hashSetClosure before calling func.
 */
fun <T, R> _set(path: String?, r: (JsValue) -> JsResult<T>, func: (Set<T>) -> R)
        : (JsValue) -> JsResult<R> = _list(path, r).map(JsonExt_hashSetClosure()).map {t -> func(t) }

/**
 * Same list reading as above; the conversion goes through JsonExt_setClosure.
 */
fun <T> _set(path: String?, r: (JsValue) -> JsResult<T>): (JsValue) -> JsResult<Set<T>> =
    _list(path, r).map(JsonExt_setClosure())

fun <T, R> _list(path: String?, r: (JsValue) -> JsResult<T>, func: (List<T>) -> R): (JsValue) -> JsResult<R> = _list(path, r).map(func)
fun <T, R> _nonEmptyList(path: String?, r: (JsValue) -> JsResult<T>, func: (List<T>) -> R): (JsValue) -> JsResult<R> = _nonEmptyList(path, r).map(func)
/**
 * A null path means the input itself must be a non-empty array.
 */
fun <T, R> _nonEmptyList(r: (JsValue) -> JsResult<T>, func: (List<T>) -> R): (JsValue) -> JsResult<R> = _nonEmptyList(null, r).map(func)
fun <T> _nonEmptyList(r: (JsValue) -> JsResult<T>): (JsValue) -> JsResult<List<T>> = _nonEmptyList(null, r)

fun _nonBlankString(): (JsValue) -> JsResult<String> = JsonExt_nonBlankStringClosure

fun _nonBlankString(path: String): (JsValue) -> JsResult<String> = _field(path, _nonBlankString())

fun <R> _nonBlankString(func: (String) -> R): (JsValue) -> JsResult<R> = _nonBlankString().map(func)

fun <R> _nonBlankString(path: String, func: (String) -> R): (JsValue) -> JsResult<R> = _field(path, _nonBlankString()).map(func)

/**
 * Regex.matches needs the whole string to match: Regex("[a-z]+") rejects "abc1". A non-string
 * input gets the same "pattern.invalid" key, with no path.
 */
fun _stringMatches(regex: Regex): (JsValue) -> JsResult<String> = { json ->
    if (json != null && json.`is`(JsString::class.java) && regex.matches(json.asString())) {
        JsResult.success(json.asString())
    } else {
        JsResult.error(List.of(JsResult.Error.error("pattern.invalid")))
    }

}

fun _string(): (JsValue) -> JsResult<String> = JsonExt_stringClosure

fun _string(path: String): (JsValue) -> JsResult<String> = _field(path, _string())

fun <R> _string(func: (String) -> R): (JsValue) -> JsResult<R> = _string().map(func)

fun <R> _string(path: String, func: (String) -> R): (JsValue) -> JsResult<R> = _field(path, _string()).map(func)

fun _long(): (JsValue) -> JsResult<Long> = JsonExt_longClosure

fun _int(): (JsValue) -> JsResult<Int> = JsonExt_intClosure

fun _int(path: String): (JsValue) -> JsResult<Int> = _field(path, _int())

fun <R> _int(path: String, func: (Int) -> R): (JsValue) -> JsResult<R> = _int(path).map(func)

/**
 * A non-number gives "number.expected". An exception while building the value with scale, which
 * defaults to 2, becomes "pattern.invalid".
 */
fun _bigDecimal(scale: Int = 2) : (JsValue) -> JsResult<BigDecimal> = { json ->
    if (json != null && json.`is`(JsNumber::class.java)) {
        Try.of(JsonExt_bigDecimalClosure(json, scale)).getOrElseGet { JsResult.error(JsResult.Error.error("pattern.invalid")) }
    } else {
        JsResult.error(JsResult.Error.error("number.expected"))
    }
}

fun _optString(path: String): (JsValue) -> JsResult<Option<String>> = _opt<String>(path, _string())

/**
 * A non-string fails through _string. A parse failure reports "pattern.invalid" with the argument
 * "yyyy-MM-dd", whatever formatter is passed.
 */
fun _localDate(formatter: DateTimeFormatter): (JsValue) -> JsResult<LocalDate> =
       _string().flatMapResult { str -> Try.of(JsonExt_localDateClosure(str, formatter))
                        .map { it: LocalDate -> JsResult.success<LocalDate>(it) }
                        .getOrElseGet { JsResult.error(JsResult.Error.error("pattern.invalid", *arrayOf("yyyy-MM-dd"))) } }

fun _isoLocalDate(): (JsValue) -> JsResult<LocalDate> = _localDate(DateTimeFormatter.ISO_LOCAL_DATE)

/**
 * As with _localDate, the failure argument is a fixed "yyyy-MM-ddThh:mm:ss" and does not come from
 * formatter.
 */
fun _localDateTime(formatter: DateTimeFormatter): (JsValue) -> JsResult<LocalDateTime> =
        _string().flatMapResult { str -> Try.of(JsonExt_localDateTimeClosure(str, formatter))
                        .map { it: LocalDateTime -> JsResult.success<LocalDateTime>(it) }
                        .getOrElseGet { JsResult.error(JsResult.Error.error("pattern.invalid", *arrayOf("yyyy-MM-ddThh:mm:ss"))) } }

fun _isoLocalDateTime(): (JsValue) -> JsResult<LocalDateTime> = _localDateTime(DateTimeFormatter.ISO_LOCAL_DATE_TIME)

fun _boolean(): (JsValue) -> JsResult<Boolean> = JsonExt_booleanClosure

fun _boolean(path: String): (JsValue) -> JsResult<Boolean> = _field(path, _boolean())

/**
 * Succeeds once any one path exists; only exists is checked, so a key holding null still counts.
 * On failure the paths are joined into one error path: ("a", "b") gives "(a|b)", and no paths at
 * all gives "()".
 */
fun _exists(vararg path: String): (JsValue) -> JsResult<Boolean> = { json ->
    if (json != null && path.any { p -> json.exists(p) }) {
        JsResult.success(true)
    } else {
        val pathString = path.joinToString("|", "(", ")")
        JsResult.error(List.of(JsResult.Error.error(pathString, "path.not.found")))
    }
}

// Parses a string into an enum value; on failure the error lists the allowed values.
inline fun <reified E : Enum<E>>_enum(noinline valueOf: (String) -> E, noinline values: () -> List<String>): (JsValue) -> JsResult<E> = _string().flatMapResult { str: String ->
    Try.of(JsonExt_enumValueOfClosure(valueOf, str)).map(JsonExt_enumSuccessClosure()).getOrElseGet(JsonExt_enumErrorClosure(values))
}

/**
 * Wrapping in _field means a missing, null or undefined field gives "path.not.found" at path, and
 * parse errors are repathed under path.
 */
inline fun <reified E : Enum<E>>_enum(path: String, noinline valueOf: (String) -> E, noinline values: () -> List<String>): (JsValue) -> JsResult<E> = _field(path, _string().flatMapResult { str: String -> Try.of(JsonExt_enumFieldValueOfClosure(valueOf, str)).map(JsonExt_enumSuccessClosure()).getOrElseGet(JsonExt_enumFieldErrorClosure(values)) })

/**
 * Same flow as _enum, but E has no Enum bound, so valueOf may build any type from the string.
 */
inline fun <reified E>_range(noinline valueOf: (String) -> E, noinline values: () -> List<String>): (JsValue) -> JsResult<E> = _string().flatMapResult { str: String -> Try.of(JsonExt_rangeValueOfClosure(valueOf, str)).map(JsonExt_rangeSuccessClosure()).getOrElseGet(JsonExt_rangeErrorClosure(values)) }

/**
 * The path form adds _field's missing-field check and the repathing of errors under path.
 */
inline fun <reified E>_range(path: String, noinline valueOf: (String) -> E, noinline values: () -> List<String>): (JsValue) -> JsResult<E> = _field(path, _string().flatMapResult { str: String -> Try.of(JsonExt_rangeFieldValueOfClosure(valueOf, str)).map(JsonExt_rangeSuccessClosure()).getOrElseGet(JsonExt_rangeFieldErrorClosure(values)) })
