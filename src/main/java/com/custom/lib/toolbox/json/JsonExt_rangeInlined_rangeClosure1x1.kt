package com.custom.lib.toolbox.json

import io.vavr.CheckedFunction0

class JsonExt_rangeInlined_rangeClosure1x1(private val valueOf: (String) -> Any, private val str: String):
        CheckedFunction0<Any?> {

    override fun apply(): Any {
        return valueOf(str)
    }
}
