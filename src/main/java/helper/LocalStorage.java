package helper;

import android.content.Context;

import com.lorsator.emapp.BaseApplication;

/**
 * Values kept in a named preferences file.
 */
public class LocalStorage {

    public static void write(String key, String value, String file) {
        BaseApplication.getContext().getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /** The saved value, or null when there is none. */
    public static String read(String key, String file) {
        return BaseApplication.getContext().getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, null);
    }
}
