package json;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * JSON text to and from objects. Gson works on fields, so an object is written as its fields
 * (transient ones left out).
 */
public class JsonParser {

    public static String toJson(Object value) {
        return new Gson().toJson(value);
    }

    /** The object, or null for text that does not parse. */
    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return new Gson().fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }

    public static <T> List<T> parseList(String json, Class<T> type) {
        return new Gson().fromJson(json, TypeToken.getParameterized(List.class, type).getType());
    }

    public static JSONObject parseObject(String json) {
        return JSON.parseObject(json);
    }
}
