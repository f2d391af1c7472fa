package common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.lorsator.emapp.BaseApplication;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * App language and version, and the number, unit and time texts the pages show.
 */
public class AppUtil {
    private static final String[] TIMESTAMP_PATTERNS = {"yyyy-MM-dd", "yyyy-MM-dd HH:mm", "yyyy-MM-dd HH:mm:ss"};

    /**
     * The offered code of the phone's language ("de", "es_ES"; Chinese by the phone's country,
     * Norwegian "nb" or "no"), else the phone's own code such as "it_IT", or "it" without a country.
     */
    public static String getSystemLanguage(Context context) {
        Locale locale = Resources.getSystem().getConfiguration().locale;
        String language = "nb".equals(locale.getLanguage()) ? "no" : locale.getLanguage();
        if ("zh".equals(language)) {
            return "TW".equals(locale.getCountry()) || "HK".equals(locale.getCountry()) ? "zh_TW" : "zh_CN";
        }
        for (String code : new String[]{"en_US", "es_ES", "fr_FR", "pt_BR", "pl", "de", "nl_rNL", "hr_HR", "th_TH", "no_NO"}) {
            if ((code + "_").startsWith(language + "_")) {
                return code;
            }
        }
        return locale.getCountry().isEmpty() ? language : language + "_" + locale.getCountry();
    }

    /** Makes the context's and the app's resources answer in the language of the code. */
    public static void applyLanguage(String code, Context context) {
        for (Resources resources : new Resources[]{context.getResources(), context.getApplicationContext().getResources()}) {
            Configuration configuration = new Configuration(resources.getConfiguration());
            configuration.setLocale(toLocale(code));
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
    }

    /** Resources in the saved language (else the system's). */
    public static Resources getLocalizedResources(Context context) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(toLocale(BaseApplication.getLanguage()));
        return context.createConfigurationContext(configuration).getResources();
    }

    /** "zh_CN" → zh-CN; the resource form "nl_rNL" → nl-NL; "de" → de. */
    private static Locale toLocale(String code) {
        String[] parts = code.split("_");
        return new Locale(parts[0], parts.length > 1 ? parts[1].replaceFirst("^r", "") : "");
    }

    /** Whether the version offered by the server is newer than this app's. */
    public static boolean hasNewVersion(String version) {
        if (version == null) {
            return false;
        }
        String[] offered = version.replaceAll("[^0-9.]", "").split("\\.");
        String[] own = String.valueOf(getVersionName(BaseApplication.getContext())).replaceAll("[^0-9.]", "").split("\\.");
        for (int i = 0; i < Math.max(offered.length, own.length); i++) {
            int difference = part(offered, i) - part(own, i);
            if (difference != 0) {
                return difference > 0;
            }
        }
        return false;
    }

    private static int part(String[] parts, int index) {
        return index < parts.length && !parts[index].isEmpty() ? Integer.parseInt(parts[index]) : 0;
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** "1.2.3" → "V1.2.3"; nothing known yet → "". */
    public static String formatVersion(String version) {
        return version == null ? "" : "V" + version;
    }

    /**
     * [value, unit] for a figure: kind 0 energy in kWh, 5 CO2 in kg (both shown in the next unit
     * up, with two decimals, from 10000 on), 1 module energy in kWh, 3 and 10 module power in W
     * (both as given). A value that is not a number comes back as given, with no unit.
     */
    public static List<String> formatWithUnit(String value, int kind) {
        String[] units;
        switch (kind) {
            case 0:
                units = new String[]{"kWh", "MWh", "GWh"};
                break;
            case 5:
                units = new String[]{"kg", "t"};
                break;
            case 1:
                units = new String[]{"kWh"};
                break;
            default:
                units = new String[]{"W"};
                break;
        }
        double number;
        try {
            number = Double.parseDouble(value);
        } catch (NumberFormatException | NullPointerException e) {
            return Arrays.asList(value, "");
        }
        if (units.length == 1) {
            return Arrays.asList(value, units[0]);
        }
        int unit = 0;
        while (Math.abs(number) >= 10000 && unit < units.length - 1) {
            number /= 1000;
            unit++;
        }
        return Arrays.asList(String.format(Locale.US, "%.2f", number), units[unit]);
    }

    /** The zone of the id, or the phone's zone for null. */
    public static TimeZone getTimeZone(String id) {
        return id == null ? TimeZone.getDefault() : TimeZone.getTimeZone(id);
    }

    /** Epoch milliseconds as type 0 "yyyy-MM-dd", 1 "yyyy-MM-dd HH:mm" or 2 "yyyy-MM-dd HH:mm:ss". */
    public static String formatTimestamp(Long epoch, int type) {
        return new SimpleDateFormat(TIMESTAMP_PATTERNS[type], Locale.US).format(new Date(epoch));
    }

    /** "yyyy-MM-dd HH:mm:ss" → "MM-dd". */
    public static String extractDay(String time) {
        return time.substring(5, 10);
    }

    /** → "yyyy-MM". */
    public static String extractMonth(String time) {
        return time.substring(0, 7);
    }

    /** → "yyyy". */
    public static String extractYear(String time) {
        return time.substring(0, 4);
    }

    /** → "HH". */
    public static String extractHour(String time) {
        return time.substring(11, 13);
    }

    /** → "mm". */
    public static String extractMinute(String time) {
        return time.substring(14, 16);
    }

    /** With that many decimals, or as short as the value allows for null. */
    public static String formatNumber(double value, Integer decimals) {
        if (decimals == null) {
            return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
        }
        return String.format(Locale.US, "%." + decimals + "f", value);
    }
}
