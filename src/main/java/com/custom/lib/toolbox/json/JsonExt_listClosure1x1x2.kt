package com.custom.lib.toolbox.json

import io.vavr.collection.List
import io.vavr.collection.Seq

internal object JsonExt_listClosure1x1x2: (Seq<*>) -> List<*> {

    override fun invoke(it: Seq<*>): List<*> {
        return it.toList()
    }
}
