/*
 * Runs requests against a connected ECU on background threads and answers each with a JSON text.
 * Each public static method except fetchEcuInfo takes a serialized parameter list and reads its
 * first map. It compares that map's ecuid with the id of the device the application is connected
 * to, calls one EcuApi operation, and maps the device's answer onto a ResultCode. The result goes
 * into a map with a "code" entry, and for reads a "data" entry. That map is serialized by
 * JsonParser and passed to the callback after a 200 ms pause. No state is kept between calls: each
 * call creates its own thread, EcuApi instance and maps.
 */
package app.ecu;

import constant.ResultCode;

import json.JsonParser;

import com.lorsator.emapp.BaseApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ecu.EcuApi;
import utils.MessageParser;
import util.ValueUtils;

import helper.EcuSegmentHelper;

/**
 * The class has no fields, so each entry point stands alone. Two calls made close together run on
 * separate threads, and their callbacks can arrive in either order, so a caller that needs a set
 * order must wait for one callback before starting the next request.
 */
public class EcuRequestHandler {

    /**
     * Sends setting command 52 with Command "2" to read the ECU's command status, and returns the
     * first reply map as data on success.
     */
    public static void fetchEcuCommandStatus(String requestParams, ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Collects the final "code" and "data" entries. It is filled only after the
                // branches below have settled the code, and is then serialized in one step.
                Map<String, Object> callbackMap = new HashMap<>();
                // Timeout is only a fallback. It survives only when the device gives back a null
                // or empty reply list, because the parameter, id and reply branches all overwrite
                // it.
                String codeFetchEcuCommandStatus = ResultCode.Timeout.getCode();
                Map<String, Object> data = new HashMap<>();
                List<Map<String, Object>> ecuResponse = new ArrayList<>();

                // Only the first map of the parsed list is consulted. A null or empty list gives
                // ParamError, and no request reaches the device.
                List<Map<String, Object>> paramsMaps = ValueUtils.parseMapList(requestParams);

                if (paramsMaps != null && !paramsMaps.isEmpty()) {
                    // The ecuid from the request is compared with the connected device's id,
                    // ignoring case. String.valueOf turns a missing ecuid into the four letters
                    // null, so a request without one ends in EcuIdError.
                    if (BaseApplication.getInstance().getCurrentDeviceId().equalsIgnoreCase(String.valueOf(paramsMaps.get(0).get("ecuid")))) {
                        // The command carries the connected device's own id rather than the
                        // caller's text. After the check above, the two differ at most in letter
                        // case.
                        Map<String, Object> commandMap = new HashMap<>();
                        commandMap.put("APS", "ASK");
                        commandMap.put("VERSION", "1.1");
                        commandMap.put("Command_Id", "52");
                        commandMap.put("Command", "2");
                        commandMap.put("ECUID", BaseApplication.getInstance().getCurrentDeviceId());
                        ecuResponse = new EcuApi().sendSettingCommand(commandMap);

                        if (ecuResponse != null && !ecuResponse.isEmpty()) {
                            // String.valueOf compares the text form, so an error held as Integer 0
                            // or as String "0" both match. A missing key reads "null" and ends in
                            // Failed.
                            if ("0".equals(String.valueOf(ecuResponse.get(0).get("error")))) {
                                // error 0 alone is not enough. The reply must also echo Command
                                // "2", the value sent, or the result is Failed.
                                if ("2".equals(String.valueOf(ecuResponse.get(0).get("Command")))) {
                                    codeFetchEcuCommandStatus = ResultCode.Success.getCode();
                                    // The whole first reply map, protocol fields included, becomes
                                    // data. Any further maps in the reply list are ignored.
                                    data = ecuResponse.get(0);
                                } else {
                                    codeFetchEcuCommandStatus = ResultCode.Failed.getCode();
                                }
                            } else if ("2".equals(String.valueOf(ecuResponse.get(0).get("error")))) {
                                codeFetchEcuCommandStatus = ResultCode.EcuIdError.getCode();
                            } else {
                                codeFetchEcuCommandStatus = ResultCode.Failed.getCode();
                            }
                        }
                    } else {
                        codeFetchEcuCommandStatus = ResultCode.EcuIdError.getCode();
                    }
                } else {
                    codeFetchEcuCommandStatus = ResultCode.ParamError.getCode();
                }

                // The answer always holds both keys. data stays an empty map on every path except
                // Success.
                callbackMap.put("code", codeFetchEcuCommandStatus);
                callbackMap.put("data", data);

                try {
                    // The pause runs before serialization, so the callback fires at least 200 ms
                    // after the device answered. An interrupt, or any exception from JsonParser or
                    // from the callback itself, is rethrown as RuntimeException and ends this
                    // worker thread; the method's caller has already returned and never sees it.
                    Thread.sleep(200);
                    // The callback receives the JSON text of callbackMap, an object with code and
                    // data members. It runs on this worker thread, not on the thread that called
                    // fetchEcuCommandStatus.
                    callback.onResult(JsonParser.toJson(callbackMap));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }).start();
    }

    /**
     * Reports the Wi-Fi network the ECU is attached to, as ssid, rssi and mac.
     */
    public static void fetchWifiScanInfo(String requestParams, ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                Map<String, Object> callbackMap = new HashMap<>();
                Map<String, Object> data02 = new HashMap<>();
                // Remains Timeout only when getWifiInfo returns null; the parameter and id
                // branches replace it otherwise.
                String codeFetchWifiScanInfo = ResultCode.Timeout.getCode();
                Map<String, Object> data = new HashMap<>();
                List<Map<String, Object>> ecuResponse = new ArrayList<>();

                List<Map<String, Object>> paramsMaps = ValueUtils.parseMapList(requestParams);

                if (paramsMaps != null && !paramsMaps.isEmpty()) {
                    if (BaseApplication.getInstance().getCurrentDeviceId().equalsIgnoreCase(String.valueOf(paramsMaps.get(0).get("ecuid")))) {
                        Map<String, String> wifiInfo = new EcuApi().getWifiInfo();
                        // Any non-null map counts as Success, even an empty one. In that case data
                        // goes out as an empty map, with no ssid, rssi or mac members.
                        if (wifiInfo != null) {
                            codeFetchWifiScanInfo = ResultCode.Success.getCode();
                            if (!wifiInfo.isEmpty()) {
                                data.put("ssid", wifiInfo.get("ssid"));
                                // The device's level field is renamed rssi, and "0" is used when
                                // toStringOrDefault finds no value. ssid and mac are copied as the
                                // device gave them, so a missing one is stored as null.
                                data.put("rssi", ValueUtils.toStringOrDefault(wifiInfo.get("level"),"0"));
                                data.put("mac", wifiInfo.get("mac"));
                            }

                        }
                    } else {
                        codeFetchWifiScanInfo = ResultCode.EcuIdError.getCode();
                    }
                } else {
                    codeFetchWifiScanInfo = ResultCode.ParamError.getCode();
                }

                callbackMap.put("code", codeFetchWifiScanInfo);
                callbackMap.put("data", data);

                try {
                    Thread.sleep(200);
                    // As in every entry point, the serialized answer is delivered on the worker
                    // thread after the 200 ms pause. Code that touches UI state must switch
                    // threads inside the callback.
                    callback.onResult(JsonParser.toJson(callbackMap));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }).start();
    }

    /**
     * Reads ECU summary information. Unlike the other entry points it takes no request and
     * performs no device id check, so it always asks whichever ECU EcuApi reaches.
     */
    public static void fetchEcuInfo(ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> callbackMap = new HashMap<>();

                // Survives when the info map is null or empty, or when it lacks aipResultCode.
                String codeFetchEcuInfo = ResultCode.Timeout.getCode();
                Map<String, Object> data = new HashMap<>();

                Map<String, Object> ecuResponse;
                // getEcuInfo returns one map rather than a list, so no first-element selection is
                // needed.
                ecuResponse = new EcuApi().getEcuInfo();
                // A null or empty info map leaves Timeout with an empty data map.
                if (ecuResponse != null && !ecuResponse.isEmpty()) {
                    // Without aipResultCode the reply counts as Timeout even if other fields are
                    // present, and no data is copied.
                    if (ecuResponse.get("aipResultCode") == null) {
                        codeFetchEcuInfo = ResultCode.Timeout.getCode();
                    } else {
                        // The code returned here is the device's own aipResultCode text, not a
                        // ResultCode constant, so callers see whatever code the ECU produced.
                        codeFetchEcuInfo = ValueUtils.toStringOrDefault(ecuResponse.get("aipResultCode"),"2");
                        // Each device key is renamed for the caller, with a default used when
                        // toStringOrDefault finds no value. For example ecu_id becomes ecuid,
                        // inverter_number_online becomes inverterOnlineCount and ecu_model becomes
                        // ecuMode; counts and energies default to "0".
                        data.put("ecuid", ValueUtils.toStringOrDefault(ecuResponse.get("ecu_id"),"000000000000"));
                        data.put("inverterOnlineCount", ValueUtils.toStringOrDefault(ecuResponse.get("inverter_number_online"),"0"));
                        data.put("ecuMode", ValueUtils.toStringOrDefault(ecuResponse.get("ecu_model"),""));
                        data.put("inverterTotalCount", ValueUtils.toStringOrDefault(ecuResponse.get("inverter_number"),"0"));
                        data.put("currentDayEnergy", ValueUtils.toStringOrDefault(ecuResponse.get("current_day_energy"),"0"));
                        data.put("systemPower", ValueUtils.toStringOrDefault(ecuResponse.get("last_system_power"),"0"));
                        data.put("liftTimeEnergy", ValueUtils.toStringOrDefault(ecuResponse.get("lift_time_energy"),"0"));
                        // software_version has no default. String.valueOf turns a missing value
                        // into the text "null".
                        data.put("version", String.valueOf(ecuResponse.get("software_version")));
                        // ecuSegment comes from EcuSegmentHelper, not from the device reply, and
                        // is converted to text.
                        data.put("ecuSegment", String.valueOf(EcuSegmentHelper.getSegment()));
                    }
                }

                callbackMap.put("code", codeFetchEcuInfo);
                callbackMap.put("data", data);

                try {
                    Thread.sleep(200);
                    callback.onResult(JsonParser.toJson(callbackMap));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }).start();
    }

    /**
     * Asks the ECU for its match status and, when that status is 0, returns the list of matched
     * devices.
     */
    public static void fetchMatchedDevices(String requestParams, ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> callbackMap = new HashMap<>();

                String codeFetchMatchedDevices = ResultCode.Timeout.getCode();
                // data is a list here, not a map, so the JSON data member is an array. It stays
                // empty for every outcome except status 0.
                List<Map<String, String>> data = new ArrayList<>();
                // Starts as an empty list, so a null or empty answer from getMatchStatus leaves
                // the code at Timeout.
                List<Map<String, Object>> ecuResponse = new ArrayList<>();

                List<Map<String, Object>> paramsMaps = ValueUtils.parseMapList(requestParams);

                if (paramsMaps != null && !paramsMaps.isEmpty()) {
                    if (BaseApplication.getInstance().getCurrentDeviceId().equalsIgnoreCase(String.valueOf(paramsMaps.get(0).get("ecuid")))) {
                        ecuResponse = new EcuApi().getMatchStatus();
                        if (ecuResponse != null && !ecuResponse.isEmpty()) {
                            // Only the first reply map's match_status is read. A missing value
                            // defaults to "-1", which the switch sends to Failed. Status 0 gives
                            // Success with devices, 1 gives EcuIdError, and 2 gives Success with
                            // an empty list.
                            int matchStatus = Integer.parseInt(ValueUtils.toStringOrDefault(ecuResponse.get(0).get("match_status"),"-1"));
                            switch (matchStatus) {
                                case 0:
                                    codeFetchMatchedDevices = ResultCode.Success.getCode();
                                    // MessageParser.toDeviceList receives the whole reply list,
                                    // not just the first map, so every entry can contribute a
                                    // device.
                                    data.addAll(MessageParser.toDeviceList(ecuResponse));
                                    break;
                                case 1:
                                    codeFetchMatchedDevices = ResultCode.EcuIdError.getCode();
                                    break;
                                case 2:
                                    codeFetchMatchedDevices = ResultCode.Success.getCode();
                                    break;
                                default:
                                    // Any status other than 0, 1 and 2, including the default -1,
                                    // is Failed.
                                    codeFetchMatchedDevices = ResultCode.Failed.getCode();
                            }

                        }
                    } else {
                        codeFetchMatchedDevices = ResultCode.EcuIdError.getCode();
                    }
                } else {
                    codeFetchMatchedDevices = ResultCode.ParamError.getCode();
                }

                callbackMap.put("code", codeFetchMatchedDevices);
                callbackMap.put("data", data);

                try {
                    Thread.sleep(200);
                    callback.onResult(JsonParser.toJson(callbackMap));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }).start();
    }

    /**
     * Reads parameter command 01 from the ECU and returns the first reply map.
     */
    public static void fetchCommand01Data(String requestParams, ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> callbackMap = new HashMap<>();

                String codeFetchCommand01Data = ResultCode.Timeout.getCode();
                Map<String, Object> data = new HashMap<>();
                List<Map<String, Object>> ecuResponse = new ArrayList<>();
                // An empty map, so command 01 is sent without parameters.
                Map<String, Object> commandMap = new HashMap<>();

                List<Map<String, Object>> paramsMaps = ValueUtils.parseMapList(requestParams);

                if (paramsMaps != null && !paramsMaps.isEmpty()) {
                    if (BaseApplication.getInstance().getCurrentDeviceId().equalsIgnoreCase(String.valueOf(paramsMaps.get(0).get("ecuid")))) {
                        // sendParameterCommand takes the command number as two-digit text together
                        // with the parameter map.
                        ecuResponse = new EcuApi().sendParameterCommand("01", commandMap);
                        if (ecuResponse != null && !ecuResponse.isEmpty()) {
                            // equals is applied to the raw values without String.valueOf, so
                            // answer and Command must be String objects holding "00" and "01". A
                            // numeric value never matches.
                            if ("00".equals(ecuResponse.get(0).get("answer"))) {
                                // When answer is "00" but Command is not "01", no branch sets a
                                // code, so the reply keeps Timeout with empty data.
                                if ("01".equals(ecuResponse.get(0).get("Command"))) {
                                    codeFetchCommand01Data = ResultCode.Success.getCode();
                                    data = ecuResponse.get(0);
                                }
                            } else if ("01".equals(ecuResponse.get(0).get("answer"))) {
                                codeFetchCommand01Data = ResultCode.EcuIdError.getCode();
                            } else {
                                codeFetchCommand01Data = ResultCode.Failed.getCode();
                            }
                        } else {
                            codeFetchCommand01Data = ResultCode.Failed.getCode();
                        }
                    } else {
                        codeFetchCommand01Data = ResultCode.EcuIdError.getCode();
                    }
                } else {
                    codeFetchCommand01Data = ResultCode.ParamError.getCode();
                }

                callbackMap.put("code", codeFetchCommand01Data);
                callbackMap.put("data", data);

                try {
                    Thread.sleep(200);
                    callback.onResult(JsonParser.toJson(callbackMap));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }).start();
    }

    /**
     * Reads the R-meter configuration with meter command 01, and returns the first entry of the
     * reply's meterInfo list.
     */
    public static void fetchMeterInfo(String requestParams, ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> callbackMap = new HashMap<>();

                String codeFetchMeterInfo = ResultCode.Timeout.getCode();
                Map<String, Object> data = new HashMap<>();
                List<Map<String, Object>> ecuResponse = new ArrayList<>();
                Map<String, Object> commandMap = new HashMap<>();

                List<Map<String, Object>> paramsMaps = ValueUtils.parseMapList(requestParams);

                if (paramsMaps != null && !paramsMaps.isEmpty()) {
                    if (BaseApplication.getInstance().getCurrentDeviceId().equalsIgnoreCase(String.valueOf(paramsMaps.get(0).get("ecuid")))) {
                        // sendMeterCommand returns a single map rather than a list. The empty
                        // commandMap means no parameters are sent.
                        Map<String, Object> meterMap = new EcuApi().sendMeterCommand("01", commandMap);
                        if (meterMap != null && !meterMap.isEmpty()) {
                            // answer is compared on its text form, ignoring case. A missing answer
                            // reads "null" and falls through to Failed.
                            if ("00".equalsIgnoreCase(String.valueOf(meterMap.get("answer")))) {
                                codeFetchMeterInfo = ResultCode.Success.getCode();
                                // meterInfo is itself serialized text, and is parsed again into a
                                // list of maps.
                                List<Map<String, Object>> maps = ValueUtils.parseMapList(String.valueOf(meterMap.get("meterInfo")));
                                // An empty meterInfo list still counts as Success, but data is
                                // then set to null instead of an empty map, so the data entry
                                // holds null.
                                if(maps.size() != 0){
                                    data = maps.get(0);
                                } else {
                                    data = null;
                                }

                            } else if ("01".equalsIgnoreCase(String.valueOf(meterMap.get("answer")))) {
                                codeFetchMeterInfo = ResultCode.EcuIdError.getCode();
                            } else {
                                codeFetchMeterInfo = ResultCode.Failed.getCode();
                            }
                        } else {
                            codeFetchMeterInfo = ResultCode.Failed.getCode();
                        }
                    } else {
                        codeFetchMeterInfo = ResultCode.EcuIdError.getCode();
                    }
                } else {
                    codeFetchMeterInfo = ResultCode.ParamError.getCode();
                }

                callbackMap.put("code", codeFetchMeterInfo);
                callbackMap.put("data", data);

                try {
                    Thread.sleep(200);
                    callback.onResult(JsonParser.toJson(callbackMap));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }).start();
    }

    /**
     * Reads the ECU's network status text, passing 2 to getNetworkStatus, and returns it unchanged
     * as status.
     */
    public static void fetchNetworkStatus(String requestParams, ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> callbackMap = new HashMap<>();

                String codeFetchNetworkStatus = ResultCode.Timeout.getCode();
                Map<String, Object> data = new HashMap<>();

                List<Map<String, Object>> paramsMaps = ValueUtils.parseMapList(requestParams);

                if (paramsMaps != null && !paramsMaps.isEmpty()) {
                    if (BaseApplication.getInstance().getCurrentDeviceId().equalsIgnoreCase(String.valueOf(paramsMaps.get(0).get("ecuid")))) {
                        // getNetworkStatus returns plain text, not a map, so the whole answer is
                        // the status.
                        String network = new EcuApi().getNetworkStatus(2);
                        // A null or empty status leaves Timeout with empty data.
                        if (network != null && !network.isEmpty()) {
                            if (!network.isEmpty()) {
                                // The text "-1" is Failed. Any other non-empty text is Success and
                                // is returned as the status member, for example status "3" for an
                                // answer of "3".
                                if ("-1".equalsIgnoreCase(ValueUtils.toStringOrDefault(network,"-1"))) {
                                    codeFetchNetworkStatus = ResultCode.Failed.getCode();
                                } else {
                                    codeFetchNetworkStatus = ResultCode.Success.getCode();
                                    data.put("status", network);
                                }
                            } else {
                                codeFetchNetworkStatus = ResultCode.EcuIdError.getCode();
                            }

                        }
                    } else {
                        codeFetchNetworkStatus = ResultCode.EcuIdError.getCode();
                    }
                } else {
                    codeFetchNetworkStatus = ResultCode.ParamError.getCode();
                }

                callbackMap.put("code", codeFetchNetworkStatus);
                callbackMap.put("data", data);

                try {
                    Thread.sleep(200);
                    callback.onResult(JsonParser.toJson(callbackMap));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }).start();
    }

    /**
     * Lists the access points the ECU can see, one map per reply entry with ecn, ssid, rssi and
     * mac.
     */
    public static void fetchApList(String requestParams, ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> callbackMap = new HashMap<>();

                List<Map<String, Object>> ecuResponse = new ArrayList<>();
                String codeFetchApList = ResultCode.Timeout.getCode();
                Map<String, Object> data = new HashMap<>();
                // Entries are built as String maps, so every member reaches the caller as text.
                List<Map<String, String>> apList = new ArrayList<>();

                List<Map<String, Object>> paramsMaps = ValueUtils.parseMapList(requestParams);

                if (paramsMaps != null && !paramsMaps.isEmpty()) {
                    if (BaseApplication.getInstance().getCurrentDeviceId().equalsIgnoreCase(String.valueOf(paramsMaps.get(0).get("ecuid")))) {
                        ecuResponse = new EcuApi().getApList();
                        // Any non-null list is Success, an empty one included, which gives an
                        // empty apList. Only null leaves Timeout, with no apList key at all.
                        if (ecuResponse != null) {
                            codeFetchApList = ResultCode.Success.getCode();
                            for (Map<String, Object> response : ecuResponse) {
                                Map<String, String> apInfo = new HashMap<>();
                                // encrymode becomes ecn and level becomes rssi, both with "0" as
                                // the default. ssid and mac use String.valueOf, so a missing one
                                // becomes the text "null".
                                apInfo.put("ecn", ValueUtils.toStringOrDefault(response.get("encrymode"),"0"));
                                apInfo.put("ssid", String.valueOf(response.get("ssid")));
                                apInfo.put("rssi", ValueUtils.toStringOrDefault(response.get("level"),"0"));
                                apInfo.put("mac", String.valueOf(response.get("mac")));
                                apList.add(apInfo);
                            }
                            // apList is put after the loop, so the caller receives every entry in
                            // the device's order.
                            data.put("apList", apList);
                        }
                    } else {
                        codeFetchApList = ResultCode.EcuIdError.getCode();
                    }
                } else {
                    codeFetchApList = ResultCode.ParamError.getCode();
                }

                callbackMap.put("code", codeFetchApList);
                callbackMap.put("data", data);

                try {
                    Thread.sleep(200);
                    callback.onResult(JsonParser.toJson(callbackMap));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }).start();
    }

    /**
     * Lists the inverters the ECU has networked so far with their short addresses, plus one
     * progress value taken from the first entry.
     */
    public static void fetchInverterListWithProgress(String requestParams, ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> callbackMap = new HashMap<>();

                List<Map<String, Object>> ecuResponse = new ArrayList<>();
                String codeFetchInverterListWithProgress = ResultCode.Timeout.getCode();
                Map<String, Object> data = new HashMap<>();
                // Filled only in the normal branch; the empty-reply branch sends it as it is, an
                // empty list.
                List<Map<String, String>> inverterList = new ArrayList<>();

                List<Map<String, Object>> paramsMaps = ValueUtils.parseMapList(requestParams);

                if (paramsMaps != null && !paramsMaps.isEmpty()) {
                    if (BaseApplication.getInstance().getCurrentDeviceId().equalsIgnoreCase(String.valueOf(paramsMaps.get(0).get("ecuid")))) {
                        ecuResponse = new EcuApi().getNetworkingInverters();
                        // A null list leaves Timeout, and data has neither inverterList nor
                        // progress.
                        if (ecuResponse != null) {
                            // An empty list is a valid answer: Success with an empty inverterList
                            // and progress "0".
                            if (ecuResponse.isEmpty()) {
                                codeFetchInverterListWithProgress = ResultCode.Success.getCode();
                                data.put("inverterList", inverterList);
                                data.put("progress", "0");
                            } else if ("error_ecuid".equalsIgnoreCase(String.valueOf(ecuResponse.get(0).get("uid")))) {
                                codeFetchInverterListWithProgress = ResultCode.EcuIdError.getCode();
                            } else {
                                codeFetchInverterListWithProgress = ResultCode.Success.getCode();
                                for (Map<String, Object> response : ecuResponse) {
                                    Map<String, String> item = new HashMap<>();
                                    // short_address becomes shortAddr. Both fields are copied as
                                    // text with no default, so a missing one becomes "null".
                                    item.put("shortAddr", String.valueOf(response.get("short_address")));
                                    item.put("uid", String.valueOf(response.get("uid")));
                                    inverterList.add(item);
                                }
                                data.put("inverterList", inverterList);
                                // Only the first entry's network_progress is reported, whatever
                                // the other entries hold.
                                data.put("progress", String.valueOf(ecuResponse.get(0).get("network_progress")));
                            }
                        }
                    } else {
                        codeFetchInverterListWithProgress = ResultCode.EcuIdError.getCode();
                    }
                } else {
                    codeFetchInverterListWithProgress = ResultCode.ParamError.getCode();
                }

                callbackMap.put("code", codeFetchInverterListWithProgress);
                callbackMap.put("data", data);

                try {
                    Thread.sleep(200);
                    callback.onResult(JsonParser.toJson(callbackMap));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }).start();
    }

    /**
     * Lists inverters with their signal level. It follows the same empty, error_ecuid and normal
     * cases as fetchInverterListWithProgress, but adds no progress member.
     */
    public static void fetchInverterList(String requestParams, ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> callbackMap = new HashMap<>();

                List<Map<String, Object>> ecuResponse = new ArrayList<>();
                String codeFetchInverterList = ResultCode.Timeout.getCode();
                Map<String, Object> data = new HashMap<>();
                List<Map<String, String>> inverterList = new ArrayList<>();

                List<Map<String, Object>> paramsMaps = ValueUtils.parseMapList(requestParams);

                if (paramsMaps != null && !paramsMaps.isEmpty()) {
                    if (BaseApplication.getInstance().getCurrentDeviceId().equalsIgnoreCase(String.valueOf(paramsMaps.get(0).get("ecuid")))) {
                        ecuResponse = new EcuApi().getInverterSignalLevels();
                        // A null reply leaves Timeout and no inverterList key. An empty one gives
                        // Success with an empty list.
                        if (ecuResponse != null) {
                            if (ecuResponse.isEmpty()) {
                                codeFetchInverterList = ResultCode.Success.getCode();
                                data.put("inverterList", inverterList);
                            } else if ("error_ecuid".equalsIgnoreCase(String.valueOf(ecuResponse.get(0).get("uid")))) {
                                codeFetchInverterList = ResultCode.EcuIdError.getCode();
                            } else {
                                codeFetchInverterList = ResultCode.Success.getCode();
                                for (Map<String, Object> response : ecuResponse) {
                                    Map<String, String> item = new HashMap<>();

                                    // level defaults to "0" when absent. uid has no default and
                                    // reads "null" when missing.
                                    item.put("level", ValueUtils.toStringOrDefault(response.get("level"),"0"));

                                    item.put("uid", String.valueOf(response.get("uid")));
                                    inverterList.add(item);
                                }
                                data.put("inverterList", inverterList);
                            }
                        }
                    } else {
                        codeFetchInverterList = ResultCode.EcuIdError.getCode();
                    }
                } else {
                    codeFetchInverterList = ResultCode.ParamError.getCode();
                }

                callbackMap.put("code", codeFetchInverterList);
                callbackMap.put("data", data);

                try {
                    Thread.sleep(200);
                    callback.onResult(JsonParser.toJson(callbackMap));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }).start();
    }

    /**
     * Reads the inverter uids stored on the ECU as one long string, and splits it into
     * twelve-character uids.
     */
    public static void fetchUidList(String requestParams, ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> callbackMap = new HashMap<>();

                // Starts at EcuIdError, not Timeout, so a null or empty uid string from the device
                // is reported as EcuIdError.
                String codeFetchUidList = ResultCode.EcuIdError.getCode();
                Map<String, Object> data = new HashMap<>();

                List<Map<String, Object>> paramsMaps = ValueUtils.parseMapList(requestParams);

                if (paramsMaps != null && !paramsMaps.isEmpty()) {
                    if (BaseApplication.getInstance().getCurrentDeviceId().equalsIgnoreCase(String.valueOf(paramsMaps.get(0).get("ecuid")))) {
                        // The answer is one string; the splitting below relies on every uid taking
                        // exactly twelve characters.
                        String uidResult = new EcuApi().getInverterUids();
                        if (uidResult != null && !uidResult.isEmpty()) {
                            // The word fail, in any letter case, is the one answer treated as
                            // Timeout. Any other non-empty text is split.
                            if (!"fail".equalsIgnoreCase(uidResult)) {
                                codeFetchUidList = ResultCode.Success.getCode();

                                // the result is split into 12-character uids, skipping the first block
                                List<String> uidList = new ArrayList<>();
                                // The bound uses integer division, so characters past the last
                                // full block are dropped. A 40-character result has 3 full blocks;
                                // i runs through 1 and 2, taking characters 12 to 23 and 24 to 35,
                                // and the last 4 are ignored. With fewer than 24 characters the
                                // list is empty, but the code is still Success.
                                for (int i = 1; i < uidResult.length() / 12; i++) {
                                    uidList.add(uidResult.substring(i * 12, (i + 1) * 12));
                                }

                                data.put("uidList", uidList);

                            } else {
                                codeFetchUidList = ResultCode.Timeout.getCode();
                            }
                        }
                    } else {
                        codeFetchUidList = ResultCode.EcuIdError.getCode();
                    }
                } else {
                    codeFetchUidList = ResultCode.ParamError.getCode();
                }

                callbackMap.put("code", codeFetchUidList);
                callbackMap.put("data", data);

                try {
                    Thread.sleep(200);
                    callback.onResult(JsonParser.toJson(callbackMap));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }).start();
    }

    /**
     * Reads JSON command 57 from the ECU and returns the first reply map.
     */
    public static void fetchCommand57Data(String requestParams, ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> callbackMap = new HashMap<>();

                String codeFetchCommand57Data = ResultCode.Timeout.getCode();
                Map<String, Object> data = new HashMap<>();
                List<Map<String, Object>> ecuResponse = new ArrayList<>();
                Map<String, Object> commandMap = new HashMap<>();

                List<Map<String, Object>> paramsMaps = ValueUtils.parseMapList(requestParams);

                if (paramsMaps != null && !paramsMaps.isEmpty()) {
                    if (BaseApplication.getInstance().getCurrentDeviceId().equalsIgnoreCase(String.valueOf(paramsMaps.get(0).get("ecuid")))) {

                        // The request text is built by concatenation with the caller's ecuid,
                        // which after the check above equals the device id apart from letter case.
                        String datajson = "{\"APS\":\"ASK\",\"VERSION\":\"1.1\",\"ECUID\":\"" + paramsMaps.get(0).get("ecuid") + "\",\"Command_Id\":\"57\"}";
                        // queryJsonCommand takes the finished JSON text, unlike
                        // sendSettingCommand, which takes a map.
                        ecuResponse = new EcuApi().queryJsonCommand(datajson);
                        // A reply counts only if its first map echoes Command_Id 57. A null, empty
                        // or mismatched reply is Failed.
                        if (ecuResponse != null && !ecuResponse.isEmpty() && "57".equals(String.valueOf(ecuResponse.get(0).get("Command_Id")))) {
                            // In a matching reply, error 0 gives Success with the first map as
                            // data, error 2 gives EcuIdError, and anything else gives Failed.
                            if ("0".equals(String.valueOf(ecuResponse.get(0).get("error")))) {
                                codeFetchCommand57Data = ResultCode.Success.getCode();
                                data = ecuResponse.get(0);
                            } else if ("2".equals(String.valueOf(ecuResponse.get(0).get("error")))) {
                                codeFetchCommand57Data = ResultCode.EcuIdError.getCode();
                            } else {
                                codeFetchCommand57Data = ResultCode.Failed.getCode();
                            }
                        } else {
                            codeFetchCommand57Data = ResultCode.Failed.getCode();
                        }
                    } else {
                        codeFetchCommand57Data = ResultCode.EcuIdError.getCode();
                    }
                } else {
                    codeFetchCommand57Data = ResultCode.ParamError.getCode();
                }

                callbackMap.put("code", codeFetchCommand57Data);
                callbackMap.put("data", data);

                try {
                    Thread.sleep(200);
                    callback.onResult(JsonParser.toJson(callbackMap));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }).start();
    }

    /**
     * Reads data command 01 from the ECU with an empty payload, and returns the first reply map.
     */
    public static void sendCommand01(String requestParams, ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> callbackMap = new HashMap<>();

                String codeSendCommand01 = ResultCode.Timeout.getCode();
                Map<String, Object> data = new HashMap<>();
                List<Map<String, Object>> ecuResponse = new ArrayList<>();
                Map<String, Object> commandMap = new HashMap<>();

                List<Map<String, Object>> paramsMaps = ValueUtils.parseMapList(requestParams);


                if (paramsMaps != null && !paramsMaps.isEmpty()) {
                    if (BaseApplication.getInstance().getCurrentDeviceId().equalsIgnoreCase(String.valueOf(paramsMaps.get(0).get("ecuid")))) {
                        // sendDataCommand takes the command number and a text payload; here the
                        // payload is empty.
                        ecuResponse = new EcuApi().sendDataCommand("01", "");
                        if (ecuResponse != null && !ecuResponse.isEmpty()) {
                            // Here the keys are lowercase command and error, unlike the Command
                            // key in setting replies. Both are compared as raw objects, so only
                            // the String values "0" and "01" match.
                            if ("0".equals(ecuResponse.get(0).get("error"))) {
                                // error 0 with a command other than 01 sets nothing, so the reply
                                // keeps Timeout and an empty data map.
                                if ("01".equals(ecuResponse.get(0).get("command"))) {
                                    codeSendCommand01 = ResultCode.Success.getCode();
                                    data = ecuResponse.get(0);
                                }
                            } else if ("2".equals(ecuResponse.get(0).get("error"))) {
                                codeSendCommand01 = ResultCode.EcuIdError.getCode();
                            } else {
                                codeSendCommand01 = ResultCode.Failed.getCode();
                            }
                        } else {
                            codeSendCommand01 = ResultCode.Failed.getCode();
                        }
                    } else {
                        codeSendCommand01 = ResultCode.EcuIdError.getCode();
                    }
                } else {
                    codeSendCommand01 = ResultCode.ParamError.getCode();
                }

                callbackMap.put("code", codeSendCommand01);
                callbackMap.put("data", data);

                try {
                    Thread.sleep(200);
                    callback.onResult(JsonParser.toJson(callbackMap));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }).start();
    }

    /**
     * Turns the ECU's warning bitmaps into readable warning lists, one for the ECU and one for
     * each inverter, using string resources looked up by byte index and bit number.
     */
    public static void fetchWarningList(String requestParams, ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> callbackMap = new HashMap<>();

                String codeFetchWarningList = ResultCode.Timeout.getCode();
                Map<String, Object> data = new HashMap<>();
                List<Map<String, Object>> warningList = new ArrayList<>();
                // Receives the ECU's warnings and id. It is added to data whenever the ECU bitmap
                // has any non-zero character, even if no warning was resolved.
                Map<String, Object> ecuMap = new HashMap<>();
                List<Map<String, Object>> inverterList = new ArrayList<>();
                List<Map<String, Object>> ecuWarningList = new ArrayList<>();

                List<Map<String, Object>> paramsMaps = ValueUtils.parseMapList(requestParams);


                if (paramsMaps != null && !paramsMaps.isEmpty()) {
                    if (BaseApplication.getInstance().getCurrentDeviceId().equalsIgnoreCase(String.valueOf(paramsMaps.get(0).get("ecuid")))) {
                        // The first element of the warnings list holds the result flag, the ECU
                        // bitmap and the inverter count. The elements after it hold one inverter
                        // each.
                        warningList = new EcuApi().getWarnings();
                        // A null or empty list is Failed here, not Timeout.
                        if (warningList != null && !warningList.isEmpty()) {
                            codeFetchWarningList = ResultCode.Success.getCode();
                            // result must be the String "1". Any other value maps to EcuIdError,
                            // and data stays empty.
                            if ("1".equals(warningList.get(0).get("result"))) {

                                // The (String) cast requires inverterWarningIdNum to be held as a
                                // String. The count is then read as a double, and the int loop
                                // below compares against it.
                                double inverterCount = ValueUtils.toDouble((String) warningList.get(0).get("inverterWarningIdNum"));

                                //ecu
                                if (!"000000000000".equals(warningList.get(0).get("ecuWarningInfo"))) {
                                    // times numbers the warnings that found both resources,
                                    // starting at 1. It ends one past the number added, so a value
                                    // above 1 means at least one warning was found.
                                    int times = 1;
                                    // each set bit of the six hex bytes selects a warning and a suggestion string resource
                                    for (int i = 0; i < 6; i++) {
                                        // ecuWarningInfo needs at least twelve characters. Each
                                        // pass reads two hex digits as byte i, so i covers bytes 0
                                        // to 5 from the left; "1A" at the start gives byteValue 26
                                        // for byte 0.
                                        String code = (String) warningList.get(0).get("ecuWarningInfo");
                                        int byteValue = Integer.parseInt(code.substring(i * 2, i * 2 + 2), 16);
                                        // A zero byte holds no set bit and is skipped without any
                                        // resource lookup.
                                        if (byteValue != 0) {
                                            // The index arithmetic below assumes bits is exactly
                                            // eight characters, most significant bit first.
                                            // toBinaryString drops leading zeros, so 0x05 alone
                                            // would be "101" and every bit number would come out
                                            // shifted.
                                            String bits = ValueUtils.pad(true,Integer.toBinaryString(byteValue), 8);
                                            int next = 0;
                                            int bit = 1;
                                            while (next < 8) {
                                                // indexOf finds the next '1' at or after next, and 7
                                                // minus that position turns a left-to-right string
                                                // index into a bit number counted from the least
                                                // significant end. With byteValue = 0x05 the padded string
                                                // is 00000101. The first pass finds position 5, so bit
                                                // = 2. The second finds position 7, so bit = 0. Once
                                                // no '1' is left, indexOf gives -1 and bit becomes 8,
                                                // which the check below turns into the loop exit.
                                                bit = (7 - bits.indexOf("1", next));
                                                if (bit < 0 || bit >= 8) {
                                                    break;
                                                }
                                                // next moves one past the '1' just handled, so the
                                                // following search starts after it and each set bit
                                                // is visited once, from the highest bit down.
                                                next = bits.indexOf("1", next) + 1;
                                                // The resource names combine the byte index and the
                                                // bit number. Byte 2, bit 5 gives
                                                // system_check_warning_2_5 and ecu_suggest_2_5.
                                                String warningName = "system_check_warning_" + i + "_" + bit;
                                                String suggestionName = "ecu_suggest_" + i + "_" + bit;
                                                int warningRes = 0;
                                                int suggestionRes = 0;
                                                try {
                                                    warningRes = MessageParser.getResourceId(warningName,"string");
                                                    suggestionRes = MessageParser.getResourceId(suggestionName,"string");
                                                    // A bit whose warning or suggestion resource is
                                                    // missing is skipped and does not advance times. A
                                                    // result of 0 or less from getResourceId counts as
                                                    // missing.
                                                    if (warningRes > 0 && suggestionRes > 0) {
                                                        Map<String, Object> map = new HashMap<>();
                                                        // The text comes from the application context's
                                                        // resources, so both strings are in the language the
                                                        // app currently resolves.
                                                        map.put("name", BaseApplication.getContext().getResources().getString(warningRes));
                                                        map.put("message", BaseApplication.getContext().getResources().getString(suggestionRes));
                                                        // value is this warning's position within the ECU
                                                        // list, not its bit number.
                                                        map.put("value", times);
                                                        times += 1;
                                                        ecuWarningList.add(map);
                                                    }
                                                } catch (Exception e) {
                                                    // A failed lookup or getString is printed, and only
                                                    // that bit is lost; the loop goes on with the next
                                                    // set bit.
                                                    System.out.println(e.toString());
                                                }
                                            }
                                        }
                                    }
                                    // When bits are set but none has both resources, ecuMap stays
                                    // empty, yet it is still put under ecu.
                                    if (times > 1) {
                                        ecuMap.put("warningList", ecuWarningList);
                                        // The ECU's id comes from ecuWarningId of the first
                                        // element, and is set only together with the list.
                                        ecuMap.put("ecuid", warningList.get(0).get("ecuWarningId"));
                                    }
                                    data.put("ecu", ecuMap);
                                }

                                // A count of 0 or less leaves inverterList empty, but it is still
                                // put into data.
                                if (inverterCount > 0) {
                                    // Inverter elements start at index 1 and run through inverterCount
                                    // inclusive, so the list must hold at least inverterCount + 1 elements.
                                    // With inverterCount = 2 the loop reads elements 1 and 2.
                                    for (int t = 1; t <= inverterCount; t++) {
                                        Map<String, Object> inverterMap = new HashMap<>();
                                        List<Map<String, Object>> inverterWarningList = new ArrayList<>();

                                        // Numbering restarts at 1 for each inverter.
                                        int times = 1;
                                        for (int i = 0; i < 6; i++) {
                                            // Each inverter element has its own six-byte
                                            // inverterWarningInfo, decoded with the same bit walk
                                            // as the ECU bitmap. The warning names are shared;
                                            // only the suggestion prefix differs,
                                            // inverter_suggest_ instead of ecu_suggest_.
                                            String code = (String) warningList.get(t).get("inverterWarningInfo");
                                            int byteValue = Integer.parseInt(code.substring(i * 2, i * 2 + 2), 16);
                                            if (byteValue != 0) {
                                                String bits = ValueUtils.pad(true,Integer.toBinaryString(byteValue), 8);
                                                int next = 0;
                                                int bit = 1;
                                                while (next < 8) {
                                                    bit = (7 - bits.indexOf("1", next));
                                                    if (bit < 0 || bit >= 8) {
                                                        break;
                                                    }
                                                    next = bits.indexOf("1", next) + 1;
                                                    String warningName = "system_check_warning_" + i + "_" + bit;
                                                    String suggestionName = "inverter_suggest_" + i + "_" + bit;
                                                    int warningRes = 0;
                                                    int suggestionRes = 0;
                                                    try {
                                                        warningRes = MessageParser.getResourceId(warningName,"string");
                                                        suggestionRes = MessageParser.getResourceId(suggestionName,"string");
                                                        if (warningRes > 0 && suggestionRes > 0) {
                                                            Map<String, Object> map = new HashMap<>();
                                                            map.put("name", BaseApplication.getContext().getResources().getString(warningRes));
                                                            map.put("message", BaseApplication.getContext().getResources().getString(suggestionRes));
                                                            map.put("value", times);
                                                            times += 1;
                                                            inverterWarningList.add(map);
                                                        }
                                                    } catch (Exception e) {
                                                        System.out.println(e.toString());
                                                    }
                                                }
                                            }
                                        }
                                        // Unlike the ECU block, every inverter is listed with its
                                        // inverterWarningId, even when its warning list is empty,
                                        // so the array always has inverterCount entries.
                                        inverterMap.put("warningList", inverterWarningList);
                                        inverterMap.put("inverterId", warningList.get(t).get("inverterWarningId"));
                                        inverterList.add(inverterMap);
                                    }
                                }
                                // inverterList is added on every path where result is 1, and ecu
                                // only when that block ran.
                                data.put("inverterList", inverterList);
                            } else {
                                codeFetchWarningList = ResultCode.EcuIdError.getCode();
                            }
                        } else {
                            codeFetchWarningList = ResultCode.Failed.getCode();
                        }
                    } else {
                        codeFetchWarningList = ResultCode.EcuIdError.getCode();
                    }
                } else {
                    codeFetchWarningList = ResultCode.ParamError.getCode();
                }

                callbackMap.put("code", codeFetchWarningList);
                callbackMap.put("data", data);

                try {
                    Thread.sleep(200);
                    callback.onResult(JsonParser.toJson(callbackMap));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }).start();
    }

    /**
     * Asks the ECU to replace oldPassword with newPassword, both taken as text from the first
     * request map.
     */
    public static void changePassword(String requestParams, ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> callbackMap = new HashMap<>();

                String codeChangePassword = ResultCode.Timeout.getCode();
                Map<String, Object> data = new HashMap<>();

                List<Map<String, Object>> paramsMaps = ValueUtils.parseMapList(requestParams);

                if (paramsMaps != null && !paramsMaps.isEmpty()) {
                    if (BaseApplication.getInstance().getCurrentDeviceId().equalsIgnoreCase(String.valueOf(paramsMaps.get(0).get("ecuid")))) {
                        // String.valueOf is applied to both password fields, so a missing one is
                        // sent as the text "null".
                        String resultChangePassword = new EcuApi().changePassword(String.valueOf(paramsMaps.get(0).get("oldPassword")), String.valueOf(paramsMaps.get(0).get("newPassword")));
                        if (resultChangePassword != null && !resultChangePassword.isEmpty()) {
                            // The answer is compared ignoring case: 01 gives EcuIdError, 02 gives
                            // OldPasswordError and 00 gives Success. Any other non-empty answer,
                            // and a null or empty one, leave Timeout.
                            if ("01".equalsIgnoreCase(resultChangePassword)) {
                                codeChangePassword = ResultCode.EcuIdError.getCode();
                            } else if ("02".equalsIgnoreCase(resultChangePassword)) {
                                codeChangePassword = ResultCode.OldPasswordError.getCode();
                            } else if ("00".equalsIgnoreCase(resultChangePassword)) {
                                codeChangePassword = ResultCode.Success.getCode();
                            }

                        }
                    } else {
                        codeChangePassword = ResultCode.EcuIdError.getCode();
                    }
                } else {
                    codeChangePassword = ResultCode.ParamError.getCode();
                }

                // Only code is returned; this write adds no data entry.
                callbackMap.put("code", codeChangePassword);

                try {
                    Thread.sleep(200);
                    callback.onResult(JsonParser.toJson(callbackMap));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }).start();
    }

    /**
     * Forwards the caller's first request map unchanged to the ECU as a setting command, and
     * reports whether the ECU accepted it.
     */
    public static void setEcuSetting(String requestParams, ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> callbackMap = new HashMap<>();

                String codeSetEcuSetting = ResultCode.Timeout.getCode();
                Map<String, Object> data = new HashMap<>();
                List<Map<String, Object>> ecuResponse = new ArrayList<>();

                List<Map<String, Object>> paramsMaps = ValueUtils.parseMapList(requestParams);

                if (paramsMaps != null && !paramsMaps.isEmpty()) {
                    // This check reads ECUID in upper case, unlike the ecuid key used by the other
                    // entry points, because the same map is sent to the device as the command.
                    if (BaseApplication.getInstance().getCurrentDeviceId().equalsIgnoreCase(String.valueOf(paramsMaps.get(0).get("ECUID")))) {
                        // Every key of the first request map goes to sendSettingCommand as it is,
                        // so the caller must supply Command_Id, Command and the setting values.
                        ecuResponse = new EcuApi().sendSettingCommand(paramsMaps.get(0));
                        if (ecuResponse != null && !ecuResponse.isEmpty()) {
                            if ("0".equals(String.valueOf(ecuResponse.get(0).get("error")))) {
                                // Success needs error 0 and an echoed Command of "1". Error 0 with
                                // any other Command is Failed, error 2 is EcuIdError, and a null
                                // or empty reply leaves Timeout.
                                if ("1".equals(String.valueOf(ecuResponse.get(0).get("Command")))) {
                                    codeSetEcuSetting = ResultCode.Success.getCode();

                                } else {
                                    codeSetEcuSetting = ResultCode.Failed.getCode();
                                }
                            } else {
                                if ("2".equals(String.valueOf(ecuResponse.get(0).get("error")))) {
                                    codeSetEcuSetting = ResultCode.EcuIdError.getCode();
                                } else {
                                    codeSetEcuSetting = ResultCode.Failed.getCode();
                                }
                            }
                        }
                    } else {
                        codeSetEcuSetting = ResultCode.EcuIdError.getCode();
                    }
                } else {
                    codeSetEcuSetting = ResultCode.ParamError.getCode();
                }

                callbackMap.put("code", codeSetEcuSetting);

                try {
                    Thread.sleep(200);
                    callback.onResult(JsonParser.toJson(callbackMap));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }).start();
    }

    /**
     * Sends new Wi-Fi credentials to the ECU: the encryption mode ecn, the ssid and the password,
     * all from the first request map.
     */
    public static void setWifiConfig(String requestParams, ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> callbackMap = new HashMap<>();

                String codeSetWifiConfig = ResultCode.Timeout.getCode();
                Map<String, Object> data = new HashMap<>();

                List<Map<String, Object>> paramsMaps = ValueUtils.parseMapList(requestParams);

                if (paramsMaps != null && !paramsMaps.isEmpty()) {
                    if (BaseApplication.getInstance().getCurrentDeviceId().equalsIgnoreCase(String.valueOf(paramsMaps.get(0).get("ecuid")))) {
                        // ecn goes through EcuApi.padNumber with width 2 before it is sent. ssid
                        // and password are sent as their text, "null" if missing.
                        String resultSetWifiConfig = new EcuApi().setWifi(
                                EcuApi.padNumber(String.valueOf(paramsMaps.get(0).get("ecn")), 2),
                                String.valueOf(paramsMaps.get(0).get("ssid")),
                                String.valueOf(paramsMaps.get(0).get("password"))
                        );

                        if (resultSetWifiConfig != null && !resultSetWifiConfig.isEmpty()) {
                            // 01 gives EcuIdError and 00 gives Success, ignoring case. Any other
                            // answer leaves Timeout.
                            if ("01".equalsIgnoreCase(resultSetWifiConfig)) {
                                codeSetWifiConfig = ResultCode.EcuIdError.getCode();
                            } else if ("00".equalsIgnoreCase(resultSetWifiConfig)) {
                                codeSetWifiConfig = ResultCode.Success.getCode();
                            }

                        }
                    } else {
                        codeSetWifiConfig = ResultCode.EcuIdError.getCode();
                    }
                } else {
                    codeSetWifiConfig = ResultCode.ParamError.getCode();
                }

                callbackMap.put("code", codeSetWifiConfig);

                try {
                    Thread.sleep(200);
                    callback.onResult(JsonParser.toJson(callbackMap));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }).start();
    }

    /**
     * Takes the current local time as text and sends it through EcuApi.setWifi, with mode "00" and
     * the request's ssid.
     */
    public static void setEcuTime(String requestParams, ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> callbackMap = new HashMap<>();

                String codeSetEcuTime = ResultCode.Timeout.getCode();
                Map<String, Object> data = new HashMap<>();

                List<Map<String, Object>> paramsMaps = ValueUtils.parseMapList(requestParams);

                if (paramsMaps != null && !paramsMaps.isEmpty()) {
                    if (BaseApplication.getInstance().getCurrentDeviceId().equalsIgnoreCase(String.valueOf(paramsMaps.get(0).get("ecuid")))) {

                        Date date = new Date(System.currentTimeMillis());
                        // The pattern gives fourteen digits from the year down to the seconds,
                        // with no separators, in the default time zone.
                        SimpleDateFormat pattern = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                        String time = pattern.format(date);

                        String resultSetEcuTime = new EcuApi().setWifi(
                                "00",
                                String.valueOf(paramsMaps.get(0).get("ssid")),
                                time);

                        // Answers map as in setWifiConfig: 01 gives EcuIdError, 00 gives Success,
                        // and anything else leaves Timeout.
                        if (resultSetEcuTime != null && !resultSetEcuTime.isEmpty()) {
                            if ("01".equalsIgnoreCase(resultSetEcuTime)) {
                                codeSetEcuTime = ResultCode.EcuIdError.getCode();
                            } else if ("00".equalsIgnoreCase(resultSetEcuTime)) {
                                codeSetEcuTime = ResultCode.Success.getCode();
                            }
                        }
                    } else {
                        codeSetEcuTime = ResultCode.EcuIdError.getCode();
                    }
                } else {
                    codeSetEcuTime = ResultCode.ParamError.getCode();
                }

                callbackMap.put("code", codeSetEcuTime);

                try {
                    Thread.sleep(200);
                    callback.onResult(JsonParser.toJson(callbackMap));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }).start();
    }

    /**
     * Writes parameter command 02 with the first map of the nested data list, and reports whether
     * the ECU applied it.
     */
    public static void sendCommand02(String requestParams, ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> callbackMap = new HashMap<>();

                String codeSendCommand02 = ResultCode.Timeout.getCode();
                Map<String, Object> data = new HashMap<>();
                // Starting as an empty list lets the reply check below report Failed when no
                // command was sent.
                List<Map<String, Object>> ecuResponse = new ArrayList<>();
                Map<String, Object> datetimeMap = new HashMap<>();

                List<Map<String, Object>> paramsMaps = ValueUtils.parseMapList(requestParams);

                if (paramsMaps != null && !paramsMaps.isEmpty()) {
                    if (BaseApplication.getInstance().getCurrentDeviceId().equalsIgnoreCase(String.valueOf(paramsMaps.get(0).get("ecuid")))) {

                        // The request's data field is itself a serialized list. Only its first
                        // element is sent with parameter command 02; without one nothing is sent
                        // and the reply is Failed.
                        List<Map<String, Object>> commandDataList = ValueUtils.parseMapList(String.valueOf(paramsMaps.get(0).get("data")));

                        if (!commandDataList.isEmpty()) {
                            ecuResponse = new EcuApi().sendParameterCommand("02", commandDataList.get(0));
                        }
                        if (ecuResponse != null && !ecuResponse.isEmpty()) {
                            // answer 00 alone is not Success: result must also read 0, or the
                            // outcome is Failed. answer 01 gives EcuIdError, and any other answer
                            // gives Failed.
                            if ("00".equalsIgnoreCase(String.valueOf(ecuResponse.get(0).get("answer")))) {
                                if ("0".equalsIgnoreCase(String.valueOf(ecuResponse.get(0).get("result")))) {
                                    codeSendCommand02 = ResultCode.Success.getCode();
                                } else {
                                    codeSendCommand02 = ResultCode.Failed.getCode();
                                }
                            } else if ("01".equalsIgnoreCase(String.valueOf(ecuResponse.get(0).get("answer")))) {
                                codeSendCommand02 = ResultCode.EcuIdError.getCode();
                            } else {
                                codeSendCommand02 = ResultCode.Failed.getCode();
                            }
                        } else {
                            codeSendCommand02 = ResultCode.Failed.getCode();
                        }
                    } else {
                        codeSendCommand02 = ResultCode.EcuIdError.getCode();
                    }
                } else {
                    codeSendCommand02 = ResultCode.ParamError.getCode();
                }

                callbackMap.put("code", codeSendCommand02);

                try {
                    Thread.sleep(200);
                    callback.onResult(JsonParser.toJson(callbackMap));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }).start();
    }

    /**
     * Writes R-meter settings to the ECU with meter command 02, using the first entry of the
     * request's nested data list.
     */
    public static void setEcuRMeterData(String requestParams, ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> callbackMap = new HashMap<>();

                String codeSetEcuRMeterData = ResultCode.Timeout.getCode();
                Map<String, Object> data = new HashMap<>();
                List<Map<String, Object>> ecuResponse = new ArrayList<>();
                // data02 gets its own copy of the entries, so the command map is separate from the
                // parsed list.
                Map<String, Object> data02 = new HashMap<>();

                List<Map<String, Object>> paramsMaps = ValueUtils.parseMapList(requestParams);

                if (paramsMaps != null && !paramsMaps.isEmpty()) {
                    if (BaseApplication.getInstance().getCurrentDeviceId().equalsIgnoreCase(String.valueOf(paramsMaps.get(0).get("ecuid")))) {
                        // The first element of the nested data list is copied into data02 and sent
                        // as meter command 02. Without one nothing is sent and the reply is Failed.
                        List<Map<String, Object>> dataList = ValueUtils.parseMapList(String.valueOf(paramsMaps.get(0).get("data")));
                        // Stays null when there is nothing to send, and the check below reports
                        // that as Failed.
                        Map<String, Object> meterReply = null;
                        if (!dataList.isEmpty()) {
                            data02.putAll(dataList.get(0));
                            meterReply = new EcuApi().sendMeterCommand("02", data02);
                        }
                        if (meterReply != null && !meterReply.isEmpty()) {
                            // Same rules as sendCommand02, read from the single reply map: answer
                            // 00 with result 0 gives Success, 00 with any other result gives
                            // Failed, 01 gives EcuIdError.
                            if ("00".equalsIgnoreCase(String.valueOf(meterReply.get("answer")))) {
                                if ("0".equalsIgnoreCase(String.valueOf(meterReply.get("result")))) {
                                    codeSetEcuRMeterData = ResultCode.Success.getCode();
                                } else {
                                    codeSetEcuRMeterData = ResultCode.Failed.getCode();
                                }
                            } else if ("01".equalsIgnoreCase(String.valueOf(meterReply.get("answer")))) {
                                codeSetEcuRMeterData = ResultCode.EcuIdError.getCode();
                            } else {
                                codeSetEcuRMeterData = ResultCode.Failed.getCode();
                            }
                        } else {
                            codeSetEcuRMeterData = ResultCode.Failed.getCode();
                        }
                    } else {
                        codeSetEcuRMeterData = ResultCode.EcuIdError.getCode();
                    }
                } else {
                    codeSetEcuRMeterData = ResultCode.ParamError.getCode();
                }

                callbackMap.put("code", codeSetEcuRMeterData);

                try {
                    Thread.sleep(200);
                    callback.onResult(JsonParser.toJson(callbackMap));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }).start();
    }

    /**
     * Sends the request's date text to the ECU and maps the integer status that setDate returns.
     */
    public static void setEcuDate(String requestParams, ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> callbackMap = new HashMap<>();

                // The initial EcuIdError never reaches the caller, because every branch below sets
                // its own code.
                String codeSetEcuDate = ResultCode.EcuIdError.getCode();
                Map<String, Object> data = new HashMap<>();

                List<Map<String, Object>> paramsMaps = ValueUtils.parseMapList(requestParams);

                if (paramsMaps != null && !paramsMaps.isEmpty()) {
                    if (BaseApplication.getInstance().getCurrentDeviceId().equalsIgnoreCase(String.valueOf(paramsMaps.get(0).get("ecuid")))) {

                        // The date is passed on as given; no format check happens here.
                        int resultSetEcuDate = new EcuApi().setDate(String.valueOf(paramsMaps.get(0).get("date")));
                        // Status 0 gives Timeout, 1 gives Success, 2 gives EcuIdError, and any
                        // other value gives Failed.
                        if (resultSetEcuDate == 0) {
                            codeSetEcuDate = ResultCode.Timeout.getCode();
                        } else if (resultSetEcuDate == 2) {
                            codeSetEcuDate = ResultCode.EcuIdError.getCode();
                        } else if (resultSetEcuDate == 1) {
                            codeSetEcuDate = ResultCode.Success.getCode();
                        } else {
                            codeSetEcuDate = ResultCode.Failed.getCode();
                        }
                    } else {
                        codeSetEcuDate = ResultCode.EcuIdError.getCode();
                    }
                } else {
                    codeSetEcuDate = ResultCode.ParamError.getCode();
                }

                callbackMap.put("code", codeSetEcuDate);

                try {
                    Thread.sleep(200);
                    callback.onResult(JsonParser.toJson(callbackMap));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }).start();
    }

    /**
     * Registers inverters on the ECU by sending all the requested uids joined into one string.
     */
    public static void addInverters(String requestParams, ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> callbackMap = new HashMap<>();

                String codeAddInverters = ResultCode.Timeout.getCode();
                Map<String, Object> data = new HashMap<>();

                List<Map<String, Object>> paramsMaps = ValueUtils.parseMapList(requestParams);

                if (paramsMaps != null && !paramsMaps.isEmpty()) {
                    if (BaseApplication.getInstance().getCurrentDeviceId().equalsIgnoreCase(String.valueOf(paramsMaps.get(0).get("ecuid")))) {

                        String idsString = "";
                        // uidList arrives as serialized text inside the request, and is parsed
                        // into a list of strings.
                        List<String> list = ValueUtils.parseStringList(String.valueOf(paramsMaps.get(0).get("uidList")),"");
                        StringBuilder sb = new StringBuilder();
                        // The uids are joined with no separator, so two twelve-character uids
                        // become one 24-character string. An empty list gives an empty string, and
                        // that is still sent.
                        for (int i = 0; i < list.size(); i++) {
                            sb.append(list.get(i));
                        }
                        idsString = String.valueOf(sb);
                        int ret = new EcuApi().addInverters(idsString);
                        // Status codes map as in setEcuDate: 0 gives Timeout, 1 gives Success, 2
                        // gives EcuIdError, and other values give Failed.
                        if (ret == 0) {
                            codeAddInverters = ResultCode.Timeout.getCode();
                        } else if (ret == 2) {
                            codeAddInverters = ResultCode.EcuIdError.getCode();
                        } else if (ret == 1) {
                            codeAddInverters = ResultCode.Success.getCode();
                        } else {
                            codeAddInverters = ResultCode.Failed.getCode();
                        }
                    } else {
                        codeAddInverters = ResultCode.EcuIdError.getCode();
                    }
                } else {
                    codeAddInverters = ResultCode.ParamError.getCode();
                }

                callbackMap.put("code", codeAddInverters);

                try {
                    Thread.sleep(200);
                    callback.onResult(JsonParser.toJson(callbackMap));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }).start();
    }

    /**
     * Writes JSON command 57 by sending the request's data field, unchanged, as the command text.
     */
    public static void setCommand57(String requestParams, ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> callbackMap = new HashMap<>();

                String codeSetCommand57 = ResultCode.Timeout.getCode();
                Map<String, Object> data = new HashMap<>();
                List<Map<String, Object>> ecuResponse = new ArrayList<>();
                Map<String, Object> commandMap = new HashMap<>();

                List<Map<String, Object>> paramsMaps = ValueUtils.parseMapList(requestParams);

                if (paramsMaps != null && !paramsMaps.isEmpty()) {
                    if (BaseApplication.getInstance().getCurrentDeviceId().equalsIgnoreCase(String.valueOf(paramsMaps.get(0).get("ecuid")))) {

                        // The caller builds the whole JSON body, ECUID and Command_Id included;
                        // this method only checks the reply.
                        ecuResponse = new EcuApi().sendJsonCommand(String.valueOf(paramsMaps.get(0).get("data")));
                        // The reply must echo Command_Id 57. Then error 0 gives Success, 2 gives
                        // EcuIdError and any other value gives Failed; a null, empty or
                        // non-matching reply is Failed.
                        if (ecuResponse != null && !ecuResponse.isEmpty() && "57".equals(String.valueOf(ecuResponse.get(0).get("Command_Id")))) {
                            if ("0".equals(String.valueOf(ecuResponse.get(0).get("error")))) {
                                codeSetCommand57 = ResultCode.Success.getCode();
                            } else if ("2".equals(String.valueOf(ecuResponse.get(0).get("error")))) {
                                codeSetCommand57 = ResultCode.EcuIdError.getCode();
                            } else {
                                codeSetCommand57 = ResultCode.Failed.getCode();
                            }
                        } else {
                            codeSetCommand57 = ResultCode.Failed.getCode();
                        }
                    } else {
                        codeSetCommand57 = ResultCode.EcuIdError.getCode();
                    }
                } else {
                    codeSetCommand57 = ResultCode.ParamError.getCode();
                }

                callbackMap.put("code", codeSetCommand57);

                try {
                    Thread.sleep(200);
                    callback.onResult(JsonParser.toJson(callbackMap));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }).start();
    }

    /**
     * Writes data command 02, with the request's data field as the payload, and reports the ECU's
     * verdict.
     */
    public static void setCommand02(String requestParams, ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> callbackMap = new HashMap<>();

                String codeSetCommand02 = ResultCode.Timeout.getCode();
                Map<String, Object> data = new HashMap<>();
                List<Map<String, Object>> ecuResponse = new ArrayList<>();
                Map<String, Object> commandMap = new HashMap<>();

                List<Map<String, Object>> paramsMaps = ValueUtils.parseMapList(requestParams);

                if (paramsMaps != null && !paramsMaps.isEmpty()) {
                    if (BaseApplication.getInstance().getCurrentDeviceId().equalsIgnoreCase(String.valueOf(paramsMaps.get(0).get("ecuid")))) {

                        // data is sent as its text form, or as "null" when the field is missing.
                        ecuResponse = new EcuApi().sendDataCommand("02", String.valueOf(paramsMaps.get(0).get("data")));
                        if (ecuResponse != null && !ecuResponse.isEmpty()) {
                            if ("00".equalsIgnoreCase(String.valueOf(ecuResponse.get(0).get("error")))) {
                                if ("0".equalsIgnoreCase(String.valueOf(ecuResponse.get(0).get("result")))) {
                                    codeSetCommand02 = ResultCode.Success.getCode();
                                } else {
                                    codeSetCommand02 = ResultCode.Failed.getCode();
                                }
                            } else if ("01".equalsIgnoreCase(String.valueOf(ecuResponse.get(0).get("answer")))) {
                                codeSetCommand02 = ResultCode.EcuIdError.getCode();
                            } else {
                                codeSetCommand02 = ResultCode.Failed.getCode();
                            }
                        } else {
                            codeSetCommand02 = ResultCode.Failed.getCode();
                        }

                        if (ecuResponse != null && !ecuResponse.isEmpty()) {
                            if ("0".equals(ecuResponse.get(0).get("error"))) {
                                if ("02".equals(ecuResponse.get(0).get("command"))) {
                                    codeSetCommand02 = ResultCode.Success.getCode();
                                }
                            } else if ("2".equals(ecuResponse.get(0).get("error"))) {
                                codeSetCommand02 = ResultCode.EcuIdError.getCode();
                            } else {
                                codeSetCommand02 = ResultCode.Failed.getCode();
                            }
                        } else {
                            codeSetCommand02 = ResultCode.Failed.getCode();
                        }
                    } else {
                        codeSetCommand02 = ResultCode.EcuIdError.getCode();
                    }
                } else {
                    codeSetCommand02 = ResultCode.ParamError.getCode();
                }

                callbackMap.put("code", codeSetCommand02);

                try {
                    Thread.sleep(200);
                    callback.onResult(JsonParser.toJson(callbackMap));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }).start();
    }

    /**
     * Writes the first element of the request's data list as C-meter settings (meter command 04).
     */
    public static void setEcuCMeterData(String requestParams, ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> callbackMap = new HashMap<>();

                String codeSetEcuCMeterData = ResultCode.Timeout.getCode();
                // data04 gets its own copy of the first nested entry, separate from the parsed
                // list.
                Map<String, Object> data04 = new HashMap<>();

                List<Map<String, Object>> paramsMaps = ValueUtils.parseMapList(requestParams);

                if (paramsMaps != null && !paramsMaps.isEmpty()) {
                    if (BaseApplication.getInstance().getCurrentDeviceId().equalsIgnoreCase(String.valueOf(paramsMaps.get(0).get("ecuid")))) {
                        List<Map<String, Object>> dataList = ValueUtils.parseMapList(String.valueOf(paramsMaps.get(0).get("data")));
                        // Stays null until a command is sent, so an empty data list gives Failed.
                        Map<String, Object> meterReply = null;
                        if (!dataList.isEmpty()) {
                            data04.putAll(dataList.get(0));
                            meterReply = new EcuApi().sendMeterCommand("04", data04);
                        }
                        if (meterReply != null && !meterReply.isEmpty()) {
                            // answer 00 with result 0 gives Success, 00 with any other result
                            // gives Failed, and 01 gives EcuIdError; other answers and an empty
                            // reply give Failed.
                            if ("00".equalsIgnoreCase(String.valueOf(meterReply.get("answer")))) {
                                if ("0".equalsIgnoreCase(String.valueOf(meterReply.get("result")))) {
                                    codeSetEcuCMeterData = ResultCode.Success.getCode();
                                } else {
                                    codeSetEcuCMeterData = ResultCode.Failed.getCode();
                                }
                            } else if ("01".equalsIgnoreCase(String.valueOf(meterReply.get("answer")))) {
                                codeSetEcuCMeterData = ResultCode.EcuIdError.getCode();
                            } else {
                                codeSetEcuCMeterData = ResultCode.Failed.getCode();
                            }
                        } else {
                            codeSetEcuCMeterData = ResultCode.Failed.getCode();
                        }
                    } else {
                        codeSetEcuCMeterData = ResultCode.EcuIdError.getCode();
                    }
                } else {
                    codeSetEcuCMeterData = ResultCode.ParamError.getCode();
                }

                callbackMap.put("code", codeSetEcuCMeterData);

                try {
                    Thread.sleep(200);
                    callback.onResult(JsonParser.toJson(callbackMap));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }).start();
    }

    /**
     * Reads the third-party meter configuration (meter command 05) the way fetchMeterInfo reads
     * the R-meter.
     */
    public static void getEcuRThirdMeterConfigData(String requestParams, ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> callbackMap = new HashMap<>();

                String codeGetThirdMeterConfig = ResultCode.Timeout.getCode();
                Map<String, Object> data = new HashMap<>();
                Map<String, Object> commandMap = new HashMap<>();

                List<Map<String, Object>> paramsMaps = ValueUtils.parseMapList(requestParams);

                if (paramsMaps != null && !paramsMaps.isEmpty()) {
                    if (BaseApplication.getInstance().getCurrentDeviceId().equalsIgnoreCase(String.valueOf(paramsMaps.get(0).get("ecuid")))) {
                        // The empty commandMap means meter command 05 is sent without parameters.
                        Map<String, Object> meterMap = new EcuApi().sendMeterCommand("05", commandMap);
                        if (meterMap != null && !meterMap.isEmpty()) {
                            if ("00".equalsIgnoreCase(String.valueOf(meterMap.get("answer")))) {
                                codeGetThirdMeterConfig = ResultCode.Success.getCode();
                                List<Map<String, Object>> maps = ValueUtils.parseMapList(String.valueOf(meterMap.get("meterInfo")));
                                // An empty meterInfo list still counts as Success, with data
                                // replaced by null.
                                if (maps.size() != 0) {
                                    data = maps.get(0);
                                } else {
                                    data = null;
                                }
                            } else if ("01".equalsIgnoreCase(String.valueOf(meterMap.get("answer")))) {
                                codeGetThirdMeterConfig = ResultCode.EcuIdError.getCode();
                            } else {
                                codeGetThirdMeterConfig = ResultCode.Failed.getCode();
                            }
                        } else {
                            codeGetThirdMeterConfig = ResultCode.Failed.getCode();
                        }
                    } else {
                        codeGetThirdMeterConfig = ResultCode.EcuIdError.getCode();
                    }
                } else {
                    codeGetThirdMeterConfig = ResultCode.ParamError.getCode();
                }

                callbackMap.put("code", codeGetThirdMeterConfig);
                callbackMap.put("data", data);

                try {
                    Thread.sleep(200);
                    callback.onResult(JsonParser.toJson(callbackMap));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }).start();
    }

    /**
     * ModBus settings are JSON command 58. The AP form (standalone ECU) reads them as a JSON
     * command, like fetchCommand57Data.
     */
    public static void getModBusAp(String requestParams, ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> callbackMap = new HashMap<>();

                String codeGetModBusAp = ResultCode.Timeout.getCode();
                Map<String, Object> data = new HashMap<>();
                List<Map<String, Object>> ecuResponse = new ArrayList<>();

                List<Map<String, Object>> paramsMaps = ValueUtils.parseMapList(requestParams);

                if (paramsMaps != null && !paramsMaps.isEmpty()) {
                    if (BaseApplication.getInstance().getCurrentDeviceId().equalsIgnoreCase(String.valueOf(paramsMaps.get(0).get("ecuid")))) {
                        // The ECUID member is the caller's ecuid text, inserted into the JSON
                        // literal.
                        String datajson = "{\"APS\":\"ASK\",\"VERSION\":\"1.1\",\"ECUID\":\"" + paramsMaps.get(0).get("ecuid") + "\",\"Command_Id\":\"58\"}";
                        ecuResponse = new EcuApi().queryJsonCommand(datajson);
                        // Only a reply that echoes Command_Id 58 is considered. error 0 returns
                        // the first reply map as data, error 2 gives EcuIdError, and anything else
                        // gives Failed.
                        if (ecuResponse != null && !ecuResponse.isEmpty() && "58".equals(String.valueOf(ecuResponse.get(0).get("Command_Id")))) {
                            if ("0".equals(String.valueOf(ecuResponse.get(0).get("error")))) {
                                codeGetModBusAp = ResultCode.Success.getCode();
                                data = ecuResponse.get(0);
                            } else if ("2".equals(String.valueOf(ecuResponse.get(0).get("error")))) {
                                codeGetModBusAp = ResultCode.EcuIdError.getCode();
                            } else {
                                codeGetModBusAp = ResultCode.Failed.getCode();
                            }
                        } else {
                            codeGetModBusAp = ResultCode.Failed.getCode();
                        }
                    } else {
                        codeGetModBusAp = ResultCode.EcuIdError.getCode();
                    }
                } else {
                    codeGetModBusAp = ResultCode.ParamError.getCode();
                }

                callbackMap.put("code", codeGetModBusAp);
                callbackMap.put("data", data);

                try {
                    Thread.sleep(200);
                    callback.onResult(JsonParser.toJson(callbackMap));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }).start();
    }

    /**
     * The other ECU form (type 6) reads the ModBus settings as setting command 58, Command 2,
     * like fetchEcuCommandStatus.
     */
    public static void getModBus(String requestParams, ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> callbackMap = new HashMap<>();

                String codeGetModBus = ResultCode.Timeout.getCode();
                Map<String, Object> data = new HashMap<>();
                List<Map<String, Object>> ecuResponse = new ArrayList<>();

                List<Map<String, Object>> paramsMaps = ValueUtils.parseMapList(requestParams);

                if (paramsMaps != null && !paramsMaps.isEmpty()) {
                    if (BaseApplication.getInstance().getCurrentDeviceId().equalsIgnoreCase(String.valueOf(paramsMaps.get(0).get("ecuid")))) {
                        // The command map is built from fixed values and the connected device's
                        // id. The request supplies nothing beyond the ecuid used in the check.
                        Map<String, Object> commandMap = new HashMap<>();
                        commandMap.put("APS", "ASK");
                        commandMap.put("VERSION", "1.1");
                        commandMap.put("Command_Id", "58");
                        commandMap.put("Command", "2");
                        commandMap.put("ECUID", BaseApplication.getInstance().getCurrentDeviceId());
                        ecuResponse = new EcuApi().sendSettingCommand(commandMap);

                        // A null or empty reply sets no code, so Timeout is returned; getModBusAp
                        // reports Failed in the same case.
                        if (ecuResponse != null && !ecuResponse.isEmpty()) {
                            if ("0".equals(String.valueOf(ecuResponse.get(0).get("error")))) {
                                // Success needs error 0 and an echoed Command of "2". The whole
                                // first reply map then becomes data.
                                if ("2".equals(String.valueOf(ecuResponse.get(0).get("Command")))) {
                                    codeGetModBus = ResultCode.Success.getCode();
                                    data = ecuResponse.get(0);
                                } else {
                                    codeGetModBus = ResultCode.Failed.getCode();
                                }
                            } else if ("2".equals(String.valueOf(ecuResponse.get(0).get("error")))) {
                                codeGetModBus = ResultCode.EcuIdError.getCode();
                            } else {
                                codeGetModBus = ResultCode.Failed.getCode();
                            }
                        }
                    } else {
                        codeGetModBus = ResultCode.EcuIdError.getCode();
                    }
                } else {
                    codeGetModBus = ResultCode.ParamError.getCode();
                }

                callbackMap.put("code", codeGetModBus);
                callbackMap.put("data", data);

                try {
                    Thread.sleep(200);
                    callback.onResult(JsonParser.toJson(callbackMap));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }).start();
    }

    /**
     * Switches ModBus off (enable "0") with JSON command 58, like setCommand57.
     */
    public static void closeModBusAp(String requestParams, ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> callbackMap = new HashMap<>();

                String codeCloseModBusAp = ResultCode.Timeout.getCode();
                List<Map<String, Object>> ecuResponse = new ArrayList<>();

                List<Map<String, Object>> paramsMaps = ValueUtils.parseMapList(requestParams);

                if (paramsMaps != null && !paramsMaps.isEmpty()) {
                    if (BaseApplication.getInstance().getCurrentDeviceId().equalsIgnoreCase(String.valueOf(paramsMaps.get(0).get("ecuid")))) {
                        // enable "0" is the only setting sent; no other ModBus field is included.
                        String datajson = "{\"APS\":\"ASK\",\"VERSION\":\"1.1\",\"ECUID\":\"" + paramsMaps.get(0).get("ecuid") + "\",\"Command_Id\":\"58\",\"enable\":\"0\"}";
                        ecuResponse = new EcuApi().sendJsonCommand(datajson);
                        // The reply must echo Command_Id 58. Only code is returned: the reply map
                        // is checked but not passed on.
                        if (ecuResponse != null && !ecuResponse.isEmpty() && "58".equals(String.valueOf(ecuResponse.get(0).get("Command_Id")))) {
                            if ("0".equals(String.valueOf(ecuResponse.get(0).get("error")))) {
                                codeCloseModBusAp = ResultCode.Success.getCode();
                            } else if ("2".equals(String.valueOf(ecuResponse.get(0).get("error")))) {
                                codeCloseModBusAp = ResultCode.EcuIdError.getCode();
                            } else {
                                codeCloseModBusAp = ResultCode.Failed.getCode();
                            }
                        } else {
                            codeCloseModBusAp = ResultCode.Failed.getCode();
                        }
                    } else {
                        codeCloseModBusAp = ResultCode.EcuIdError.getCode();
                    }
                } else {
                    codeCloseModBusAp = ResultCode.ParamError.getCode();
                }

                callbackMap.put("code", codeCloseModBusAp);

                try {
                    Thread.sleep(200);
                    callback.onResult(JsonParser.toJson(callbackMap));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }).start();
    }

    /**
     * Switches ModBus off (enable "0") with setting command 58, Command 1, like setEcuSetting.
     */
    public static void closeModBus(String requestParams, ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> callbackMap = new HashMap<>();

                String codeCloseModBus = ResultCode.Timeout.getCode();
                List<Map<String, Object>> ecuResponse = new ArrayList<>();

                List<Map<String, Object>> paramsMaps = ValueUtils.parseMapList(requestParams);

                if (paramsMaps != null && !paramsMaps.isEmpty()) {
                    if (BaseApplication.getInstance().getCurrentDeviceId().equalsIgnoreCase(String.valueOf(paramsMaps.get(0).get("ecuid")))) {
                        Map<String, Object> commandMap = new HashMap<>();
                        commandMap.put("APS", "ASK");
                        commandMap.put("VERSION", "1.1");
                        commandMap.put("Command_Id", "58");
                        commandMap.put("Command", "1");
                        commandMap.put("ECUID", BaseApplication.getInstance().getCurrentDeviceId());
                        // Besides the fixed protocol fields and the device id, enable "0" is the
                        // only value in the setting command.
                        commandMap.put("enable", "0");
                        ecuResponse = new EcuApi().sendSettingCommand(commandMap);
                        // A null or empty reply leaves Timeout. error 0 also needs an echoed
                        // Command of "1", error 2 gives EcuIdError, and any other error gives
                        // Failed.
                        if (ecuResponse != null && !ecuResponse.isEmpty()) {
                            if ("0".equals(String.valueOf(ecuResponse.get(0).get("error")))) {
                                if ("1".equals(String.valueOf(ecuResponse.get(0).get("Command")))) {
                                    codeCloseModBus = ResultCode.Success.getCode();
                                } else {
                                    codeCloseModBus = ResultCode.Failed.getCode();
                                }
                            } else if ("2".equals(String.valueOf(ecuResponse.get(0).get("error")))) {
                                codeCloseModBus = ResultCode.EcuIdError.getCode();
                            } else {
                                codeCloseModBus = ResultCode.Failed.getCode();
                            }
                        }
                    } else {
                        codeCloseModBus = ResultCode.EcuIdError.getCode();
                    }
                } else {
                    codeCloseModBus = ResultCode.ParamError.getCode();
                }

                callbackMap.put("code", codeCloseModBus);

                try {
                    Thread.sleep(200);
                    callback.onResult(JsonParser.toJson(callbackMap));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }).start();
    }
}
