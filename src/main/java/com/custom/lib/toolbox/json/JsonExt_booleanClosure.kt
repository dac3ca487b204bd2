/*
 * Reads a JsValue as a Kotlin Boolean inside a JsResult; null or any non-boolean JSON value gives
 * a "boolean.expected" error.
 */
package com.custom.lib.toolbox.json

import java.util.Objects
import org.reactivecouchbase.json.JsBoolean
import org.reactivecouchbase.json.JsValue

internal object JsonExt_booleanClosure: (JsValue) -> JsResult<Boolean> {

    override fun invoke(json: JsValue): JsResult<Boolean> {
        // asBoolean is reached only after this check confirms a JsBoolean.
        if (Objects.nonNull(json) && json.`is`(JsBoolean::class.java)) {
            return JsResult.success(json.asBoolean())
        }
        return JsResult.error(JsResult.Error.error("boolean.expected"))
    }
}
