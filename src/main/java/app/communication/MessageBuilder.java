/*
 * Assembles request payloads for a unit over MQTT: each builder pairs messagetype "get" or "set"
 * with a datatype key such as "lan", "wifilist", "time" or "zeroExport" and nests caller
 * parameters beneath the header. The EID is read from the application's current device at call
 * time, so a device must be selected before any builder runs. The send...Query methods delegate
 * unchanged to their get counterparts, and setTime and setZeroExport share datatypes with getTime
 * and getZeroExport, differing only in messagetype.
 */
package app.communication;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.apStorage.mqtt.MyMQTTService;

import java.util.HashMap;
import java.util.Map;

/**
 * Each builder mutates reqData with messagetype, datatype and messagedata, publishes it to the
 * unit through MyMQTTService and returns nothing; messagedata always starts with the T, V and EID
 * header.
 */
public class MessageBuilder {
 
    /**
     * 获取lan信息
     */
    public static void getLanInfo(Map<String, Object> reqData, Map<String, Object> param) {
        // A new map per call, so each request gets its own nested payload map even when reqData is
        // reused.
        Map<String, Object> messagedata = new HashMap<String, Object>();
        messagedata.put("T", "APS");
        messagedata.put("V", "1");
        messagedata.put("EID", BaseApplication.getInstance().getCurrentDeviceId());
        // param is merged after the header with HashMap.putAll, so a param key named T, V or EID
        // replaces the header value; an empty param leaves just the header.
        messagedata.putAll(param);

        // Writes into the caller's reqData, overwriting any earlier messagetype, datatype or
        // messagedata; other keys the caller set are published along with them.
        reqData.put("messagetype", "get");
        reqData.put("datatype", "lan");
        reqData.put("messagedata", messagedata);
        // Hands the finished map to MyMQTTService.publish; this method neither waits for nor
        // returns any reply.
        MyMQTTService.publish(reqData);
    }

    /**
     * 获取PCS列表
     */
    public static void getPcsList(Map<String, Object> reqData, Map<String, Object> param) {
        Map<String, Object> messagedata = new HashMap<String, Object>();
        messagedata.put("T", "APS");
        messagedata.put("V", "1");
        messagedata.put("EID", BaseApplication.getInstance().getCurrentDeviceId());
        messagedata.putAll(param);

        reqData.put("messagetype", "get");
        reqData.put("datatype", "PCSList");
        reqData.put("messagedata", messagedata);
        MyMQTTService.publish(reqData);
    }

    /**
     * 获取wifi列表
     */
    public static void getWifiList(Map<String, Object> reqData, Map<String, Object> param) {
        Map<String, Object> messagedata = new HashMap<String, Object>();
        messagedata.put("T", "APS");
        messagedata.put("V", "1");
        messagedata.put("EID", BaseApplication.getInstance().getCurrentDeviceId());
        messagedata.putAll(param);

        reqData.put("messagetype", "get");
        reqData.put("datatype", "wifilist");
        reqData.put("messagedata", messagedata);
        MyMQTTService.publish(reqData);
    }

    public static void sendWifiListQuery(Map<String, Object> reqData, Map<String, Object> param) {
        // Alias for getWifiList with the same arguments and behaviour.
        getWifiList(reqData, param);
    }

    /**
     * 自检信息查询
     */
    public static void getSelfCheckInfo(Map<String, Object> reqData, Map<String, Object> param) {
        Map<String, Object> messagedata = new HashMap<String, Object>();
        messagedata.put("T", "APS");
        messagedata.put("V", "1");
        messagedata.put("EID", BaseApplication.getInstance().getCurrentDeviceId());
        messagedata.putAll(param);

        reqData.put("messagetype", "get");
        reqData.put("datatype", "selfCheckInfo");
        reqData.put("messagedata", messagedata);
        MyMQTTService.publish(reqData);
    }


    /**
     * 获取系统模式
     */
    public static void getSysMode(Map<String, Object> reqData, String systemId, String storageId) {
        Map<String, Object> messagedata = new HashMap<String, Object>();
        messagedata.put("T", "APS");
        messagedata.put("V", "1");
        messagedata.put("EID", BaseApplication.getInstance().getCurrentDeviceId());
        // Unlike the other builders no param map is merged: only the header plus systemId and
        // storageId are sent, so callers cannot add or override fields.
        messagedata.put("systemId", systemId);
        messagedata.put("storageId", storageId);

        reqData.put("messagetype", "get");
        reqData.put("datatype", "sysmode");
        reqData.put("messagedata", messagedata);
        MyMQTTService.publish(reqData);
    }

    /**
     * 获取系统时间
     */
    public static void getTime(Map<String, Object> reqData, Map<String, Object> param) {
        Map<String, Object> messagedata = new HashMap<String, Object>();
        messagedata.put("T", "APS");
        messagedata.put("V", "1");
        messagedata.put("EID", BaseApplication.getInstance().getCurrentDeviceId());
        messagedata.putAll(param);

        reqData.put("messagetype", "get");
        reqData.put("datatype", "time");
        reqData.put("messagedata", messagedata);
        MyMQTTService.publish(reqData);
    }

    /**
     * 获取连接wifi
     */
    public static void getConnectedWifi(Map<String, Object> reqData, Map<String, Object> param) {
        Map<String, Object> messagedata = new HashMap<String, Object>();
        messagedata.put("T", "APS");
        messagedata.put("V", "1");
        messagedata.put("EID", BaseApplication.getInstance().getCurrentDeviceId());
        messagedata.putAll(param);

        reqData.put("messagetype", "get");
        reqData.put("datatype", "connectedwifi");
        reqData.put("messagedata", messagedata);
        MyMQTTService.publish(reqData);
    }

    public static void sendConnectedWifiQuery(Map<String, Object> reqData, Map<String, Object> param) {
        // Alias for getConnectedWifi with the same arguments and behaviour.
        getConnectedWifi(reqData, param);
    }


    /**
     * 获取防逆流信息
     */
    public static void getZeroExport(Map<String, Object> reqData, Map<String, Object> param) {
        Map<String, Object> messagedata = new HashMap<String, Object>();
        messagedata.put("T", "APS");
        messagedata.put("V", "1");
        messagedata.put("EID", BaseApplication.getInstance().getCurrentDeviceId());
        messagedata.putAll(param);

        reqData.put("messagetype", "get");
        reqData.put("datatype", "zeroExport");
        reqData.put("messagedata", messagedata);
        MyMQTTService.publish(reqData);
    }

    /**
     * 系统时间设置
     */
    public static void setTime(Map<String, Object> reqData, Map<String, Object> param) {
        Map<String, Object> messagedata = new HashMap<String, Object>();
        messagedata.put("T", "APS");
        messagedata.put("V", "1");
        messagedata.put("EID", BaseApplication.getInstance().getCurrentDeviceId());
        messagedata.putAll(param);

        // Same payload shape as getTime; messagetype "set" is the only difference.
        reqData.put("messagetype", "set");
        reqData.put("datatype", "time");
        reqData.put("messagedata", messagedata);
        MyMQTTService.publish(reqData);
    }

    /**
     * 防逆流设置
     */
    public static void setZeroExport(Map<String, Object> reqData, Map<String, Object> param) {
        Map<String, Object> messagedata = new HashMap<String, Object>();
        messagedata.put("T", "APS");
        messagedata.put("V", "1");
        messagedata.put("EID", BaseApplication.getInstance().getCurrentDeviceId());
        messagedata.putAll(param);

        // Shares the zeroExport datatype with getZeroExport; messagetype "set" is the only
        // difference.
        reqData.put("messagetype", "set");
        reqData.put("datatype", "zeroExport");
        reqData.put("messagedata", messagedata);
        MyMQTTService.publish(reqData);
    }
}
