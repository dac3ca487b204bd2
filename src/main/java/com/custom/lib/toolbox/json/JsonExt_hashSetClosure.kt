/*
 * Copies a list into a HashSet, dropping duplicates and not keeping element order.
 */
package com.custom.lib.toolbox.json

import io.vavr.collection.HashSet
import io.vavr.collection.List

internal class JsonExt_hashSetClosure<T> : (List<T>) -> HashSet<T> {
    override fun invoke(elements: List<T>) =
        HashSet.ofAll(elements)
}
