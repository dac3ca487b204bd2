/* Stand-in for the json-lib artifact, which Maven Central does not serve: only what the toolbox calls. */
package org.reactivecouchbase.json;

public class JsString extends JsValue {

    final String value;

    JsString(String value) {
        this.value = value;
    }
}
