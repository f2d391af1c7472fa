package util;

public class StringUtils {

    /** The text as shown in a row: "--" when there is none. */
    public static String toDisplayText(String text) {
        return text == null || text.isEmpty() || "null".equals(text) ? "--" : text;
    }
}
