/*
 * Wraps each value it is given in a successful JsResult.
 */
package com.custom.lib.toolbox.json

import java.util.function.Function

class JsonExt_enumSuccessClosure<E>: Function<E, JsResult<E>> {

    override fun apply(it: E): JsResult<E> {
        return JsResult.success(it)
    }
}
