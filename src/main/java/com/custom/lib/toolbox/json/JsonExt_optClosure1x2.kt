package com.custom.lib.toolbox.json

import io.vavr.control.Option
import io.vavr.kotlin.option

internal object JsonExt_optClosure1x2: (Any?) -> Option<*> {

    override fun invoke(value: Any?): Option<*> {
        return option(value)
    }
}
