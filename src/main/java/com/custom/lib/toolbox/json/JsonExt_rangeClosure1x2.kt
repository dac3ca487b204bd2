package com.custom.lib.toolbox.json

import java.util.function.Function

object JsonExt_rangeClosure1x2: Function<Any?, JsResult<*>> {

    override fun apply(it: Any?): JsResult<*> {
        return JsResult.success(it)
    }
}
