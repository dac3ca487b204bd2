/*
 * Converts a JsValue into a JsResult holding a JsArray, with an "array.expected" error for null or
 * non-array input.
 */
package com.custom.lib.toolbox.json

import java.util.Objects
import org.reactivecouchbase.json.JsArray
import org.reactivecouchbase.json.JsValue

internal object JsonExt_arrayClosure: (JsValue) -> JsResult<JsArray> {

    override fun invoke(json: JsValue): JsResult<JsArray> {
        // The null check runs first, so a null value goes to the error branch instead of calling
        // is.
        if (Objects.nonNull(json) && json.`is`(JsArray::class.java)) {
            return JsResult.success(json.asArray())
        }
        return JsResult.error(JsResult.Error.error("array.expected"))
    }
}
