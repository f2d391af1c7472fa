package common;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorsator.emapp.BaseApplication;

/**
 * The app's settings, in the preferences file "EmaApp" (which some screens also read directly).
 */
public class PreferenceUtil {

    private static SharedPreferences preferences() {
        return BaseApplication.getContext().getSharedPreferences("EmaApp", Context.MODE_PRIVATE);
    }

    /** The saved text, or "" when there is none. */
    public static String getString(String key) {
        return preferences().getString(key, "");
    }

    public static void putString(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key) {
        return preferences().getBoolean(key, false);
    }

    public static void putBoolean(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }

    public static void remove(String key) {
        preferences().edit().remove(key).apply();
    }
}
