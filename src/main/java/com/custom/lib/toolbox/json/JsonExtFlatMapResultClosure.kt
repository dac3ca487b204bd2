/*
 * Forwards every call to the wrapped function and returns its JsResult unchanged.
 */
package com.custom.lib.toolbox.json

internal class JsonExtFlatMapResultClosure<T, R>(
    private val func: (T) -> JsResult<R>) : (T) -> JsResult<R> {

    override fun invoke(it: T) =
        func.invoke(it)
}
