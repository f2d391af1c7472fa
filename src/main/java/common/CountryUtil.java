package common;

import android.content.Context;

import java.util.Locale;

public class CountryUtil {

    /** The country's name in the app's language, e.g. "DE" → "Germany". */
    public static String getCountryName(Context context, String countryCode) {
        return new Locale("", countryCode).getDisplayCountry(context.getResources().getConfiguration().locale);
    }
}
