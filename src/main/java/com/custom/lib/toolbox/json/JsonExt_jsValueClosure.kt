/*
 * Passes any JsValue through unchanged as a successful JsResult, with no type or null check.
 */
package com.custom.lib.toolbox.json

import org.reactivecouchbase.json.JsValue

internal object JsonExt_jsValueClosure : (JsValue) -> JsResult<JsValue> {

    override fun invoke(json: JsValue): JsResult<JsValue> {
        return JsResult.success(json)
    }
}
