/*
 * Models a validation outcome that is either Valid or Invalid and holds an Invalid's sequence of
 * errors. The and method gathers errors from both operands. The andThen and andR methods stop at
 * the first Invalid and never call the supplier of the next rule. Outcomes can be turned into an
 * Either or folded into any value. The companion builds rules from predicates or Try results, and
 * it folds vararg rules with and (combine) or andThen (chain).
 */
package com.custom.lib.toolbox.validations

import io.vavr.collection.List
import io.vavr.collection.Seq
import io.vavr.control.Either
import io.vavr.control.Try
import reactor.core.publisher.Mono
import java.util.StringJoiner

interface Rule<E> {

    fun and(other: Rule<E>): Rule<E>

    fun andThen(other: () -> Rule<E>): Rule<E>

    /**
     * An Invalid rule is wrapped as it is and other is never invoked, so no further Mono is built
     * once validation has failed.
     */
    fun andR(other: () -> Mono<Rule<E>>): Mono<Rule<E>> =
        when (isInvalid) {
            true -> Mono.just(this)
            else -> other()
        }

    fun  <E1> mapError(func: (E) -> E1): Rule<E1>

    fun <A> fold(onError: (Seq<E>) -> A, ok: () -> A): A

    fun  toEither(): Either<Seq<E>, Unit>

    fun <A> toEither(ok: A): Either<Seq<E>, A>

    /**
     * The supplier runs only for a valid rule, so the success value is not computed when errors
     * already exist.
     */
    fun <A> toEither(ok: () -> A): Either<Seq<E>, A> =
        when (isInvalid) {
            true -> Either.left(errors)
            else -> {
                toEither(ok())
            }
        }

    val isValid: Boolean
    val isInvalid: Boolean

    val errors: Seq<E>

    class Valid<E> : Rule<E> {

        override val isValid: Boolean = true
        override val isInvalid: Boolean = false
        override val errors: List<E> = List.empty()

        // Valid acts as the neutral element: the result is other when other fails, and this
        // otherwise.
        override fun and(other: Rule<E>): Rule<E> =
            when (other.isInvalid) {
                true -> other
                else -> this
            }

        override fun andThen(other: () -> Rule<E>): Rule<E> =
            other()

        override fun <A> fold(onError: (Seq<E>) -> A, ok: () -> A): A =
            ok()

        override fun <E1> mapError(func: (E) -> E1): Rule<E1> =
            this as Rule<E1>

        override fun toEither(): Either<Seq<E>, Unit> =
            Either.right(Unit)

        override fun <A> toEither(ok: A): Either<Seq<E>, A> =
            Either.right(ok)

        // All Valid instances are equal, because they carry no state beyond their class.
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other == null || javaClass != other.javaClass) return false
            return true
        }

        override fun hashCode(): Int {
            var result = isValid.hashCode()
            result = 31 * result + isInvalid.hashCode()
            result = 31 * result + errors.hashCode()
            return result
        }

        override fun toString(): String =
            StringJoiner(", ", Valid::class.java.simpleName + "[", "]")
                .toString()
    }

    class Invalid<E>(override val errors: Seq<E>) : Rule<E> {

        override val isValid: Boolean = false
        override val isInvalid: Boolean = true

        override fun and(other: Rule<E>): Rule<E> =
            when (other.isInvalid) {
                // Errors accumulate with the left rule's errors first; for example, Invalid[a] and
                // Invalid[b, c] gives Invalid[a, b, c].
                true -> Invalid(this.errors.toList().appendAll(other.errors))
                else -> this
            }

        /**
         * The supplier is never called, which is what makes chain keep the first failure.
         */
        override fun andThen(other: () -> Rule<E>): Rule<E> = this

        override fun <A> fold(onError: (Seq<E>) -> A, ok: () -> A): A =
            onError(errors)

        override fun <E1> mapError(func: (E) -> E1): Rule<E1> {
            return Invalid(errors.map(func))
        }

        override fun toEither(): Either<Seq<E>, Unit> =
            Either.left(errors)

        override fun <A> toEither(ok: A): Either<Seq<E>, A> =
            Either.left(errors)

        /**
         * Two Invalid rules are equal exactly when their error sequences are equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other == null || javaClass != other.javaClass) return false
            val invalid = other as Invalid<*>
            return errors == invalid.errors
        }

        override fun hashCode(): Int {
            var result = errors.hashCode()
            result = 31 * result + isValid.hashCode()
            result = 31 * result + isInvalid.hashCode()
            return result
        }

        override fun toString(): String =
            StringJoiner(", ", Invalid::class.java.simpleName + "[", "]")
                .add("errors=$errors")
                .toString()
    }

    companion object {
        fun <E> valid(): Rule<E> =
            Valid()

        /**
         * Called with no arguments, this yields an Invalid with an empty error list, which still
         * reports isInvalid.
         */
        fun <A> invalid(vararg invalid: A): Rule<A> =
            Invalid(List.of(*invalid))

        /**
         * Fails when the predicate is false, the reverse of invalidWhen.
         */
        fun <A> invalidUnless(invalid: A, predicate: () -> Boolean): Rule<A> =
            if (predicate()) valid() else invalid(invalid)

        /**
         * Only the success of the Try matters; its value or exception is replaced by the given
         * failure.
         */
        fun <A> fromTry(t: Try<*>, failure: A): Rule<A> =
            if (t.isSuccess) valid() else invalid(failure)

        fun <A> invalidWhen(invalid: A, predicate: () -> Boolean): Rule<A> =
            if (predicate().not()) valid() else invalid(invalid)

        fun <A> combine(vararg rules: Rule<A>): Rule<A> =
            combine(List.of(*rules))

        fun <A> chain(vararg rules: Rule<A>): Rule<A> =
            chain(List.of(*rules))

        private fun <A> combine(validations: Seq<Rule<A>>): Rule<A> =
            if (validations.isEmpty) valid() else validations.reduceLeft(Rule<A>::and)

        private fun <A> chain(validations: Seq<Rule<A>>): Rule<A> =
            if (validations.isEmpty) valid() else validations.reduceLeft { it, other -> it.andThen { other } }
    }
}
