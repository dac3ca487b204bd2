/*
 * Prefixes each error's path with path, so nested errors point at their field; b under a becomes
 * a.b, and [0] becomes a[0].
 */
package com.custom.lib.toolbox.json

import io.vavr.collection.Seq

internal class JsonExt_optRepathClosure(private val path: String): (Seq<JsResult.Error>) -> Seq<JsResult.Error> {

    override fun invoke(errors: Seq<JsResult.Error>): Seq<JsResult.Error> {
        return errors.map { error -> error.repath(path) }
    }
}
