package prefs;

import android.content.Context;

import com.lorsator.emapp.BaseApplication;

public class LocaleHelper {

    /** The app's language code (saved, else the system's), e.g. "en_US". */
    public static String getLocale(Context context) {
        return BaseApplication.getLanguage();
    }
}
