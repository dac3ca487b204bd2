/*
 * Accepts only JSON strings that are not blank, returning their text in a JsResult and otherwise a
 * single "non.blank.string.expected" error.
 */
package com.custom.lib.toolbox.json

import io.vavr.collection.List
import java.util.Objects
import org.reactivecouchbase.json.JsString
import org.reactivecouchbase.json.JsValue

internal object JsonExt_nonBlankStringClosure: (JsValue) -> JsResult<String> {

    override fun invoke(json: JsValue): JsResult<String> {
        if (Objects.nonNull(json) && json.`is`(JsString::class.java)) {
            // isBlank also rejects whitespace-only text such as "   ", which then gets the same
            // error as a non-string value.
            if (!json.asString().isBlank()) {
                return JsResult.success(json.asString())
            }
        }
        // Unlike the sibling readers, this one passes its error inside a one-element vavr List.
        return JsResult.error(
                List.of(JsResult.Error.error("non.blank.string.expected"))
        )
    }
}
