/*
 * Defers parsing str into a LocalDate with the given formatter until apply, so text the formatter
 * rejects throws from apply.
 */
package com.custom.lib.toolbox.json

import io.vavr.CheckedFunction0
import java.time.LocalDate
import java.time.format.DateTimeFormatter

internal class JsonExt_localDateClosure(private val str: String, private val formatter: DateTimeFormatter):
        CheckedFunction0<LocalDate> {

    override fun apply(): LocalDate {
        return LocalDate.parse(str, formatter)
    }
}
