/*
 * Turns any failure into a failed JsResult holding a single invalid.enum.value error with no path,
 * carrying the supplier's current values as arguments and ignoring the throwable.
 */
package com.custom.lib.toolbox.json

import io.vavr.collection.List
import java.util.function.Function

class JsonExt_enumFieldErrorClosure(private val values: () -> List<*>): Function<Throwable, JsResult<Nothing>> {

    override fun apply(it: Throwable): JsResult<Nothing> {
        return JsResult.error(
                JsResult.Error.error("invalid.enum.value", *values().toJavaArray() )
        )
    }
}
