package com.custom.lib.toolbox.extensions

import io.vavr.control.Either
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class OkHttpExtensionsTest {

    private fun <T> CompletionStage<T>.get(): T = toCompletableFuture().get()

    @Test
    fun `a CompletionStage of Either passes a left on and transforms a right`() {
        val left = Either.left<String, Int>("bad").toCompletionStage()
        val right = Either.right<String, Int>(2).toCompletionStage()
        val never: (Any?) -> Nothing = { throw AssertionError("the transformer was called") }

        assertEquals(Either.right<String, Int>(3), right.thenApplyEither { Either.right(it + 1) }.get())
        assertEquals(Either.left<String, Int>("bad"), left.thenApplyEither<String, Int, Int>(never).get())
        assertEquals(Either.right<String, Int>(4), right.thenComposeEither { Either.right<String, Int>(it * 2).toCompletionStage() }.get())
        assertEquals(Either.left<String, Int>("bad"), left.thenComposeEither<String, Int, Int>(never).get())
        assertEquals(Either.right<String, Int>(3), left.thenComposeLeftEither { Either.right<String, Int>(it.length).toCompletionStage() }.get())
        assertEquals(Either.right<String, Int>(2), right.thenComposeLeftEither(never).get())
        assertEquals(Either.right<String, Int>(3), left.thenApplyLeftEither { Either.right(it.length) }.get())
        assertEquals(Either.right<String, Int>(2), right.thenApplyLeftEither(never).get())
        assertEquals(Either.right<String, String>("2"), right.thenApplyRight { it.toString() }.get())
        assertEquals(Either.left<String, String>("bad"), left.thenApplyRight<String, Int, String>(never).get())
        assertEquals(Either.right<String, String>("2"), right.thenComposeRight { it.toString().toCompletionStage() }.get())
        assertEquals(Either.left<String, String>("bad"), left.thenComposeRight<String, Int, String>(never).get())

        val seen = mutableListOf<Any>()
        val failure = IllegalStateException("failed")
        val failed = CompletableFuture.failedFuture<String>(failure)
        "ok".toCompletionStage().whenSuccess { seen += it }
        "ok".toCompletionStage().whenFailure { seen += it }
        failed.whenSuccess { seen += it }
        failed.whenFailure { seen += it }
        assertEquals(listOf("ok", failure), seen)
    }
}
