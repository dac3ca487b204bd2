/* Stand-in for the json-lib artifact, which Maven Central does not serve: only what the toolbox calls. */
package org.reactivecouchbase.json;

import java.util.Map;

public class JsObject extends JsValue {

    private final Map<String, JsValue> fields;

    JsObject(Map<String, JsValue> fields) {
        this.fields = fields;
    }

    @Override
    public JsValue field(String name) {
        return exists(name) ? fields.get(name) : super.field(name);
    }

    @Override
    public boolean exists(String name) {
        return fields.containsKey(name);
    }
}
