/*
 * Converts a JsValue into a JsObject inside a JsResult, with an "object.expected" error for null
 * or non-object input.
 */
package com.custom.lib.toolbox.json

import java.util.Objects
import org.reactivecouchbase.json.JsObject
import org.reactivecouchbase.json.JsValue

internal object JsonExt_objectClosure: (JsValue) -> JsResult<JsObject> {

    override fun invoke(json: JsValue):JsResult<JsObject> {
        // The null check comes first, so a null value gets the error instead of calling is.
        if (Objects.nonNull(json) && json.`is`(JsObject::class.java)) {
            return JsResult.success(json.asObject())
        }
        return JsResult.error(JsResult.Error.error("object.expected"))
    }
}
