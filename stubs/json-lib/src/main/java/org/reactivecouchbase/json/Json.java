/* Stand-in for the json-lib artifact, which Maven Central does not serve: only what the toolbox calls. */
package org.reactivecouchbase.json;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Json {

    private static final ObjectMapper MAPPER = new ObjectMapper().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);

    private Json() {
    }

    public static JsValue parse(String text) {
        try {
            return toJsValue(MAPPER.readTree(text));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static JsValue toJsValue(JsonNode node) {
        switch (node.getNodeType()) {
            case OBJECT:
                Map<String, JsValue> fields = new LinkedHashMap<>();
                node.fields().forEachRemaining(entry -> fields.put(entry.getKey(), toJsValue(entry.getValue())));
                return new JsObject(fields);
            case ARRAY:
                List<JsValue> values = new ArrayList<>();
                node.forEach(element -> values.add(toJsValue(element)));
                return new JsArray(values);
            case STRING:
                return new JsString(node.textValue());
            case NUMBER:
                return new JsNumber(node.decimalValue());
            case BOOLEAN:
                return new JsBoolean(node.booleanValue());
            case NULL:
                return new JsNull();
            default:
                throw new IllegalArgumentException("not a JSON value: " + node.getNodeType());
        }
    }
}
