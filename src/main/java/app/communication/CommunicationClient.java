package app.communication;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.lorsator.emapp.BaseApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import network.NetworkManager;
import po.FullUser;
import util.ApiConstants;

/**
 * The link to the storage unit, directly or through the cloud; blocking, so callers run it on
 * worker threads. Every method answers a DeviceResponse, never null.
 */
public class CommunicationClient {

    // ---- the cloud ----

    /** The user's storage units: getDataList().get(0).get("list"). */
    public DeviceResponse getStorageList() {
        return cloudRequest(ApiConstants.STORAGE_LIST, new HashMap<>());
    }

    /** MQTT login of the current unit (mqttUsername, mqttPassword) and of all units (authInfoList). */
    public DeviceResponse getMqttAuthInfo() {
        Map<String, Object> params = new HashMap<>();
        params.put("deviceId", BaseApplication.getInstance().getCurrentDeviceId());
        return cloudRequest(ApiConstants.MQTT_AUTH_INFO, params);
    }

    /** Whether the current unit is online: getDataList().get(0).get("isOnline"). */
    public DeviceResponse getDeviceOnlineStatus() {
        Map<String, Object> params = new HashMap<>();
        params.put("systemId", BaseApplication.getInstance().getSystemId());
        params.put("deviceId", BaseApplication.getInstance().getCurrentDeviceId());
        return cloudRequest(ApiConstants.ONLINE_STATUS, params);
    }

    /** The unit's energy statistic named by requestType, for the dates in params. */
    public DeviceResponse getEnergyStats(Map<String, String> params, String requestType) {
        return cloudRequest(ApiConstants.ENERGY_STATS + requestType, params);
    }

    /** The PV ECUs the unit (ecuDevId) can be linked with. */
    public DeviceResponse getPvEcuList(Map<String, Object> params) {
        return cloudRequest(ApiConstants.PV_ECU_LIST, params);
    }

    /**
     * Posts the params with the signed-in user's id. The answer {"code": 1, "data": [...]} becomes
     * the response's code and its one message, so getDataList() reads the data; no answer leaves
     * the code unset, which buildResult reports as a network error.
     */
    private DeviceResponse cloudRequest(String url, Map<String, ?> params) {
        DeviceResponse response = new DeviceResponse();
        Map<String, Object> form = new HashMap<>(params);
        FullUser user = BaseApplication.getFullUser();
        if (user != null) {
            form.put("userId", user.getUser().getId());
        }
        try {
            Map<String, Object> answer = JSON.parseObject(NetworkManager.getInstance().postForm(url, form));
            List<Map<String, Object>> messages = new ArrayList<>();
            messages.add(answer);
            response.setCode(answer.get("code"));
            response.setMessages(messages);
        } catch (IOException | RuntimeException e) {
            Log.w("CommunicationClient", url, e);
        }
        return response;
    }
}
