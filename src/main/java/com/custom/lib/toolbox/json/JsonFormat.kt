/*
 * Pairs a reader, which parses a JsValue into a JsResult, with a writer that turns a nullable
 * value back into a nullable JsValue.
 */
package com.custom.lib.toolbox.json

import org.reactivecouchbase.json.JsValue

data class JsonFormat<T>(val reader: (JsValue) -> JsResult<T>, val writer: (T?) -> JsValue?) {
    companion object {
        fun <T> of(reader: (JsValue) -> JsResult<T>, writer: (T?) -> JsValue?) = JsonFormat<T>(reader, writer)
    }
}
