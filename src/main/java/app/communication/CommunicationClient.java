package app.communication;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.lorsator.emapp.BaseApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import app.ble.EcuBluetoothManager;
import common.CommonParams;
import json.JsonParser;
import network.NetworkManager;
import com.lorsator.emapp.po.FullUser;
import protocol.ApsProtocol.ApsCommand;
import protocol.CommandIdentifier;
import util.ApiConstants;
import util.DateUtils;
import util.ValueUtils;
import utils.MessageParser;

/**
 * The app's client for the storage unit, on the local link or through the cloud (blocking: call
 * it on a worker thread).
 * A request is an envelope {messagetype, datatype, messagedata, ecuid, sendtime, messageid, …},
 * sent as one JSON line over TCP to the device at BaseApplication's local IP and answered by one
 * JSON line {code, state, mode, messages}; every method answers a DeviceResponse, one without a
 * code when the device does not answer in time. Discovery is a UDP broadcast answered by each
 * device with its own line. With BaseApplication's BluFi flag set, envelopes go over the BLE link
 * (EcuBluetoothManager) instead of TCP. An online account's envelopes go to the cloud, which
 * relays them: it sends an MQTT unit the envelope through its broker and answers "send": true (the
 * unit's answer then comes as the "mqtt_service" broadcast); for another unit it answers itself.
 * System properties: emapp.device.host replaces every device address (the local IP and the
 * broadcast address), emapp.device.port (TCP, 8899), emapp.device.udpPort (UDP, 8901) and
 * emapp.device.timeout (ms, 5000) set ports and wait.
 */
public class CommunicationClient {

    private static final String DISCOVERY = "{\"T\":\"APS\",\"V\":\"1\",\"C\":\"A0\"}";

    /** Identifies the device at the local IP: data[0] holds storageFunction, pvFunction and EID. */
    public DeviceResponse loginDevice() {
        return deviceRequest(new HashMap<>(), new HashMap<>(), "get", "deviceInfo");
    }

    /** Broadcasts the discovery query and lists every answer (deviceId, ip, softVersion, model, storageFunction, pvFunction). */
    public List<Map<String, String>> discoverDevices() {
        List<Map<String, String>> devices = new ArrayList<>();
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            socket.setSoTimeout(deviceTimeout());
            deviceDatagram(socket, DISCOVERY, "255.255.255.255");
            byte[] buffer = new byte[2048];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                devices.addAll(ValueUtils.jsonToList(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8)));
            }
        } catch (IOException e) {
            // the wait for more answers is over
            return devices;
        }
    }

    public boolean sendUdpBroadcast(String json, String address) {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            deviceDatagram(socket, json, address);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Sends the envelope as built by the caller, with the command's identifier. */
    public DeviceResponse sendQuery(Map<String, Object> messagedata, Map<String, Object> envelope, ApsCommand command) {
        Map<String, Object> request = new HashMap<>(envelope);
        request.putIfAbsent("messagedata", messagedata);
        request.put("identifier", CommandIdentifier.getIdentifier(command));
        return deviceExchange(request);
    }

    public DeviceResponse getStorageConfigInfo(Map<String, Object> params) {
        return deviceRequest(params, new HashMap<>(), "get", "storageConfigInfo");
    }

    public DeviceResponse getDeviceLastData(Map<String, Object> params, String systemId, String deviceId, List<String> keys) {
        Map<String, Object> body = new HashMap<>();
        body.put("systemId", systemId);
        body.put("deviceId", deviceId);
        body.put("keys", keys);
        return deviceRequest(params, body, "get", "deviceLastData");
    }

    public DeviceResponse setClearBuzzer(Map<String, Object> params) {
        return deviceRequest(params, new HashMap<>(), "set", "clearBuzzer");
    }

    public DeviceResponse getAts(Map<String, Object> params) {
        return deviceRequest(params, new HashMap<>(), "get", "Ats");
    }

    public DeviceResponse setAts(Map<String, Object> params, Map<String, Object> body) {
        return deviceRequest(params, body, "set", "Ats");
    }

    public DeviceResponse getStorageFunction(Map<String, Object> params) {
        return deviceRequest(params, new HashMap<>(), "get", "storageFunction");
    }

    public DeviceResponse setStorageFunction(Map<String, Object> params, Map<String, Object> body) {
        return deviceRequest(params, body, "set", "storageFunction");
    }

    public DeviceResponse getGridParam(Map<String, Object> params) {
        return deviceRequest(params, new HashMap<>(), "get", "GridParam");
    }

    public DeviceResponse setGridParam(Map<String, Object> params, Map<String, Object> body) {
        return deviceRequest(params, body, "set", "GridParam");
    }

    public DeviceResponse getGridType(Map<String, Object> params) {
        return deviceRequest(params, new HashMap<>(), "get", "GridType");
    }

    public DeviceResponse setGridType(Map<String, Object> params, Map<String, Object> body) {
        return deviceRequest(params, body, "set", "GridType");
    }

    public DeviceResponse getSignalIsland(Map<String, Object> params) {
        return deviceRequest(params, new HashMap<>(), "get", "Signalisland");
    }

    public DeviceResponse setSignalIsland(Map<String, Object> params, Map<String, Object> body) {
        return deviceRequest(params, body, "set", "Signalisland");
    }

    /** LAN settings TY (1 = fixed address), IA, IM, IG, D1, D2 and MAC in data[0]. */
    public DeviceResponse getLan(Map<String, Object> envelope, Map<String, Object> body) {
        return deviceRequest(envelope, body, "get", "lan");
    }

    public DeviceResponse setLan(Map<String, Object> envelope, Map<String, Object> body) {
        return deviceRequest(envelope, body, "set", "lan");
    }

    /** The PCS ids, as the list data. */
    public DeviceResponse getPcsList(Map<String, Object> envelope, Map<String, Object> body) {
        return deviceRequest(envelope, body, "get", "PCSList");
    }

    public DeviceResponse setPcsList(Map<String, Object> envelope, Map<String, Object> body) {
        return deviceRequest(envelope, body, "set", "PCSList");
    }

    public DeviceResponse getSystemMode(Map<String, Object> params) {
        return deviceRequest(params, new HashMap<>(), "get", "sysmode");
    }

    public DeviceResponse setSystemMode(Map<String, Object> params, Map<String, Object> body) {
        return deviceRequest(params, body, "set", "sysmode");
    }

    /** CS (1 = connected) and CI [{ssid, quality, ip, mac}] in data[0]. */
    public DeviceResponse getConnectedWifi(Map<String, Object> envelope, Map<String, Object> body) {
        return deviceRequest(envelope, body, "get", "connectedwifi");
    }

    /** WL [{ifkey, group, ssid, quality, mac}] in data[0]. */
    public DeviceResponse getWifiList(Map<String, Object> envelope, Map<String, Object> body) {
        return deviceRequest(envelope, body, "get", "wifilist");
    }

    /** Connects (flag 0) or disconnects (flag 1) the unit's Wi-Fi; data[0].RV is 1 when connected, 2 when disconnected. */
    public DeviceResponse setConnectedWifi(int connectFlag, int ifKey, String encryMode, String ssid, String password) {
        Map<String, Object> body = new HashMap<>();
        body.put("flag", connectFlag);
        body.put("ifkey", ifKey);
        body.put("encrymode", encryMode);
        body.put("ssid", ssid);
        body.put("password", password);
        return deviceRequest(new HashMap<>(), body, "set", "connectedwifi");
    }

    /**
     * The envelope's fixed fields, the device id, send time and a new message id, the given
     * messagetype and datatype (the caller's own values win) and messagedata = the body's fixed
     * fields + body.
     */
    private DeviceResponse deviceRequest(Map<String, Object> envelope, Map<String, Object> body, String messagetype, String datatype) {
        Map<String, Object> request = CommonParams.getBaseParams();
        request.put("ecuid", BaseApplication.getInstance().getCurrentDeviceId());
        request.put("sendtime", new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()));
        request.put("messageid", UUID.randomUUID().toString().replace("-", ""));
        request.put("messagetype", messagetype);
        request.put("datatype", datatype);
        request.putAll(envelope);
        Map<String, Object> messagedata = CommonParams.getBodyParams();
        messagedata.putAll(body);
        request.put("messagedata", messagedata);
        return deviceExchange(request);
    }

    private DeviceResponse deviceExchange(Map<String, Object> request) {
        if ("online".equalsIgnoreCase(BaseApplication.getInstance().getOnlineFlag())) {
            return cloudRequest(ApiConstants.STORAGE_RELAY, Map.of("envelope", JsonParser.toJson(request)));
        }
        DeviceResponse response = MessageParser.parse(exchange(JsonParser.toJson(request)), null);
        if (!response.getMessages().isEmpty()) {
            // the answer's time, which the storage dashboard shows as its last communication
            BaseApplication.getDeviceData().put("time", DateUtils.convertFormat(String.valueOf(response.getMessages().get(0).get("sendtime")),
                    "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss"));
        }
        return response;
    }

    /**
     * Every local envelope goes out and its answer comes back here, over the BLE link when the
     * BluFi flag is set; null when no answer comes in time.
     */
    private String exchange(String envelope) {
        if (BaseApplication.getInstance().isBluFiFlag()) {
            return EcuBluetoothManager.exchange(envelope, deviceTimeout());
        }
        String host = System.getProperty("emapp.device.host", BaseApplication.getInstance().getLocalIp());
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, Integer.getInteger("emapp.device.port", 8899)), deviceTimeout());
            socket.setSoTimeout(deviceTimeout());
            OutputStream out = socket.getOutputStream();
            out.write((envelope + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    private static void deviceDatagram(DatagramSocket socket, String text, String address) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        InetAddress target = InetAddress.getByName(System.getProperty("emapp.device.host", address));
        socket.send(new DatagramPacket(bytes, bytes.length, target, Integer.getInteger("emapp.device.udpPort", 8901)));
    }

    private static int deviceTimeout() {
        return Integer.getInteger("emapp.device.timeout", 5000);
    }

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

    /** The system's PV statistic named by requestType (time, power, energy and its summary), for the dates in params. */
    public DeviceResponse getEcuEnergyStats(Map<String, String> params, String requestType) {
        return cloudRequest(ApiConstants.ECU_ENERGY_STATS + requestType, params);
    }

    /** The system's meter statistic named by requestType (production, consumption, usage), for the dates in params. */
    public DeviceResponse getMeterEnergyStats(Map<String, String> params, String requestType) {
        return cloudRequest(ApiConstants.METER_ENERGY_STATS + requestType, params);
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
