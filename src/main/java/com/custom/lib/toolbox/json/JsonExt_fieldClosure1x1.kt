package com.custom.lib.toolbox.json

import io.vavr.CheckedFunction0
import org.reactivecouchbase.json.JsValue

internal class JsonExt_fieldClosure1x1(private val r: (JsValue) -> JsResult<*>, private val jsValue: JsValue):
        CheckedFunction0<JsResult<*>> {

    override fun apply(): JsResult<*> {
        return r(jsValue)
    }
}
