/*
 * Opens the setup wizard's web page under Robolectric, with the app set up for the access-point
 * link to a running DeviceStandIn, and drives the JsBridge the WebView exposes as its JavaScript
 * interface. Each check calls localRequest with a fresh request id, waits for the
 * localRequestResult script the bridge evaluates for that id, and decodes its JSON argument. Saves
 * are confirmed three ways where the helpers allow: by the page's reply, by the state the device
 * holds when asked directly, and by a read back through the page. The device is started before and
 * stopped after every test.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.activity.LoginActivity;
import com.lorsator.emapp.apStorage.Initialization.EcuActivity;

import java.net.ServerSocket;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedMessageQueue;

import cn.apsystems.ema.R;
import device.DeviceStandIn;

/**
 * The wizard's page asks the storage unit through window.androidSystem
 * (localRequest(requestid, data, datatype)) and gets localRequestResult(requestid, json); a save
 * must reach the device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {

    private DeviceStandIn device;
    private EcuActivity wizard;
    private android.webkit.WebView web;
    private JsBridge page;
    /**
     * JUnit makes a new instance per test, so ids start again at "1" in every test.
     */
    private int requests;

    /** The wizard the network page's Wi-Fi row opens, with the unit answered on its access point. */
    @Before
    public void openWizard() throws Exception {
        device = new DeviceStandIn("stubs/device/device.json");
        device.start(0, 0, 0);
        device.useFromApp();
        BaseApplication app = BaseApplication.getInstance();
        // Local storage is cleared before the link settings are set, so nothing from an earlier
        // test changes which unit or link the wizard uses.
        app.clearLocalStorage();
        app.setLocalIp("172.30.1.1");
        app.setStorageFlag(1);
        app.setCurrentDeviceId("305000000001");
        app.setConnectToEcuType("AP");
        // setup() runs create, start and resume, so the WebView and its JavaScript interface exist
        // once get() returns.
        wizard = Robolectric.buildActivity(EcuActivity.class, new Intent(BaseApplication.getContext(), EcuActivity.class)
                .putExtra("path", "/ConfigWifi").putExtra("isWorkSpace", 1)).setup().get();
        web = wizard.findViewById(R.id.webView);
        // The object the page reaches as window.androidSystem, so calling it here is what the
        // page's script would do.
        page = (JsBridge) shadowOf(web).getJavascriptInterface("androidSystem");
    }

    @After
    public void stopDevice() throws Exception {
        device.stop();
    }

    /** The page's request and the JSON its localRequestResult gets. */
    private JSONObject ask(String datatype, String data) throws InterruptedException {
        // The pre-increment gives each request a new id, so a reply left from an earlier request
        // never matches the prefix.
        String id = String.valueOf(++requests);
        page.localRequest(id, data, datatype);
        String call = "javascript:localRequestResult('" + id + "','";
        // The answer arrives on another thread and is posted to the main looper, so each round
        // sleeps 50 ms and then advances the looper 100 ms; after 400 rounds the loop gives up and
        // the next assert fails.
        for (int i = 0; i < 400 && !String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).startsWith(call); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        String script = shadowOf(web).getLastEvaluatedJavascript();
        // The script is the failure message, so a mismatch shows what the page last got.
        assertTrue(script, script.startsWith(call));
        // The argument is a single-quoted JavaScript string. Cutting the prefix and the closing
        // "')" (two characters), turning \' back into ', and parsing the result as a JSON string
        // literal removes the remaining escapes. For example,
        // javascript:localRequestResult('1','{\"result\":true}') yields the object
        // {"result":true}.
        return JSON.parseObject((String) JSON.parse("\"" + script.substring(call.length(), script.length() - 2).replace("\\'", "'") + "\""));
    }

    /** What the unit now holds for the datatype. */
    private JSONObject held(String datatype) {
        // Asks the device directly with a bare get request, bypassing the app, and takes
        // messagedata of its first message.
        return JSON.parseObject(device.storageAnswer(JSON.parseObject("{\"messagetype\":\"get\",\"datatype\":\"" + datatype + "\"}")))
                .getJSONArray("messages").getJSONObject(0).getJSONObject("messagedata");
    }

    /** The messagedata of an answer the page gets whole. */
    private static JSONObject message(JSONObject answer) {
        // For requests whose reply is the device's whole answer rather than a result/data map.
        return answer.getJSONArray("messages").getJSONObject(0).getJSONObject("messagedata");
    }

    /** A save through the map form: the page is told it succeeded, and the unit holds the value. */
    private void saved(String datatype, String data, String key, String value) throws InterruptedException {
        // Only for datatypes whose "set/" reply carries result true and whose "get/" reply puts
        // the fields under "data"; the other saves below check code "1" and read the whole answer
        // instead.
        assertEquals(true, ask("set/" + datatype, data).get("result"));
        assertEquals(value, held(datatype).get(key));
        assertEquals(value, ask("get/" + datatype, "").getJSONObject("data").get(key));
    }

    @Test
    public void goToLoginClearsTheTask() {
        page.goToLogin();
        Intent login = shadowOf(wizard).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Equality means the intent carries exactly these two flags and no others.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
    }

    @Test
    public void deviceInfoIdentifiesTheConnectedUnit() throws Exception {
        // The unit's id is changed and local storage cleared, so the id can only come from the
        // deviceInfo answer.
        device.put("deviceInfo", "EID", "305000000077");
        BaseApplication.getInstance().clearLocalStorage();
        assertEquals("305000000077", message(ask("deviceInfo", "")).getJSONArray("data").getJSONObject(0).get("EID"));
        BaseApplication app = BaseApplication.getInstance();
        // After the answer, the app holds the new id, while the flag, link type and local address
        // from openWizard are still in place.
        assertEquals("305000000077", app.getCurrentDeviceId());
        assertEquals(1, app.getStorageFlag());
        assertEquals("AP", app.getConnectToEcuType());
        assertEquals("172.30.1.1", app.getLocalIp());
    }

    @Test
    public void storageConfigurationRead() throws Exception {
        assertEquals("ST-5K", message(ask("getStorageConfigurationInfo", "")).getJSONArray("data").getJSONObject(0).get("model"));
    }

    @Test
    public void pcsAllConfigRead() throws Exception {
        assertEquals("2", ask("get/pcsAllConfig", "").getJSONObject("data").get("pcsCount"));
    }

    @Test
    public void parallelingSaved() throws Exception {
        saved("paralleling", "{\"parallel\":\"1\"}", "parallel", "1");
    }

    @Test
    public void initializationCheckSaved() throws Exception {
        saved("initializationCheck", "{\"status\":\"2\"}", "status", "2");
    }

    @Test
    public void initializationInfoSaved() throws Exception {
        // This save reports code "1" instead of a result flag, and its read back comes as the
        // whole answer.
        assertEquals("1", ask("set/initializationInfo", "{\"country\":\"FR\"}").get("code"));
        assertEquals("FR", held("initializationInfo").get("country"));
        assertEquals("FR", message(ask("get/initializationInfo", "")).get("country"));
    }

    @Test
    public void gridStandardSaved() throws Exception {
        saved("gridStandards", "{\"gridStandard\":\"3\"}", "gridStandard", "3");
    }

    @Test
    public void pvEcuLinkRead() throws Exception {
        assertEquals("215000012345", ask("get/pvECU", "").getJSONObject("data").getJSONArray("ecuList").getJSONObject(0).get("ecuDevId"));
    }

    @Test
    public void pcsVersionReadAndUpdateStarted() throws Exception {
        assertEquals("2.1.0", message(ask("pcsVersion", "")).get("version"));
        // pcsUpdate sent as a plain datatype starts the update: the reply code is "1005" and the
        // unit then holds status "1".
        assertEquals("1005", ask("pcsUpdate", "").get("code"));
        assertEquals("1", held("pcsUpdate").get("status"));
    }

    @Test
    public void ioModeSaved() throws Exception {
        saved("IOMode", "{\"mode\":\"2\"}", "mode", "2");
    }

    @Test
    public void relaySelectionSaved() throws Exception {
        saved("RelaySelect", "{\"relay\":\"1\"}", "relay", "1");
    }

    @Test
    public void generatorSaved() throws Exception {
        assertEquals("1", ask("set/generator", "{\"status\":\"1\",\"power\":\"3000\"}").get("code"));
        assertEquals("3000", held("generator").get("power"));
        assertEquals("3000", message(ask("get/generator", "")).get("power"));
    }

    @Test
    public void externalMeterSaved() throws Exception {
        assertEquals("1", ask("set/externMeter", "{\"type\":\"2\"}").get("code"));
        assertEquals("2", held("externMeter").get("type"));
        assertEquals("2", message(ask("get/externMeter", "")).get("type"));
    }

    @Test
    public void lanSaved() throws Exception {
        assertEquals("1", ask("set/lan", "{\"TY\":\"0\",\"IA\":\"192.168.1.77\"}").get("code"));
        // The LAN settings sit in the first element of a data list, both on the unit and in the
        // page's answer.
        assertEquals("192.168.1.77", held("lan").getJSONArray("data").getJSONObject(0).get("IA"));
        assertEquals("192.168.1.77", message(ask("get/lan", "")).getJSONArray("data").getJSONObject(0).get("IA"));
    }

    @Test
    public void batteryModelSaved() throws Exception {
        saved("batModel", "{\"factory\":\"F2\",\"model\":\"B10\",\"SN\":\"SN0000000002\"}", "model", "B10");
    }

    @Test
    public void wifiListedConnectedAndDisconnected() throws Exception {
        // WL is the scanned network list; the second entry is checked.
        assertEquals("Garage", ask("get/wifilist", "").getJSONArray("data").getJSONObject(0).getJSONArray("WL").getJSONObject(1).get("ssid"));
        assertEquals("HomeNet", ask("get/connectedwifi", "").getJSONArray("data").getJSONObject(0).getJSONArray("CI").getJSONObject(0).get("ssid"));
        assertEquals(true, ask("set/connectedwifi", "{\"ifKey\":\"2\",\"encrymode\":\"WPA\",\"ssid\":\"Garage\",\"password\":\"pw\"}").get("result"));
        assertEquals("Garage", held("connectedwifi").getJSONArray("data").getJSONObject(0).getJSONArray("CI").getJSONObject(0).get("ssid"));
        String last = shadowOf(web).getLastEvaluatedJavascript();
        // The request id and the disconnect are sent with no waiting, and the unit's CS is read at
        // once, so the disconnect must reach the unit before localRequest returns.
        page.localRequest("9", "", "set/disconnectWifi");
        assertEquals("0", held("connectedwifi").getJSONArray("data").getJSONObject(0).get("CS"));
        shadowOf(Looper.getMainLooper()).idle();
        // Reference identity with the script from before the disconnect shows that, even after the
        // looper ran, the page got no localRequestResult for disconnectWifi.
        assertTrue(last == shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void storageFunctionSaved() throws Exception {
        // The storage function is saved with its PV link fields; only the type is checked.
        saved("storageFunction", "{\"pvConnectComm\":\"0\",\"type\":\"1\",\"pvECUID\":\"215000012345\"}", "type", "1");
    }

    @Test
    public void thirdPartySaved() throws Exception {
        assertEquals("1", ask("set/thirdParty", "{\"status\":\"1\"}").get("code"));
        assertEquals("1", held("thirdParty").get("status"));
        assertEquals("1", message(ask("get/thirdParty", "")).get("status"));
    }

    /** Two requests both answered before either reply runs: each reply keeps its own answer. */
    @Test
    public void backToBackRequestsKeepTheirOwnAnswers() throws Exception {
        // Idling first leaves only tasks already present in the queue, so the count taken next is
        // a clean baseline.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowPausedMessageQueue queue = Shadow.extract(Looper.getMainLooper().getQueue());
        int queued = queue.internalGetSize();
        page.localRequest("a", "", "pcsVersion");
        page.localRequest("b", "", "get/thirdParty");
        // Waits, without running the looper, until both replies are queued, so both answers exist
        // before either reply runs.
        for (int i = 0; i < 400 && queue.internalGetSize() < queued + 2; i++) {
            Thread.sleep(50);
        }
        for (int i = 0; i < 2; i++) {
            // Replies run one task at a time, in whatever order they were queued. Each one must
            // start with id 'a' exactly when it holds the pcsVersion value "2.1.0", so neither
            // reply carries the other's answer.
            shadowOf(Looper.getMainLooper()).runOneTask();
            String reply = shadowOf(web).getLastEvaluatedJavascript();
            assertEquals(reply, reply.startsWith("javascript:localRequestResult('a'"), reply.contains("2.1.0"));
        }
    }

    @Test
    public void failedAnswersStillReachThePage() throws Exception {
        // A busy device still answers, and the page gets result false with the device's code "5".
        device.setBusy(true);
        JSONObject busy = ask("set/IOMode", "{\"mode\":\"2\"}");
        assertEquals(false, busy.get("result"));
        assertEquals("5", busy.get("code"));
        // A socket that accepts on a free port but never answers; the two properties point the
        // app's device link at it with a short timeout.
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("emapp.device.port", String.valueOf(silent.getLocalPort()));
            System.setProperty("emapp.device.timeout", "300");
            // Requests that time out still get a reply with result false, for gets and sets alike.
            assertEquals(false, ask("get/batModel", "").get("result"));
            assertEquals(false, ask("set/connectedwifi", "{\"ifKey\":\"2\",\"encrymode\":\"WPA\",\"ssid\":\"Garage\",\"password\":\"pw\"}").get("result"));
            assertEquals(null, ask("deviceInfo", "").get("code"));
            // A deviceInfo that gets no answer comes back without a code and leaves the current
            // device id from openWizard unchanged.
            assertEquals("305000000001", BaseApplication.getInstance().getCurrentDeviceId());
        } finally {
            System.clearProperty("emapp.device.timeout");
        }
    }
}
