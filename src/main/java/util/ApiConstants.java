package util;

import android.util.Log;

/**
 * The cloud's endpoints and the build switches. Every URL is built on one base URL, read from the
 * system property "emapp.cloud.url" (runs and tests point it at the cloud stand-in).
 */
public class ApiConstants {

    private static final String BASE_URL = System.getProperty("emapp.cloud.url", "https://cloud.example.com");

    public static final String LOGIN_URL = BASE_URL + "/api/user/login";
    public static final String meterInfoUrl = BASE_URL + "/api/user/meter";
    public static final String USER_INFO = BASE_URL + "/api/user/info";
    public static final String TIPS_URL = BASE_URL + "/api/user/tips";
    public static final String VISIT_LOG_URL = BASE_URL + "/api/user/visitLog";
    public static final String MESSAGE_URL = BASE_URL + "/api/message/list";
    public static final String GET_PRICE_AREA = BASE_URL + "/api/price/area";
    public static final String ECU_LIST = BASE_URL + "/api/ecu/list";
    public static final String PANELS = BASE_URL + "/api/component/panels";
    public static final String VIEW_OUTLINES = BASE_URL + "/api/component/outlines";
    public static final String VIEW_LAYOUT = BASE_URL + "/api/component/viewLayout";
    public static final String INVERTER_VIEW = BASE_URL + "/api/component/inverterView";
    public static final String DC_TYPES = BASE_URL + "/api/component/dcTypes";
    public static final String DC_SUB_NAMES = BASE_URL + "/api/component/dcSubNames";
    public static final String MAX_POWER = BASE_URL + "/api/component/maxPower";
    public static final String COMPONENT_DAY_POWER = BASE_URL + "/api/component/dayPower";
    public static final String COMPONENT_RANGE_ENERGY = BASE_URL + "/api/component/rangeEnergy";
    public static final String COMPONENT_NOW_POWER = BASE_URL + "/api/component/nowPower";
    public static final String UPGRADE_NOTIFICATION_URL = BASE_URL + "/api/storage/upgradeNotification";
    public static final String STORAGE_LIST = BASE_URL + "/api/storage/list";
    public static final String MQTT_AUTH_INFO = BASE_URL + "/api/storage/mqttAuthInfo";
    public static final String ONLINE_STATUS = BASE_URL + "/api/storage/onlineStatus";
    /** An online account's device envelope (param "envelope"), which the cloud relays to the unit. */
    public static final String STORAGE_RELAY = BASE_URL + "/api/storage/relay";
    /** Followed by the statistic's name, e.g. "getStoragePowerOnCurrentDay". */
    public static final String ENERGY_STATS = BASE_URL + "/api/storage/energy/";
    public static final String PV_ECU_LIST = BASE_URL + "/api/storage/pvEcuList";
    /** Followed by the statistic's name, e.g. "getPowerOnCurrentDay": the system's PV (ECU) and meter charts. */
    public static final String ECU_ENERGY_STATS = BASE_URL + "/api/pv/energy/";
    public static final String METER_ENERGY_STATS = BASE_URL + "/api/pv/meter/";
    /** The web pages the app shows (connect-ecu.html). */
    public static final String WEB_BASE_URL = BASE_URL + "/web";

    public static boolean PRIVACY_NOTICE_ENABLED = true;
    /** The international build (sign-in limits, register page, store links). */
    public static boolean isOverseas = true;
    public static boolean isDebug = false;
    /** The settings show the PV rows. */
    public static boolean pvSupported = true;
    /** Device times are formatted in the phone's locale rather than Locale.US. */
    public static boolean useDefaultLocale = false;

    public static String clickEventName = "click";

    /** Analytics event: this build only logs it. */
    public static void logEvent(String name) {
        Log.i("ApiConstants", "event " + name);
    }
}
