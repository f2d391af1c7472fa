package utils;

import android.content.Context;
import android.content.res.Resources;
import android.net.wifi.WifiManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsator.emapp.BaseApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import app.communication.DeviceResponse;
import mqtt.MessageCallback;
import util.ValueUtils;

/**
 * Resource strings for code that holds no context, the phone's Wi-Fi address, the storage unit's
 * answers and reply lists.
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

    /** The unit's answer {code, state, mode?, messages} as a response; one without code or messages for null. */
    public static DeviceResponse parse(String json, Context context) {
        DeviceResponse response = new DeviceResponse();
        response.setContext(context);
        JSONObject reply = JSON.parseObject(json);
        if (reply != null) {
            response.setCode(reply.get("code"));
            response.setState(reply.get("state"));
            response.setMode(reply.get("mode"));
            response.setMessages(ValueUtils.parseMapList(String.valueOf(reply.get("messages"))));
        }
        return response;
    }

    /**
     * Calls back with an MQTT answer when it answers the request (same datatype and messageid):
     * its message id, time and status (200 when it succeeded, else its code), then the data list
     * of a successful get or the status of a set. Anything else, a connect broadcast without an
     * answer too, is ignored.
     */
    public static void parseMessage(Map<String, Object> request, String json, boolean showToast, Context context, MessageCallback callback) {
        DeviceResponse response = parse(json, context);
        if (response.getMessages().isEmpty()) {
            return;
        }
        Map<String, Object> message = response.getMessages().get(0);
        if (!Objects.equals(request.get("datatype"), message.get("datatype")) || !Objects.equals(request.get("messageid"), message.get("messageid"))) {
            return;
        }
        Object status = "true".equals(String.valueOf(response.buildResult(showToast).get("result"))) ? 200 : response.getCode();
        callback.onMessageId(message.get("messageid"));
        callback.onTime(String.valueOf(message.get("sendtime")));
        callback.onCode(status);
        if ("set".equals(message.get("messagetype"))) {
            callback.onResult(status);
        } else if (status.equals(200)) {
            callback.onData(JSON.toJSONString(response.getDataList()));
        }
    }
}
