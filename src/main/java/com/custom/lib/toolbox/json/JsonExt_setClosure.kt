/*
 * Turns a vavr List into a vavr HashSet, which drops duplicate elements and does not keep their
 * order.
 */
package com.custom.lib.toolbox.json

import io.vavr.collection.HashSet
import io.vavr.collection.List
import io.vavr.collection.Set

internal class JsonExt_setClosure<T> : (List<T>) -> Set<T> {
    override fun invoke(elements: List<T>): Set<T> =
        HashSet.ofAll(elements)
}
