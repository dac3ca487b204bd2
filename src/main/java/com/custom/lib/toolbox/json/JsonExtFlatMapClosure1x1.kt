package com.custom.lib.toolbox.json

import org.reactivecouchbase.json.JsValue

internal class JsonExtFlatMapClosure1x1(
    private val func: (Any?) -> (JsValue?) -> JsResult<*>,
    private val json: JsValue?) : (Any?) -> JsResult<*> {

    override fun invoke(it: Any?) : JsResult<*> {
        val f = func.invoke(it)
        val result = f.invoke(json)
        return result
    }
}
