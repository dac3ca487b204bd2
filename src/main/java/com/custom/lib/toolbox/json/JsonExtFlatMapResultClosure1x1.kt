package com.custom.lib.toolbox.json

internal class JsonExtFlatMapResultClosure1x1(
    private val func: (Any?) -> JsResult<*>) : (Any?) -> JsResult<*> {

    override fun invoke(it: Any?) =
        func.invoke(it)
}
