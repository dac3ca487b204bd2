/*
 * Defers running reader r on the stored JSON value until apply, which returns the reader's
 * JsResult as is.
 */
package com.custom.lib.toolbox.json

import io.vavr.CheckedFunction0
import org.reactivecouchbase.json.JsValue

internal class JsonExt_fieldClosure<T>(private val r: (JsValue) -> JsResult<T>, private val jsValue: JsValue):
        CheckedFunction0<JsResult<T>> {

    override fun apply(): JsResult<T> {
        return r(jsValue)
    }
}
