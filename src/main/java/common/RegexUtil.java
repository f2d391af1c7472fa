package common;

import java.util.regex.Pattern;

public class RegexUtil {

    /** Whether the whole input matches the expression. */
    public static boolean matches(String regex, String input) {
        return Pattern.matches(regex, input);
    }
}
