/* Stand-in for the json-lib artifact, which Maven Central does not serve: only what the toolbox calls. */
package org.reactivecouchbase.json;

import java.math.BigDecimal;

public abstract class JsValue {

    /** The value under a key of an object; JsUndefined for a missing key or a value that is not an object. */
    public JsValue field(String name) {
        return new JsUndefined();
    }

    public boolean exists(String name) {
        return false;
    }

    public boolean is(Class<?> type) {
        return type.isInstance(this);
    }

    public JsObject asObject() {
        return (JsObject) this;
    }

    public JsArray asArray() {
        return (JsArray) this;
    }

    public String asString() {
        return ((JsString) this).value;
    }

    public boolean asBoolean() {
        return ((JsBoolean) this).value;
    }

    public int asInteger() {
        return asBigDecimal().intValue();
    }

    public long asLong() {
        return asBigDecimal().longValue();
    }

    public BigDecimal asBigDecimal() {
        return ((JsNumber) this).value;
    }
}
