/*
 * Wraps a decoded device reply (code, state, mode, subCode and a list of message maps) and turns
 * it into a result map or into flat lists of Wi-Fi, connection, meter and id entries. Every getter
 * renders its field with String.valueOf, so an absent value reads as the text "null" and every
 * check is a string comparison. The list readers share one unwrapping step: the first message's
 * "messagedata" is parsed when present, otherwise the messages list is used as is. buildResult may
 * show a toast through one static Toast, which needs setContext first.
 */
package app.communication;

import android.content.Context;
import android.widget.Toast;

import cn.apsystems.ema.R;

import com.lorsator.emapp.BaseApplication;

import constant.ErrorCodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import utils.MessageParser;
import util.ValueUtils;

public class DeviceResponse {


    /**
     * Status fields are kept as raw objects and compared only through their String.valueOf text,
     * so a stored value must render exactly as "1", "200" or "0" to match.
     */
    private Object code = null;
    private Object state = null;
    private Object mode = null;
    private Object subCode = null;
    /**
     * Readers take element 0, so an empty list makes them throw IndexOutOfBoundsException;
     * buildResult catches this for the method and send lookups.
     */
    private List<Map<String, Object>> messages = new ArrayList<>();
    private String tag;
    /**
     * Transient, so Gson leaves it out when (de)serializing this object; it must be set before
     * showToast runs.
     */
    private transient Context context;
    /**
     * Static and shared by every instance, so a new toast cancels whichever one any instance
     * showed last.
     */
    private static Toast toast;

    /**
     * Starts from result true and code "200". result ends as Boolean true, Boolean false or the
     * String "mqttApiTrue", so callers must compare by value rather than cast. A reply with a
     * "method" is judged by that alone; otherwise mode, state, subCode and code are checked in
     * turn. Example: mode absent, state "0", subCode absent, code "200" and data [{send: true}]
     * gives result "mqttApiTrue"; code "1012" gives result false and code "5".
     */
    public Map<String, Object> buildResult(boolean isToastNetErr) {
        Map<String, Object> result = new HashMap<>();
        result.put("result", true);
        result.put("code", "200");
        String method = "null";
        try {
            // When the app is flagged offline the method stays "null" and the status-field branch
            // is used; a failure reading the first message is caught and treated the same way.
            if (!"offline".equalsIgnoreCase(BaseApplication.getInstance().getOnlineFlag())) {
                method = String.valueOf(getMessageData().get(0).get("method"));
            }

        } catch (Exception e) {
            method = "null";
        }
        if (!"null".equals(method)) {
            // Only the two reply methods count as success; any other method value yields false.
            if ("set_reply".equalsIgnoreCase(method) || "get_reply".equalsIgnoreCase(method)) {
                result.put("result", "mqttApiTrue");
            } else {
                result.put("result", false);
            }
        } else {
            if ("null".equals(getMode()) || "1".equals(getMode())) {
                if ("null".equals(getState()) || "0".equals(getState())) {
                    if ("null".equals(getSubCode()) || "0".equals(getSubCode())) {
                        if ("1".equals(getCode()) || "200".equals(getCode())) {
                            String send = "null";
                            try {
                                // A missing send key or an empty data list leaves result at its
                                // default true; only a literal "true" upgrades it to
                                // "mqttApiTrue".
                                send = String.valueOf(getDataList().get(0).get("send"));
                            } catch (Exception e) {
                                send = "null";
                            }
                            if (!"null".equals(send)) {
                                if ("true".equals(send)) {
                                    result.put("result", "mqttApiTrue");
                                } else {
                                    result.put("result", false);
                                }
                            }
                        } else {
                            result.put("result", false);
                            // Code 1012 is reported to callers as code "5".
                            if ("1012".equals(getCode())) {
                                result.put("code", "5");

                            } else if (!"null".equals(getCode())) {

                                if (BaseApplication.getInstance().isBluFiFlag()) {

                                    double errorCode = ValueUtils.toDouble(getCode());
                                    if (ErrorCodes.unknowCode.getValue() == errorCode) {
                                        if (isToastNetErr) {
                                            showToast(MessageParser.getString(R.string.err_net_err));
                                        }

                                    } else if (ErrorCodes.failedCode.getValue() == errorCode) {
                                        if (isToastNetErr) {
                                            showToast(MessageParser.getString(R.string.err_net_err));

                                        }
                                    } else if (ErrorCodes.idMismatchCode.getValue() == errorCode) {

                                    } else if (ErrorCodes.formatErrorCode.getValue() == errorCode) {

                                    } else if (ErrorCodes.requestErrorCode.getValue() == errorCode) {

                                    } else if (ErrorCodes.updateStartCode.getValue() == errorCode) {
                                        result.put("result", true);
                                    } else if (ErrorCodes.updateSuccesCode.getValue() == errorCode) {
                                        result.put("result", true);
                                    }
                                } else if ("7".equals(getCode())) {

                                }

                            } else {

                                // Reached when code is absent: result stays false and, if
                                // requested, a network error toast is shown.
                                if (isToastNetErr) {
                                    showToast(MessageParser.getString(R.string.err_net_err));
                                }
                            }

                        }
                    } else {
                        // A non-zero subCode fails the reply whatever the code is.
                        result.put("result", false);

                    }
                } else {
                    // A non-zero state fails the reply; the returned code becomes "5" only when
                    // the device's code was already "5".
                    result.put("result", false);
                    if ("5".equals(getCode())) {
                        result.put("code", "5");
                    }

                }
            } else {
                // Any mode other than absent or "1" fails the reply.
                result.put("result", false);

            }
        }
        return result;
    }

    public String getSubCode() {
        return String.valueOf(subCode);
    }

    public String getMode() {
        return String.valueOf(mode);
    }

    public List<Map<String, Object>> getMessages() {
        return this.messages;
    }

    public String getCode() {
        return String.valueOf(this.code);
    }

    public List<Map<String, Object>> getMessageData() {
        List<Map<String, Object>> messageList = new ArrayList<>();

        // With no messagedata in the first message the messages are copied into a new list;
        // otherwise the messagedata text is parsed by ValueUtils.parseMapList. getDataIds and
        // getDataList repeat this step inline.
        String messagedata = String.valueOf(messages.get(0).get("messagedata"));
        if ("null".equals(messagedata)) {
            messageList.addAll(messages);
        } else {
            messageList = ValueUtils.parseMapList(String.valueOf(messages.get(0).get("messagedata")));
        }
        return messageList;
    }


    public List<Map<String, Object>> getDataIds() {
        List<Map<String, Object>> ids = new ArrayList<>();
        List<String> dataIds = new ArrayList<>();
        List<Map<String, Object>> messageList = new ArrayList<>();

        String messagedata = String.valueOf(messages.get(0).get("messagedata"));
        if ("null".equals(messagedata)) {
            messageList.addAll(messages);
        } else {
            messageList = ValueUtils.parseMapList(String.valueOf(messages.get(0).get("messagedata")));
        }

        Map<String, Object> dataMap = messageList.get(0);

        // Each string in the first unwrapped message's data list becomes its own {"id": value}
        // map, in list order.
        dataIds = ValueUtils.castList(dataMap.get("data"), String.class);

        for (String id : dataIds) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", id);
            ids.add(map);
        }
        return ids;
    }

    public List<Map<String, Object>> getDataList() {
        List<Map<String, Object>> dataList = new ArrayList<>();

        List<Map<String, Object>> messageList = new ArrayList<>();
        String messagedata = String.valueOf(messages.get(0).get("messagedata"));
        if ("null".equals(messagedata)) {
            messageList.addAll(messages);
        } else {
            messageList = ValueUtils.parseMapList(String.valueOf(messages.get(0).get("messagedata")));
        }

        Map<String, Object> dataMap = messageList.get(0);
        // data is parsed a second time from its String.valueOf text; getWifiList,
        // getConnectionInfo and the send check in buildResult read element 0 of this list.
        dataList = ValueUtils.parseMapList(String.valueOf(dataMap.get("data")));
        return dataList;
    }

    public Map<String, Object> getDataMap() {
        Map<String, Object> dataMap = new HashMap<>();
        // "1" parses the first raw message's messagedata with Gson, "200" parses its data field,
        // and any other code returns an empty map; Gson gives numbers as Double here.
        if ("1".equals(getCode())) {
            dataMap = new Gson().fromJson(String.valueOf(messages.get(0).get("messagedata")), HashMap.class);
        } else if ("200".equals(getCode())) {
            dataMap = new Gson().fromJson(String.valueOf(messages.get(0).get("data")), HashMap.class);
        }
        return dataMap;
    }

    public String getState() {
        return String.valueOf(this.state);
    }

    public List<Map<String, Object>> getWifiList() {
        List<Map<String, Object>> wifis = new ArrayList<>();
        List<Map<String, Object>> dataList = new ArrayList<>();
        List<Map<String, Object>> wifiList = new ArrayList<>();

        dataList = getDataList();//解析messageData  为list<Map>

        // Reads the WL list of the first data entry and renames keys: group becomes encrymode and
        // quality becomes level; values are stringified, so a missing key appears as "null".
        wifiList = ValueUtils.parseMapList(String.valueOf(dataList.get(0).get("WL")));
        for (int i = 0; i < wifiList.size(); i++) {
            Map<String, Object> wifiMap = new HashMap<>();
            wifiMap.put("ifkey", String.valueOf(wifiList.get(i).get("ifkey")));
            wifiMap.put("encrymode", String.valueOf(wifiList.get(i).get("group")));
            wifiMap.put("ssid", String.valueOf(wifiList.get(i).get("ssid")));
            wifiMap.put("level", String.valueOf(wifiList.get(i).get("quality")));
            wifiMap.put("mac", String.valueOf(wifiList.get(i).get("mac")));
            wifis.add(wifiMap);
        }
        return wifis;
    }

    public List<Map<String, Object>> getConnectionInfo() {
        List<Map<String, Object>> infoList = new ArrayList<>();
        List<Map<String, Object>> dataList = new ArrayList<>();
        List<Map<String, Object>> connectionList = new ArrayList<>();


        dataList = getDataList();//解析messageData  为list<Map>
        connectionList = ValueUtils.parseMapList(String.valueOf(dataList.get(0).get("CI")));
        Map<String, Object> wifiMap = new HashMap<>();
        wifiMap.put("connectStatus", String.valueOf(dataList.get(0).get("CS")));
        // Only CS equal to "1" fills ssid, level, ip and mac from the first CI entry; otherwise
        // the single returned map holds just connectStatus.
        if ("1".equals(String.valueOf(dataList.get(0).get("CS")))) {
            wifiMap.put("ssid", String.valueOf(connectionList.get(0).get("ssid")));
            wifiMap.put("level", String.valueOf(connectionList.get(0).get("quality")));
            wifiMap.put("ip", String.valueOf(connectionList.get(0).get("ip")));
            wifiMap.put("mac", String.valueOf(connectionList.get(0).get("mac")));
        }
        infoList.add(wifiMap);
        return infoList;

    }

    public List<Map<String, Object>> getMeterInfo() {
        List<Map<String, Object>> meters = new ArrayList<>();
        List<Map<String, Object>> messageData = new ArrayList<>();


        // Meter fields come from the first unwrapped message itself, not from its data field; the
        // result always has one element.
        messageData = getMessageData();

        Map<String, Object> meterMap = new HashMap<>();
        meterMap.put("meter_status", String.valueOf(messageData.get(0).get("meter_status")));
        meterMap.put("function_select", String.valueOf(messageData.get(0).get("function_select")));
        meterMap.put("param", String.valueOf(messageData.get(0).get("param")));

        meters.add(meterMap);
        return meters;
    }


    public void setMode(Object mode) {
        this.mode = mode;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setMessages(List<Map<String, Object>> messages) {
        this.messages = messages;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setCode(Object code) {
        this.code = code;
    }

    public void setState(Object state) {
        this.state = state;
    }

    /**
     * Cancels any toast still showing before creating a new one, so rapid errors replace each
     * other instead of queuing.
     */
    public void showToast(String msg) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.show();
    }
}
