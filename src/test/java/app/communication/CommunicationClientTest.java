/*
 * Drives CommunicationClient over the local device link against a DeviceStandIn loaded from
 * stubs/device/device.json, which is started fresh before each test and stopped after it. Setup
 * points the app at it through useFromApp, a timeout system property, and BaseApplication's local
 * IP and current device id. The tests pair a set with the following get to check that the value
 * was kept, join and leave Wi-Fi, provoke refusals through the DeviceStandIn mismatch and busy
 * switches, and cover discovery by broadcast. result() always attaches the application context
 * before calling buildResult.
 */
package app.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorsator.emapp.BaseApplication;

import device.DeviceStandIn;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import json.JsonParser;
import protocol.ApsProtocol.ApsCommand;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The storage unit over the local link: the device stand-in at 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class CommunicationClientTest {

    private DeviceStandIn standIn;
    /**
     * JUnit makes a new test instance for each test, so each test gets its own client.
     */
    private final CommunicationClient client = new CommunicationClient();

    @Before
    public void startDevice() throws Exception {
        standIn = new DeviceStandIn("stubs/device/device.json");
        standIn.start(0, 0, 0);
        standIn.useFromApp();
        // Set before every test because system properties are JVM-wide and another test class
        // changes this same key.
        System.setProperty("emapp.device.timeout", "1000");
        BaseApplication.getInstance().setLocalIp("172.30.1.1");
        BaseApplication.getInstance().setCurrentDeviceId("305000000001");
    }

    @After
    public void stopDevice() throws Exception {
        standIn.stop();
    }

    /**
     * Returns only the result flag, typed as Object because buildResult can give a boolean or, as
     * DeviceResponseTest shows, a text value for MQTT answers.
     */
    private static Object result(DeviceResponse response) {
        response.setContext(BaseApplication.getContext());
        return response.buildResult(false).get("result");
    }

    /**
     * Arguments alternate key and value; map("a","1","b","2") gives {a=1, b=2}. An odd count
     * throws ArrayIndexOutOfBoundsException on the last key, and a key that is not a String throws
     * ClassCastException.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Test
    public void loginAnswerReadsAndSerializesWithoutContext() {
        // Login runs with no current device id set, yet the answer's EID still names the unit.
        BaseApplication.getInstance().setCurrentDeviceId("");
        DeviceResponse login = client.loginDevice();
        assertEquals(true, result(login));
        Map<String, Object> unit = login.getDataList().get(0);
        assertEquals("1", unit.get("storageFunction"));
        assertEquals("305000000001", unit.get("EID"));
        // The whole response is serialised: the code and the data must be present, but the Android
        // context that result() attached must not appear.
        String json = JsonParser.toJson(login);
        assertTrue(json, json.contains("\"code\":\"1\"") && json.contains("storageFunction"));
        assertFalse(json.contains("context"));
    }

    @Test
    public void getAfterSetReturnsTheNewValue() {
        // setAts takes an envelope map and a data map; the get that follows reads back the switch
        // state just written.
        assertEquals(true, result(client.setAts(map("datatype", "Ats"), map("switchStatus", "0", "enableStatus", "1"))));
        assertEquals("0", client.getAts(new HashMap<>()).getDataList().get(0).get("switchStatus"));

        assertEquals(true, result(client.setLan(new HashMap<>(), map("TY", "0", "IA", "192.168.1.77"))));
        assertEquals("192.168.1.77", client.getLan(new HashMap<>(), new HashMap<>()).getDataList().get(0).get("IA"));

        // Grid parameters are nested under a data key, unlike the flat maps passed to the other
        // setters.
        assertEquals(true, result(client.setGridParam(new HashMap<>(), map("data", map("OV1", "260.0")))));
        assertEquals("260.0", client.getGridParam(new HashMap<>()).getDataList().get(0).get("OV1"));

        assertEquals(true, result(client.setStorageFunction(new HashMap<>(), map("pvConnectComm", "0"))));
        // The storage function answer is read through getMessageData rather than getDataList.
        assertEquals("0", client.getStorageFunction(new HashMap<>()).getMessageData().get(0).get("pvConnectComm"));

        Map<String, Object> envelope = map("messagetype", "get", "datatype", "initializationInfo");
        // sendQuery sends an envelope built by the caller together with an explicit ApsCommand,
        // and this answer is read as a single map through getDataMap.
        DeviceResponse info = client.sendQuery(new HashMap<>(), envelope, ApsCommand.GetInitializationInfo);
        assertEquals("2", info.getDataMap().get("status"));
        // The PCS list is read through getDataIds; element 1 is the second entry for the given
        // storageId.
        assertEquals("PCS000000002", client.getPcsList(new HashMap<>(), map("storageId", "305000000001")).getDataIds().get(1).get("id"));
    }

    @Test
    public void wifiConnectAndDisconnect() {
        List<Map<String, Object>> networks = client.getWifiList(new HashMap<>(), new HashMap<>()).getWifiList();
        assertEquals("Garage", networks.get(1).get("ssid"));
        assertEquals("WPA", networks.get(1).get("encrymode"));

        // The first argument selects connecting (0) or disconnecting (1), and RV in the answer
        // gives the outcome: joining the known network gives "1", an unknown SSID gives "0", and
        // disconnecting gives "2".
        assertEquals("1", client.setConnectedWifi(0, 2, "WPA_PSK", "Garage", "pw").getDataList().get(0).get("RV"));
        Map<String, Object> connection = client.getConnectedWifi(new HashMap<>(), new HashMap<>()).getConnectionInfo().get(0);
        assertEquals("1", connection.get("connectStatus"));
        assertEquals("Garage", connection.get("ssid"));
        assertEquals("0", client.setConnectedWifi(0, 9, "WPA_PSK", "Elsewhere", "pw").getDataList().get(0).get("RV"));

        assertEquals("2", client.setConnectedWifi(1, 0, "WPA_PSK", "", "").getDataList().get(0).get("RV"));
        assertEquals("0", client.getConnectedWifi(new HashMap<>(), new HashMap<>()).getConnectionInfo().get(0).get("connectStatus"));
    }

    @Test
    public void refusedAnswers() {
        Map<String, Object> setIoModeAsGet = map("messagetype", "get", "datatype", "IOMode");
        // A set command sent in a get envelope and a get for an unknown datatype are both refused,
        // so buildResult reports false.
        assertEquals(false, result(client.sendQuery(new HashMap<>(), setIoModeAsGet, ApsCommand.SetIOMode)));
        DeviceResponse unknown = client.sendQuery(new HashMap<>(), map("messagetype", "get", "datatype", "nothing"), ApsCommand.GetIOMode);
        assertEquals(false, result(unknown));

        // The switches stay on for the rest of this test; the next @Before creates a new
        // DeviceStandIn with them off.
        standIn.setIdMismatch(true);
        assertEquals(false, result(client.getAts(new HashMap<>())));
        standIn.setBusy(true);
        DeviceResponse busy = client.getSystemMode(new HashMap<>());
        busy.setContext(BaseApplication.getContext());
        // With true as its argument, buildResult maps the busy answer to code "5", as in
        // DeviceResponseTest's busy case.
        assertEquals("5", busy.buildResult(true).get("code"));
    }

    @Test
    public void silentDeviceGivesNoCode() throws Exception {
        // A bound socket that is never read from or written to: the request waits out the timeout,
        // the response code stays unset, and getCode renders it as the text "null".
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("emapp.device.port", String.valueOf(silent.getLocalPort()));
            DeviceResponse response = client.getAts(new HashMap<>());
            assertEquals("null", response.getCode());
            assertEquals(false, result(response));
        }
    }

    @Test
    public void discoveryListsTheUnit() {
        // Only the broadcast's success is checked here. The single unit that discoverDevices
        // returns carries the device id, storage function and IP address from DeviceStandIn's
        // data.
        assertTrue(client.sendUdpBroadcast("{\"T\":\"APS\",\"V\":\"1\",\"C\":\"A0\"}", "255.255.255.255"));
        List<Map<String, String>> devices = client.discoverDevices();
        assertEquals(1, devices.size());
        assertEquals("305000000001", devices.get(0).get("deviceId"));
        assertEquals("1", devices.get(0).get("storageFunction"));
        assertEquals("192.168.1.60", devices.get(0).get("ip"));
    }
}
