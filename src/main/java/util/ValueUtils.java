package util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Value conversion and JSON-to-collection helpers. JSON is read with fastjson, so whole numbers
 * stay whole ("1", not "1.0") and nested objects print back as JSON text.
 */
public class ValueUtils {

    public static double toDouble(Object value) {
        return Double.parseDouble(String.valueOf(value).trim());
    }

    /** A JSON list of objects; a single object gives a one-element list, bad text an empty one. */
    public static List<Map<String, Object>> parseMapList(String json) {
        try {
            String text = json.trim();
            if (text.startsWith("{")) {
                text = "[" + text + "]";
            }
            List<Map<String, Object>> list =
                    JSON.parseObject(text, new TypeReference<List<Map<String, Object>>>() {});
            return list == null ? new ArrayList<>() : list;
        } catch (RuntimeException e) {
            return new ArrayList<>();
        }
    }

    /** A JSON list (as text or as a list) with its elements read as the given type; null on bad text. */
    public static <T> List<T> castList(Object jsonOrList, Class<T> type) {
        try {
            if (jsonOrList instanceof List) {
                return JSON.parseArray(JSON.toJSONString(jsonOrList), type);
            }
            List<T> list = JSON.parseArray(String.valueOf(jsonOrList), type);
            return list == null ? Collections.emptyList() : list;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
