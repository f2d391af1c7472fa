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

/**
 * Fields are kept as Object and read through String.valueOf, so an unset field compares as the
 * string "null"; every check below relies on that.
 */
public class DeviceResponse {


    private Object code = null;
    private Object state = null;
    private Object mode = null;
    private Object subCode = null;
    private List<Map<String, Object>> messages = new ArrayList<>();
    private String tag;
    private transient Context context;
    private static Toast toast;

    /**
     * result is Boolean true or false, or the String "mqttApiTrue"; code stays "200" unless a
     * failure maps it to "5".
     */
    public Map<String, Object> buildResult(boolean isToastNetErr) {
        Map<String, Object> rs = new HashMap<>();
        rs.put("result", true);
        rs.put("code", "200");
        String method = "null";
        // The method is read only when not offline; an empty message list, a parse failure or a
        // missing field all collapse to "null" and fall through to the mode, state and code
        // checks.
        try {
            if (!"offline".equalsIgnoreCase(BaseApplication.getInstance().getOnlineFlag())) {
                method = String.valueOf(getMessageData().get(0).get("method"));
            }

        } catch (Exception e) {
            method = "null";
        }
        // A reply method decides the result on its own: only set_reply or get_reply count as
        // success.
        if (!"null".equals(method)) {
            if ("set_reply".equalsIgnoreCase(method) || "get_reply".equalsIgnoreCase(method)) {
                rs.put("result", "mqttApiTrue");
            } else {
                rs.put("result", false);
            }
        } else {
            // Success needs mode unset or "1", state unset or "0", subCode unset or "0", and code
            // "1" or "200".
            if ("null".equals(getMode()) || "1".equals(getMode())) {
                if ("null".equals(getState()) || "0".equals(getState())) {
                    if ("null".equals(getSubCode()) || "0".equals(getSubCode())) {
                        if ("1".equals(getCode()) || "200".equals(getCode())) {
                            String send = "null";
                            try {
                                send = String.valueOf(getDataList().get(0).get("send"));
                            } catch (Exception e) {
                                send = "null";
                            }
                            // A missing send flag leaves result at its initial true.
                            if (!"null".equals(send)) {
                                if ("true".equals(send)) {
                                    rs.put("result", "mqttApiTrue");
                                } else {
                                    rs.put("result", false);
                                }
                            }
                        } else {
                            rs.put("result", false);
                            // 1012 is reported to callers as code "5", the same code a state
                            // failure with code "5" gets.
                            if ("1012".equals(getCode())) {
                                rs.put("code", "5");

                            } else if (!"null".equals(getCode())) {

                                if (BaseApplication.getInstance().isBluFiFlag()) {

                                    // Error codes are compared as doubles, so "2" and "2.0" match
                                    // the same constant.
                                    double v = ValueUtils.toDouble(getCode());
                                    if (ErrorCodes.unknowCode.getValue() == v) {
                                        if (isToastNetErr) {
                                            showToast(MessageParser.getString(R.string.err_net_err));
                                        }

                                    } else if (ErrorCodes.failedCode.getValue() == v) {
                                        if (isToastNetErr) {
                                            showToast(MessageParser.getString(R.string.err_net_err));

                                        }
                                    } else if (ErrorCodes.idMismatchCode.getValue() == v) {

                                    } else if (ErrorCodes.formatErrorCode.getValue() == v) {

                                    } else if (ErrorCodes.requestErrorCode.getValue() == v) {

                                    } else if (ErrorCodes.updateStartCode.getValue() == v) {
                                        // Update start and update success count as success despite
                                        // a non-success code; the other codes leave result false
                                        // without a toast.
                                        rs.put("result", true);
                                    } else if (ErrorCodes.updateSuccesCode.getValue() == v) {
                                        rs.put("result", true);
                                    }
                                } else if ("7".equals(getCode())) {

                                }

                            } else {

                                // No code at all is treated as a network error.
                                if (isToastNetErr) {
                                    showToast(MessageParser.getString(R.string.err_net_err));
                                }
                            }

                        }
                    } else {
                        rs.put("result", false);

                    }
                } else {
                    rs.put("result", false);
                    if ("5".equals(getCode())) {
                        rs.put("code", "5");
                    }

                }
            } else {
                rs.put("result", false);

            }
        }
        return rs;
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

    /**
     * messages.get(0) throws on an empty list; when the first message has no messagedata the list
     * itself is copied, otherwise that field is parsed.
     */
    public List<Map<String, Object>> getMessageData() {
        List<Map<String, Object>> mList = new ArrayList<>();

        String messagedata = String.valueOf(messages.get(0).get("messagedata"));
        if ("null".equals(messagedata)) {
            mList.addAll(messages);
        } else {
            mList = ValueUtils.parseMapList(String.valueOf(messages.get(0).get("messagedata")));
        }
        return mList;
    }


    /**
     * The data field must be a list of strings; each becomes a map {"id": id}.
     */
    public List<Map<String, Object>> getDataIds() {
        List<Map<String, Object>> mList = new ArrayList<>();
        List<String> dataMList = new ArrayList<>();
        List<Map<String, Object>> messageList = new ArrayList<>();

        String messagedata = String.valueOf(messages.get(0).get("messagedata"));
        if ("null".equals(messagedata)) {
            messageList.addAll(messages);
        } else {
            messageList = ValueUtils.parseMapList(String.valueOf(messages.get(0).get("messagedata")));
        }

        Map<String, Object> dataMap = messageList.get(0);

        dataMList = ValueUtils.castList(dataMap.get("data"), String.class);

        for (String id : dataMList) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", id);
            mList.add(map);
        }
        return mList;
    }

    public List<Map<String, Object>> getDataList() {
        List<Map<String, Object>> mList = new ArrayList<>();

        List<Map<String, Object>> messageList = new ArrayList<>();
        String messagedata = String.valueOf(messages.get(0).get("messagedata"));
        if ("null".equals(messagedata)) {
            messageList.addAll(messages);
        } else {
            messageList = ValueUtils.parseMapList(String.valueOf(messages.get(0).get("messagedata")));
        }

        Map<String, Object> dataMap = messageList.get(0);
        // data is stringified before parsing, so a missing field is parsed from the text "null".
        String dataStr = String.valueOf(dataMap.get("data"));
        mList = ValueUtils.parseMapList(dataStr);
        return mList;
    }

    public Map<String, Object> getDataMap() {
        Map<String, Object> mMap = new HashMap<>();
        // Code "1" reads messagedata and code "200" reads data; any other code gives an empty map.
        if ("1".equals(getCode())) {
            mMap = new Gson().fromJson(String.valueOf(messages.get(0).get("messagedata")), HashMap.class);
        } else if ("200".equals(getCode())) {
            mMap = new Gson().fromJson(String.valueOf(messages.get(0).get("data")), HashMap.class);
        }
        return mMap;
    }

    public String getState() {
        return String.valueOf(this.state);
    }

    public List<Map<String, Object>> getWifiList() {
        List<Map<String, Object>> mList = new ArrayList<>();
        List<Map<String, Object>> tlist = new ArrayList<>();
        List<Map<String, Object>> Wifilist = new ArrayList<>();

        tlist = getDataList();//解析messageData  为list<Map>

        Wifilist = ValueUtils.parseMapList(String.valueOf(tlist.get(0).get("WL")));
        for (int i = 0; i < Wifilist.size(); i++) {
            Map<String, Object> wifiMap = new HashMap<>();
            // Device fields are renamed: group to encrymode, quality to level; missing values
            // become the string "null".
            wifiMap.put("ifkey", String.valueOf(Wifilist.get(i).get("ifkey")));
            wifiMap.put("encrymode", String.valueOf(Wifilist.get(i).get("group")));
            wifiMap.put("ssid", String.valueOf(Wifilist.get(i).get("ssid")));
            wifiMap.put("level", String.valueOf(Wifilist.get(i).get("quality")));
            wifiMap.put("mac", String.valueOf(Wifilist.get(i).get("mac")));
            mList.add(wifiMap);
        }
        return mList;
    }

    public List<Map<String, Object>> getConnectionInfo() {
        List<Map<String, Object>> mList = new ArrayList<>();
        List<Map<String, Object>> tlist = new ArrayList<>();
        List<Map<String, Object>> Wifilist = new ArrayList<>();


        tlist = getDataList();//解析messageData  为list<Map>
        // CI is parsed even when not connected, but read only when CS is "1".
        Wifilist = ValueUtils.parseMapList(String.valueOf(tlist.get(0).get("CI")));
        Map<String, Object> wifiMap = new HashMap<>();
        wifiMap.put("connectStatus", String.valueOf(tlist.get(0).get("CS")));
        // Only CS "1" adds ssid, level, ip and mac; otherwise the map holds just connectStatus.
        if ("1".equals(String.valueOf(tlist.get(0).get("CS")))) {
            wifiMap.put("ssid", String.valueOf(Wifilist.get(0).get("ssid")));
            wifiMap.put("level", String.valueOf(Wifilist.get(0).get("quality")));
            wifiMap.put("ip", String.valueOf(Wifilist.get(0).get("ip")));
            wifiMap.put("mac", String.valueOf(Wifilist.get(0).get("mac")));
        }
        mList.add(wifiMap);
        return mList;

    }

    public List<Map<String, Object>> getMeterInfo() {
        List<Map<String, Object>> mList = new ArrayList<>();
        List<Map<String, Object>> tlist = new ArrayList<>();


        // Reads fields straight from the message data, not from its data list.
        tlist = getMessageData();

        Map<String, Object> meterMap = new HashMap<>();
        meterMap.put("meter_status", String.valueOf(tlist.get(0).get("meter_status")));
        meterMap.put("function_select", String.valueOf(tlist.get(0).get("function_select")));
        meterMap.put("param", String.valueOf(tlist.get(0).get("param")));

        mList.add(meterMap);
        return mList;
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
     * The toast is static and shared by all instances; cancelling the previous one stops messages
     * from queueing. context must be set before this is called.
     */
    public void showToast(String msg) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.show();
    }
}
