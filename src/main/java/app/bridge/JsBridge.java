/*
 * Links a WebView page to the device. The page calls localRequest with a request id, a datatype
 * and optional JSON text, and a switch sends each datatype to a handler that runs on a new thread.
 * Each handler builds a request map, either by hand with the base parameters, device id, sendtime
 * and the shared messageId, or through sendCommand. It sends the map with a fresh
 * CommunicationClient, then moves back to the UI thread with runOnUiThread. A report method
 * serializes the whole DeviceResponse or a buildResult map and passes it, with the request id, to
 * the page's localRequestResult. getDeviceInfo stores the device id in BaseApplication, and the
 * other handlers read it back for ecuid and EID.
 */
package app.bridge;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.activity.LoginActivity;

import app.communication.CommunicationClient;
import app.communication.DeviceResponse;

import json.JsonParser;
import common.CommonParams;
import protocol.ApsProtocol.ApsCommand;
import util.DateUtils;
import util.ValueUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * webview 连接js 中间件
 */
@SuppressWarnings("ALL")
public class JsBridge {
    /**
     * Used to start LoginActivity, to post every reply through runOnUiThread, and as the context
     * passed to setContext on map-style responses.
     */
    private final Activity activity;
    /**
     * Every localRequestResult call goes to this view. Each report method checks the view and its
     * context for null and drops the reply without notice if either is missing.
     */
    private final WebView webView;
    /**
     * Set once in the constructor and then only read, so every hand-built request from one bridge
     * carries the same messageid.
     */
    private String messageId;

    public JsBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        // A random UUID in its canonical 36-character form, less its four hyphens, leaves 32 hex
        // characters. The value names this bridge instance, not a single request, because no
        // handler changes it.
        this.messageId = String.valueOf(UUID.randomUUID()).replace("-", "");
    }

    /**
     * Opens the login screen at the page's request. NEW_TASK together with CLEAR_TASK clears the
     * current task before LoginActivity starts, so Back cannot return to this page.
     */
    @JavascriptInterface
    public void goToLogin() {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }


    /**
     * The single entry point for page requests. requestid comes back unchanged in the reply so the
     * page can match answers, which can arrive in any order because most handlers run on their own
     * threads. datatype must not be null, since a switch on a null String throws
     * NullPointerException. An unknown datatype falls to default and gets no reply.
     */
    @JavascriptInterface
    public void localRequest(String requestid, String data, String datatype) {
        // wifi 密码不写入日志
        String loggedData = "set/connectedwifi".equals(datatype) ? "***" : data;
        // Every datatype except set/connectedwifi is logged here with its full data text at info
        // level.
        Log.i("twt", "requestId" + requestid + " params:" + loggedData + " datatype:" + datatype);
        // Apart from set/disconnectWifi, each case only starts work and returns at once. The
        // device's answer reaches the page later through localRequestResult, so this method never
        // returns a result to the script.
        switch (datatype) {
            case "deviceInfo":
                // This is the only case that writes connection state into BaseApplication: the
                // local address and, after a successful login, the device id and the flags.
                initDeviceInfo(requestid);
                break;
            case "getStorageConfigurationInfo":
                asyncGetStorageConfigInfo(requestid);
                break;
            case "get/pcsAllConfig":
                asyncGetPcsAllConfig(requestid);
                break;
            case "get/paralleling":
                asyncGetParalleling(requestid);
                break;
            case "set/paralleling":
                asyncSetParalleling(requestid, data);
                break;
            case "get/initializationCheck":
                asyncGetInitializationCheck(requestid, data);
                break;
            case "set/initializationCheck":
                asyncSetInitializationCheck(requestid, data);
                break;
            case "get/initializationInfo":
                asyncGetInitializationInfo(requestid);
                break;
            case "set/initializationInfo":
                asyncSetInitializationInfo(requestid, data);
                break;
            case "get/gridStandards":
                asyncGetGridStandards(requestid);
                break;
            case "set/gridStandards":
                asyncSetGridStandards(requestid, data);
                break;
            case "get/pvECU":
                asyncGetPvEcu(requestid);
                break;
            case "pcsVersion":
                asyncGetPcsVersion(requestid);
                break;
            case "get/IOMode":
                asyncGetIOMode(requestid);
                break;
            case "get/RelaySelect":
                asyncGetRelaySelect(requestid);
                break;
            case "get/generator":
                asyncGetGenerator(requestid);
                break;
            case "get/externMeter":
                asyncGetExternMeter(requestid);
                break;
            case "get/lan":
                asyncGetLan(requestid);
                break;
            case "get/batModel":
                asyncGetBatModel(requestid);
                break;
            case "get/wifilist":
                asyncGetWifiList(requestid);
                break;
            case "get/connectedwifi":
                asyncGetConnectedWifi(requestid);
                break;
            case "set/IOMode":
                asyncSetIOMode(requestid, data);
                break;
            case "set/RelaySelect":
                asyncSetRelaySelect(requestid, data);
                break;
            case "set/generator":
                asyncSetGenerator(requestid, data);
                break;
            case "set/externMeter":
                asyncSetExternMeter(requestid, data);
                break;
            case "set/lan":
                asyncSetLan(requestid, data);
                break;
            case "set/batModel":
                asyncSetBatModel(requestid, data);
                break;
            case "set/disconnectWifi":
                // Unlike every other case, disconnect runs on the calling thread and its
                // DeviceResponse is discarded, so the page gets no localRequestResult for it. It
                // passes 1 as the first argument with an empty SSID and password, where
                // asyncConnectWifi passes 0 and the page's values.
                CommunicationClient client = new CommunicationClient();
                client.setConnectedWifi(1, 0, "WPA_PSK", "", "");
                break;
            case "set/connectedwifi":
                asyncConnectWifi(requestid, data);
                break;
            case "pcsUpdate":
                asyncSetPcsUpdate(requestid);
                break;
            case "get/storageFunction":
                asyncGetStorageFunction(requestid);
                break;
            case "set/storageFunction":
                asyncSetStorageFunction(requestid, data);
                break;
            case "set/thirdParty":
                asyncSetThirdParty(requestid, data);
                break;
            case "get/thirdParty":
                asyncGetThirdParty(requestid);
                break;
            default: {
                break;
            }
        }
    }

    /**
     * 获取设备信息
     */
    private void initDeviceInfo(String requestid) {

        // The local address is stored on the calling thread before the worker starts, so it is
        // already in place when getDeviceInfo runs.
        BaseApplication.getInstance().setLocalIp("172.30.1.1");
        new Thread(() -> getDeviceInfo(requestid)).start();

    }

    /**
     * Logs in to the device and, on success, copies the first data row into BaseApplication.
     * Success means buildResult(false) holds a result entry whose string form is exactly "true". A
     * Boolean true or the text "true" both match; a missing entry turns into "null" through
     * String.valueOf and counts as failure.
     */
    private void getDeviceInfo(String requestid) {
        CommunicationClient client = new CommunicationClient();
        DeviceResponse response = client.loginDevice();
        String result = String.valueOf(response.buildResult(false).get("result"));
        if ("true".equals(result)) {
            List<Map<String, Object>> dataList = response.getDataList();
            // The defaults hold when the list is null or empty: the storage and pv flags become 0
            // and the device id becomes empty text. Only row 0 is read, even if the device returns
            // more than one row.
            String storageFunction = "0";
            String pvFunction;
            String ecuId;
            if (dataList != null && dataList.size() > 0) {
                storageFunction = ValueUtils.toStringOrDefault(dataList.get(0).get("storageFunction"), "0");
                pvFunction = ValueUtils.toStringOrDefault(dataList.get(0).get("pvFunction"), "0");
                ecuId = ValueUtils.toStringOrDefault(dataList.get(0).get("EID"), "0");
            } else {
                ecuId = "";
                pvFunction = "0";
            }
            // parseInt needs integer text. A row value of "1" sets flag 1, but text such as "1.0"
            // throws NumberFormatException on this worker thread, which ends before the reply is
            // posted.
            BaseApplication.getInstance().setStorageFlag(Integer.parseInt(storageFunction));
            BaseApplication.getInstance().setPvFlag(Integer.parseInt(pvFunction));
            BaseApplication.getInstance().setCurrentDeviceId(ecuId);
            // The connection type "AP" and the other values are written only when login succeeds.
            // After a failed login the earlier BaseApplication values stay as they were.
            BaseApplication.getInstance().setConnectToEcuType("AP");
        }
        // The reply is posted whether or not the login succeeded. The page reads success or
        // failure from the serialized response.
        activity.runOnUiThread(() -> reportDeviceInfo(requestid, response));
    }

    /**
     * Sends the whole DeviceResponse as JSON rather than a buildResult map, so the page sees
     * whatever fields JsonParser writes for that object. Callers post here with runOnUiThread
     * because WebView methods such as evaluateJavascript must be called on the UI thread.
     */
    private void reportDeviceInfo(String requestid, DeviceResponse response) {
        if (webView != null && webView.getContext() != null) {
            String result = JsonParser.toJson(response);
            // Both values sit inside single-quoted JavaScript literals, so both go through
            // toJsString first. For example, a requestid of ab'c becomes 'ab\'c', and the call
            // stays one well-formed statement.
            String command = "javascript:localRequestResult('" + toJsString(requestid) + "','" + toJsString(result) + "')";
            webView.evaluateJavascript(command, null);
        }
    }

    //region 获取StorageConfigurationInfo  messagetype:"get",datatype:"storageConfigInfo"

    private void asyncGetStorageConfigInfo(String requestid) {
        // Each request gets its own thread with no pool or queue, so two requests in flight are
        // not ordered against each other.
        new Thread(() -> getStorageConfigInfo(requestid)).start();
    }

    /**
     * Builds the envelope inline and queries through getStorageConfigInfo, with no ApsCommand. The
     * page gets the full serialized DeviceResponse.
     */
    private void getStorageConfigInfo(String requestid) {
        Map<String, Object> sendData = new HashMap<>();
        // Hand-built envelope: the fixed parameters from getBaseParams, then the device id, a
        // 14-digit sendtime in yyyyMMddHHmmss, messagetype, datatype and this bridge's messageid.
        // This variant sends no messagedata.
        sendData.putAll(CommonParams.getBaseParams());//公共参数（固定参数）
        sendData.put("ecuid", BaseApplication.getInstance().getCurrentDeviceId());//设备id
        sendData.put("sendtime", DateUtils.getCurrentTime("yyyyMMddHHmmss"));//时间
        sendData.put("messagetype", "get");//通讯协议用是的set和get
        sendData.put("datatype", "storageConfigInfo");
        sendData.put("messageid", messageId);//唯一id
        CommunicationClient client = new CommunicationClient();
        DeviceResponse response = client.getStorageConfigInfo(sendData);
        // The lambda captures requestid and the response, and the UI thread later hands both to
        // the report method.
        activity.runOnUiThread(() -> reportGetStorageConfigInfo(requestid, response));
    }

    private void reportGetStorageConfigInfo(String requestid, DeviceResponse response) {
        if (webView != null && webView.getContext() != null) {
            String result = JsonParser.toJson(response);
            String command = "javascript:localRequestResult('" + toJsString(requestid) + "','" + toJsString(result) + "')";
            webView.evaluateJavascript(command, null);
        }
    }
    //endregion

    //region 获取pcs版本号 datatype：pcsVersion

    private void asyncGetPcsVersion(String requestid) {
        new Thread(() -> getPcsVersion(requestid)).start();
    }

    /**
     * Uses the hand-built envelope described in getStorageConfigInfo, plus a messagedata map of T,
     * V and EID, with the GetPcsVersion command.
     */
    private void getPcsVersion(String requestid) {
        CommunicationClient client = new CommunicationClient();
        Map<String, Object> sendData = new HashMap<>();
        sendData.putAll(CommonParams.getBaseParams());//公共参数（固定参数）
        sendData.put("ecuid", BaseApplication.getInstance().getCurrentDeviceId());//设备id
        sendData.put("sendtime", DateUtils.getCurrentTime("yyyyMMddHHmmss"));//时间
        sendData.put("messagetype", "get");//通讯协议用是的set和get
        sendData.put("datatype", "pcsVersion");
        sendData.put("messageid", messageId);//唯一id
        Map<String, Object> messagedata = new HashMap<>();
        messagedata.put("T", "APS");//公共参数（固定参数）
        messagedata.put("V", "1");//公共参数（固定参数）
        messagedata.put("EID", BaseApplication.getInstance().getCurrentDeviceId());//公共参数（固定参数）
        sendData.put("messagetype", "get");//通讯协议用是的set和get
        sendData.put("datatype", "pcsVersion");
        sendData.put("messagedata", messagedata);//消息内容
        // Both arguments refer to the one messagedata map: it is passed directly and is also
        // stored in sendData under messagedata.
        DeviceResponse response = client.sendQuery(messagedata, sendData, ApsCommand.GetPcsVersion);
        activity.runOnUiThread(() -> reportGetPcsVersion(requestid, response));
    }

    /**
     * Like reportDeviceInfo, sends the full serialized DeviceResponse rather than a reply map.
     */
    private void reportGetPcsVersion(String requestid, DeviceResponse response) {
        if (webView != null && webView.getContext() != null) {
            String result = JsonParser.toJson(response);
            String command = "javascript:localRequestResult('" + toJsString(requestid) + "','" + toJsString(result) + "')";
            webView.evaluateJavascript(command, null);
        }
    }
    //endregion

    //region 通用请求封装

    private DeviceResponse sendCommand(Map<String, Object> messagedata, String type, String datatype, ApsCommand apsCommand) {
        /*配置公共协议参数*/
        CommunicationClient client = new CommunicationClient();
        // Shared path for most handlers. It adds no messageid itself, unlike the hand-built
        // envelopes.
        Map<String, Object> sendData = new HashMap<>(CommonParams.getBaseParams());//公共参数（固定参数）
        // ecuid and EID both come from the device id that getDeviceInfo stored. If that login
        // found no rows, both are empty text.
        sendData.put("ecuid", BaseApplication.getInstance().getCurrentDeviceId());//设备id
        sendData.put("sendtime", DateUtils.getCurrentTime("yyyyMMddHHmmss"));//时间
        sendData.put("messagetype", type);//通讯协议用是的set和get
        sendData.put("datatype", datatype);
        sendData.put("messagedata", messagedata);//消息内容在，messagedata里面
        // Runs on the caller's thread and blocks until sendQuery returns. Every caller shown is a
        // worker thread started by one of the async methods.
        DeviceResponse response = client.sendQuery(messagedata, sendData, apsCommand);
        // The whole response is logged at error level under commRequestWithTcp on every call,
        // success or failure.
        Log.e("commRequestWithTcp", "data====" + JsonParser.toJson(response));
        // The caller builds its own reply map from this response. sendCommand adds nothing beyond
        // the envelope fields above.
        return response;
    }

    //endregion

    //region 获取存储功能

    private void asyncGetStorageFunction(String requestid) {
        // Starts getStorageFunction on a new thread, so localRequest returns before the device
        // answers.
        new Thread(() -> getStorageFunction(requestid)).start();
    }

    /**
     * The model for the map-style handlers. Only T, V and EID are sent, and the reply is
     * buildResult(false) with data taken from getDataMap.
     */
    private void getStorageFunction(String requestid) {

        Map<String, Object> messagedata = new HashMap<>();
        messagedata.put("T", "APS");
        messagedata.put("V", "1");
        messagedata.put("EID", BaseApplication.getInstance().getCurrentDeviceId());

        DeviceResponse response = sendCommand(messagedata, "get", "storageFunction", ApsCommand.GetStorageFunction);
        // In every map-style handler, setContext is called with the activity before buildResult.
        response.setContext(activity);
        // buildResult(false) supplies the top-level reply fields. The following put overwrites any
        // data entry it already contains with getDataMap().
        Map map = response.buildResult(false);
        map.put("data", response.getDataMap());
        // The reply map is fully built on the worker thread, and the UI thread only serializes and
        // sends it.
        activity.runOnUiThread(() -> reportGetStorageFunction(requestid, map));
    }

    /**
     * Serializes the reply map, not the DeviceResponse, so the page gets buildResult's fields with
     * data holding getDataMap().
     */
    private void reportGetStorageFunction(String requestid, Map data) {
        if (webView != null && webView.getContext() != null) {
            String result = JsonParser.toJson(data);
            String command = "javascript:localRequestResult('" + toJsString(requestid) + "','" + toJsString(result) + "')";
            webView.evaluateJavascript(command, null);
        }
    }
    //endregion

    //region 设置存储功能

    private void asyncSetStorageFunction(String requestid, String data) {
        new Thread(() -> setStorageFunction(data, requestid)).start();
    }

    /**
     * Copies exactly three keys from the page JSON and drops all others. A key the page omits is
     * still put, with a null value, because HashMap.get returns null. For example, {"type":"2"}
     * gives pvConnectComm null, type "2" and pvECUID null.
     */
    private void setStorageFunction(String data, String requestid) {
        HashMap map = JsonParser.fromJson(data, HashMap.class);
        Map<String, Object> messagedata = new HashMap<>();
        messagedata.put("T", "APS");
        messagedata.put("V", "1");
        messagedata.put("EID", BaseApplication.getInstance().getCurrentDeviceId());
        messagedata.put("pvConnectComm", map.get("pvConnectComm"));
        messagedata.put("type", map.get("type"));
        messagedata.put("pvECUID", map.get("pvECUID"));
        DeviceResponse response = sendCommand(messagedata, "set", "storageFunction", ApsCommand.SetStorageFunction);
        response.setContext(activity);
        Map reply = response.buildResult(false);
        reply.put("data", response.getDataMap());
        // The reply map keeps buildResult's fields, with data set to getDataMap().
        activity.runOnUiThread(() -> reportSetStorageFunction(requestid, reply));
    }

    /**
     * Sends the map reply that setStorageFunction built.
     */
    private void reportSetStorageFunction(String requestid, Map data) {
        if (webView != null && webView.getContext() != null) {
            String result = JsonParser.toJson(data);
            String command = "javascript:localRequestResult('" + toJsString(requestid) + "','" + toJsString(result) + "')";
            webView.evaluateJavascript(command, null);
        }
    }
    //endregion

    //region 设置PCS升级 messagetype = "set";datatype = "pcsUpdate"
    private void asyncSetPcsUpdate(String requestid) {
        // pcsUpdate takes no data from the page, so only the request id is passed on.
        new Thread(() -> setPcsUpdate(requestid)).start();
    }

    /**
     * A hand-built set whose only payload besides T, V and EID is status "1". Nothing from the
     * page reaches the device.
     */
    private void setPcsUpdate(String requestid) {
        CommunicationClient client = new CommunicationClient();
        Map<String, Object> sendData = new HashMap<>();
        sendData.putAll(CommonParams.getBaseParams());//公共参数（固定参数）
        sendData.put("ecuid", BaseApplication.getInstance().getCurrentDeviceId());//设备id
        sendData.put("sendtime", DateUtils.getCurrentTime("yyyyMMddHHmmss"));//时间
        sendData.put("messagetype", "set");//通讯协议用是的set和get
        sendData.put("datatype", "pcsUpdate");
        sendData.put("messageid", messageId);//唯一id
        Map<String, Object> messagedata = new HashMap<>();
        messagedata.put("T", "APS");//公共参数（固定参数）
        messagedata.put("V", "1");//公共参数（固定参数）
        messagedata.put("EID", BaseApplication.getInstance().getCurrentDeviceId());//公共参数（固定参数）
        messagedata.put("status", "1");
        sendData.put("messagetype", "set");//通讯协议用是的set和get
        sendData.put("datatype", "pcsUpdate");
        sendData.put("messagedata", messagedata);//消息内容
        DeviceResponse response = client.sendQuery(messagedata, sendData, ApsCommand.SetPcsUpdate);
        // The page gets the full DeviceResponse, not a buildResult map.
        activity.runOnUiThread(() -> reportSetPcsUpdate(requestid, response));
    }

    /**
     * Sends the serialized DeviceResponse, the same form as reportDeviceInfo.
     */
    private void reportSetPcsUpdate(String requestid, DeviceResponse response) {
        if (webView != null && webView.getContext() != null) {
            String result = JsonParser.toJson(response);
            String command = "javascript:localRequestResult('" + toJsString(requestid) + "','" + toJsString(result) + "')";
            webView.evaluateJavascript(command, null);
        }
    }
    //endregion

    //region 连接wifi datatype set/connectedwifi

    private void asyncConnectWifi(String requestid, String data) {
        // The page's JSON text is passed to the worker as it is and parsed there.
        new Thread(() -> connectWifi(data, requestid)).start();
    }

    /**
     * Each field is cast straight to String, so ifKey, encrymode, ssid and password must arrive as
     * JSON strings. ifKey must also be integer text: "2" gives 2, while a missing ifKey calls
     * parseInt(null), which throws NumberFormatException and no reply is posted.
     */
    private void connectWifi(String data, String requestid) {
        HashMap map = JsonParser.fromJson(data, HashMap.class);
        CommunicationClient client = new CommunicationClient();
        DeviceResponse deviceResponse = client.setConnectedWifi(0, Integer.parseInt((String) map.get("ifKey")), (String) map.get("encrymode"), (String) map.get("ssid"), (String) map.get("password"));
        deviceResponse.setContext(activity);
        // The reply holds only buildResult's fields. Unlike the wifi getters, no data entry is
        // added.
        Map reply = deviceResponse.buildResult(false);
        activity.runOnUiThread(() -> reportConnectWifi(requestid, reply));
    }

    /**
     * Sends the buildResult map from connectWifi.
     */
    private void reportConnectWifi(String requestid, Map data) {
        if (webView != null && webView.getContext() != null) {
            String result = JsonParser.toJson(data);
            String command = "javascript:localRequestResult('" + toJsString(requestid) + "','" + toJsString(result) + "')";
            webView.evaluateJavascript(command, null);
        }
    }
    //endregion

    //region 获取connect wifi ,datatype get/connectedwifi
    private void asyncGetConnectedWifi(String requestid) {
        // Starts the connected-wifi query on a new thread.
        new Thread(() -> getConnectedWifi(requestid)).start();
    }

    /**
     * params goes out empty, and the only value sent is storageId, set to the current device id.
     * Unlike most map-style handlers, the device's answer goes under data through getDataList, not
     * getDataMap.
     */
    private void getConnectedWifi(String requestid) {
        HashMap<String, Object> params = new HashMap<>();
        Map<String, Object> postData = new HashMap<>();
        postData.put("storageId", BaseApplication.getInstance().getCurrentDeviceId());

        CommunicationClient client = new CommunicationClient();
        DeviceResponse deviceResponse = client.getConnectedWifi(params, postData);
        deviceResponse.setContext(activity);
        Map map = deviceResponse.buildResult(false);
        map.put("data", deviceResponse.getDataList());
        // The reply's data entry is the list from getDataList.
        activity.runOnUiThread(() -> reportGetConnectedWifi(requestid, map));
    }

    /**
     * Sends the map whose data entry is the list from getDataList.
     */
    private void reportGetConnectedWifi(String requestid, Map data) {
        if (webView != null && webView.getContext() != null) {
            String result = JsonParser.toJson(data);
            String command = "javascript:localRequestResult('" + toJsString(requestid) + "','" + toJsString(result) + "')";
            webView.evaluateJavascript(command, null);
        }
    }
    //endregion

    //region  获取wifi列表 datatype get/wifilist

    private void asyncGetWifiList(String requestid) {
        new Thread(() -> getWifiList(requestid)).start();
    }

    /**
     * Follows getConnectedWifi step for step but calls getWifiList. The list of networks goes
     * under data through getDataList.
     */
    private void getWifiList(String requestid) {
        HashMap<String, Object> params = new HashMap<>();
        Map<String, Object> postData = new HashMap<>();
        postData.put("storageId", BaseApplication.getInstance().getCurrentDeviceId());
        CommunicationClient client = new CommunicationClient();
        DeviceResponse deviceResponse = client.getWifiList(params, postData);
        deviceResponse.setContext(activity);
        Map map = deviceResponse.buildResult(false);
        map.put("data", deviceResponse.getDataList());
        activity.runOnUiThread(() -> reportGetWifiList(requestid, map));
    }

    /**
     * Sends the map whose data entry is the network list.
     */
    private void reportGetWifiList(String requestid, Map data) {
        if (webView != null && webView.getContext() != null) {
            String result = JsonParser.toJson(data);
            String command = "javascript:localRequestResult('" + toJsString(requestid) + "','" + toJsString(result) + "')";
            webView.evaluateJavascript(command, null);
        }
    }
    //endregion

    //region  datatype	set/batModel
    private void asyncSetBatModel(String requestid, String data) {
        // The page's JSON text is parsed on the worker thread.
        new Thread(() -> setBatModel(data, requestid)).start();
    }

    /**
     * Copies factory, model and SN from the page JSON and ignores any other keys. A missing key is
     * sent with a null value.
     */
    private void setBatModel(String data, String requestid) {
        HashMap map = JsonParser.fromJson(data, HashMap.class);
        Map<String, Object> messagedata = new HashMap<>();
        messagedata.put("T", "APS");
        messagedata.put("V", "1");
        messagedata.put("EID", BaseApplication.getInstance().getCurrentDeviceId());
        messagedata.put("factory", map.get("factory"));
        messagedata.put("model", map.get("model"));
        messagedata.put("SN", map.get("SN"));
        DeviceResponse response = sendCommand(messagedata, "set", "batModel", ApsCommand.SetBatModel);
        response.setContext(activity);
        Map reply = response.buildResult(false);
        reply.put("data", response.getDataMap());
        // The map reply is posted to the UI thread for reportSetBatModel.
        activity.runOnUiThread(() -> reportSetBatModel(requestid, reply));

    }

    /**
     * Sends the map reply for set/batModel.
     */
    private void reportSetBatModel(String requestid, Map data) {
        if (webView != null && webView.getContext() != null) {
            String result = JsonParser.toJson(data);
            String command = "javascript:localRequestResult('" + toJsString(requestid) + "','" + toJsString(result) + "')";
            webView.evaluateJavascript(command, null);
        }
    }
    //endregion

    //region  datatype	get/batModel
    private void asyncGetBatModel(String requestid) {
        new Thread(() -> getBatModel(requestid)).start();
    }

    /**
     * The read counterpart of setBatModel. It sends only T, V and EID and returns data from
     * getDataMap.
     */
    private void getBatModel(String requestid) {
        HashMap<String, Object> messagedata = new HashMap<>();
        messagedata.put("T", "APS");
        messagedata.put("V", "1");
        messagedata.put("EID", BaseApplication.getInstance().getCurrentDeviceId());
        DeviceResponse response = sendCommand(messagedata, "get", "batModel", ApsCommand.GetBatModel);
        response.setContext(activity);
        Map map = response.buildResult(false);
        map.put("data", response.getDataMap());
        activity.runOnUiThread(() -> reportGetBatModel(requestid, map));
    }

    /**
     * Sends the map reply for get/batModel.
     */
    private void reportGetBatModel(String requestid, Map data) {
        if (webView != null && webView.getContext() != null) {
            String result = JsonParser.toJson(data);
            String command = "javascript:localRequestResult('" + toJsString(requestid) + "','" + toJsString(result) + "')";
            webView.evaluateJavascript(command, null);
        }
    }
    //endregion

    //region  datatype	get/lan
    private void asyncGetLan(String requestid) {
        // Starts the LAN query on a new thread.
        new Thread(() -> getLan(requestid)).start();
    }

    /**
     * Sends an empty messagedata map, with no T, V or EID, under GetLanNew. Only the hand-built
     * envelope identifies the device, through ecuid and messageid.
     */
    private void getLan(String requestid) {
        CommunicationClient client = new CommunicationClient();
        Map<String, Object> sendData = new HashMap<>();
        sendData.putAll(CommonParams.getBaseParams());//公共参数（固定参数）
        sendData.put("ecuid", BaseApplication.getInstance().getCurrentDeviceId());//设备id
        sendData.put("sendtime", DateUtils.getCurrentTime("yyyyMMddHHmmss"));//时间
        sendData.put("messagetype", "get");//通讯协议用是的set和get
        sendData.put("datatype", "lan");
        sendData.put("messageid", messageId);//唯一id
        HashMap<String, Object> messagedata = new HashMap<>();
        sendData.put("messagetype", "get");
        sendData.put("datatype", "lan");
        sendData.put("messagedata", messagedata);//消息内容
        DeviceResponse response = client.sendQuery(messagedata, sendData, ApsCommand.GetLanNew);
        activity.runOnUiThread(() -> reportGetLan(requestid, response));
    }

    /**
     * Sends the full serialized DeviceResponse.
     */
    private void reportGetLan(String requestid, DeviceResponse response) {
        if (webView != null && webView.getContext() != null) {
            String result = JsonParser.toJson(response);
            String command = "javascript:localRequestResult('" + toJsString(requestid) + "','" + toJsString(result) + "')";
            webView.evaluateJavascript(command, null);
        }
    }
    //endregion

    //region  datatype	set/lan
    private void asyncSetLan(String requestid, String data) {
        new Thread(() -> setLan(data, requestid)).start();
    }

    /**
     * Sends the page's whole JSON as messagedata without adding T, V or EID, so any of those the
     * device needs must come from the page.
     */
    private void setLan(String data, String requestid) {
        CommunicationClient client = new CommunicationClient();
        Map<String, Object> sendData = new HashMap<>();
        sendData.putAll(CommonParams.getBaseParams());//公共参数（固定参数）
        sendData.put("ecuid", BaseApplication.getInstance().getCurrentDeviceId());//设备id
        sendData.put("sendtime", DateUtils.getCurrentTime("yyyyMMddHHmmss"));//时间
        sendData.put("messagetype", "set");//通讯协议用是的set和get
        sendData.put("datatype", "lan");
        sendData.put("messageid", messageId);//唯一id
        HashMap map = JsonParser.fromJson(data, HashMap.class);
        Map<String, Object> messagedata = new HashMap<>();
        messagedata.putAll(map);
        // The full LAN payload is logged at info level under the twt tag before sending.
        Log.i("twt", "aaa=" + JsonParser.toJson(messagedata));
        sendData.put("messagetype", "set");//通讯协议用是的set和get
        sendData.put("datatype", "lan");
        sendData.put("messagedata", messagedata);//消息内容
        DeviceResponse response = client.sendQuery(messagedata, sendData, ApsCommand.SetLanNew);
        activity.runOnUiThread(() -> reportSetLan(requestid, response));
    }

    /**
     * Sends the full serialized DeviceResponse.
     */
    private void reportSetLan(String requestid, DeviceResponse response) {
        if (webView != null && webView.getContext() != null) {
            String result = JsonParser.toJson(response);
            String command = "javascript:localRequestResult('" + toJsString(requestid) + "','" + toJsString(result) + "')";
            webView.evaluateJavascript(command, null);
        }
    }
    //endregion

    //region  datatype	get/externMeter
    private void asyncGetExternMeter(String requestid) {
        new Thread(() -> getExternMeter(requestid)).start();
    }

    /**
     * A hand-built get with T, V and EID under GetExternMeter. The reply is the full
     * DeviceResponse.
     */
    private void getExternMeter(String requestid) {
        CommunicationClient client = new CommunicationClient();
        Map<String, Object> sendData = new HashMap<>();
        sendData.putAll(CommonParams.getBaseParams());//公共参数（固定参数）
        sendData.put("ecuid", BaseApplication.getInstance().getCurrentDeviceId());//设备id
        sendData.put("sendtime", DateUtils.getCurrentTime("yyyyMMddHHmmss"));//时间
        sendData.put("messagetype", "get");//通讯协议用是的set和get
        sendData.put("datatype", "externMeter");
        sendData.put("messageid", messageId);//唯一id
        Map<String, Object> messagedata = new HashMap<>();
        messagedata.put("T", "APS");//公共参数（固定参数）
        messagedata.put("V", "1");//公共参数（固定参数）
        messagedata.put("EID", BaseApplication.getInstance().getCurrentDeviceId());//公共参数（固定参数）
        sendData.put("messagetype", "get");//通讯协议用是的set和get
        sendData.put("datatype", "externMeter");
        sendData.put("messagedata", messagedata);//消息内容
        DeviceResponse response = client.sendQuery(messagedata, sendData, ApsCommand.GetExternMeter);
        activity.runOnUiThread(() -> reportGetExternMeter(requestid, response));
    }

    private void reportGetExternMeter(String requestid, DeviceResponse response) {
        if (webView != null && webView.getContext() != null) {
            String result = JsonParser.toJson(response);
            String command = "javascript:localRequestResult('" + toJsString(requestid) + "','" + toJsString(result) + "')";
            webView.evaluateJavascript(command, null);
        }
    }
    //endregion

    //region  datatype	set/externMeter
    private void asyncSetExternMeter(String requestid, String data) {
        new Thread(() -> setExternMeter(data, requestid)).start();
    }

    /**
     * A hand-built set in which every key of the page JSON is merged into messagedata.
     */
    private void setExternMeter(String data, String requestid) {
        CommunicationClient client = new CommunicationClient();
        Map<String, Object> sendData = new HashMap<>();
        sendData.putAll(CommonParams.getBaseParams());//公共参数（固定参数）
        sendData.put("ecuid", BaseApplication.getInstance().getCurrentDeviceId());//设备id
        sendData.put("sendtime", DateUtils.getCurrentTime("yyyyMMddHHmmss"));//时间
        sendData.put("messagetype", "set");//通讯协议用是的set和get
        sendData.put("datatype", "externMeter");
        sendData.put("messageid", messageId);//唯一id
        HashMap map = JsonParser.fromJson(data, HashMap.class);
        Map<String, Object> messagedata = new HashMap<>();
        messagedata.put("T", "APS");
        messagedata.put("V", "1");
        messagedata.put("EID", BaseApplication.getInstance().getCurrentDeviceId());
        // T, V and EID go in before putAll, so a page key of the same name replaces them. For
        // example, a page JSON of {"EID":"x"} sends EID x. setIOMode and setInitializationCheck do
        // the reverse.
        messagedata.putAll(map);
        sendData.put("messagetype", "set");//通讯协议用是的set和get
        sendData.put("datatype", "externMeter");
        sendData.put("messagedata", messagedata);//消息内容
        DeviceResponse response = client.sendQuery(messagedata, sendData, ApsCommand.SetExternMeter);
        activity.runOnUiThread(() -> reportSetExternMeter(requestid, response));
    }

    /**
     * Sends the full serialized DeviceResponse.
     */
    private void reportSetExternMeter(String requestid, DeviceResponse response) {
        if (webView != null && webView.getContext() != null) {
            String result = JsonParser.toJson(response);
            String command = "javascript:localRequestResult('" + toJsString(requestid) + "','" + toJsString(result) + "')";
            webView.evaluateJavascript(command, null);
        }
    }
    //endregion

    //region  datatype	get/generator
    private void asyncGetGenerator(String requestid) {
        new Thread(() -> getGenerator(requestid)).start();
    }

    /**
     * A hand-built get under GetGenerator that sends only T, V and EID.
     */
    private void getGenerator(String requestid) {
        CommunicationClient client = new CommunicationClient();
        Map<String, Object> sendData = new HashMap<>();
        sendData.putAll(CommonParams.getBaseParams());//公共参数（固定参数）
        sendData.put("ecuid", BaseApplication.getInstance().getCurrentDeviceId());//设备id
        sendData.put("sendtime", DateUtils.getCurrentTime("yyyyMMddHHmmss"));//时间
        sendData.put("messagetype", "get");//通讯协议用是的set和get
        sendData.put("datatype", "generator");
        sendData.put("messageid", messageId);//唯一id
        Map<String, Object> messagedata = new HashMap<>();
        messagedata.put("T", "APS");//公共参数（固定参数）
        messagedata.put("V", "1");//公共参数（固定参数）
        messagedata.put("EID", BaseApplication.getInstance().getCurrentDeviceId());//公共参数（固定参数）
        sendData.put("messagetype", "get");//通讯协议用是的set和get
        sendData.put("datatype", "generator");
        sendData.put("messagedata", messagedata);//消息内容
        DeviceResponse response = client.sendQuery(messagedata, sendData, ApsCommand.GetGenerator);
        activity.runOnUiThread(() -> reportGetGenerator(requestid, response));
    }

    /**
     * Sends the full serialized DeviceResponse.
     */
    private void reportGetGenerator(String requestid, DeviceResponse response) {
        if (webView != null && webView.getContext() != null) {
            String result = JsonParser.toJson(response);
            String command = "javascript:localRequestResult('" + toJsString(requestid) + "','" + toJsString(result) + "')";
            webView.evaluateJavascript(command, null);
        }
    }
    //endregion

    //region  datatype	set/generator
    private void asyncSetGenerator(String requestid, String data) {
        new Thread(() -> setGenerator(data, requestid)).start();
    }

    /**
     * A hand-built set under SetGenerator. The page JSON is merged into messagedata.
     */
    private void setGenerator(String data, String requestid) {
        CommunicationClient client = new CommunicationClient();
        Map<String, Object> sendData = new HashMap<>();
        sendData.putAll(CommonParams.getBaseParams());//公共参数（固定参数）
        sendData.put("ecuid", BaseApplication.getInstance().getCurrentDeviceId());//设备id
        sendData.put("sendtime", DateUtils.getCurrentTime("yyyyMMddHHmmss"));//时间
        sendData.put("messagetype", "set");//通讯协议用是的set和get
        sendData.put("datatype", "generator");
        sendData.put("messageid", messageId);//唯一id
        HashMap map = JsonParser.fromJson(data, HashMap.class);
        Map<String, Object> messagedata = new HashMap<>();
        messagedata.put("T", "APS");
        messagedata.put("V", "1");
        messagedata.put("EID", BaseApplication.getInstance().getCurrentDeviceId());
        // Same order as setExternMeter: keys from the page win over T, V and EID.
        messagedata.putAll(map);
        sendData.put("messagetype", "set");//通讯协议用是的set和get
        sendData.put("datatype", "generator");
        sendData.put("messagedata", messagedata);//消息内容
        DeviceResponse response = client.sendQuery(messagedata, sendData, ApsCommand.SetGenerator);
        activity.runOnUiThread(() -> reportSetGenerator(requestid, response));
    }

    /**
     * Sends the full serialized DeviceResponse.
     */
    private void reportSetGenerator(String requestid, DeviceResponse response) {
        if (webView != null && webView.getContext() != null) {
            String result = JsonParser.toJson(response);
            String command = "javascript:localRequestResult('" + toJsString(requestid) + "','" + toJsString(result) + "')";
            webView.evaluateJavascript(command, null);
        }
    }
    //endregion

    //region  datatype	get/RelaySelect
    private void asyncGetRelaySelect(String requestid) {
        new Thread(() -> getRelaySelect(requestid)).start();
    }

    /**
     * A map-style get through sendCommand that sends only T, V and EID.
     */
    private void getRelaySelect(String requestid) {
        HashMap<String, Object> messagedata = new HashMap<>();
        messagedata.put("T", "APS");
        messagedata.put("V", "1");
        messagedata.put("EID", BaseApplication.getInstance().getCurrentDeviceId());
        DeviceResponse response = sendCommand(messagedata, "get", "RelaySelect", ApsCommand.GetRelaySelect);
        response.setContext(activity);
        Map map = response.buildResult(false);
        map.put("data", response.getDataMap());
        activity.runOnUiThread(() -> reportGetRelaySelect(requestid, map));
    }

    /**
     * Sends the map reply for get/RelaySelect.
     */
    private void reportGetRelaySelect(String requestid, Map data) {
        if (webView != null && webView.getContext() != null) {
            String result = JsonParser.toJson(data);
            String command = "javascript:localRequestResult('" + toJsString(requestid) + "','" + toJsString(result) + "')";
            webView.evaluateJavascript(command, null);
        }
    }
    //endregion

    //region  datatype	set/RelaySelect

    private void asyncSetRelaySelect(String requestid, String data) {
        new Thread(() -> setRelaySelect(data, requestid)).start();
    }

    /**
     * The page's text is put under the key data as one raw string and is never parsed. For
     * example, a data text of [1,0] is sent as that text, not as a list.
     */
    private void setRelaySelect(String data, String requestid) {
        Map<String, Object> messagedata = new HashMap<>();
        messagedata.put("T", "APS");
        messagedata.put("V", "1");
        messagedata.put("EID", BaseApplication.getInstance().getCurrentDeviceId());
        messagedata.put("data", data);
        DeviceResponse response = sendCommand(messagedata, "set", "RelaySelect", ApsCommand.SetRelaySelect);
        response.setContext(activity);
        Map map = response.buildResult(false);
        map.put("data", response.getDataMap());
        activity.runOnUiThread(() -> reportSetRelaySelect(requestid, map));
    }

    /**
     * Sends the map reply for set/RelaySelect.
     */
    private void reportSetRelaySelect(String requestid, Map data) {
        if (webView != null && webView.getContext() != null) {
            String result = JsonParser.toJson(data);
            String command = "javascript:localRequestResult('" + toJsString(requestid) + "','" + toJsString(result) + "')";
            webView.evaluateJavascript(command, null);
        }
    }
    //endregion

    //region  datatype	get/IOMode
    private void asyncGetIOMode(String requestid) {
        new Thread(() -> getIOMode(requestid)).start();
    }

    /**
     * A map-style get for IOMode through sendCommand.
     */
    private void getIOMode(String requestid) {
        HashMap<String, Object> messagedata = new HashMap<>();
        messagedata.put("T", "APS");
        messagedata.put("V", "1");
        messagedata.put("EID", BaseApplication.getInstance().getCurrentDeviceId());
        DeviceResponse response = sendCommand(messagedata, "get", "IOMode", ApsCommand.GetIOMode);
        response.setContext(activity);
        Map map = response.buildResult(false);
        map.put("data", response.getDataMap());
        activity.runOnUiThread(() -> reportGetIOMode(requestid, map));

    }

    /**
     * Sends the map reply for get/IOMode.
     */
    private void reportGetIOMode(String requestid, Map data) {
        if (webView != null && webView.getContext() != null) {
            String result = JsonParser.toJson(data);
            String command = "javascript:localRequestResult('" + toJsString(requestid) + "','" + toJsString(result) + "')";
            webView.evaluateJavascript(command, null);
        }
    }
    //endregion

    //region  datatype	set/IOMode

    private void asyncSetIOMode(String requestid, String data) {
        new Thread(() -> setIOMode(data, requestid)).start();
    }

    /**
     * The parsed page map itself becomes messagedata. T, V and EID are written after parsing and
     * replace any page keys of the same name, the reverse of setExternMeter.
     */
    private void setIOMode(String data, String requestid) {
        HashMap map = JsonParser.fromJson(data, HashMap.class);
        map.put("T", "APS");
        map.put("V", "1");
        map.put("EID", BaseApplication.getInstance().getCurrentDeviceId());
        DeviceResponse response = sendCommand(map, "set", "IOMode", ApsCommand.SetIOMode);
        response.setContext(activity);
        Map reply = response.buildResult(false);
        reply.put("data", response.getDataMap());
        activity.runOnUiThread(() -> reportSetIOMode(requestid, reply));

    }

    /**
     * Sends the map reply for set/IOMode.
     */
    private void reportSetIOMode(String requestid, Map data) {
        if (webView != null && webView.getContext() != null) {
            String result = JsonParser.toJson(data);
            String command = "javascript:localRequestResult('" + toJsString(requestid) + "','" + toJsString(result) + "')";
            webView.evaluateJavascript(command, null);
        }
    }
    //endregion

    //region  datatype	get/pvECU
    private void asyncGetPvEcu(String requestid) {
        new Thread(() -> getPvEcu(requestid)).start();
    }

    /**
     * A map-style get for pvECU that sends only T, V and EID.
     */
    private void getPvEcu(String requestid) {
        HashMap<String, Object> messagedata = new HashMap<>();
        messagedata.put("T", "APS");
        messagedata.put("V", "1");
        messagedata.put("EID", BaseApplication.getInstance().getCurrentDeviceId());
        DeviceResponse response = sendCommand(messagedata, "get", "pvECU", ApsCommand.GetpvECU);
        response.setContext(activity);
        Map map = response.buildResult(false);
        map.put("data", response.getDataMap());
        activity.runOnUiThread(() -> reportGetPvEcu(requestid, map));
    }

    /**
     * Sends the map reply for get/pvECU.
     */
    private void reportGetPvEcu(String requestid, Map data) {
        if (webView != null && webView.getContext() != null) {
            String result = JsonParser.toJson(data);
            String command = "javascript:localRequestResult('" + toJsString(requestid) + "','" + toJsString(result) + "')";
            webView.evaluateJavascript(command, null);
        }
    }
    //endregion

    //region  datatype	get/gridStandards
    private void asyncGetGridStandards(String requestid) {
        new Thread(() -> getGridStandards(requestid)).start();
    }

    /**
     * A map-style get for gridStandards through sendCommand.
     */
    private void getGridStandards(String requestid) {
        HashMap<String, Object> messagedata = new HashMap<>();
        messagedata.put("T", "APS");
        messagedata.put("V", "1");
        messagedata.put("EID", BaseApplication.getInstance().getCurrentDeviceId());
        DeviceResponse response = sendCommand(messagedata, "get", "gridStandards", ApsCommand.GetGridStandards);
        response.setContext(activity);
        Map map = response.buildResult(false);
        map.put("data", response.getDataMap());
        activity.runOnUiThread(() -> reportGetGridStandards(requestid, map));
    }

    /**
     * Sends the map reply for get/gridStandards.
     */
    private void reportGetGridStandards(String requestid, Map data) {
        if (webView != null && webView.getContext() != null) {
            String result = JsonParser.toJson(data);
            String command = "javascript:localRequestResult('" + toJsString(requestid) + "','" + toJsString(result) + "')";
            webView.evaluateJavascript(command, null);
        }
    }
    //endregion

    //region  datatype	set/gridStandards

    private void asyncSetGridStandards(String requestid, String data) {
        new Thread(() -> setGridStandards(data, requestid)).start();
    }

    /**
     * Sends the page JSON as messagedata with nothing added, not even T, V or EID. The map type is
     * LinkedHashMap, which iterates keys in insertion order.
     */
    private void setGridStandards(String data, String requestid) {
        LinkedHashMap<String, Object> map = JsonParser.fromJson(data, LinkedHashMap.class);
        DeviceResponse response = sendCommand(map, "set", "gridStandards", ApsCommand.SetGridStandards);
        response.setContext(activity);
        Map reply = response.buildResult(false);
        reply.put("data", response.getDataMap());
        activity.runOnUiThread(() -> reportSetGridStandards(requestid, reply));

    }

    /**
     * Sends the map reply for set/gridStandards.
     */
    private void reportSetGridStandards(String requestid, Map data) {
        if (webView != null && webView.getContext() != null) {
            String result = JsonParser.toJson(data);
            String command = "javascript:localRequestResult('" + toJsString(requestid) + "','" + toJsString(result) + "')";
            webView.evaluateJavascript(command, null);
        }
    }
    //endregion

    //region  datatype	set/initializationCheck
    private void asyncSetInitializationCheck(String requestid, String data) {
        new Thread(() -> setInitializationCheck(data, requestid)).start();
    }

    /**
     * A map-style set that sends the whole page JSON as messagedata through sendCommand.
     */
    private void setInitializationCheck(String data, String requestid) {
        CommunicationClient client = new CommunicationClient();
        // T, V and EID are written after parsing and replace same-named keys from the page.
        HashMap map = JsonParser.fromJson(data, HashMap.class);
        map.put("T", "APS");
        map.put("V", "1");
        map.put("EID", BaseApplication.getInstance().getCurrentDeviceId());
        DeviceResponse response = sendCommand(map, "set", "initializationCheck", ApsCommand.SetInitializationCheck);
        response.setContext(activity);
        Map reply = response.buildResult(false);
        reply.put("data", response.getDataMap());
        activity.runOnUiThread(() -> reportSetInitializationCheck(requestid, reply));
    }

    /**
     * Sends the map reply for set/initializationCheck.
     */
    private void reportSetInitializationCheck(String requestid, Map data) {
        if (webView != null && webView.getContext() != null) {
            String result = JsonParser.toJson(data);
            String command = "javascript:localRequestResult('" + toJsString(requestid) + "','" + toJsString(result) + "')";
            webView.evaluateJavascript(command, null);
        }
    }
    //endregion

    //region  datatype	get/initializationInfo
    private void asyncGetInitializationInfo(String requestid) {
        new Thread(() -> getInitializationInfo(requestid)).start();
    }

    /**
     * A hand-built get with T, V and EID under GetInitializationInfo. The reply is the full
     * DeviceResponse.
     */
    private void getInitializationInfo(String requestid) {
        CommunicationClient client = new CommunicationClient();
        Map<String, Object> sendData = new HashMap<>();
        sendData.putAll(CommonParams.getBaseParams());//公共参数（固定参数）
        sendData.put("ecuid", BaseApplication.getInstance().getCurrentDeviceId());//设备id
        sendData.put("sendtime", DateUtils.getCurrentTime("yyyyMMddHHmmss"));//时间
        sendData.put("messagetype", "get");//通讯协议用是的set和get
        sendData.put("datatype", "initializationInfo");
        sendData.put("messageid", messageId);//唯一id
        Map<String, Object> messagedata = new HashMap<>();
        messagedata.put("T", "APS");//公共参数（固定参数）
        messagedata.put("V", "1");//公共参数（固定参数）
        messagedata.put("EID", BaseApplication.getInstance().getCurrentDeviceId());//公共参数（固定参数）
        sendData.put("messagetype", "get");//通讯协议用是的set和get
        sendData.put("datatype", "initializationInfo");
        sendData.put("messagedata", messagedata);//消息内容
        DeviceResponse response = client.sendQuery(messagedata, sendData, ApsCommand.GetInitializationInfo);
        activity.runOnUiThread(() -> reportGetInitializationInfo(requestid, response));
    }

    /**
     * Sends the full serialized DeviceResponse.
     */
    private void reportGetInitializationInfo(String requestid, DeviceResponse response) {
        if (webView != null && webView.getContext() != null) {
            String result = JsonParser.toJson(response);
            String command = "javascript:localRequestResult('" + toJsString(requestid) + "','" + toJsString(result) + "')";
            webView.evaluateJavascript(command, null);
        }
    }
    //endregion

    //region  datatype	get/initializationCheck
    private void asyncGetInitializationCheck(String requestid, String data) {
        // data is accepted but not passed on, so the request is the same whatever the page sends.
        new Thread(() -> getInitializationCheck(requestid)).start();
    }

    /**
     * Sends only T, V and EID and answers with a map reply whose data comes from getDataMap.
     */
    private void getInitializationCheck(String requestid) {
        HashMap<String, Object> messagedata = new HashMap<>();
        messagedata.put("T", "APS");
        messagedata.put("V", "1");
        messagedata.put("EID", BaseApplication.getInstance().getCurrentDeviceId());
        DeviceResponse response = sendCommand(messagedata, "get", "initializationCheck", ApsCommand.GetInitializationCheck);
        response.setContext(activity);
        Map map = response.buildResult(false);
        map.put("data", response.getDataMap());
        activity.runOnUiThread(() -> reportGetInitializationCheck(requestid, map));
    }

    /**
     * Sends the map reply for get/initializationCheck.
     */
    private void reportGetInitializationCheck(String requestid, Map data) {
        if (webView != null && webView.getContext() != null) {
            String result = JsonParser.toJson(data);
            String command = "javascript:localRequestResult('" + toJsString(requestid) + "','" + toJsString(result) + "')";
            webView.evaluateJavascript(command, null);
        }
    }
    //endregion

    //region    datatype	set/initializationInfo
    private void asyncSetInitializationInfo(String requestid, String data) {
        new Thread(() -> setInitializationInfo(data, requestid)).start();
    }

    /**
     * A hand-built set that puts T, V and EID first, then the page JSON, so page keys of the same
     * name override them.
     */
    private void setInitializationInfo(String data, String requestid) {
        CommunicationClient client = new CommunicationClient();
        Map<String, Object> sendData = new HashMap<>();
        sendData.putAll(CommonParams.getBaseParams());//公共参数（固定参数）
        sendData.put("ecuid", BaseApplication.getInstance().getCurrentDeviceId());//设备id
        sendData.put("sendtime", DateUtils.getCurrentTime("yyyyMMddHHmmss"));//时间
        sendData.put("messagetype", "set");//通讯协议用是的set和get
        sendData.put("datatype", "initializationInfo");
        sendData.put("messageid", messageId);//唯一id
        HashMap map = JsonParser.fromJson(data, HashMap.class);
        Map<String, Object> messagedata = new HashMap<>();
        messagedata.put("T", "APS");
        messagedata.put("V", "1");
        messagedata.put("EID", BaseApplication.getInstance().getCurrentDeviceId());
        messagedata.putAll(map);
        sendData.put("messagetype", "set");//通讯协议用是的set和get
        sendData.put("datatype", "initializationInfo");
        sendData.put("messagedata", messagedata);//消息内容
        DeviceResponse response = client.sendQuery(messagedata, sendData, ApsCommand.SetInitializationInfo);
        activity.runOnUiThread(() -> reportSetInitializationInfo(requestid, response));
    }

    /**
     * Sends the full serialized DeviceResponse.
     */
    private void reportSetInitializationInfo(String requestid, DeviceResponse response) {
        if (webView != null && webView.getContext() != null) {
            String result = JsonParser.toJson(response);
            String command = "javascript:localRequestResult('" + toJsString(requestid) + "','" + toJsString(result) + "')";
            webView.evaluateJavascript(command, null);
        }
    }
    //endregion

    //region datatype	get/paralleling
    private void asyncGetParalleling(String requestid) {
        new Thread(() -> getParalleling(requestid)).start();
    }

    /**
     * A map-style get for paralleling through sendCommand.
     */
    private void getParalleling(String requestid) {
        HashMap<String, Object> messagedata = new HashMap<>();
        messagedata.put("T", "APS");
        messagedata.put("V", "1");
        messagedata.put("EID", BaseApplication.getInstance().getCurrentDeviceId());
        DeviceResponse response = sendCommand(messagedata, "get", "paralleling", ApsCommand.GetParalleling);
        response.setContext(activity);
        Map map = response.buildResult(false);
        map.put("data", response.getDataMap());
        activity.runOnUiThread(() -> reportGetParalleling(requestid, map));
    }

    /**
     * Sends the map reply for get/paralleling.
     */
    private void reportGetParalleling(String requestid, Map data) {
        if (webView != null && webView.getContext() != null) {
            String result = JsonParser.toJson(data);
            String command = "javascript:localRequestResult('" + toJsString(requestid) + "','" + toJsString(result) + "')";
            webView.evaluateJavascript(command, null);
        }
    }
    //endregion

    //region   datatype	set/paralleling

    private void asyncSetParalleling(String requestid, String data) {
        new Thread(() -> setParalleling(data, requestid)).start();
    }

    /**
     * Copies only parallel from the page JSON. For example, {"parallel":"1","x":"2"} sends
     * parallel "1" and drops x, and a missing parallel key is sent as null.
     */
    private void setParalleling(String data, String requestid) {
        HashMap map = JsonParser.fromJson(data, HashMap.class);
        HashMap<String, Object> messagedata = new HashMap<>();
        messagedata.put("T", "APS");
        messagedata.put("V", "1");
        messagedata.put("EID", BaseApplication.getInstance().getCurrentDeviceId());
        messagedata.put("parallel", map.get("parallel"));
        DeviceResponse response = sendCommand(messagedata, "set", "paralleling", ApsCommand.SetParalleling);
        response.setContext(activity);
        Map reply = response.buildResult(false);
        reply.put("data", response.getDataMap());
        activity.runOnUiThread(() -> reportSetParalleling(requestid, reply));
    }

    /**
     * Sends the map reply for set/paralleling.
     */
    private void reportSetParalleling(String requestid, Map data) {
        if (webView != null && webView.getContext() != null) {
            String result = JsonParser.toJson(data);
            String command = "javascript:localRequestResult('" + toJsString(requestid) + "','" + toJsString(result) + "')";
            webView.evaluateJavascript(command, null);
        }
    }
    //endregion

    //region 获取pcs全部配置 messagetype:"get", datatype:"initializationCheck"

    private void asyncGetPcsAllConfig(String requestid) {
        new Thread(() -> getPcsAllConfig(requestid)).start();

    }

    /**
     * Sends datatype initializationCheck, the same datatype as get/initializationCheck, but with
     * ApsCommand.GetPcsAllConfig. The two requests differ only in the command given to sendQuery.
     */
    private void getPcsAllConfig(String requestid) {
        HashMap<String, Object> messagedata = new HashMap<>();
        messagedata.put("T", "APS");
        messagedata.put("V", "1");
        messagedata.put("EID", BaseApplication.getInstance().getCurrentDeviceId());
        DeviceResponse response = sendCommand(messagedata, "get", "initializationCheck", ApsCommand.GetPcsAllConfig);
        response.setContext(activity);
        Map map = response.buildResult(false);
        map.put("data", response.getDataMap());
        activity.runOnUiThread(() -> reportGetPcsAllConfig(requestid, map));

    }

    /**
     * Sends the map reply for get/pcsAllConfig.
     */
    private void reportGetPcsAllConfig(String requestid, Map data) {
        if (webView != null && webView.getContext() != null) {
            String result = JsonParser.toJson(data);
            String command = "javascript:localRequestResult('" + toJsString(requestid) + "','" + toJsString(result) + "')";
            webView.evaluateJavascript(command, null);
        }
    }
    //endregion

    //region datatype	set/thirdParty
    private void asyncSetThirdParty(String requestid, String data) {
        new Thread(() -> setThirdParty(data, requestid)).start();
    }

    /**
     * Like setLan, sends the page's whole JSON as messagedata with no T, V or EID added.
     */
    private void setThirdParty(String data, String requestid) {
        CommunicationClient client = new CommunicationClient();
        Map<String, Object> sendData = new HashMap<>();
        sendData.putAll(CommonParams.getBaseParams());//公共参数（固定参数）
        sendData.put("ecuid", BaseApplication.getInstance().getCurrentDeviceId());//设备id
        sendData.put("sendtime", DateUtils.getCurrentTime("yyyyMMddHHmmss"));//时间
        sendData.put("messagetype", "set");//通讯协议用是的set和get
        sendData.put("datatype", "thirdParty");
        sendData.put("messageid", messageId);//唯一id
        HashMap map = JsonParser.fromJson(data, HashMap.class);
        Map<String, Object> messagedata = new HashMap<>();
        messagedata.putAll(map);
        // The full third-party payload is logged at info level under the twt tag.
        Log.i("twt", "aaa=" + JsonParser.toJson(messagedata));
        sendData.put("messagetype", "set");//通讯协议用是的set和get
        sendData.put("datatype", "thirdParty");
        sendData.put("messagedata", messagedata);//消息内容
        DeviceResponse response = client.sendQuery(messagedata, sendData, ApsCommand.SetThirdParty);
        activity.runOnUiThread(() -> reportSetThirdParty(requestid, response));
    }

    /**
     * Sends the full serialized DeviceResponse.
     */
    private void reportSetThirdParty(String requestid, DeviceResponse response) {
        if (webView != null && webView.getContext() != null) {
            String result = JsonParser.toJson(response);
            String command = "javascript:localRequestResult('" + toJsString(requestid) + "','" + toJsString(result) + "')";
            webView.evaluateJavascript(command, null);
        }
    }
    //endregion

    //region datatype	get/thirdParty

    private void asyncGetThirdParty(String requestid) {
        new Thread(() -> getThirdParty(requestid)).start();
    }

    /**
     * Like getLan, sends an empty messagedata map under GetThirdParty and relies on the hand-built
     * envelope for ecuid and messageid.
     */
    private void getThirdParty(String requestid) {
        CommunicationClient client = new CommunicationClient();
        Map<String, Object> sendData = new HashMap<>();
        sendData.putAll(CommonParams.getBaseParams());//公共参数（固定参数）
        sendData.put("ecuid", BaseApplication.getInstance().getCurrentDeviceId());//设备id
        sendData.put("sendtime", DateUtils.getCurrentTime("yyyyMMddHHmmss"));//时间
        sendData.put("messagetype", "get");//通讯协议用是的set和get
        sendData.put("datatype", "thirdParty");
        sendData.put("messageid", messageId);//唯一id
        HashMap<String, Object> messagedata = new HashMap<>();
        sendData.put("messagetype", "get");//通讯协议用是的set和get
        sendData.put("datatype", "thirdParty");
        sendData.put("messagedata", messagedata);//消息内容
        DeviceResponse response = client.sendQuery(messagedata, sendData, ApsCommand.GetThirdParty);
        activity.runOnUiThread(() -> reportGetThirdParty(requestid, response));
    }

    /**
     * Sends the full serialized DeviceResponse.
     */
    private void reportGetThirdParty(String requestid, DeviceResponse response) {
        if (webView != null && webView.getContext() != null) {
            String result = JsonParser.toJson(response);
            String command = "javascript:localRequestResult('" + toJsString(requestid) + "','" + toJsString(result) + "')";
            webView.evaluateJavascript(command, null);
        }
    }

    /**
     * 转义为js单引号字符串内容
     */
    private static String toJsString(String value) {
        // String.valueOf turns a null value into the text null, so a null requestid reaches the
        // page as 'null' instead of throwing.
        String text = String.valueOf(value);
        // The builder starts with 16 spare characters so a few escapes fit before it has to grow.
        // The output is never shorter than the input.
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                // A backslash is doubled, so the two characters backslash and n become backslash,
                // backslash, n, which JavaScript reads back as the original two characters rather
                // than a newline.
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\'':
                    sb.append("\\'");
                    break;
                // Double quotes are escaped too, although the literal is single-quoted. Inside a
                // single-quoted JavaScript string, \" still reads back as a plain double quote.
                case '"':
                    sb.append("\\\"");
                    break;
                // A raw line break would end the JavaScript string literal, so it becomes a
                // two-character escape.
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                default:
                    if (c < 0x20 || c == 0x2028 || c == 0x2029) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                    break;
            }
        }
        return sb.toString();
    }
    //endregion

}
