package com.custom.lib.toolbox.json

import java.util.function.Function

object JsonExt_enumClosure1x2: Function<Enum<*>, JsResult<*>> {

    override fun apply(it: Enum<*>): JsResult<*> {
        return JsResult.success(it)
    }
}
