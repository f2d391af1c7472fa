/*
 * Calls each EcuRequestHandler entry point the way a page would, with a JSON request string and a
 * callback, against the ECU of a DeviceStandIn, and checks the code and data of the JSON answer.
 * call() turns the callback into a blocking wait, so each test reads its answers in order. Many
 * tests write a value, read it back, then switch on the id mismatch and expect code 2. Setup
 * re-creates the DeviceStandIn for each test and fixes the local IP, the current device id and a
 * timeout property that one test shortens.
 */
package app.ecu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsator.emapp.BaseApplication;

import device.DeviceStandIn;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import ecu.EcuApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each handler against the device stand-in's PV ECU (codes: 0 timeout, 1 ok, 2 id error, 4 param error, 5 old password). */
@RunWith(RobolectricTestRunner.class)
public class EcuRequestHandlerTest {

    /**
     * Used both as the current device id and in every request; a request naming a different ECU id
     * is answered with code 2.
     */
    private static final String ECU_ID = "215000012345";
    private DeviceStandIn standIn;

    @Before
    public void startEcu() throws Exception {
        standIn = new DeviceStandIn("stubs/device/device.json");
        standIn.start(0, 0, 0);
        standIn.useFromApp();
        // Re-set before each test because ecuSummaryAndNoEcu lowers this property to 300.
        System.setProperty("emapp.device.timeout", "2000");
        BaseApplication.getInstance().setLocalIp("10.10.100.254");
        BaseApplication.getInstance().setCurrentDeviceId(ECU_ID);
    }

    @After
    public void stopEcu() throws Exception {
        standIn.stop();
    }

    /** The page's request {"ecuid": the connected ECU, …more}. */
    private static String request(String more) {
        // For example, request(",\"ssid\":\"x\"") gives {"ecuid":"215000012345","ssid":"x"}; the
        // extra text must be empty or start with a comma.
        return "{\"ecuid\":\"" + ECU_ID + "\"" + more + "}";
    }

    private static JSONObject call(BiConsumer<String, ResultCallback> handler, String params) throws InterruptedException {
        BlockingQueue<String> answers = new ArrayBlockingQueue<>(1);
        // The handler answers through a callback, possibly on another thread, and the one-slot
        // queue carries the answer back. A second callback for the same call would make add throw
        // IllegalStateException, because the queue is already full.
        handler.accept(params, answers::add);
        // poll waits up to 20 seconds; if no answer arrives it returns null and the test fails on
        // the following read.
        return JSON.parseObject(answers.poll(20, TimeUnit.SECONDS));
    }

    @Test
    public void ecuSummaryAndNoEcu() throws Exception {
        // fetchEcuInfo takes no request, so the lambda drops the params argument and call passes
        // null.
        JSONObject answer = call((p, c) -> EcuRequestHandler.fetchEcuInfo(c), null);
        assertEquals("1", answer.get("code"));
        JSONObject data = answer.getJSONObject("data");
        assertEquals(ECU_ID, data.get("ecuid"));
        // Counts and version come back as strings. ecuSegment is the first three digits of ECU_ID,
        // 215.
        assertEquals("3", data.get("inverterTotalCount"));
        assertEquals("2", data.get("inverterOnlineCount"));
        assertEquals("2.0.1", data.get("version"));
        assertEquals("215", data.get("ecuSegment"));

        // A socket that listens but never answers takes the place of a reachable ECU. With the ECU
        // port moved there and the timeout at 300, both the info request and the Wi-Fi scan end
        // with code 0.
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("emapp.device.ecuPort", String.valueOf(silent.getLocalPort()));
            System.setProperty("emapp.device.timeout", "300");
            assertEquals("0", call((p, c) -> EcuRequestHandler.fetchEcuInfo(c), null).get("code"));
            assertEquals("0", call(EcuRequestHandler::fetchWifiScanInfo, request("")).get("code"));
        }
    }

    @Test
    public void settingCommandWrittenThenRead() throws Exception {
        // The setting is an array of one command object whose ECUID must match the connected ECU;
        // the zeroExport value written here is what fetchEcuCommandStatus returns.
        String setting = "[{\"ECUID\":\"" + ECU_ID + "\",\"Command_Id\":\"52\",\"Command\":\"1\",\"zeroExport\":\"1\"}]";
        assertEquals("1", call(EcuRequestHandler::setEcuSetting, setting).get("code"));
        JSONObject status = call(EcuRequestHandler::fetchEcuCommandStatus, request(""));
        assertEquals("1", status.get("code"));
        assertEquals("1", status.getJSONObject("data").get("zeroExport"));
        // The same command addressed to another ECU id is refused with code 2.
        assertEquals("2", call(EcuRequestHandler::setEcuSetting, setting.replace(ECU_ID, "215000099999")).get("code"));
    }

    @Test
    public void wifiAndTimeSetThenRead() throws Exception {
        // The SSID joined through setWifiConfig is read back by fetchWifiScanInfo, with its rssi
        // as a string.
        assertEquals("1", call(EcuRequestHandler::setWifiConfig, request(",\"ecn\":3,\"ssid\":\"Garage\",\"password\":\"pw\"")).get("code"));
        JSONObject wifi = call(EcuRequestHandler::fetchWifiScanInfo, request("")).getJSONObject("data");
        assertEquals("Garage", wifi.get("ssid"));
        assertEquals("75", wifi.get("rssi"));
        assertEquals("1", call(EcuRequestHandler::setEcuTime, request(",\"ssid\":\"Garage\"")).get("code"));

        // From here on DeviceStandIn answers with a mismatched id, so both Wi-Fi setting and time
        // setting report code 2.
        standIn.setIdMismatch(true);
        assertEquals("2", call(EcuRequestHandler::setWifiConfig, request(",\"ecn\":3,\"ssid\":\"x\",\"password\":\"y\"")).get("code"));
        assertEquals("2", call(EcuRequestHandler::setEcuTime, request(",\"ssid\":\"x\"")).get("code"));
    }

    @Test
    public void matchingNetworkingAndSignalLevels() throws Exception {
        // Three views of the inverters: matched devices as a data array, networking progress with
        // short addresses, and a signal level for each inverter.
        JSONObject matched = call(EcuRequestHandler::fetchMatchedDevices, request(""));
        assertEquals("1", matched.get("code"));
        assertEquals("701000000001", matched.getJSONArray("data").getJSONObject(0).get("uid"));
        JSONObject progress = call(EcuRequestHandler::fetchInverterListWithProgress, request("")).getJSONObject("data");
        assertEquals("100", progress.get("progress"));
        assertEquals("2", progress.getJSONArray("inverterList").getJSONObject(1).get("shortAddr"));
        JSONObject levels = call(EcuRequestHandler::fetchInverterList, request("")).getJSONObject("data");
        assertEquals("20", levels.getJSONArray("inverterList").getJSONObject(2).get("level"));

        standIn.setIdMismatch(true);
        assertEquals("2", call(EcuRequestHandler::fetchMatchedDevices, request("")).get("code"));
        assertEquals("2", call(EcuRequestHandler::fetchInverterListWithProgress, request("")).get("code"));
        assertEquals("2", call(EcuRequestHandler::fetchInverterList, request("")).get("code"));
    }

    @Test
    public void parameterAndDataBlocksWrittenThenRead() throws Exception {
        // sendCommand02 takes its values as a data array and setCommand02 as a data object. Each
        // write is checked through a different read handler, fetchCommand01Data or sendCommand01.
        assertEquals("1", call(EcuRequestHandler::sendCommand02, request(",\"data\":[{\"power\":\"80\"}]")).get("code"));
        JSONObject parameters = call(EcuRequestHandler::fetchCommand01Data, request(""));
        assertEquals("1", parameters.get("code"));
        assertEquals("80", parameters.getJSONObject("data").get("power"));
        assertEquals("1", call(EcuRequestHandler::setCommand02, request(",\"data\":{\"limit\":\"600\"}")).get("code"));
        assertEquals("600", call(EcuRequestHandler::sendCommand01, request("")).getJSONObject("data").get("limit"));

        standIn.setIdMismatch(true);
        assertEquals("2", call(EcuRequestHandler::fetchCommand01Data, request("")).get("code"));
        assertEquals("2", call(EcuRequestHandler::setCommand02, request(",\"data\":{\"limit\":\"1\"}")).get("code"));
    }

    @Test
    public void metersWrittenThenRead() throws Exception {
        // Meter writes take a data array. The baud value comes from the third-meter configuration
        // read.
        assertEquals("1", call(EcuRequestHandler::setEcuRMeterData, request(",\"data\":[{\"meter_status\":\"0\"}]")).get("code"));
        assertEquals("0", call(EcuRequestHandler::fetchMeterInfo, request("")).getJSONObject("data").get("meter_status"));
        assertEquals("1", call(EcuRequestHandler::setEcuCMeterData, request(",\"data\":[{\"param\":\"2\"}]")).get("code"));
        assertEquals("9600", call(EcuRequestHandler::getEcuRThirdMeterConfigData, request("")).getJSONObject("data").get("baud"));

        standIn.setIdMismatch(true);
        assertEquals("2", call(EcuRequestHandler::fetchMeterInfo, request("")).get("code"));
        assertEquals("2", call(EcuRequestHandler::setEcuRMeterData, request(",\"data\":[{\"param\":\"2\"}]")).get("code"));
    }

    @Test
    public void networkStatusAndAccessPoints() throws Exception {
        assertEquals("1", call(EcuRequestHandler::fetchNetworkStatus, request("")).getJSONObject("data").get("status"));
        // Element 1 of apList is the second access point; its ecn and rssi arrive as strings.
        JSONObject ap = call(EcuRequestHandler::fetchApList, request("")).getJSONObject("data").getJSONArray("apList").getJSONObject(1);
        assertEquals("Garage", ap.get("ssid"));
        assertEquals("2", ap.get("ecn"));
        assertEquals("30", ap.get("rssi"));
        standIn.setIdMismatch(true);
        // Unlike the other handlers under a mismatch, fetchNetworkStatus answers with code 3
        // rather than 2.
        assertEquals("3", call(EcuRequestHandler::fetchNetworkStatus, request("")).get("code"));
    }

    @Test
    public void uidsRegisteredDateWrittenThenRead() throws Exception {
        assertEquals("1", call(EcuRequestHandler::addInverters, request(",\"uidList\":[\"701000000009\",\"701000000010\"]")).get("code"));
        JSONObject uids = call(EcuRequestHandler::fetchUidList, request(""));
        assertEquals("1", uids.get("code"));
        // The registered UIDs come back as a JSON array string, in the order they were written.
        assertEquals("[\"701000000009\",\"701000000010\"]", uids.getJSONObject("data").getString("uidList"));
        assertEquals("1", call(EcuRequestHandler::setEcuDate, request(",\"date\":\"20240102030405\"")).get("code"));
        // EcuApi reads the ECU clock directly rather than through a handler. Only its first ten
        // characters are compared, so the later ones may differ.
        assertTrue(new EcuApi().getEcuTime().startsWith("2024010203"));

        standIn.setIdMismatch(true);
        assertEquals("2", call(EcuRequestHandler::setEcuDate, request(",\"date\":\"20240102030405\"")).get("code"));
        assertEquals("2", call(EcuRequestHandler::addInverters, request(",\"uidList\":[]")).get("code"));
    }

    @Test
    public void jsonCommandsAndModBus() throws Exception {
        // setCommand57 carries its fields in a data object that fetchCommand57Data returns.
        // getModBusAp and getModBus report enable, and closeModBus turns the latter to "0".
        assertEquals("1", call(EcuRequestHandler::setCommand57, request(",\"data\":{\"Command_Id\":\"57\",\"limit\":\"500\"}")).get("code"));
        assertEquals("500", call(EcuRequestHandler::fetchCommand57Data, request("")).getJSONObject("data").get("limit"));
        assertEquals("1", call(EcuRequestHandler::getModBusAp, request("")).getJSONObject("data").get("enable"));
        assertEquals("1", call(EcuRequestHandler::closeModBus, request("")).get("code"));
        assertEquals("0", call(EcuRequestHandler::getModBus, request("")).getJSONObject("data").get("enable"));
        assertEquals("1", call(EcuRequestHandler::closeModBusAp, request("")).get("code"));

        standIn.setIdMismatch(true);
        assertEquals("2", call(EcuRequestHandler::fetchCommand57Data, request("")).get("code"));
        assertEquals("2", call(EcuRequestHandler::getModBus, request("")).get("code"));
    }

    @Test
    public void warningsPerInverter() throws Exception {
        JSONObject answer = call(EcuRequestHandler::fetchWarningList, request(""));
        assertEquals("1", answer.get("code"));
        JSONObject data = answer.getJSONObject("data");
        // The warning data holds an ecu entry and an inverterList with one entry per inverter id,
        // in the order checked below.
        assertTrue(data.containsKey("ecu"));
        assertEquals("701000000002", data.getJSONArray("inverterList").getJSONObject(0).get("inverterId"));
        assertEquals("401000000003", data.getJSONArray("inverterList").getJSONObject(1).get("inverterId"));
        standIn.setIdMismatch(true);
        assertEquals("2", call(EcuRequestHandler::fetchWarningList, request("")).get("code"));
    }

    @Test
    public void passwordChange() throws Exception {
        // The old password is checked first. A wrong one gives 5 and the right one gives 1; after
        // the change, the former password gives 5.
        assertEquals("5", call(EcuRequestHandler::changePassword, request(",\"oldPassword\":\"nope\",\"newPassword\":\"n1\"")).get("code"));
        assertEquals("1", call(EcuRequestHandler::changePassword, request(",\"oldPassword\":\"admin\",\"newPassword\":\"n1\"")).get("code"));
        assertEquals("5", call(EcuRequestHandler::changePassword, request(",\"oldPassword\":\"admin\",\"newPassword\":\"n2\"")).get("code"));
        standIn.setIdMismatch(true);
        assertEquals("2", call(EcuRequestHandler::changePassword, request(",\"oldPassword\":\"n1\",\"newPassword\":\"n2\"")).get("code"));
    }

    @Test
    public void emptyRequestAndOtherEcu() throws Exception {
        // A request that is an empty string or an empty array gives code 4, while a request naming
        // another ECU gives 2.
        assertEquals("4", call(EcuRequestHandler::fetchUidList, "").get("code"));
        assertEquals("4", call(EcuRequestHandler::closeModBusAp, "[]").get("code"));
        assertEquals("2", call(EcuRequestHandler::fetchApList, "[{\"ecuid\":\"215000099999\"}]").get("code"));
        // a write without its nested data list sends nothing and fails
        assertEquals("3", call(EcuRequestHandler::sendCommand02, request("")).get("code"));
        // An empty data list gets the same code 3 as a missing data key.
        assertEquals("3", call(EcuRequestHandler::setEcuRMeterData, request(",\"data\":[]")).get("code"));
        assertEquals("3", call(EcuRequestHandler::setEcuCMeterData, request("")).get("code"));
    }

    @Test
    public void emptyMatchStatusListAnswered() throws Exception {
        // A one-shot ECU on a free port reads a single request line and answers with an empty
        // reply list, which fetchMatchedDevices reports as code 0.
        try (ServerSocket ecu = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket link = ecu.accept()) {
                    // Reading up to the first newline before writing makes the reply follow the
                    // request.
                    new BufferedReader(new InputStreamReader(link.getInputStream())).readLine();
                    link.getOutputStream().write("{\"reply\":[]}\n".getBytes());
                } catch (IOException e) {
                    // the test ends
                }
            }).start();
            // The port property can be set after the thread starts, because accept blocks until
            // the handler connects.
            System.setProperty("emapp.device.ecuPort", String.valueOf(ecu.getLocalPort()));
            assertEquals("0", call(EcuRequestHandler::fetchMatchedDevices, request("")).get("code"));
        }
    }
}
