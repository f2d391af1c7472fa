package util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.lorsator.emapp.BaseApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Value conversion and JSON-to-collection helpers. JSON is read with fastjson, so whole numbers
 * stay whole ("1", not "1.0") and nested objects print back as JSON text.
 */
public class ValueUtils {

    /** The value as text; def for null or empty. */
    public static String toStringOrDefault(Object value, String def) {
        return value == null || String.valueOf(value).isEmpty() ? def : String.valueOf(value);
    }

    public static double toDouble(Object value) {
        return Double.parseDouble(String.valueOf(value).trim());
    }

    public static double toDoubleOrDefault(Object value, double def) {
        try {
            return toDouble(value);
        } catch (RuntimeException e) {
            return def;
        }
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

    /** A JSON list of strings with null elements given as def; null for text that holds no list. */
    public static List<String> parseStringList(String json, String def) {
        try {
            List<String> list = JSON.parseArray(json, String.class);
            for (int i = 0; list != null && i < list.size(); i++) {
                if (list.get(i) == null) {
                    list.set(i, def);
                }
            }
            return list;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A JSON list of objects with every value as text (nested lists and objects as JSON text). */
    public static List<Map<String, String>> jsonToList(String json) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, Object> map : parseMapList(json)) {
            Map<String, String> row = new HashMap<>();
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                row.put(entry.getKey(), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
            }
            list.add(row);
        }
        return list;
    }

    /** The text of an asset file; "" when it can't be read. */
    public static String readJsonFile(String assetName) {
        try (InputStream in = BaseApplication.getContext().getAssets().open(assetName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /** The number with between min and max decimals (e.g. "65" with 1, 1 gives "65.0"); def when it is none. */
    public static String formatNumber(String value, int minDecimals, int maxDecimals, String def) {
        try {
            DecimalFormat format = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.US));
            format.setMinimumFractionDigits(minDecimals);
            format.setMaximumFractionDigits(maxDecimals);
            return format.format(toDouble(value));
        } catch (RuntimeException e) {
            return def;
        }
    }

    /** The number without trailing zeros, at most two decimals (30.0 gives "30"); def when it is none. */
    public static String formatNumber(Object value, String def) {
        return formatNumber(String.valueOf(value), 0, 2, def);
    }

    /** The number with at most one decimal (30.0 gives "30", 32.5 gives "32.5"). */
    public static String formatDecimal(double value) {
        return formatNumber(String.valueOf(value), 0, 1, "0");
    }

    /** Sorts the rows by the number under key, highest first (e.g. the strongest Wi-Fi first). */
    public static void sortByKey(List<Map<String, Object>> list, String key) {
        Collections.sort(list, (a, b) -> Double.compare(toDoubleOrDefault(b.get(key), 0), toDoubleOrDefault(a.get(key), 0)));
    }

    /** s zero-padded to width, on the left or on the right ("101" to 8 on the left: "00000101"). */
    public static String pad(boolean left, String s, int width) {
        StringBuilder zeros = new StringBuilder();
        for (int i = s.length(); i < width; i++) {
            zeros.append('0');
        }
        return left ? zeros + s : s + zeros;
    }
}
