package ecu;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsator.emapp.BaseApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import util.ValueUtils;

/**
 * The app's direct link to the PV ECU (blocking: call it on a worker thread). Each call sends one
 * JSON line {cmd: the method's name, ecuid: the connected device's id, the arguments by name} over
 * TCP to the ECU at BaseApplication's local IP and reads one line {reply: …}. The ECU answers an
 * ecuid that is not its own with each command's mismatch form (2, "01", answer "01", error "2",
 * uid or ty "error_ecuid"). A call that gets no answer in time returns null, 0, "fail" (UIDs,
 * time) or an empty map (ECU info).
 * System properties: emapp.device.host replaces the ECU's address, emapp.device.ecuPort (8900)
 * and emapp.device.timeout (ms, 5000) set port and wait.
 */
public class EcuApi {

    /** aipResultCode ("1" ok), ecu_id, ecu_model, software_version, inverter_number(_online), current_day_energy, last_system_power, lift_time_energy. */
    public Map<String, Object> getEcuInfo() {
        Map<String, Object> info = ecuMap(ecuCall("getEcuInfo"));
        return info == null ? new HashMap<>() : info;
    }

    /** The ECU's 12-char id followed by the 12-char UIDs of its inverters. */
    public String getInverterUids() {
        Object reply = ecuCall("getInverterUids");
        return reply == null ? "fail" : String.valueOf(reply);
    }

    public int setDate(String date) {
        return ecuInt(ecuCall("setDate", "date", date));
    }

    /** Replaces the ECU's inverters by the given 12-char UIDs, written one after the other. */
    public int addInverters(String uids) {
        return ecuInt(ecuCall("addInverters", "uids", uids));
    }

    /** "1" connected, "-1" not. */
    public String getNetworkStatus(int type) {
        return ecuText(ecuCall("getNetworkStatus", "type", type));
    }

    /** yyyyMMddHHmmss. */
    public String getEcuTime() {
        Object reply = ecuCall("getEcuTime");
        return reply == null ? "fail" : String.valueOf(reply);
    }

    /** Command_Id and Command "2" read, Command "1" write; the reply echoes Command with error "0". */
    public List<Map<String, Object>> sendSettingCommand(Map<String, Object> command) {
        return ecuList(ecuCall("sendSettingCommand", "command", command));
    }

    /** ssid, level, mac of the network the ECU is on. */
    @SuppressWarnings("unchecked")
    public Map<String, String> getWifiInfo() {
        return (Map<String, String>) (Map<String, ?>) ecuMap(ecuCall("getWifiInfo"));
    }

    /** match_status 0 with the matched inverters, 2 none, 1 mismatch. */
    public List<Map<String, Object>> getMatchStatus() {
        return ecuList(ecuCall("getMatchStatus"));
    }

    /** "01" reads the parameter block, "02" writes it. */
    public List<Map<String, Object>> sendParameterCommand(String no, Map<String, Object> data) {
        return ecuList(ecuCall("sendParameterCommand", "no", no, "data", data));
    }

    /** Odd numbers read a meter (01 R-meter, 03 C-meter, 05 third-party config) as meterInfo, the next even one writes it. */
    public Map<String, Object> sendMeterCommand(String no, Map<String, Object> data) {
        return ecuMap(ecuCall("sendMeterCommand", "no", no, "data", data));
    }

    /** The access points the ECU sees: ssid, encrymode, level, mac. */
    public List<Map<String, Object>> getApList() {
        return ecuList(ecuCall("getApList"));
    }

    /** short_address, uid, network_progress per inverter. */
    public List<Map<String, Object>> getNetworkingInverters() {
        return ecuList(ecuCall("getNetworkingInverters"));
    }

    /** uid, level per inverter. */
    public List<Map<String, Object>> getInverterSignalLevels() {
        return ecuList(ecuCall("getInverterSignalLevels"));
    }

    /** Reads the JSON command of the text's Command_Id. */
    public List<Map<String, Object>> queryJsonCommand(String json) {
        return ecuList(ecuCall("queryJsonCommand", "json", json));
    }

    /** "01" reads the data block, "02" writes the data (JSON object text) into it. */
    public List<Map<String, Object>> sendDataCommand(String no, String data) {
        return ecuList(ecuCall("sendDataCommand", "no", no, "data", data));
    }

    /** [summary {result "1", ecuWarningInfo, ecuWarningId, inverterWarningIdNum}, {inverterWarningInfo, inverterWarningId}…], infos as 12 hex digits. */
    public List<Map<String, Object>> getWarnings() {
        return ecuList(ecuCall("getWarnings"));
    }

    /** "00" changed, "01" mismatch, "02" wrong old password. */
    public String changePassword(String oldPassword, String newPassword) {
        return ecuText(ecuCall("changePassword", "old", oldPassword, "new", newPassword));
    }

    public static String padNumber(String value, int width) {
        return ValueUtils.pad(true, value, width);
    }

    /** "00" set, "01" mismatch. */
    public String setWifi(String ecn, String ssid, String password) {
        return ecuText(ecuCall("setWifi", "ecn", ecn, "ssid", ssid, "password", password));
    }

    /** Writes the JSON command of the text's Command_Id; the reply echoes Command_Id with error "0". */
    public List<Map<String, Object>> sendJsonCommand(String json) {
        return ecuList(ecuCall("sendJsonCommand", "json", json));
    }

    /** cmd "03" reads [{ty, code: value…}], "02" writes the items' code/value pairs under profileCode ([{ty: "set_success"}]). */
    public List<Map<String, Object>> requestGridProfile(String cmd, int index, List<Map<String, Object>> items, String option, String profileCode) {
        return ecuList(ecuCall("requestGridProfile", "command", cmd, "index", index, "items", items, "option", option, "profileCode", profileCode));
    }

    /** Sends the command with its named arguments; the reply, or null when none comes in time. */
    private Object ecuCall(String cmd, Object... namesAndValues) {
        JSONObject request = new JSONObject();
        request.put("cmd", cmd);
        request.put("ecuid", BaseApplication.getInstance().getCurrentDeviceId());
        for (int i = 0; i < namesAndValues.length; i += 2) {
            request.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        String host = System.getProperty("emapp.device.host", BaseApplication.getInstance().getLocalIp());
        int timeout = Integer.getInteger("emapp.device.timeout", 5000);
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, Integer.getInteger("emapp.device.ecuPort", 8900)), timeout);
            socket.setSoTimeout(timeout);
            OutputStream out = socket.getOutputStream();
            out.write((request.toJSONString() + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            String answer = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            return answer == null ? null : JSON.parseObject(answer).get("reply");
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> ecuList(Object reply) {
        return reply instanceof List ? (List<Map<String, Object>>) reply : null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> ecuMap(Object reply) {
        return reply instanceof Map ? (Map<String, Object>) reply : null;
    }

    private static String ecuText(Object reply) {
        return reply == null ? null : String.valueOf(reply);
    }

    private static int ecuInt(Object reply) {
        return reply instanceof Number ? ((Number) reply).intValue() : 0;
    }
}
