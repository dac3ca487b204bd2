/*
 * Defers reading the JSON value as a BigDecimal rounded half up to the given scale until apply;
 * for example 2.345 at scale 2 gives 2.35.
 */
package com.custom.lib.toolbox.json

import io.vavr.CheckedFunction0
import java.math.BigDecimal
import java.math.RoundingMode
import org.reactivecouchbase.json.JsValue

internal class JsonExt_bigDecimalClosure(private val json: JsValue, private val scale: Int):
        CheckedFunction0<JsResult<BigDecimal>> {

    override fun apply(): JsResult<BigDecimal> {
        return JsResult.success(
                json.asBigDecimal().setScale(scale, RoundingMode.HALF_UP)
        )
    }
}
