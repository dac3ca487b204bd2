/* Stand-in for the json-lib artifact, which Maven Central does not serve: only what the toolbox calls. */
package org.reactivecouchbase.json;

public class JsBoolean extends JsValue {

    final boolean value;

    JsBoolean(boolean value) {
        this.value = value;
    }
}
