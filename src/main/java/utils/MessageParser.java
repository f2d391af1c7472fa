package utils;

import com.lorsator.emapp.BaseApplication;

/**
 * Resource strings for code that holds no context.
 */
public class MessageParser {

    public static String getString(int resId) {
        return BaseApplication.getContext().getString(resId);
    }
}
