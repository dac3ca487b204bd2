package com.custom.lib.toolbox.json

import io.vavr.collection.HashSet
import io.vavr.collection.List
import io.vavr.collection.Set

internal object JsonExt_setClosure3 : (List<*>) -> Set<*> {
    override fun invoke(elements: List<*>): Set<*> =
        HashSet.ofAll(elements)
}
