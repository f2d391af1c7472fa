package utils;

import android.content.Context;
import android.content.res.Resources;
import android.net.wifi.WifiManager;

import com.alibaba.fastjson.JSON;
import com.lorsator.emapp.BaseApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import util.ValueUtils;

/**
 * Resource strings for code that holds no context, the phone's Wi-Fi address, and reply lists.
 */
public class MessageParser {

    public static String getString(int resId) {
        return BaseApplication.getContext().getString(resId);
    }

    public static String getString(int resId, String fallback) {
        try {
            return getString(resId);
        } catch (Resources.NotFoundException e) {
            return fallback;
        }
    }

    /** The string resource of that name, or fallback when there is none. */
    public static String getStringByName(String resName, String fallback) {
        int resId = getResourceId(resName, "string");
        return resId == 0 ? fallback : getString(resId);
    }

    /** The id of the app's resource of that name and type; 0 when there is none. */
    public static int getResourceId(String name, String defType) {
        Context context = BaseApplication.getContext();
        return context.getResources().getIdentifier(name, defType, context.getPackageName());
    }

    /** The phone's IPv4 address on Wi-Fi, e.g. "172.30.1.20" ("0.0.0.0" when not connected). */
    public static String getWifiIp() {
        WifiManager wifi = (WifiManager) BaseApplication.getContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifi.getConnectionInfo().getIpAddress();
        return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
    }

    /** The rows copied with every value as text. */
    public static List<Map<String, Object>> convertList(List<Map<String, Object>> list) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, String> row : toDeviceList(list)) {
            rows.add(new HashMap<>(row));
        }
        return rows;
    }

    /** The devices of an ECU reply with every value as text. */
    public static List<Map<String, String>> toDeviceList(List<Map<String, Object>> list) {
        return ValueUtils.jsonToList(JSON.toJSONString(list));
    }
}
