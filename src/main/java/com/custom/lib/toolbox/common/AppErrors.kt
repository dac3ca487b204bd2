/*
 * Wraps error messages, each with a path and arguments, into one value; the companion builds it
 * from plain messages or copies each JsResult error's message, path and arguments in order.
 */
package com.custom.lib.toolbox.common

import com.custom.lib.toolbox.json.JsResult

data class AppError(val message: String, val path: String = "", val args: List<Any?> = emptyList())

data class AppErrors(val errors: List<AppError>) {

    companion object {
        fun errors(errors: List<AppError>): AppErrors = AppErrors(errors)

        fun error(message: String): AppErrors = AppErrors(listOf(AppError(message)))

        fun fromJsErrors(errors: List<JsResult.Error>): AppErrors =
            AppErrors(errors.map { AppError(it.message, it.path, it.args) })
    }
}
