/*
 * Defers parsing str into a LocalDateTime with the given formatter until apply, so text the
 * formatter rejects throws from apply rather than earlier.
 */
package com.custom.lib.toolbox.json

import io.vavr.CheckedFunction0
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

internal class JsonExt_localDateTimeClosure(private val str: String, private val formatter: DateTimeFormatter):
        CheckedFunction0<LocalDateTime> {

    override fun apply(): LocalDateTime {
        return LocalDateTime.parse(str, formatter)
    }
}
