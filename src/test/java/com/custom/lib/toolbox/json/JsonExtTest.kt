/*
 * Tests the JSON readers of this package by parsing literal JSON with Json.parse, applying a
 * reader, and checking either the value read or the exact list of JsResult.Error entries, each a
 * path, a message key and arguments. The read helper does the parse-and-apply step, and errors
 * also asserts failure and converts the error list so it can be compared with listOf. In the
 * expected errors the root path is the empty string, nested fields join with a dot, and array
 * elements appear as "[i]".
 */
package com.custom.lib.toolbox.json

import io.vavr.collection.HashSet
import io.vavr.collection.List
import io.vavr.control.Option
import java.math.BigDecimal
import java.time.LocalDate
import java.time.LocalDateTime
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.reactivecouchbase.json.JsArray
import org.reactivecouchbase.json.JsObject
import org.reactivecouchbase.json.JsValue
import org.reactivecouchbase.json.Json

class JsonExtTest {

    /**
     * Json.parse runs before the reader, so malformed JSON throws from the parser instead of
     * producing a JsResult error.
     */
    private fun <T> read(reader: (JsValue) -> JsResult<T>, json: String): JsResult<T> = reader(Json.parse(json))

    /**
     * Fails the test, naming the JSON, when the reader succeeds; otherwise asJava exposes the
     * error list as a java.util.List so assertEquals can compare it element by element with a
     * Kotlin listOf.
     */
    private fun <T> errors(reader: (JsValue) -> JsResult<T>, json: String): kotlin.collections.List<JsResult.Error> =
        read(reader, json).also { assertTrue(it.isError, "expected an error for $json") }.errors.asJava()

    /**
     * The varargs become the error's argument list, so a call without extra arguments expects an
     * empty list.
     */
    private fun error(path: String, message: String, vararg args: Any?) = JsResult.Error(path, message, args.toList())

    enum class Color { RED, GREEN }

    @Test
    fun `scalar readers give their value or their error key`() {
        assertEquals("a", read(_string(), "\"a\"").get())
        assertEquals(listOf(error("", "string.expected")), errors(_string(), "1"))
        assertEquals("a", read(_nonBlankString(), "\"a\"").get())
        assertEquals(listOf(error("", "non.blank.string.expected")), errors(_nonBlankString(), "\"  \""))
        assertEquals("ab1", read(_stringMatches(Regex("[a-z]+\\d")), "\"ab1\"").get())
        assertEquals(listOf(error("", "pattern.invalid")), errors(_stringMatches(Regex("[a-z]+\\d")), "\"ab\""))
        assertEquals(42, read(_int(), "42").get())
        // A numeric string such as "42" is not coerced to a number.
        assertEquals(listOf(error("", "number.expected")), errors(_int(), "\"42\""))
        // This value exceeds Int.MAX_VALUE (2147483647), so it can only be read as a long.
        assertEquals(12345678901L, read(_long(), "12345678901").get())
        assertEquals(listOf(error("", "number.expected")), errors(_long(), "\"1\""))
        assertEquals(true, read(_boolean(), "true").get())
        assertEquals(listOf(error("", "boolean.expected")), errors(_boolean(), "\"true\""))
        // Scale 1 turns 1.25 into 1.3, which rules out half-even rounding, since that would give
        // 1.2; BigDecimal.equals also compares scale, so the result must have exactly one decimal.
        assertEquals(BigDecimal("1.3"), read(_bigDecimal(1), "1.25").get())
        assertEquals(listOf(error("", "number.expected")), errors(_bigDecimal(), "\"1\""))
        assertTrue(read(_jsValue(), "null").isSuccess)
        // The is method is backticked because is is a Kotlin keyword.
        assertTrue(read(_object(), "{}").get().`is`(JsObject::class.java))
        assertEquals(listOf(error("", "object.expected")), errors(_object(), "[]"))
        assertTrue(read(_array(), "[]").get().`is`(JsArray::class.java))
        assertEquals(listOf(error("", "array.expected")), errors(_array(), "{}"))
    }

    @Test
    fun `path readers find the field or report the path`() {
        assertEquals("x", read(_string("a"), """{"a": "x"}""").get())
        assertEquals(listOf(error("a", "path.not.found")), errors(_string("a"), """{"b": "x"}"""))
        // A key that is present but holds JSON null is reported as not found, the same as a
        // missing key.
        assertEquals(listOf(error("a", "path.not.found")), errors(_string("a"), """{"a": null}"""))
        // An exception thrown by the field's reader is expected to become the generic "error" key
        // at that field's path instead of propagating.
        assertEquals(listOf(error("a", "error")), errors(_field<Int>("a") { throw IllegalStateException() }, """{"a": "x"}"""))
        assertEquals(listOf(error("a.b", "number.expected")), errors(_field("a", _int("b")), """{"a": {"b": "x"}}"""))
        // The trailing lambda maps the value that was read, so 2 becomes 3.
        assertEquals(3, read(_int("a") { it + 1 }, """{"a": 2}""").get())

        assertEquals(Option.some("x"), read(_optString("a"), """{"a": "x"}""").get())
        // Unlike _string("a"), which fails on null, the optional reader turns null into none.
        assertEquals(Option.none<String>(), read(_optString("a"), """{"a": null}""").get())
        assertEquals(Option.none<String>(), read(_opt("a", _string()), "{}").get())
        // An optional field that is present but of the wrong type still fails.
        assertEquals(listOf(error("a", "string.expected")), errors(_opt("a", _string()), """{"a": 1}"""))
        assertEquals(false, read(_opt("a", _string()) { it.isDefined }, "{}").get())

        assertEquals(true, read(_exists("a", "b"), """{"b": 1}""").get())
        // _exists succeeds when any of the listed names is present; otherwise the path lists all
        // of them as "(a|b)".
        assertEquals(listOf(error("(a|b)", "path.not.found")), errors(_exists("a", "b"), """{"c": 1}"""))
    }

    @Test
    fun `collections read every element and gather every failed one`() {
        // Null elements are skipped, so ["x", null, "y"] reads as two strings.
        assertEquals(List.of("x", "y"), read(_list("items", _string()), """{"items": ["x", null, "y"]}""").get())
        // A missing array field gives an empty list here, whereas _nonEmptyList reports
        // path.not.found.
        assertEquals(List.empty<String>(), read(_list("items", _string()), "{}").get())
        assertEquals(List.of(1, 2), read(_list(_int()), "[1, 2]").get())
        assertEquals(listOf(error("items", "array.expected")), errors(_list("items", _string()), """{"items": 1}"""))
        // Every failing element is reported, not only the first; the indexes still count the
        // skipped null, so the errors fall at 0 and 3 while index 2 reads correctly.
        assertEquals(
            listOf(error("items[0].id", "string.expected"), error("items[3].id", "path.not.found")),
            errors(_list("items", _string("id")), """{"items": [{"id": 1}, null, {"id": "a"}, {}]}""")
        )
        assertEquals(2, read(_list("items", _string()) { it.size() }, """{"items": ["x", "y"]}""").get())

        assertEquals(List.of("x"), read(_nonEmptyList("items", _string()), """{"items": ["x"]}""").get())
        assertEquals(List.of(1), read(_nonEmptyList(_int()), "[1]").get())
        assertEquals(listOf(error("items", "non.empty.array.expected")), errors(_nonEmptyList("items", _string()), """{"items": []}"""))
        assertEquals(listOf(error("items", "path.not.found")), errors(_nonEmptyList("items", _string()), "{}"))
        // When an element fails, the mapping is not applied, and a root array names its element
        // path "[0]" with no field before it.
        assertEquals(listOf(error("[0]", "number.expected")), errors(_nonEmptyList(_int()) { it.size() }, """["x"]"""))

        // Duplicates collapse, so three elements give a set of size 2.
        assertEquals(HashSet.of("x", "y"), read(_set("items", _string()), """{"items": ["x", "y", "x"]}""").get())
        assertEquals(2, read(_set("items", _string()) { it.size() }, """{"items": ["x", "y", "x"]}""").get())
    }

    @Test
    fun `dates and enums report the expected format or the allowed values`() {
        assertEquals(LocalDate.of(2024, 2, 29), read(_isoLocalDate(), "\"2024-02-29\"").get())
        // The error carries the expected date pattern as its argument.
        assertEquals(listOf(error("d", "pattern.invalid", "yyyy-MM-dd")), errors(_field("d", _isoLocalDate()), """{"d": "29/02/2024"}"""))
        assertEquals(LocalDateTime.of(2024, 2, 29, 10, 30), read(_isoLocalDateTime(), "\"2024-02-29T10:30:00\"").get())
        // A bare date is rejected by the date-time reader, and the pattern argument must match
        // this exact text.
        assertEquals(listOf(error("", "pattern.invalid", "yyyy-MM-ddThh:mm:ss")), errors(_isoLocalDateTime(), "\"2024-02-29\""))

        // The supplier lists the allowed names, and a failure reports them as arguments in the
        // same order.
        val names = { List.of("RED", "GREEN") }
        assertEquals(Color.RED, read(_enum(Color::valueOf, names), "\"RED\"").get())
        assertEquals(listOf(error("", "invalid.enum.value", "RED", "GREEN")), errors(_enum(Color::valueOf, names), "\"BLUE\""))
        assertEquals(Color.GREEN, read(_enum("c", Color::valueOf, names), """{"c": "GREEN"}""").get())
        assertEquals(listOf(error("c", "invalid.enum.value", "RED", "GREEN")), errors(_enum("c", Color::valueOf, names), """{"c": "BLUE"}"""))
        assertEquals(Color.RED, read(_range(Color::valueOf, names), "\"RED\"").get())
        assertEquals(listOf(error("", "invalid.enum.value", "RED", "GREEN")), errors(_range(Color::valueOf, names), "\"BLUE\""))
        assertEquals(Color.GREEN, read(_range("c", Color::valueOf, names), """{"c": "GREEN"}""").get())
        assertEquals(listOf(error("c", "invalid.enum.value", "RED", "GREEN")), errors(_range("c", Color::valueOf, names), """{"c": "BLUE"}"""))
    }

    @Test
    fun `combinators join readers`() {
        val person = _string("name").and(_int("age")) { name, age -> "$name is $age" }
        assertEquals("Ada is 36", read(person, """{"name": "Ada", "age": 36}""").get())
        // Both missing fields are reported, name first, so and runs both readers instead of
        // stopping at the first failure.
        assertEquals(listOf(error("name", "path.not.found"), error("age", "path.not.found")), errors(person, "{}"))
        assertEquals(listOf(error("age", "path.not.found")), errors(person, """{"name": "Ada"}"""))
        assertEquals(listOf(error("name", "path.not.found")), errors(person, """{"age": 36}"""))

        assertEquals(4, read(_int().map { it * 2 }, "2").get())
        // The first value picks the second reader: "n" reads an int, and any other kind reads a
        // string and gives its length, for example "abc" gives 3.
        val byKind = _string("kind").flatMap { kind -> if (kind == "n") _int("value") else _string("value").map { it.length } }
        assertEquals(7, read(byKind, """{"kind": "n", "value": 7}""").get())
        assertEquals(3, read(byKind, """{"kind": "s", "value": "abc"}""").get())
        // flatMapResult adds a check after the read, so -1 fails with the custom key at the root
        // path.
        val positive = _int().flatMapResult { if (it > 0) JsResult.success(it) else JsResult.error(JsResult.Error.error("positive.expected")) }
        assertEquals(listOf(error("", "positive.expected")), errors(positive, "-1"))
    }

    @Test
    fun `a format pairs a reader with a writer`() {
        // The writer builds the JSON by string interpolation, and reading back what it writes must
        // return the same name.
        val format = JsonFormat.of(_string("name")) { name: String? -> Json.parse("""{"name": "$name"}""") }
        assertEquals("Ada", format.reader(format.writer("Ada")!!).get())
    }
}
