/*
 * Reads a JSON number as a Long in a JsResult; null or non-number input fails with the same
 * "number.expected" key as the Int reader.
 */
package com.custom.lib.toolbox.json

import java.util.Objects
import org.reactivecouchbase.json.JsNumber
import org.reactivecouchbase.json.JsValue

internal object JsonExt_longClosure: (JsValue) -> JsResult<Long> {

    override fun invoke(json: JsValue): JsResult<Long> {
        if (Objects.nonNull(json) && json.`is`(JsNumber::class.java)) {
            return JsResult.success(json.asLong())
        }
        return JsResult.error(JsResult.Error.error("number.expected"))
    }
}
