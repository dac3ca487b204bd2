/*
 * Reads a JSON value as a string, or fails with a single "string.expected" error when the value is
 * null or not a JsString.
 */
package com.custom.lib.toolbox.json

import io.vavr.collection.List
import org.reactivecouchbase.json.JsString
import org.reactivecouchbase.json.JsValue
import java.util.Objects

internal object JsonExt_stringClosure : (JsValue) -> JsResult<String> {

    /**
     * The null check runs first, so is() is never called on a null value.
     */
    override fun invoke(json: JsValue): JsResult<String> =
        if (Objects.isNull(json) || !json.`is`(JsString::class.java)) JsResult.error(List.of(JsResult.Error.error("string.expected")))
        else json.asString().run(JsResult.Companion::success)
}
