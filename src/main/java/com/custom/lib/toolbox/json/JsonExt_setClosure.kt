package com.custom.lib.toolbox.json

import io.vavr.collection.HashSet
import io.vavr.collection.List

internal object JsonExt_setClosure : (List<*>) -> HashSet<*> {
    override fun invoke(elements: List<*>) =
        HashSet.ofAll(elements)
}
