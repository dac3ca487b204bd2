/* Stand-in for the json-lib artifact, which Maven Central does not serve: only what the toolbox calls. */
package org.reactivecouchbase.json;

import java.util.List;

public class JsArray extends JsValue {

    public final List<JsValue> values;

    JsArray(List<JsValue> values) {
        this.values = values;
    }
}
