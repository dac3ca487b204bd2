/*
 * Copies any Seq into a vavr List in the same order; an empty Seq gives an empty List.
 */
package com.custom.lib.toolbox.json

import io.vavr.collection.List
import io.vavr.collection.Seq

internal class JsonExt_nonEmptyListClosure<T>: (Seq<T>) -> List<T> {

    override fun invoke(it: Seq<T>): List<T> {
        return it.toList()
    }
}
