/* Stand-in for the json-lib artifact, which Maven Central does not serve: only what the toolbox calls. */
package org.reactivecouchbase.json;

public class JsNumber extends JsValue {

    final java.math.BigDecimal value;

    JsNumber(java.math.BigDecimal value) {
        this.value = value;
    }
}
