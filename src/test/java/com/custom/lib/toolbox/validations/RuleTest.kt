/*
 * Tests the Rule validation type. and and combine keep the errors of every invalid rule in
 * argument order, while andThen, chain and andR stop at the first invalid rule without evaluating
 * the rest. Other tests cover rules built from predicates or a Try, and conversion through
 * mapError, fold and toEither. assertEquals compares rules by their errors.
 */
package com.custom.lib.toolbox.validations

import io.vavr.collection.List
import io.vavr.control.Either
import io.vavr.control.Try
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import reactor.core.publisher.Mono

class RuleTest {

    private val valid = Rule.valid<String>()
    private val e1 = Rule.invalid("e1")
    /**
     * One rule with a single error and one with two, so accumulation can be checked by count and
     * order.
     */
    private val e2 = Rule.invalid("e2", "e3")

    @Test
    fun `and and combine gather the errors of every invalid rule`() {
        assertTrue(valid.isValid)
        assertTrue(e1.isInvalid)
        assertEquals(Rule.invalid("e1", "e2", "e3"), e1.and(valid).and(e2))
        assertEquals(e2, valid.and(e2))
        assertEquals(valid, valid.and(valid))
        assertEquals(Rule.invalid("e1", "e2", "e3"), Rule.combine(valid, e1, e2))
        // Combining no rules gives a valid rule.
        assertEquals(valid, Rule.combine<String>())
    }

    @Test
    fun `andThen, chain and andR stop at the first invalid rule`() {
        // The throwing supplier proves that the next rule is never requested after an invalid one.
        assertEquals(e1, e1.andThen { throw AssertionError("the next rule was asked for") })
        assertEquals(e2, valid.andThen { e2 })
        assertEquals(e1, Rule.chain(valid, e1, e2))
        assertEquals(valid, Rule.chain(valid, valid))
        // andR is the Mono-returning form, and block waits for its result.
        assertEquals(e1, e1.andR { throw AssertionError("the next rule was asked for") }.block())
        assertEquals(e2, valid.andR { Mono.just(e2) }.block())
    }

    @Test
    fun `rules made from a predicate or a Try`() {
        assertEquals(valid, Rule.invalidUnless("e") { true })
        assertEquals(Rule.invalid("e"), Rule.invalidUnless("e") { false })
        assertEquals(Rule.invalid("e"), Rule.invalidWhen("e") { true })
        assertEquals(valid, Rule.invalidWhen("e") { false })
        assertEquals(valid, Rule.fromTry(Try.success(1), "e"))
        assertEquals(Rule.invalid("e"), Rule.fromTry(Try.failure<Int>(IllegalStateException()), "e"))
    }

    @Test
    fun `an invalid rule maps and folds its errors, a valid one its result`() {
        // Each error is mapped on its own, so "e2" and "e3" each become 2.
        assertEquals(Rule.invalid(2, 2), e2.mapError { it.length })
        assertEquals(Rule.valid<Int>(), valid.mapError { it.length })
        assertEquals("e2,e3", e2.fold({ it.mkString(",") }, { "ok" }))
        assertEquals("ok", valid.fold({ it.mkString(",") }, { "ok" }))
        assertEquals(Either.right<Any, Unit>(Unit), valid.toEither())
        assertEquals(Either.left<Any, Unit>(List.of("e1")), e1.toEither())
        assertEquals(Either.right<Any, Int>(1), valid.toEither(1))
        assertEquals(Either.left<Any, Int>(List.of("e1")), e1.toEither(1))
        assertEquals(Either.right<Any, Int>(2), valid.toEither { 2 })
        // The value supplier is not evaluated for an invalid rule, which yields Left with its
        // error list.
        assertEquals(Either.left<Any, Int>(List.of("e1")), e1.toEither { throw AssertionError("ok was asked for") })
    }
}
