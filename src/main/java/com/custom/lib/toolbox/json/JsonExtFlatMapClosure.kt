/*
 * Binds a JSON value to a function that picks a reader per input, so each call chooses a reader
 * with func and runs it on that stored JSON.
 */
package com.custom.lib.toolbox.json

import org.reactivecouchbase.json.JsValue

internal class JsonExtFlatMapClosure<T, R>(
    private val func: (T) -> (JsValue) -> JsResult<R>,
    private val json: JsValue) : (T) -> JsResult<R> {

    override fun invoke(it: T) : JsResult<R> {
        return func.invoke(it).invoke(json)
    }
}
