/*
 * Wraps a value in a vavr Option: null gives None, anything else Some.
 */
package com.custom.lib.toolbox.json

import io.vavr.control.Option
import io.vavr.kotlin.option

internal class JsonExt_optValueClosure<T>: (T) -> Option<T> {

    override fun invoke(value: T): Option<T> {
        return value.option()
    }
}
