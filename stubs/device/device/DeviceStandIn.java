package device;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the local devices (not part of the app): a storage unit and a PV ECU on
 * 127.0.0.1, for runs and tests without hardware. Its state is read from a data file
 * (stubs/device/device.json) and kept in memory, so what a set writes the next get returns.
 * <ul>
 * <li>Storage unit, TCP (emapp.device.port): one envelope {messagetype, datatype, messagedata, ecuid,
 * messageid, identifier?} per line, answered by {code, state, messages: [{messagetype, datatype,
 * messageid, messagedata}]}. A get answers the datatype's stored messagedata, a set merges its
 * fields (or the fields of its "data" object or JSON text) into the stored record (data[0] when the
 * messagedata holds a data list) and answers it; code "1" is success, "1004" an unknown datatype,
 * "1003" an identifier that does not name the messagetype, "1002" an ecuid not its own, "1012"
 * busy, "1005" a PCS update started (set pcsUpdate). Connecting the Wi-Fi (set connectedwifi, flag 0)
 * succeeds for a network in its scan list; clearing the buzzer resets the buzzer fields of
 * deviceLastData, a new system mode shows as its MOD. The BLE stand-in answers through the same
 * logic and state (storageAnswer).</li>
 * <li>Discovery, UDP (emapp.device.udpPort): the query {"C":"A0"} is answered with deviceId, ip,
 * softVersion, model, storageFunction, pvFunction.</li>
 * <li>PV ECU, TCP (emapp.device.ecuPort): one request {cmd, ecuid, arguments} per line (EcuApi's
 * methods), answered by {reply} from its ECU state; a non-empty ecuid that is neither its own nor
 * the storage unit's (whose grid profile goes over these commands) gets each command's mismatch
 * form.</li>
 * <li>Storage unit, MQTT (joinBroker): joins the cloud's broker with the unit's login and answers
 * each envelope published to "storage/&lt;EID&gt;/request" on "storage/&lt;EID&gt;/reply", from the same
 * state and with the same answer as on TCP.</li>
 * </ul>
 * Every storage answer message carries the unit's sendtime (yyyyMMddHHmmss).
 * main() runs it alone (arguments: data file, then broker URL, user name and password to join the
 * broker); tests use start/stop, useFromApp, joinBroker, setBusy, setIdMismatch, put and putEcu.
 */
public class DeviceStandIn {

    private static final List<String> HEADER = Arrays.asList("T", "V", "EID", "APS", "VERSION", "ECUID", "Command_Id", "Command");
    private static final List<String> BUZZER = Arrays.asList("BUZ", "BUZAlarm1", "BUZAlarm2", "BUZAlarm3");

    private final JSONObject storage;
    private final JSONObject ecu;
    private volatile boolean busy;
    private volatile boolean idMismatch;
    private ServerSocket storageServer;
    private ServerSocket ecuServer;
    private DatagramSocket discovery;
    private MqttAsyncClient mqtt;

    public DeviceStandIn(String dataFile) throws IOException {
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        storage = data.getJSONObject("storage");
        ecu = data.getJSONObject("ecu");
    }

    public static void main(String[] args) throws IOException, MqttException {
        DeviceStandIn standIn = new DeviceStandIn(args.length > 0 ? args[0] : "stubs/device/device.json");
        standIn.start(Integer.getInteger("emapp.device.port", 8899), Integer.getInteger("emapp.device.ecuPort", 8900),
                Integer.getInteger("emapp.device.udpPort", 8901));
        System.out.println("device stand-in on 127.0.0.1: storage " + standIn.storagePort() + "/tcp, ECU "
                + standIn.ecuPort() + "/tcp, discovery " + standIn.udpPort() + "/udp");
        if (args.length > 3) {
            standIn.joinBroker(args[1], args[2], args[3]);
        }
    }

    /** Listens on 127.0.0.1; port 0 takes a free one. */
    public void start(int storagePort, int ecuPort, int udpPort) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        storageServer = new ServerSocket(storagePort, 50, loopback);
        ecuServer = new ServerSocket(ecuPort, 50, loopback);
        discovery = new DatagramSocket(udpPort, loopback);
        serve(storageServer, true);
        serve(ecuServer, false);
        new Thread(this::answerDiscovery).start();
    }

    /** Points the app's device addresses and ports at this stand-in. */
    public void useFromApp() {
        System.setProperty("emapp.device.host", "127.0.0.1");
        System.setProperty("emapp.device.port", String.valueOf(storagePort()));
        System.setProperty("emapp.device.ecuPort", String.valueOf(ecuPort()));
        System.setProperty("emapp.device.udpPort", String.valueOf(udpPort()));
    }

    /** Joins the MQTT broker at url with the unit's login and answers the envelopes published to it. */
    public void joinBroker(String url, String username, String password) throws MqttException {
        String topic = "storage/" + record("deviceInfo").getString("EID") + "/";
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(username);
        options.setPassword(password.toCharArray());
        mqtt = new MqttAsyncClient(url, MqttAsyncClient.generateClientId(), new MemoryPersistence());
        mqtt.connect(options).waitForCompletion();
        mqtt.subscribe(topic + "request", 1, (requestTopic, message) -> mqtt.publish(topic + "reply",
                storageAnswer(JSON.parseObject(new String(message.getPayload(), StandardCharsets.UTF_8))).getBytes(StandardCharsets.UTF_8), 1, false))
                .waitForCompletion();
    }

    /** Closes the ports, leaves the broker and takes back what useFromApp set. */
    public void stop() throws IOException, MqttException {
        if (mqtt != null) {
            try {
                if (mqtt.isConnected()) {
                    mqtt.disconnectForcibly();
                }
            } catch (MqttException brokerStopped) {
                // the cloud's broker was stopped first and took the link with it
            }
            mqtt.close(true);
        }
        storageServer.close();
        ecuServer.close();
        discovery.close();
        for (String key : Arrays.asList("host", "port", "ecuPort", "udpPort")) {
            System.clearProperty("emapp.device." + key);
        }
    }

    /** The storage unit's serial: deviceInfo's EID. */
    public String serial() {
        return record("deviceInfo").getString("EID");
    }

    public int storagePort() {
        return storageServer.getLocalPort();
    }

    public int ecuPort() {
        return ecuServer.getLocalPort();
    }

    public int udpPort() {
        return discovery.getLocalPort();
    }

    /** The storage unit answers every envelope with code 1012. */
    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    /** Both devices answer as if the request named another device. */
    public void setIdMismatch(boolean idMismatch) {
        this.idMismatch = idMismatch;
    }

    /** Sets a field of a datatype's stored record, e.g. deviceLastData STA for a battery state. */
    public synchronized void put(String datatype, String key, Object value) {
        record(datatype).put(key, JSON.toJSON(value));
    }

    /** Sets a field of the ECU's state, e.g. "inverters" to an empty list or "networkStatus" to "-1". */
    public synchronized void putEcu(String key, Object value) {
        ecu.put(key, JSON.toJSON(value));
    }

    private void serve(ServerSocket server, boolean isStorage) {
        new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    new Thread(() -> talk(socket, isStorage)).start();
                }
            } catch (IOException e) {
                // closed by stop()
            }
        }).start();
    }

    private void talk(Socket socket, boolean isStorage) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = s.getOutputStream();
            for (String line; (line = in.readLine()) != null; ) {
                String answer = isStorage ? storageAnswer(JSON.parseObject(line)) : ecuAnswer(JSON.parseObject(line));
                out.write((answer + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException e) {
            // the app closed the connection
        }
    }

    private void answerDiscovery() {
        byte[] buffer = new byte[2048];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                discovery.receive(packet);
                JSONObject query = JSON.parseObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                if ("A0".equals(query.getString("C"))) {
                    JSONObject info = record("deviceInfo");
                    JSONObject device = new JSONObject();
                    device.put("deviceId", info.get("EID"));
                    device.put("ip", info.get("dcmIP"));
                    for (String key : Arrays.asList("softVersion", "model", "storageFunction", "pvFunction")) {
                        device.put(key, info.get(key));
                    }
                    byte[] bytes = device.toJSONString().getBytes(StandardCharsets.UTF_8);
                    discovery.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
                }
            }
        } catch (IOException e) {
            // closed by stop()
        }
    }

    // ---- storage unit ----

    /** One storage envelope's answer. */
    public synchronized String storageAnswer(JSONObject request) {
        String type = request.getString("messagetype");
        String datatype = request.getString("datatype");
        String ecuid = request.getString("ecuid");
        Object identifier = request.get("identifier");
        JSONObject stored = storage.getJSONObject(datatype);
        if (busy) {
            return storageReply("1012", request, null);
        }
        if (idMismatch || !"deviceInfo".equals(datatype) && ecuid != null && !ecuid.isEmpty()
                && !ecuid.equalsIgnoreCase(record("deviceInfo").getString("EID"))) {
            return storageReply("1002", request, null);
        }
        if (identifier != null && !String.valueOf(identifier).toLowerCase().startsWith(String.valueOf(type))) {
            return storageReply("1003", request, null);
        }
        if (stored == null) {
            return storageReply("1004", request, null);
        }
        if ("set".equals(type)) {
            JSONObject body = request.get("messagedata") instanceof Map ? request.getJSONObject("messagedata") : new JSONObject();
            stored = "connectedwifi".equals(datatype) ? connectWifi(body) : merge(datatype, stored, body);
        }
        return storageReply("set".equals(type) && "pcsUpdate".equals(datatype) ? "1005" : "1", request, stored);
    }

    private String storageReply(String code, JSONObject request, JSONObject messagedata) {
        JSONObject message = new JSONObject();
        for (String key : Arrays.asList("messagetype", "datatype", "messageid")) {
            message.put(key, request.get(key));
        }
        message.put("sendtime", clockFormat().format(new Date()));
        if (messagedata != null) {
            message.put("messagedata", messagedata);
        }
        JSONObject answer = new JSONObject();
        answer.put("code", code);
        answer.put("state", "0");
        answer.put("messages", new JSONArray(Arrays.asList(message)));
        return answer.toJSONString();
    }

    /** The stored record of a datatype: data[0] when it holds a data list of objects, else itself. */
    private JSONObject record(String datatype) {
        JSONObject stored = storage.getJSONObject(datatype);
        Object data = stored.get("data");
        return data instanceof List && !((List<?>) data).isEmpty() && ((List<?>) data).get(0) instanceof Map
                ? ((JSONArray) data).getJSONObject(0) : stored;
    }

    private JSONObject merge(String datatype, JSONObject stored, JSONObject body) {
        JSONObject fields = body.get("data") instanceof Map || String.valueOf(body.get("data")).startsWith("{") ? body.getJSONObject("data") : body;
        JSONObject target = record(datatype);
        fields.forEach((key, value) -> {
            if (!HEADER.contains(key)) {
                target.put(key, value);
            }
        });
        if ("sysmode".equals(datatype) && fields.containsKey("mode")) {
            record("deviceLastData").put("MOD", fields.get("mode"));
        }
        if ("clearBuzzer".equals(datatype)) {
            BUZZER.forEach(key -> record("deviceLastData").put(key, "0"));
        }
        return stored;
    }

    /** flag 0 connects to a network of the scan list (RV 1, else 0), flag 1 disconnects (RV 2). */
    private JSONObject connectWifi(JSONObject body) {
        JSONObject status = record("connectedwifi");
        String rv = "2";
        status.put("CS", "0");
        status.put("CI", new JSONArray());
        if ("0".equals(body.getString("flag"))) {
            rv = "0";
            for (Object item : record("wifilist").getJSONArray("WL")) {
                JSONObject ap = (JSONObject) item;
                if (ap.getString("ssid").equals(body.getString("ssid"))) {
                    JSONObject connection = new JSONObject();
                    connection.put("ssid", ap.get("ssid"));
                    connection.put("quality", ap.get("quality"));
                    connection.put("mac", ap.get("mac"));
                    connection.put("ip", record("deviceInfo").get("dcmIP"));
                    status.put("CS", "1");
                    status.getJSONArray("CI").add(connection);
                    rv = "1";
                }
            }
        }
        return JSON.parseObject("{\"data\":[{\"RV\":\"" + rv + "\"}]}");
    }

    // ---- PV ECU ----

    private synchronized String ecuAnswer(JSONObject request) {
        String ecuid = request.getString("ecuid");
        boolean mismatch = idMismatch || ecuid != null && !ecuid.isEmpty() && !ecuid.equalsIgnoreCase(ecu.getString("ecu_id"))
                && !ecuid.equalsIgnoreCase(record("deviceInfo").getString("EID"));
        JSONObject answer = new JSONObject();
        answer.put("reply", ecuReply(request.getString("cmd"), request, mismatch));
        return answer.toJSONString();
    }

    private Object ecuReply(String cmd, JSONObject request, boolean mismatch) {
        JSONArray inverters = ecu.getJSONArray("inverters");
        switch (cmd) {
            case "getEcuInfo": {
                JSONObject info = new JSONObject();
                info.put("aipResultCode", "1");
                for (String key : Arrays.asList("ecu_id", "ecu_model", "software_version", "current_day_energy",
                        "last_system_power", "lift_time_energy")) {
                    info.put(key, ecu.get(key));
                }
                info.put("inverter_number", String.valueOf(inverters.size()));
                info.put("inverter_number_online", String.valueOf(inverters.stream()
                        .filter(i -> "1".equals(((JSONObject) i).getString("online"))).count()));
                return info;
            }
            case "getInverterUids": {
                StringBuilder uids = new StringBuilder(ecu.getString("ecu_id"));
                inverters.forEach(i -> uids.append(((JSONObject) i).getString("uid")));
                return uids.toString();
            }
            case "addInverters": {
                if (mismatch) {
                    return 2;
                }
                String uids = request.getString("uids");
                JSONArray added = new JSONArray();
                for (int i = 0; i + 12 <= uids.length(); i += 12) {
                    String uid = uids.substring(i, i + 12);
                    JSONObject inverter = inverters.stream().map(o -> (JSONObject) o)
                            .filter(o -> uid.equals(o.getString("uid"))).findFirst()
                            .orElse(JSON.parseObject("{\"level\":\"0\",\"online\":\"0\"}"));
                    inverter.put("uid", uid);
                    inverter.put("short_address", String.valueOf(added.size() + 1));
                    added.add(inverter);
                }
                ecu.put("inverters", added);
                return 1;
            }
            case "setDate": {
                if (mismatch) {
                    return 2;
                }
                try {
                    Date date = clockFormat().parse(request.getString("date"));
                    ecu.put("clockOffsetSeconds", (date.getTime() - System.currentTimeMillis()) / 1000);
                    return 1;
                } catch (ParseException e) {
                    return 3;
                }
            }
            case "getEcuTime":
                return clockFormat().format(new Date(System.currentTimeMillis() + ecu.getLongValue("clockOffsetSeconds") * 1000));
            case "getNetworkStatus":
                return mismatch ? "-1" : ecu.getString("networkStatus");
            case "getWifiInfo": {
                JSONObject wifi = new JSONObject();
                for (String key : Arrays.asList("ssid", "level", "mac")) {
                    wifi.put(key, ecu.getJSONObject("wifi").get(key));
                }
                return wifi;
            }
            case "setWifi": {
                if (mismatch) {
                    return "01";
                }
                JSONObject wifi = ecu.getJSONObject("wifi");
                wifi.put("encrymode", request.get("ecn"));
                wifi.put("ssid", request.get("ssid"));
                wifi.put("password", request.get("password"));
                return "00";
            }
            case "getApList":
                return ecu.getJSONArray("apList");
            case "getMatchStatus":
            case "getNetworkingInverters":
            case "getInverterSignalLevels":
                return inverterList(cmd, inverters, mismatch);
            case "getWarnings":
                return warnings(inverters, mismatch);
            case "changePassword": {
                if (mismatch) {
                    return "01";
                }
                if (!ecu.getString("password").equals(request.getString("old"))) {
                    return "02";
                }
                ecu.put("password", request.getString("new"));
                return "00";
            }
            case "sendSettingCommand": {
                JSONObject command = request.getJSONObject("command");
                return command(command, !"2".equals(command.getString("Command")), mismatch);
            }
            case "queryJsonCommand":
            case "sendJsonCommand":
                return command(JSON.parseObject(request.getString("json")), "sendJsonCommand".equals(cmd), mismatch);
            case "sendParameterCommand":
                return block("parameterBlocks", request.getString("no"), request.getJSONObject("data"), "answer", "Command", mismatch);
            case "sendDataCommand":
                return block("dataBlocks", request.getString("no"), JSON.parseObject(request.getString("data")), "error", "command", mismatch);
            case "sendMeterCommand": {
                JSONObject reply = block("meters", request.getString("no"), request.getJSONObject("data"), "answer", "Command", mismatch).getJSONObject(0);
                reply.remove("Command");
                if (reply.containsKey("result") || !"00".equals(reply.get("answer"))) {
                    return reply;
                }
                JSONObject read = new JSONObject();
                read.put("answer", reply.remove("answer"));
                read.put("meterInfo", new JSONArray(Arrays.asList(reply)));
                return read;
            }
            case "requestGridProfile":
                return gridProfile(request, mismatch);
            default:
                return null;
        }
    }

    private static SimpleDateFormat clockFormat() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
    }

    private JSONArray inverterList(String cmd, JSONArray inverters, boolean mismatch) {
        JSONArray list = new JSONArray();
        if (mismatch) {
            list.add(JSON.parseObject("getMatchStatus".equals(cmd) ? "{\"match_status\":\"1\"}" : "{\"uid\":\"error_ecuid\"}"));
            return list;
        }
        for (Object item : inverters) {
            JSONObject inverter = (JSONObject) item;
            JSONObject row = new JSONObject();
            row.put("uid", inverter.get("uid"));
            if ("getMatchStatus".equals(cmd)) {
                row.put("match_status", "0");
                row.put("short_address", inverter.get("short_address"));
            } else if ("getNetworkingInverters".equals(cmd)) {
                row.put("short_address", inverter.get("short_address"));
                row.put("network_progress", ecu.get("networkProgress"));
            } else {
                row.put("level", inverter.get("level"));
            }
            list.add(row);
        }
        if (list.isEmpty() && "getMatchStatus".equals(cmd)) {
            list.add(JSON.parseObject("{\"match_status\":\"2\"}"));
        }
        return list;
    }

    /** Summary first (result, ECU warning bits, count), then each inverter that has warning bits. */
    private JSONArray warnings(JSONArray inverters, boolean mismatch) {
        JSONArray list = new JSONArray();
        JSONObject summary = new JSONObject();
        list.add(summary);
        summary.put("result", mismatch ? "2" : "1");
        if (mismatch) {
            return list;
        }
        JSONObject bits = ecu.getJSONObject("warnings");
        summary.put("ecuWarningInfo", bits.getString("ecu"));
        summary.put("ecuWarningId", ecu.get("ecu_id"));
        for (Object item : inverters) {
            String uid = ((JSONObject) item).getString("uid");
            if (bits.getJSONObject("inverters").containsKey(uid)) {
                JSONObject inverter = new JSONObject();
                inverter.put("inverterWarningInfo", bits.getJSONObject("inverters").getString(uid));
                inverter.put("inverterWarningId", uid);
                list.add(inverter);
            }
        }
        summary.put("inverterWarningIdNum", String.valueOf(list.size() - 1));
        return list;
    }

    /** A command of the setting or JSON channel: reads or writes the state of its Command_Id. */
    private JSONArray command(JSONObject command, boolean write, boolean mismatch) {
        JSONObject state = ecu.getJSONObject("commands").getJSONObject(command.getString("Command_Id"));
        JSONObject reply = new JSONObject();
        reply.put("Command_Id", command.get("Command_Id"));
        reply.put("Command", command.get("Command"));
        reply.put("error", mismatch ? "2" : state == null ? "1" : "0");
        if (!mismatch && state != null) {
            if (write) {
                command.forEach((key, value) -> {
                    if (!HEADER.contains(key)) {
                        state.put(key, value);
                    }
                });
            } else {
                reply.putAll(state);
            }
        }
        return new JSONArray(Arrays.asList(reply));
    }

    /**
     * Numbered blocks: an odd number reads its block, the next even one writes into it. The
     * status key is "00" / "0" when done, "01" / "2" on a mismatch, "02" / "1" otherwise.
     */
    private JSONArray block(String blocksName, String no, JSONObject fields, String statusKey, String commandKey, boolean mismatch) {
        boolean answerForm = "answer".equals(statusKey);
        int number = Integer.parseInt(no);
        JSONObject block = ecu.getJSONObject(blocksName).getJSONObject(String.format("%02d", number - (number + 1) % 2));
        JSONObject reply = new JSONObject();
        reply.put(commandKey, no);
        if (mismatch || block == null || number % 2 == 0 && fields == null) {
            reply.put(statusKey, mismatch ? (answerForm ? "01" : "2") : (answerForm ? "02" : "1"));
        } else {
            reply.put(statusKey, answerForm ? "00" : "0");
            if (number % 2 == 1) {
                reply.putAll(block);
            } else {
                block.putAll(fields);
                reply.put("result", "0");
            }
        }
        return new JSONArray(Arrays.asList(reply));
    }

    /** command 03 reads {ty, code: value…}; 02 stores the items' values under profileCode. */
    private JSONArray gridProfile(JSONObject request, boolean mismatch) {
        JSONObject profile = ecu.getJSONObject("gridProfile");
        JSONObject reply = new JSONObject();
        if (mismatch) {
            reply.put("ty", "error_ecuid");
        } else if ("02".equals(request.getString("command"))) {
            profile.put("ty", request.get("profileCode"));
            for (Object item : request.getJSONArray("items")) {
                profile.getJSONObject("params").put(((JSONObject) item).getString("code"), ((JSONObject) item).get("value"));
            }
            reply.put("ty", "set_success");
        } else {
            reply.put("ty", profile.get("ty"));
            reply.putAll(profile.getJSONObject("params"));
        }
        return new JSONArray(Arrays.asList(reply));
    }
}
