package com.custom.lib.toolbox.json

import io.vavr.CheckedFunction0

class JsonExt_enumInlined_enumClosure1x1(private val valueOf: (String) -> Any, private val str: String):
        CheckedFunction0<Enum<*>> {

    override fun apply(): Enum<*> {
        return valueOf(str) as Enum<*>
    }
}
