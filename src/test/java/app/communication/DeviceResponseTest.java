/*
 * Builds DeviceResponse objects by hand from a code and messages parsed by fastjson, then checks
 * how buildResult and the data accessors read them without any network. answer() always sets the
 * application context first, and the text of any toast raised by buildResult is read back through
 * Robolectric's ShadowToast.
 */
package app.communication;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.lorsator.emapp.BaseApplication;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceResponseTest {

    /**
     * The code is an Object so that tests can pass an int, a string or null. messagesJson must be
     * a JSON array of objects; the anonymous TypeReference lets fastjson keep the generic element
     * type.
     */
    private static DeviceResponse answer(Object code, String messagesJson) {
        DeviceResponse response = new DeviceResponse();
        response.setContext(BaseApplication.getContext());
        response.setCode(code);
        response.setMessages(JSON.parseObject(messagesJson,
                new com.alibaba.fastjson.TypeReference<List<Map<String, Object>>>() {}));
        return response;
    }

    @Test
    public void successAnswerGivesItsData() {
        DeviceResponse r = answer(200, "[{\"messagedata\":{\"data\":[{\"EID\":\"A1\",\"storageFunction\":1}]}}]");
        Map<String, Object> result = r.buildResult(true);
        assertEquals(true, result.get("result"));
        // The int code 200 comes back as the string "200".
        assertEquals("200", result.get("code"));
        assertEquals("1", String.valueOf(r.getDataList().get(0).get("storageFunction")));
        assertEquals("A1", r.getDataList().get(0).get("EID"));
    }

    @Test
    public void sendFlagMeansTheAnswerComesOverMqtt() {
        DeviceResponse r = answer("1", "[{\"data\":[{\"send\":true}]}]");
        // A send flag in the data gives the string "mqttApiTrue" instead of a boolean. So does a
        // set_reply method in messagedata when the app is online.
        assertEquals("mqttApiTrue", r.buildResult(false).get("result"));
        BaseApplication.getInstance().setOnlineFlag("online");
        DeviceResponse reply = answer("200", "[{\"messagedata\":[{\"method\":\"set_reply\"}]}]");
        assertEquals("mqttApiTrue", reply.buildResult(false).get("result"));
        // Reset to offline because BaseApplication state is shared with the tests that run later.
        BaseApplication.getInstance().setOnlineFlag("offline");
    }

    @Test
    public void busyAndFailedAnswers() {
        // The numeric code 1012, and a "5" code with state "1", both end as result false with code
        // "5".
        Map<String, Object> busy = answer(1012, "[]").buildResult(true);
        assertEquals(false, busy.get("result"));
        assertEquals("5", busy.get("code"));

        DeviceResponse failedState = answer("5", "[]");
        failedState.setState("1");
        Map<String, Object> stateResult = failedState.buildResult(true);
        assertEquals(false, stateResult.get("result"));
        assertEquals("5", stateResult.get("code"));

        // A null code fails and shows the network error toast.
        Map<String, Object> noCode = answer(null, "[]").buildResult(true);
        assertEquals(false, noCode.get("result"));
        assertEquals("Network error, please try again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wifiListRenamesTheDeviceFields() {
        // Device Wi-Fi entries sit under WL. group is renamed encrymode, and the numeric quality
        // 70 becomes the string level "70".
        DeviceResponse r = answer(200, "[{\"messagedata\":{\"data\":[{\"WL\":[{\"ssid\":\"home\",\"group\":\"WPA\",\"quality\":70,\"ifkey\":1,\"mac\":\"m\"}]}]}}]");
        Map<String, Object> wifi = r.getWifiList().get(0);
        assertEquals("home", wifi.get("ssid"));
        assertEquals("WPA", wifi.get("encrymode"));
        assertEquals("70", wifi.get("level"));
    }
}
