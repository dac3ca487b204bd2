package com.custom.lib.toolbox.json

import org.reactivecouchbase.json.JsValue

internal object JsonExt_longClosure: (JsValue) -> JsResult<Long> {

    override fun invoke(json: JsValue): JsResult<Long> {
        return JsResult.success(json.asLong())
    }
}
