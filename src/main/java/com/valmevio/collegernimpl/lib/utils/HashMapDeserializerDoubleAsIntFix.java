/*
 * A Gson deserializer that walks the JSON tree itself with the recursive read method, so every
 * number is classed by its value and not by Gson's default mapping.
 */
package com.valmevio.collegernimpl.lib.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a JSON object into HashMap<String, Object> keeping whole numbers whole: 1 stays an
 * Integer (a Long when too big), 1.5 is a Double; nested objects and arrays get the same rule.
 */
public class HashMapDeserializerDoubleAsIntFix implements JsonDeserializer<HashMap<String, Object>> {

    @Override
    @SuppressWarnings("unchecked")
    public HashMap<String, Object> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // Expects an object at the root. For an array root read returns an ArrayList, which this
        // cast rejects with a ClassCastException; for a JSON null root it returns null.
        return (HashMap<String, Object>) read(json);
    }

    private Object read(JsonElement in) {
        // JSON null becomes Java null, both as a map value and as a list element.
        if (in == null || in.isJsonNull()) {
            return null;
        }
        if (in.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            JsonArray array = in.getAsJsonArray();
            for (JsonElement element : array) {
                list.add(read(element));
            }
            return list;
        }
        if (in.isJsonObject()) {
            HashMap<String, Object> map = new HashMap<>();
            JsonObject object = in.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                map.put(entry.getKey(), read(entry.getValue()));
            }
            return map;
        }
        // Anything left is a primitive, checked as boolean, then string, then number.
        JsonPrimitive primitive = in.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isString()) {
            return primitive.getAsString();
        }
        Number number = primitive.getAsNumber();
        double value = number.doubleValue();
        // ceil(v) == v picks out whole values: 3.0 passes and 3.5 does not. NaN never equals
        // itself, so it falls through and comes back as a Double, and infinities are ruled out
        // explicitly.
        if (Math.ceil(value) == value && !Double.isInfinite(value)) {
            if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) {
                // For example, 42 becomes Integer 42, while 2147483648 is above Integer.MAX_VALUE
                // and goes on to the long branch.
                return (int) value;
            }
            // Inside long range it uses longValue() of the original Number, which keeps digits the
            // double would round, so 9007199254740993 stays exact. Outside that range the cast
            // clamps the value to Long.MIN_VALUE or Long.MAX_VALUE.
            return value >= Long.MIN_VALUE && value < Long.MAX_VALUE ? number.longValue() : (long) value;
        }
        return value;
    }
}
