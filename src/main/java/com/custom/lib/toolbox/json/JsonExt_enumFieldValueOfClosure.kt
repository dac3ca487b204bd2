/*
 * Defers looking up str with valueOf until apply, so its exception surfaces there.
 */
package com.custom.lib.toolbox.json

import io.vavr.CheckedFunction0

class JsonExt_enumFieldValueOfClosure<E>(private val valueOf: (String) -> E, private val str: String):
        CheckedFunction0<E> {

    override fun apply(): E {
        return valueOf(str)
    }
}
