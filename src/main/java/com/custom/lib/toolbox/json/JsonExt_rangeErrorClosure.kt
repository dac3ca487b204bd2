package com.custom.lib.toolbox.json

import io.vavr.collection.List
import java.util.function.Function

// Maps a failed enum lookup to an "invalid.enum.value" error carrying the allowed values.
class JsonExt_rangeErrorClosure(private val values: () -> List<*>) : Function<Throwable, JsResult<Nothing>> {

    override fun apply(it: Throwable): JsResult<Nothing> =
        values().toJavaArray().let {
            JsResult.error(arrayOf(JsResult.Error.error("invalid.enum.value", *it)))
        }

}
