/*
 * Checks the extensions on Reactor Mono and Flux values carrying a vavr Either, the helpers that
 * gather many Eithers into one, the conversion of an Either into a Rule, and assorted string,
 * duration and tuple helpers. Each test builds small fixtures, runs an extension and blocks for
 * the result so it can be compared with assertEquals. Wherever a branch must be skipped, a
 * transformer that throws is passed, so running it on the wrong side fails the test. Errors are
 * AppErrors built from bare messages, which lets the gathering tests compare messages in order.
 */
package com.custom.lib.toolbox.extensions

import com.custom.lib.toolbox.common.AppError
import com.custom.lib.toolbox.common.AppErrors
import com.custom.lib.toolbox.validations.Rule
import io.vavr.Tuple
import io.vavr.control.Either
import io.vavr.control.Option
import java.time.Duration
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono

class ExtensionsTest {

    private val left: Mono<Either<String, Int>> = Mono.just(Either.left("bad"))
    private val right: Mono<Either<String, Int>> = Mono.just(Either.right(2))

    private fun errors(vararg messages: String) = AppErrors(messages.map { AppError(it) })

    @Test
    fun `a Mono of Either passes a left on and transforms a right`() {
        val called = mutableListOf<String>()
        // Passed wherever the transformer must not run; its Nothing result type lets it fit any
        // transformer type, and calling it fails the test.
        val never: (Any?) -> Nothing = { throw AssertionError("the transformer was called") }

        assertEquals(Either.right<String, Int>(3), right.mapEither { Either.right<String, Int>(it + 1) }.block())
        assertEquals(Either.left<String, Int>("odd"), right.mapEither { Either.left<String, Int>("odd") }.block())
        // Explicit type arguments are needed because never gives the compiler no result type to
        // infer from.
        assertEquals(Either.left<String, Int>("bad"), left.mapEither<String, Int, Int>(never).block())
        assertEquals(Either.right<String, String>("2"), right.mapRight { it.toString() }.block())
        assertEquals(Either.left<String, String>("bad"), left.mapRight<String, Int, String>(never).block())
        assertEquals(Either.right<String, Int>(4), right.flatMapRight { Mono.just(it * 2) }.block())
        assertEquals(Either.left<String, Int>("bad"), left.flatMapRight<String, Int, Int>(never).block())
        assertEquals(Either.right<String, Int>(5), right.flatMapEither { Mono.just(Either.right<String, Int>(it + 3)) }.block())
        assertEquals(Either.left<String, Int>("bad"), left.flatMapEither<String, Int, Int>(never).block())

        // flatMapLeftEither recovers a left: bad has length 3, so 3 - 3 gives right 0, while on a
        // right the throwing transformer is never reached.
        assertEquals(Either.right<String, Int>(0), left.flatMapLeftEither { Mono.just(Either.right(it.length - 3)) }.block())
        assertEquals(Either.right<String, Int>(2), right.flatMapLeftEither(never).block())
        assertEquals(Either.right<String, Int>(3), left.mapLeftEither { e: String -> Either.right(e.length) }.block())
        // mapLeftEither also accepts a block with no parameter that ignores the left; on a right
        // neither form runs, so right 2 survives although the block would give left x.
        assertEquals(Either.right<String, Int>(7), left.mapLeftEither { -> Either.right(7) }.block())
        assertEquals(Either.right<String, Int>(2), right.mapLeftEither { -> Either.left("x") }.block())

        // fold applies the first function to a left and the second to a right, both yielding a
        // String.
        assertEquals("bad!", left.fold({ "$it!" }, { "$it" }).block())
        assertEquals("2", right.fold({ "$it!" }, { "$it" }).block())
        // Each right fans out into one right per item of the returned Flux, so 2 gives right 2 and
        // right 3.
        assertEquals(
            listOf(Either.right<String, Int>(2), Either.right(3)),
            right.flatMapManyRight { Flux.just(it, it + 1) }.collectList().block()
        )
        // A left comes out once, unchanged, no matter how many items the given Flux has.
        assertEquals(listOf(Either.left<String, Int>("bad")), left.flatMapManyRight<String, Int, Int> { Flux.just(1, 2) }.collectList().block())

        // doOnLeft runs its side effect only for a left and passes the value on, so the right call
        // on the next line must add nothing to called.
        assertEquals(Either.left<String, Int>("bad"), left.doOnLeft { called += "left $it" }.block())
        right.doOnLeft { called += "left $it" }.block()
        // doOnLeftR takes an effect returning a Mono, and again the Either comes out unchanged on
        // both sides.
        assertEquals(Either.left<String, Int>("bad"), left.doOnLeftR { called += "leftR $it"; Mono.just(Unit) }.block())
        assertEquals(Either.right<String, Int>(2), right.doOnLeftR { called += "leftR $it"; Mono.just(Unit) }.block())
        // Only the two left calls were recorded, in order, which shows neither hook ran for the
        // right.
        assertEquals(listOf("left bad", "leftR bad"), called)
    }

    @Test
    fun `a Flux of Either transforms each right`() {
        // The left sits between two rights so the result shows it keeps its position while each
        // right is multiplied by 10.
        val flux = Flux.just<Either<String, Int>>(Either.right(1), Either.left("bad"), Either.right(2))
        val expected = listOf(Either.right<String, Int>(10), Either.left("bad"), Either.right(20))
        assertEquals(expected, flux.flatMapEither { Mono.just(Either.right<String, Int>(it * 10)) }.collectList().block())
        // The overload taking a leading Int argument must give the same values in the same order.
        assertEquals(expected, flux.flatMapEither(1) { Mono.just(Either.right<String, Int>(it * 10)) }.collectList().block())
        // Only the left is replaced, so 1 and 2 stay and bad becomes right 0.
        assertEquals(
            listOf(Either.right<String, Int>(1), Either.right(0), Either.right(2)),
            flux.flatMapLeftEither { Mono.just(Either.right(0)) }.collectList().block()
        )
    }

    @Test
    fun `many results gather every left or give every right`() {
        val e1 = errors("e1")
        // The left type of 1.right() is AppErrors, inferred from the list's other elements.
        val monos = listOf(Mono.just(1.right()), Mono.just(Either.left<AppErrors, Int>(e1)), Mono.just(Either.left(errors("e2", "e3"))))
        // zipEither gathers the errors of every left in list order, e1 then e2 and e3, and drops
        // the right 1.
        assertEquals(Either.left<AppErrors, List<Int>>(errors("e1", "e2", "e3")), monos.zipEither().block())
        assertEquals(Either.right<AppErrors, List<Int>>(listOf(1, 2)), listOf(Mono.just(1.right()), Mono.just(2.right())).zipEither().block())
        // An empty list gives a right holding an empty list; an empty Mono would block to null and
        // fail this check.
        assertEquals(Either.right<AppErrors, List<Int>>(listOf()), listOf<Mono<Either<AppErrors, Int>>>().zipEither().block())

        val eithers = listOf(1.right(), Either.left(e1), Either.left(errors("e2", "e3")))
        // sequenceEither gathers the errors of all lefts, while sequenceRight on the next line
        // keeps only the first left, e1.
        assertEquals(Either.left<AppErrors, List<Int>>(errors("e1", "e2", "e3")), eithers.sequenceEither())
        assertEquals(Either.left<AppErrors, List<Int>>(e1), eithers.sequenceRight())
        assertEquals(Either.right<AppErrors, List<Int>>(listOf(1, 2)), listOf(1.right(), 2.right()).sequenceEither())
        assertEquals(Either.right<AppErrors, List<Int>>(listOf(1, 2)), listOf(1.right(), 2.right()).sequenceRight())

        // monoTypedZip keeps the Monos' order in the resulting list.
        assertEquals(listOf("a", "b"), monoTypedZip(listOf(Mono.just("a"), Mono.just("b"))).block())
    }

    @Test
    fun `an Either becomes a Rule`() {
        assertEquals(Either.right<AppErrors, String>("x"), "x".right())
        // A right becomes a valid Rule whatever its value; a left becomes an invalid Rule holding
        // each AppError of its AppErrors in order.
        assertEquals(Rule.valid<AppError>(), "x".right().rule())
        assertEquals(Rule.invalid(AppError("e1"), AppError("e2")), Either.left<AppErrors, String>(errors("e1", "e2")).rule())
        // The Mono variant gives the same Rules once its Either is available.
        assertEquals(Rule.invalid(AppError("e1")), Mono.just(Either.left<AppErrors, String>(errors("e1"))).rule().block())
        assertEquals(Rule.valid<AppError>(), Mono.just("x".right()).rule().block())
    }

    @Test
    fun `small utilities`() {
        // Only the empty string counts as empty, so a single space stays Some.
        assertEquals(Option.some(" "), " ".ensureNotEmpty())
        assertEquals(Option.none<String>(), "".ensureNotEmpty())
        // isUUID accepts mixed case and rejects a last group of 13 hex digits instead of 12.
        assertTrue("123e4567-E89b-12d3-a456-426614174000".isUUID())
        assertFalse("123e4567-e89b-12d3-a456-4266141740001".isUUID())
        // asPathLessUri drops the path but keeps scheme, host, port and query.
        assertEquals("http://host:8080?q=1", "http://host:8080/a/b?q=1".asPathLessUri())
        // 90061001 ms is 90061 s and 1 ms, and 90061 s is 25 h, 1 min and 1 s; hours are not
        // folded into days.
        assertEquals("25h1m1s1ms", Duration.ofMillis(90061001).toHumanReadable())
        // A zero duration still prints 0ms rather than an empty string.
        assertEquals("0ms", Duration.ZERO.toHumanReadable())
        // randomString draws from letters and digits, while randomHexString uses only lowercase
        // hex, each giving exactly the requested length.
        assertTrue(randomString(30).matches(Regex("[A-Za-z0-9]{30}")))
        assertTrue(randomHexString(16).matches(Regex("[0-9a-f]{16}")))
        assertEquals(Tuple.of("a", 1), ("a" to 1).toVavrTuple())
        assertEquals("a" to 1, Tuple.of("a", 1).toPair())
        assertEquals(listOf("a"), "a".list())
        // logger is named after the receiver's class, here java.lang.String.
        assertEquals(String::class.java.name, "a".logger.name)
    }
}
