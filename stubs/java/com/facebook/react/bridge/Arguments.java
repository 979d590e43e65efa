// Stand-in for React Native (com.facebook.react): the RN engine (JS runtime and native bridge,
// libreactnativejni/libjsc) cannot run on the JVM. This is the called part of its Java API over a
// small stand-in JS runtime (see CatalystInstanceImpl).
// Besides the real createMap/createArray/fromJavaArgs, it converts bridge values to and from JSON
// text, which is how the stand-in JS runtime passes them.
package com.facebook.react.bridge;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.List;
import java.util.Map;

public class Arguments {

    public static WritableMap createMap() {
        return new WritableNativeMap();
    }

    public static WritableArray createArray() {
        return new WritableNativeArray();
    }

    /**
     * Unlike React Native, whose fromJavaArgs throws a RuntimeException for any argument type
     * other than null, Boolean, Integer, Double, Float, String or a native map or array, this stub
     * converts every value through fromJava and falls back to its string; a null array also gives
     * an empty array here.
     */
    public static WritableNativeArray fromJavaArgs(Object[] args) {
        WritableNativeArray array = new WritableNativeArray();
        if (args != null) {
            for (Object arg : args) {
                array.values.add(fromJava(arg));
            }
        }
        return array;
    }

    public static WritableNativeMap makeNativeMap(Map<String, Object> objects) {
        WritableNativeMap map = new WritableNativeMap();
        if (objects != null) {
            for (Map.Entry<String, Object> e : objects.entrySet()) {
                map.values.put(e.getKey(), fromJava(e.getValue()));
            }
        }
        return map;
    }

    /**
     * Bundle values that React Native's fromBundle rejects with an exception become their strings
     * here, through fromJava.
     */
    public static WritableMap fromBundle(Bundle bundle) {
        WritableNativeMap map = new WritableNativeMap();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                map.values.put(key, fromJava(bundle.get(key)));
            }
        }
        return map;
    }

    /** A Java value (map, list, array, boxed primitive, bridge map) as a bridge value. */
    @SuppressWarnings("unchecked")
    static Object fromJava(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean
                || value instanceof ReadableMap || value instanceof ReadableArray) {
            return value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Map) {
            WritableNativeMap map = new WritableNativeMap();
            for (Map.Entry<Object, Object> e : ((Map<Object, Object>) value).entrySet()) {
                map.values.put(String.valueOf(e.getKey()), fromJava(e.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            return fromJavaArgs(((List<?>) value).toArray());
        }
        if (value instanceof Object[]) {
            return fromJavaArgs((Object[]) value);
        }
        if (value instanceof Bundle) {
            return fromBundle((Bundle) value);
        }
        return String.valueOf(value);
    }

    static Object toJava(Object value) {
        if (value instanceof ReadableMap) {
            return ((ReadableMap) value).toHashMap();
        }
        if (value instanceof ReadableArray) {
            return ((ReadableArray) value).toArrayList();
        }
        return value;
    }

    static ReadableType typeOf(Object value) {
        if (value == null) {
            return ReadableType.Null;
        } else if (value instanceof Boolean) {
            return ReadableType.Boolean;
        } else if (value instanceof Number) {
            return ReadableType.Number;
        } else if (value instanceof String) {
            return ReadableType.String;
        } else if (value instanceof ReadableMap) {
            return ReadableType.Map;
        }
        return ReadableType.Array;
    }

    /** JSON text of a bridge value (what the stand-in JS side receives). */
    public static String toJson(Object value) {
        return new Gson().toJson(toJsonElement(fromJava(value)));
    }

    private static JsonElement toJsonElement(Object value) {
        if (value == null) {
            return com.google.gson.JsonNull.INSTANCE;
        } else if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        } else if (value instanceof Double) {
            double d = (Double) value;
            return d == Math.rint(d) && !Double.isInfinite(d) ? new JsonPrimitive((long) d) : new JsonPrimitive(d);
        } else if (value instanceof String) {
            return new JsonPrimitive((String) value);
        } else if (value instanceof WritableNativeMap) {
            JsonObject object = new JsonObject();
            for (Map.Entry<String, Object> e : ((WritableNativeMap) value).values.entrySet()) {
                object.add(e.getKey(), toJsonElement(e.getValue()));
            }
            return object;
        } else if (value instanceof WritableNativeArray) {
            JsonArray array = new JsonArray();
            for (Object item : ((WritableNativeArray) value).values) {
                array.add(toJsonElement(item));
            }
            return array;
        }
        return new JsonPrimitive(String.valueOf(value));
    }

    /** A bridge value from JSON text (what the stand-in JS side sends). */
    public static Object fromJson(String json) {
        return fromJsonElement(JsonParser.parseString(json));
    }

    private static Object fromJsonElement(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        } else if (element.isJsonObject()) {
            WritableNativeMap map = new WritableNativeMap();
            for (Map.Entry<String, JsonElement> e : element.getAsJsonObject().entrySet()) {
                map.values.put(e.getKey(), fromJsonElement(e.getValue()));
            }
            return map;
        } else if (element.isJsonArray()) {
            WritableNativeArray array = new WritableNativeArray();
            for (JsonElement item : element.getAsJsonArray()) {
                array.values.add(fromJsonElement(item));
            }
            return array;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        } else if (primitive.isNumber()) {
            return primitive.getAsDouble();
        }
        return primitive.getAsString();
    }
}
