/*
 * Reads a JSON number as an Int wrapped in a JsResult, failing with "number.expected" for null or
 * non-number values.
 */
package com.custom.lib.toolbox.json

import java.util.Objects
import org.reactivecouchbase.json.JsNumber
import org.reactivecouchbase.json.JsValue

internal object JsonExt_intClosure: (JsValue) -> JsResult<Int> {

    override fun invoke(json: JsValue): JsResult<Int> {
        // Any JsNumber passes this check, so turning its value into an Int is left to asInteger.
        if (Objects.nonNull(json) && json.`is`(JsNumber::class.java)) {
            return JsResult.success(json.asInteger())
        }
        return JsResult.error(JsResult.Error.error("number.expected"))
    }
}
