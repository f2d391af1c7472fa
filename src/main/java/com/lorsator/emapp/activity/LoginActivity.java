/*
 * Runs the app's entry screen, which has two paths: a cloud sign-in with user name and password,
 * and a local path that reaches a nearby device through its Wi-Fi access point, LAN discovery or
 * Bluetooth, then opens the matching home screen. Network calls finish in NetworkManager
 * callbacks. Device calls run on worker threads that store their result in a shared field
 * (deviceResponse, scannedDevices, meterData) and then post a code from 1001 to 1007 to the
 * handler, whose switch picks the next step. The chosen mode is written to BaseApplication
 * (storage and PV flags, device id, local IP, connection type) before the next screen starts.
 * connectToEcu starts the local path and attemptLogin starts the cloud path.
 */
package com.lorsator.emapp.activity;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import cn.apsystems.ema.R;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.apStorage.Initialization.EcuActivity;
import com.lorsator.emapp.apStorage.MainActivityByStorage;
import com.lorsator.emapp.apStorage.bean.StorageDeviceInfo;
import com.lorsator.emapp.ecuModel.MainActivityByEcu;
import com.lorsator.emapp.po.BaseData;
import com.lorsator.emapp.po.FullMeter;
import com.lorsator.emapp.po.FullUser;
import com.lorsator.emapp.po.Skin;

import app.communication.CommunicationClient;
import app.communication.DeviceResponse;

import app.ble.BleScanner;
import app.ble.EcuBluetoothManager;
import app.ble.ScanResultsConsumer;

import app.ecu.EcuRequestHandler;

import common.CommonParams;
import protocol.ApsProtocol.ApsCommand;

import json.JsonParser;
import language.AppLanguage;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import messaging.SafeHandler;
import com.google.gson.reflect.TypeToken;
import network.NetworkManager;
import network.ResponseCallback;
import http.ResultCode;

import logging.Logger;

import listener.ClickListener;

import util.ApiConstants;
import common.AppUtil;
import common.PermissionHelper;
import common.PreferenceUtil;

import dialog.LoadingDialog;

import resources.ColorUtil;

import pickerbuilder.OptionsPickerBuilder;

import pickerlistener.OnOptionSelectedListener;

import pickerview.OptionsPickerView;

import util.DateUtils;
import helper.DialogBuilder;
import ecu.EcuApi;
import helper.LocalStorage;
import utils.MessageParser;
import util.ValueUtils;

public class LoginActivity extends BaseActivity {

    // UI references.

    private EditText userNameInput;
    /**
     * Login screen plus local device discovery. Its fields are filled in onCreate, and every flow
     * below depends on that, so none of them may run before onCreate.
     */
    private EditText passwordInput;
    private TextView languageText;
    private Button signInButton;
    private Button forgetPasswordButton;
    private LoadingDialog progressDialog;
    /**
     * Last answer from a device query. Each worker thread overwrites it just before posting its
     * message code, and the handler case for that code reads it. Only one query should be in
     * flight at a time.
     */
    private DeviceResponse deviceResponse;
    private BleScanner bluetoothScanner;
    /**
     * Result of the UDP broadcast. It is written on a worker thread and not read anywhere in this
     * class.
     */
    private boolean udpBroadcastSent = false;
    /**
     * Set just before the system Wi-Fi settings screen opens. When onResume sees it, it clears the
     * flag and restarts the device search, so returning from settings searches again exactly once.
     */
    private boolean wifiSettingsPending = false;
    /**
     * Set when the activity starts with needToDo "net". onResume then opens Wi-Fi settings once
     * and clears it.
     */
    private boolean netRequested = false;
    private FullUser fullUser;
    /**
     * Devices offered in the picker. Bluetooth scan results and LAN discovery results are appended
     * to the same list, and connectToEcu empties it before each search.
     */
    private List<StorageDeviceInfo> storageDevices = new ArrayList<>();
    /**
     * Raw LAN discovery results, one map per device with keys deviceId, ip, softVersion, model,
     * storageFunction and pvFunction. The worker replaces the whole list, so the clear in
     * scanLanDevices only empties the previous one.
     */
    private List<Map<String, String>> scannedDevices = new ArrayList<>();
    private LinearLayout loginForm;
    /**
     * True once a Bluetooth scan delivery leaves storageDevices non-empty. Case 1001 uses it to
     * choose between connecting directly and showing the picker.
     */
    private boolean bluetoothFound = false;
    /**
     * Device info from EcuApi, used by case 1006. An empty map there means no device answered.
     */
    private Map<String, Object> meterData = new HashMap<>();
    /**
     * Picker row for the current language. The indexes in updateLanguageLabel follow the overseas
     * list order.
     */
    private int languageIndex;
    /**
     * languageNames and languageCodes are parallel lists: the same index holds a language's label
     * and its locale code.
     */
    private ArrayList<String> languageNames;
    private ArrayList<String> languageCodes;
    /**
     * Refused sign-ins in the last ten minutes. Each refusal adds one and schedules a decrement
     * 600000 ms later, so the five-attempt limit in attemptLogin clears itself over time.
     */
    private int failedLoginCount = 0;
    /**
     * JSON list of registered device ids passed in through the start intent, or "" when there is
     * none. Case 1003 uses it to choose the init dialog, and handleEcuDataResponse matches against
     * it.
     */
    private String registerEcuUid;
    private Context activityContext;

    private final Handler handler = new SafeHandler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            // Every case is posted by a worker or by a callback in this class. Case 1002 returns
            // true. The other cases break out and reach the final return false, as does any code
            // with no case, such as the HTTP codes passed on by onError.
            switch (msg.what) {
                case 1001: {
                    progressDialog.dismiss();
                    // When LAN discovery found nothing and no Bluetooth device has been seen, the
                    // user is asked to join the device's Wi-Fi or search again. If Bluetooth
                    // devices exist, control falls through to the picker.
                    if (scannedDevices == null || scannedDevices.isEmpty()) {
                        if (!bluetoothFound) {
                            showConnectEcuDialog();
                            return true;
                        }
                    } else {
                        List<StorageDeviceInfo> tempList = new ArrayList<>();
                        // Converts each LAN map into a StorageDeviceInfo. Missing function flags
                        // default to "0" before parsing, so a device that leaves them out counts
                        // as neither storage nor PV.
                        for (Map map : scannedDevices) {
                            StorageDeviceInfo deviceObj = new StorageDeviceInfo((String) map.get("deviceId"),
                                    (String) map.get("ip"),
                                    (String) map.get("softVersion"),
                                    (String) map.get("model"),
                                    Integer.parseInt(ValueUtils.toStringOrDefault(map.get("storageFunction"), "0")),
                                    Integer.parseInt(ValueUtils.toStringOrDefault(map.get("pvFunction"), "0")));
                            tempList.add(deviceObj);
                        }
                        Log.d("Login", "Scan Device UDP: " + tempList);
                        // Appends after any Bluetooth entries already in the list and shares the
                        // combined list with BaseApplication.
                        storageDevices.addAll(tempList);
                        BaseApplication.getInstance().setListStorageDeviceInfo(storageDevices);
                        // bluetoothFound is read when this message runs, so it counts only scan
                        // results delivered before LAN discovery returned. With no Bluetooth
                        // device, the first device in the list is connected without asking.
                        if (!bluetoothFound) {
                            connectLanDevice(storageDevices.get(0));
                            return true;
                        }
                    }
                    showStorageDevicePicker();
                    return true;
                }
                // Result of the device login started by checkDeviceStatus. A false result with
                // code "5" only dismisses the spinner. Any other non-true result falls back
                // to loadMeterInfo.
                case 1002: {
                    // A "true" result reads the first data row. With no rows, the flags stay "0"
                    // and ecuid stays "". With a row that lacks EID, ecuid becomes "0". For
                    // example, storageFunction "1" sends the flow to requestInitializationInfo,
                    // while "0" sends it to navigateAfterLogin.
                    deviceResponse.setContext(BaseApplication.getContext());
                    Map<String, Object> resultMap = deviceResponse.buildResult(false);
                    if ("false".equals(String.valueOf(resultMap.get("result")))) {
                        if ("5".equals(String.valueOf(resultMap.get("code")))) {
                            progressDialog.dismiss();
                            return true;
                        }
                    }
                    if ("true".equals(String.valueOf(resultMap.get("result")))) {
                        String storageFunction = "0";
                        String pvFunction = "0";
                        String ecuid = "";
                        List<Map<String, Object>> dataList = deviceResponse.getDataList();
                        if (dataList != null && dataList.size() > 0) {
                            storageFunction = ValueUtils.toStringOrDefault(dataList.get(0).get("storageFunction"), "0");
                            pvFunction = ValueUtils.toStringOrDefault(dataList.get(0).get("pvFunction"), "0");
                            ecuid = ValueUtils.toStringOrDefault(dataList.get(0).get("EID"), "0");
                        }
                        BaseApplication.getInstance().setStorageFlag(Integer.parseInt(storageFunction));
                        BaseApplication.getInstance().setPvFlag(Integer.parseInt(pvFunction));
                        BaseApplication.getInstance().setCurrentDeviceId(ecuid);
                        BaseApplication.getInstance().setConnectToEcuType("AP");
                        // An exact string compare, so any value other than "0" counts as a storage
                        // device.
                        if (storageFunction.equals("0")) {
                            navigateAfterLogin();
                        } else {
                            requestInitializationInfo();
                        }
                    } else {
                        // When the device login fails, the flow tries EcuApi next, and its result
                        // returns as 1006.
                        loadMeterInfo();
                    }
                    return true;
                }
                case 1003: {
                    // An empty registerEcuUid means the app was not started with a registration
                    // list, so the plain init dialog leads to EcuActivity. Otherwise the
                    // registration check runs first.
                    if (registerEcuUid == null || "".equals(registerEcuUid)) {
                        showInitNormalDialog();
                    } else {
                        showInitEcuDialog();
                    }
                    break;
                }
                case 1004: {
                    showConnectEcuDialog();
                    break;
                }
                // Result of the device login made after a Bluetooth connection. The Bluetooth flag
                // is cleared first and set back only on success, so a failed or code "5" answer
                // leaves it false.
                case 1005: {
                    progressDialog.dismiss();
                    BaseApplication.getInstance().setBluFiFlag(false);
                    deviceResponse.setContext(BaseApplication.getContext());
                    Map<String, Object> resultMap = deviceResponse.buildResult(false);
                    if ("false".equals(String.valueOf(resultMap.get("result")))) {
                        if ("5".equals(String.valueOf(resultMap.get("code")))) {
                            break;
                        }
                    }
                    if ("true".equals(String.valueOf(resultMap.get("result")))) {
                        // A Bluetooth device is always treated as storage-only (storage 1, PV 0).
                        // Its IP and id come from the first data row, which this branch assumes is
                        // present.
                        List<Map<String, Object>> dataList = deviceResponse.getDataList();
                        BaseApplication.getInstance().setStorageFlag(1);
                        BaseApplication.getInstance().setPvFlag(0);
                        BaseApplication.getInstance().setBluFiFlag(true);
                        BaseApplication.getInstance().setConnectToEcuType("BltConnected");
                        BaseApplication.getInstance().setLocalIp(String.valueOf(dataList.get(0).get("dcmIP")));
                        BaseApplication.getInstance().setCurrentDeviceId(String.valueOf(dataList.get(0).get("deviceId")));
                        requestInitializationInfo();
                    } else {
                        Toast.makeText(LoginActivity.this, getResources().getString(R.string.failed_to_request), Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case 1006: {
                    progressDialog.dismiss();
                    // Any device data means a PV device reached through its access point. An empty
                    // map means no device answered, and the dialog's OK button only closes it.
                    if (!meterData.isEmpty()) {
                        BaseApplication.getInstance().setStorageFlag(0);
                        BaseApplication.getInstance().setPvFlag(1);
                        BaseApplication.getInstance().setConnectToEcuType("AP");
                        navigateAfterLogin();
                    } else {
                        new DialogBuilder(LoginActivity.this).setMessage(MessageParser.getString(R.string.ecu_connect_not_wlan)).setCancelable(false).setPositiveButton(MessageParser.getString(R.string.ok), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        }).build().show();
                    }
                    break;
                }
                case 1007:
                    progressDialog.dismiss();
                    // Answer to the initializationInfo query. A failed query, a missing status and
                    // status "2" all open MainActivityByEcu. Any other status keeps the user here
                    // with a notice. For example, status "2" opens the home screen and status "1"
                    // shows the dialog.
                    Map<String, Object> resultMap = deviceResponse.buildResult(false);
                    if (!"true".equals(String.valueOf(resultMap.get("result")))) {
                        Intent intent = new Intent(LoginActivity.this, MainActivityByEcu.class);
                        startActivity(intent);
                        finish();
                    } else {
                        String initStatus = (String) deviceResponse.getDataMap().get("status");
                        if (!TextUtils.isEmpty(initStatus)) {
                            if (initStatus.equals("2")) {
                                Intent intent = new Intent(LoginActivity.this, MainActivityByEcu.class);
                                startActivity(intent);
                                finish();
                            } else {
                                new DialogBuilder(LoginActivity.this).setTitle(R.string.note).setTitleColor(R.color.dataText_ecu, false)
                                        .setMessage(MessageParser.getString(R.string.device_without_initializationInfo)).setMessageColor(R.color.dataTag_ecu, false)
                                        .setCancelable(false).setPositiveButton(MessageParser.getString(R.string.ok), LoginActivity::doNothing).build().show();
                            }
                        } else {
                            Intent intent = new Intent(LoginActivity.this, MainActivityByEcu.class);
                            startActivity(intent);
                            finish();
                        }
                    }
                    break;
            }//switch
            return false;
        }
    });

    /**
     * No-op click target, used where a dialog requires a listener.
     */
    private static void doNothing(View v) {

    }

    /**
     * Shared click handler for the screen's views. Only the two clear actions fall through to the
     * event log. Every other case returns first.
     */
    private ClickListener clickListener = new ClickListener() {
        @Override
        protected void onSingleClick(View v) {
            String log = "";
            switch (v.getId()) {
                case R.id.register: {
                    openRegisterChooser();
                    return;
                }
                // Empties the password field. In onCreate this view is given the visibility toggle
                // as its listener instead.
                case R.id.login_clear_pwd: {
                    passwordInput.setText(null);
                    log = "Login clear-pwd";
                    break;
                }
                case R.id.email_sign_in_button: {
                    attemptLogin();
                    return;
                }
                case R.id.login_clear_user_name: {
                    userNameInput.setText(null);
                    log = "Login clear-user";
                    break;
                }
                case R.id.demo: {
                    openDemoChooser();
                    return;
                }
                case R.id.switchLanguage: {
                    showLanguagePicker();
                    return;
                }
                // Clears the Bluetooth flag so a new local search does not inherit a previous
                // Bluetooth session.
                case R.id.iv_ecu_model: {
                    BaseApplication.getInstance().setBluFiFlag(false);
                    connectToEcu();
                    return;
                }
                default:
                    return;
            }
            Logger.logEvent(log);
        }
    };

    private void openDemoChooser() {
        // Removes any meter stored by an earlier sign-in before the demo starts.
        PreferenceUtil.remove("meter");
        Intent intent = new Intent(LoginActivity.this, DemoChooseActivity.class);
        startActivity(intent);
    }

    private void openRegisterChooser() {
        Intent intent = new Intent(LoginActivity.this, RegisterChooseActivity.class);
        startActivity(intent);
    }

    private void showConnectEcuDialog() {
        if (!isFinishing()) {
            // Asks the user to join the device's Wi-Fi or search again. The isFinishing check
            // keeps it from being shown on an activity that is closing.
            new DialogBuilder(this, "CONNECTECU").setCancelable(false).setMessage((MessageParser.getString(R.string.ess_not_connect_device, "")))
                    .setPositiveButton((MessageParser.getString(R.string.ess_connect_device, "")), LoginActivity.this::openWifiSettings)
                    .setNegativeButton(MessageParser.getString(R.string.ess_search_again, ""), LoginActivity.this::retryEcuSearch)
                    .setCloseListener(LoginActivity::doNothing).build().show();
        }
    }

    private void openWifiSettings(View v) {
        // Must be set before leaving, because onResume uses it on return to run the device search
        // again.
        wifiSettingsPending = true;
        startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 0);
    }

    private void retryEcuSearch(View v) {
        connectToEcu();
    }

    private void attemptLogin() {
        // The limit applies only to the domestic build. Five refusals within ten minutes block
        // sign-in until the oldest one expires.
        if (!ApiConstants.isOverseas && failedLoginCount >= 5) {
            Toast.makeText(this, getResources().getString(R.string.too_many_failures), Toast.LENGTH_SHORT).show();
            return;
        }
        if ("".equals(userNameInput.getText().toString())) {
            Toast.makeText(this, getResources().getString(R.string.login_toast_username), Toast.LENGTH_SHORT).show();
            return;
        }
        if ("".equals(passwordInput.getText().toString())) {
            Toast.makeText(this, getResources().getString(R.string.login_toast_pwd), Toast.LENGTH_SHORT).show();
            return;
        }

        // The button stays unclickable until hideProgress runs, which blocks double submission.
        // Every callback path must therefore end in hideProgressDialog or leave the screen.
        progressDialog.show();
        signInButton.setClickable(false);
        Logger.logEvent(ApiConstants.clickEventName);

        Map<String, Object> params = new HashMap();
        params.put("username", userNameInput.getText().toString());
        params.put("password", passwordInput.getText().toString());
        params.put("type", "0");

        // The response is read as BaseData wrapping FullUser. Its code decides success, and
        // data.flag selects the outcome.
        NetworkManager.getInstance().request(this, ApiConstants.LOGIN_URL, params, new ResponseCallback<BaseData<FullUser>>() {
            @Override
            public Type getType() {
                return new TypeToken<BaseData<FullUser>>() {
                }.getType();
            }

            @Override
            public void onNoNetwork(String error, int code) {
                if (!ApiConstants.isOverseas) {
                    handler.sendEmptyMessage(300);
                }
                hideProgressDialog();
            }

            @Override
            public void onError(String error, int code) {
                // The error code is posted to the handler unchanged, so an HTTP-style code reaches
                // the switch as msg.what.
                LoginActivity.this.handler.sendEmptyMessage(code);
                hideProgressDialog();
            }

            @Override
            public void onSuccess(BaseData<FullUser> responseData) {
                if (ResultCode.isSuccess(responseData.getCode())) {
                    final int flag = responseData.getData().getFlag();
                    // flag 1 means the credentials were accepted, but only a user whose grade is
                    // "0" may continue. Any other grade gets the incorrect-login message without
                    // counting as a failure.
                    if (flag == 1) {
                        fullUser = responseData.getData();
                        fullUser.getUser().setPassword(passwordInput.getText().toString());
                        // Stores the user name as soon as the credentials are accepted, so
                        // onCreate can fill it in next time.
                        LocalStorage.write("userName", userNameInput.getText().toString(), "userLoginInfoByEcu");
                        if ("0".equals(fullUser.getUser().getUserGrade())) {
                            BaseApplication.setUser(fullUser);
                            handleLoginSuccess();
                            return;
                        } else {
                            handler.post(() -> Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_incorrect), Toast.LENGTH_SHORT).show());
                            hideProgressDialog();
                            return;
                        }
                    } else if (flag == 5) {
                        hideProgressDialog();
                        BaseApplication.setUser(null);
                        BaseApplication.getInstance()
                                .showTipsDialog(LoginActivity.this, responseData.getData().getAreaErrorTips(), () -> {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    String marketUrl;
                                    // areaCode "com" targets the store app package directly. Any
                                    // other area opens a web download page. application "0" picks
                                    // the user app rather than the installer app.
                                    if ("com".equalsIgnoreCase(responseData.getData().getAreaCode())) {
                                        intent.setPackage("com.android.vending");
                                        marketUrl = "0".equalsIgnoreCase(responseData.getData().getApplication()) ? "market://details?id=com.example.userapp" : "market://details?id=com.example.installerapp";
                                    } else {
                                        marketUrl = "0".equalsIgnoreCase(responseData.getData().getApplication()) ? "https://www.vendor.example/pages/appdownload/app.jsp" : "https://www.vendor.example/pages/appdownload/manager.jsp";
                                    }
                                    intent.setData(Uri.parse(marketUrl));
                                    try {
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        Toast.makeText(LoginActivity.this, getResources().getString(R.string.failed_to_download), Toast.LENGTH_SHORT).show();
                                    }
                                }, null);
                    } else if (flag == 4) {
                        handler.post(() -> Toast.makeText(LoginActivity.this, getResources().getString(R.string.your_account_has_been_disabled_please_contact_your_administrator), Toast.LENGTH_SHORT).show());
                        hideProgressDialog();
                    } else if (flag == 6) {
                        hideProgressDialog();
                        handler.post(() -> Toast.makeText(LoginActivity.this, responseData.getData().getTips(), Toast.LENGTH_SHORT).show());
                    } else {
                        hideProgressDialog();
                        handler.post(() -> Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_incorrect), Toast.LENGTH_SHORT).show());
                    }
                    // This runs for every flag except 1, whose branches return early, so only a
                    // refused login counts toward the five-attempt limit.
                    incrementFailureCount();
                } else {
                    // A failed response code hides the spinner but does not count toward the
                    // limit.
                    hideProgressDialog();
                }
            }

        });
    }

    /**
     * Puts one LAN device into BaseApplication as the current target, then asks it for
     * initialization info, which returns as 1007.
     */
    private void connectLanDevice(StorageDeviceInfo storageDeviceInfo) {
        BaseApplication.getInstance().setStorageFlag(storageDeviceInfo.getStorageFunction());
        BaseApplication.getInstance().setPvFlag(storageDeviceInfo.getPvFunction());
        BaseApplication.getInstance().setCurrentDeviceId(storageDeviceInfo.getEcuDevId());
        BaseApplication.getInstance().setConnectToEcuType("LAN");
        BaseApplication.getInstance().setLocalIp(storageDeviceInfo.getIp());
        requestInitializationInfo();
    }

    private void requestInitializationInfo() {
        progressDialog.show();
        // A random UUID with its hyphens removed, giving a 32-character message id.
        String messageID = String.valueOf(UUID.randomUUID()).replace("-", "");
        Map params = new HashMap();
        // Base parameters come first, so the keys set below replace any base entry with the same
        // name.
        params.putAll(CommonParams.getBaseParams());
        params.put("ecuid", BaseApplication.getInstance().getCurrentDeviceId());
        params.put("sendtime", DateUtils.getCurrentTime("yyyyMMddHHmmss"));
        params.put("messagetype", "get");
        params.put("datatype", "initializationInfo");
        params.put("messageid", messageID);

        // Message data (T, V, EID), sent both as its own argument and inside params as messagedata.
        Map messagedata = new HashMap();
        messagedata.put("T", "APS");
        messagedata.put("V", "1");
        messagedata.put("EID", BaseApplication.getInstance().getCurrentDeviceId());

        params.put("messagetype", "get");
        params.put("datatype", "initializationInfo");
        params.put("messagedata", messagedata);

        // The query blocks, so it runs on its own thread, and sendInitRequest posts 1007 when it
        // finishes.
        new Thread(() -> sendInitRequest(messagedata, params)).start();
    }

    private void initLanguageOptions() {
        // Builds the lists fresh each time. The domestic build gets only zh_CN and zh_TW, at
        // indexes 0 and 1. The overseas build puts en_US first and then eleven more languages,
        // twelve in all.
        this.languageNames = new ArrayList<>();
        this.languageCodes = new ArrayList<>();
        if (ApiConstants.isOverseas) {
            this.languageNames.add(getResources().getString(R.string.language_english));
            this.languageCodes.add("en_US");
        }
        this.languageNames.add(getResources().getString(R.string.language_china));
        this.languageCodes.add("zh_CN");
        this.languageNames.add(getResources().getString(R.string.language_traditional_Chinese));
        this.languageCodes.add("zh_TW");
        if (ApiConstants.isOverseas) {
            this.languageNames.add(getResources().getString(R.string.language_spanish));
            this.languageCodes.add("es_ES");
            this.languageNames.add(getResources().getString(R.string.language_french));
            this.languageCodes.add("fr_FR");
            this.languageNames.add(getResources().getString(R.string.language_Portugal));
            this.languageCodes.add("pt_BR");
            this.languageNames.add(getResources().getString(R.string.language_polski));
            this.languageCodes.add("pl");
            this.languageNames.add(getResources().getString(R.string.language_german));
            this.languageCodes.add("de");
            this.languageNames.add(AppLanguage.DUTCH.label);
            this.languageCodes.add(AppLanguage.DUTCH.code);
            this.languageNames.add(AppLanguage.CROATIAN.label);
            this.languageCodes.add(AppLanguage.CROATIAN.code);
            this.languageNames.add(AppLanguage.THAI.label);
            this.languageCodes.add(AppLanguage.THAI.code);
            this.languageNames.add(AppLanguage.NORWEGIAN.label);
            this.languageCodes.add(AppLanguage.NORWEGIAN.code);
        }
    }

    private void showLanguagePicker() {
        // The picker reports the selected row as options1, which indexes both parallel lists.
        OptionsPickerView picker = new OptionsPickerBuilder(this, (options1, option2, options3, v) -> {
            changeLanguage(languageCodes.get(options1));
            languageText.setText(languageNames.get(options1));
            languageIndex = options1;
        }).setSubmitText(MessageParser.getString(R.string.ok, "")).setCancelText(MessageParser.getString(R.string.cancel, "")).setSubmitColor(ColorUtil.getColor(BaseApplication.getContext(), R.color.dataTag)).setCancelColor(ColorUtil.getColor(BaseApplication.getContext(), R.color.card_bg)).setBgColor(ColorUtil.getColor(BaseApplication.getContext(), R.color.card_bg)).setTextColorCenter(ColorUtil.getColor(BaseApplication.getContext(), R.color.itemText)).setDividerColor(ColorUtil.getColor(BaseApplication.getContext(), R.color.dataTag)).setContentTextSize(18).setCyclic(true).setSelectOptions(languageIndex).build();
        picker.setPicker(this.languageNames);
        picker.show();
    }

    /**
     * Applies the locale, saves it, then restarts this activity so the layout reloads in the new
     * language.
     */
    private void changeLanguage(String lang) {
        AppUtil.applyLanguage(lang, activityContext);
        PreferenceUtil.putString("language", lang);
        restartActivity();
    }

    private void updateLanguageLabel(String lang) {
        // The fixed indexes match the overseas list, where en_US is 0 and zh_CN is 1. An unknown
        // code shows the build's default language at index 0.
        switch (lang) {
            case "zh_CN":
                languageText.setText(getResources().getString(R.string.language_china));
                languageIndex = 1;
                break;
            case "zh_TW":
                languageText.setText(getResources().getString(R.string.language_traditional_Chinese));
                languageIndex = 2;
                break;
            case "es_ES":
                languageText.setText(getResources().getString(R.string.language_spanish));
                languageIndex = 3;
                break;
            case "fr_FR":
                languageText.setText(getResources().getString(R.string.language_french));
                languageIndex = 4;
                break;
            case "pt_BR":
                languageText.setText(getResources().getString(R.string.language_Portugal));
                languageIndex = 5;
                break;
            case "pl":
                languageText.setText(getResources().getString(R.string.language_polski));
                languageIndex = 6;
                break;
            case "de":
                languageText.setText(getResources().getString(R.string.language_german));
                languageIndex = 7;
                break;
            case "nl_rNL":
                languageText.setText(AppLanguage.DUTCH.label);
                languageIndex = 8;
                break;
            case "hr_HR":
                languageText.setText(AppLanguage.CROATIAN.label);
                languageIndex = 9;
                break;
            case "th_TH":
                languageText.setText(AppLanguage.THAI.label);
                languageIndex = 10;
                break;
            case "no_NO":
                languageText.setText(AppLanguage.NORWEGIAN.label);
                languageIndex = 11;
                break;
            default:
                if (ApiConstants.isOverseas) {
                    languageText.setText(getResources().getString(R.string.language_english));
                } else {
                    languageText.setText(getResources().getString(R.string.language_china));
                }
                languageIndex = 0;
                break;
        }
        // The domestic list has only two entries, so its index is looked up again. For example,
        // zh_TW gives 1, and a code not in the list gives -1, which is raised to 0.
        if (!ApiConstants.isOverseas) {
            languageIndex = Math.max(languageCodes.indexOf(lang), 0);
        }
    }

    /**
     * PV-only devices (pv 1, storage not 1) fetch the ECU list first and decide in
     * onEcuInfoResponse. Everything else goes straight to MainActivityByEcu.
     */
    private void navigateAfterLogin() {
        if (1 == BaseApplication.getInstance().getPvFlag() && 1 != BaseApplication.getInstance().getStorageFlag()) {
            // The spinner stays up on this branch, and onEcuInfoResponse dismisses it.
            EcuRequestHandler.fetchEcuInfo(this::onEcuInfoResponse);
        } else {
            progressDialog.dismiss();
            Intent intent = new Intent(LoginActivity.this, MainActivityByEcu.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Runs on a worker thread. deviceResponse is assigned before the message is sent, so case 1007
     * reads this query's result.
     */
    private void sendInitRequest(Map messagedata, Map params) {
        // The message is taken from the handler before the blocking query starts, then filled and
        // sent afterwards.
        Message msg = handler.obtainMessage();
        deviceResponse = new CommunicationClient().sendQuery(messagedata, params, ApsCommand.GetInitializationInfo);
        msg.what = 1007;
        handler.sendMessage(msg);
    }

    /**
     * Sends a message built earlier. onCreate uses it to post code 1004 after a delay.
     */
    private void sendDelayedMessage(Message msg) {
        handler.sendMessage(msg);
    }

    /**
     * Runs on a worker thread. After 10 s it closes the spinner, unless the Bluetooth listener has
     * already reported and set dialogCancelled.
     */
    private void dismissProgressAfterTimeout() {
        try {
            Thread.sleep(10000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (progressDialog != null && !dialogCancelled) {
            progressDialog.dismiss();
        }
    }

    /**
     * The worker stores the login result in deviceResponse before posting 1002, which reads it.
     */
    private void checkDeviceStatus() {
        // These params are built but not passed to loginDevice.
        Map params = new HashMap();
        params.putAll(CommonParams.getBaseParams());
        // The message is obtained on the calling thread when the Runnable is created. The worker
        // fills in its code after the blocking login.
        new Thread(new Runnable() {
            Message msg = handler.obtainMessage();

            public void run() {
                CommunicationClient client = new CommunicationClient();
                deviceResponse = client.loginDevice();
                msg.what = 1002;
                handler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Connects to a Bluetooth device chosen in the picker, logs in over it, and hands the result
     * to case 1005.
     */
    private void connectBluetoothEcu(final StorageDeviceInfo storageDevice) {
        // Reset before connecting so the 10 s timeout can tell whether a result has arrived.
        dialogCancelled = false;

        // The listener is registered before connect so the result of this attempt reaches it. Only
        // msgWhat 9000 with result "success" continues. Any other report closes the spinner and
        // clears the Bluetooth flag.
        EcuBluetoothManager.setConnectResultListener(new EcuBluetoothManager.Listener() {
            public void onMessage(Map<String, Object> result) {
                dialogCancelled = true;
                int msgWhat = Integer.parseInt(ValueUtils.toStringOrDefault(result.get("msgWhat"), "0"));
                if (9000 == msgWhat && "success".equalsIgnoreCase(String.valueOf(result.get("result")))) {
                    BaseApplication.getInstance().setBluFiFlag(true);
                    BaseApplication.getInstance().setCurrentDeviceId(storageDevice.getEcuDevId());
                    new Thread(new Runnable() {
                        Message msg = handler.obtainMessage();

                        public void run() {
                            deviceResponse = new DeviceResponse();
                            CommunicationClient client = new CommunicationClient();
                            deviceResponse = client.loginDevice();
                            msg.what = 1005;
                            handler.sendMessage(msg);
                        }
                    }).start();
                } else {
                    progressDialog.dismiss();
                    BaseApplication.getInstance().setBluFiFlag(false);
                }
            }
        });

        EcuBluetoothManager.setDevice(storageDevice.getBluetoothDevice());
        EcuBluetoothManager.connect(this);
        // Starts the fallback timeout last, after the connection attempt is under way.
        new Thread(() -> dismissProgressAfterTimeout()).start();
    }

    private void startBluetoothScan() {
        bluetoothScanner = new BleScanner();
        bluetoothScanner.startScan(this, new ScanResultsConsumer<List<ScanResult>>() {
            @Override
            public void accept(List<ScanResult> scanResults) {
                // An empty or null delivery changes nothing, including bluetoothFound.
                if (scanResults != null && !scanResults.isEmpty()) {

                    List<StorageDeviceInfo> tempList = new ArrayList<>();

                    for (ScanResult result : scanResults) {
                        BluetoothDevice device = result.getDevice();
                        String deviceSn = "";
                        String name = device.getName();
                        // The serial number is the segment after the first "_" in the advertised
                        // name. For example, "X_1234_5" gives "1234". Names without "_", and
                        // unnamed devices, are skipped.
                        if (name != null && name.split("_").length > 1) {
                            deviceSn = name.split("_")[1];
                        }
                        if (!TextUtils.isEmpty(deviceSn)) {
                            StorageDeviceInfo deviceObj = new StorageDeviceInfo(deviceSn, device,
                                    name,
                                    String.valueOf(device.getAddress()),
                                    result.getRssi(), true, 1, 0);
                            tempList.add(deviceObj);
                        }
                    }
                    Log.d("Login", "Scan Device BlueTooth: " + tempList);
                    // Appends to the shared list, so the same device can appear twice if it is
                    // delivered more than once.
                    storageDevices.addAll(tempList);
                    // Checks the combined list, so LAN entries already present also set the flag.
                    if (!storageDevices.isEmpty()) {
                        bluetoothFound = true;
                    } else {
                        bluetoothFound = false;
                    }
                }
            }
        });
    }

    private void scanLanDevices() {
        // Starts the LAN search. Its result replaces scannedDevices and is handled by case 1001.
        scannedDevices.clear();
        new Thread(new Runnable() {
            Message msg = handler.obtainMessage();

            public void run() {
                CommunicationClient client = new CommunicationClient();
                scannedDevices = client.discoverDevices();
                msg.what = 1001;
                handler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Sends one broadcast in the background. Nothing here waits for it, and any replies are left
     * to the discovery scan.
     */
    private void sendUdpDiscovery() {
        new Thread(new Runnable() {
            Message msg = handler.obtainMessage();

            public void run() {
                CommunicationClient client = new CommunicationClient();
                // Sends the discovery payload to the limited broadcast address.
                udpBroadcastSent = client.sendUdpBroadcast("{\"T\":\"APS\",\"V\":\"1\",\"C\":\"A0\"}", "255.255.255.255");
            }
        }).start();
    }

    private void loadMeterInfo() {
        // Cleared before the worker starts, so a stale map cannot be mistaken for a new answer.
        if (meterData == null) {
            meterData = new HashMap<>();
        } else {
            meterData.clear();
        }
        new Thread(new Runnable() {
            Message msg = new Message();

            public void run() {
                EcuApi api = new EcuApi();
                // Replaces the map with the API result, which case 1006 then reads.
                meterData = api.getEcuInfo();
                msg.what = 1006;
                handler.sendMessage(msg);
            }
        }).start();
    }

    private void showStorageDevicePicker() {
        // The picker shows device ids only, so the selection is matched back to a device by id,
        // and the first match wins.
        final List<String> deviceIds = new ArrayList<>();
        for (StorageDeviceInfo device : storageDevices) {
            deviceIds.add(device.getEcuDevId());
        }
        OptionsPickerView picker = new OptionsPickerBuilder(this, new OnOptionSelectedListener() {
            @Override
            public void onOptionSelected(int options1, int options2, int options3, View v) {
                if (deviceIds != null && !deviceIds.isEmpty()) {
                    String deviceId = deviceIds.get(options1);
                    for (StorageDeviceInfo device : storageDevices) {
                        if (deviceId.equals(String.valueOf(device.getEcuDevId()))) {
                            // Bluetooth entries connect over Bluetooth. LAN entries are set as the
                            // current target and asked for initialization info.
                            if (device.getBltFunction()) {
                                progressDialog.show();
                                connectBluetoothEcu(device);
                            } else {
                                BaseApplication.getInstance().setSystemId(String.valueOf(device.getSystemId()));
                                BaseApplication.getInstance().setCurrentDeviceId(String.valueOf(device.getEcuDevId()));
                                BaseApplication.getInstance().setStorageFlag(device.getStorageFunction());
                                BaseApplication.getInstance().setPvFlag(device.getPvFunction());
                                BaseApplication.getInstance().setLocalIp(device.getIp());
                                connectLanDevice(device);
                            }
                            return;
                        }
                    }
                }
            }
        }).setSubmitText(getResources().getString(R.string.ok)).setCancelText(getResources().getString(R.string.cancel)).
                setSubmitColor(ColorUtil.getColor(this, R.color.dataTag)).setCancelColor(ColorUtil.getColor(this, R.color.card_bg)).setBgColor(ColorUtil.getColor(this, R.color.card_bg)).setTextColorCenter(ColorUtil.getColor(this, R.color.dataText_ecu)).setDividerColor(ColorUtil.getColor(this, R.color.dataTag)).build();
        picker.setPicker(deviceIds);
        picker.show();
    }

    private void showInitNormalDialog() {
        new DialogBuilder(this).setTitle(R.string.ecu_init).setTitleColor(R.color.dataText_ecu, false).setMessage(R.string.ecu_init_tips)
                .setMessageColor(R.color.dataTag_ecu, false).setCancelable(false).setNegativeButton(MessageParser.getString(R.string.cancel, ""), null).setPositiveButton(MessageParser.getString(R.string.ok, ""),
                        LoginActivity.this::openInitNormalEcu).build().show();
    }

    private void showInitEcuDialog() {
        // Copies the field into a local final value so the button lambda can capture it.
        final String registerEcuUid = this.registerEcuUid;
        new DialogBuilder(this).setTitle(R.string.ecu_init).setTitleColor(R.color.dataText_ecu, false).setMessage(R.string.ecu_init_tips).setMessageColor(R.color.dataTag_ecu, false).setCancelable(false).setNegativeButton(MessageParser.getString(R.string.cancel, ""), null).setPositiveButton(MessageParser.getString(R.string.ok, ""), (View v) -> initEcu(registerEcuUid, v)).build().show();
    }

    /**
     * Runs the registration check on the UI thread, because it shows the spinner.
     */
    private void initEcu(final String registerEcuUid, View v) {
        runOnUiThread(() -> checkEcuRegistration(registerEcuUid));
    }

    private void checkEcuRegistration(final String registerEcuUid) {
        // Starts false and is set to true only by a matching id in handleEcuDataResponse.
        final AtomicBoolean registered = new AtomicBoolean(false);
        progressDialog.show();
        EcuRequestHandler.fetchEcuInfo((String result) -> {
            handleEcuDataResponse(registerEcuUid, registered, result);
        });
    }

    private void openInitNormalEcu(View v) {
        Intent intent = new Intent(LoginActivity.this, EcuActivity.class);
        startActivity(intent);
    }

    /**
     * Entry point of the local path. It resets the stored local state and marks the session
     * offline, then picks a route from the phone's Wi-Fi address.
     */
    private void connectToEcu() {
        progressDialog.show();
        BaseApplication.getInstance().clearLocalStorage();
        BaseApplication.getInstance().setOnlineFlag("offline");
        // On the first known access-point subnet, a storage device is assumed, and the app logs in
        // to it, which returns as 1002.
        if (MessageParser.getWifiIp().contains("172.30.1.")) {
            BaseApplication.getInstance().setLocalIp("172.30.1.1");
            checkDeviceStatus();
        } else if (MessageParser.getWifiIp().contains("10.10.100.")) {
            BaseApplication.getInstance().setLocalIp("10.10.100.254");
            BaseApplication.getInstance().setStorageFlag(0);
            BaseApplication.getInstance().setPvFlag(1);
            BaseApplication.getInstance().setConnectToEcuType("AP");
            navigateAfterLogin();
        } else {
            // Not on a device access point, so the Bluetooth scan, the UDP broadcast and LAN
            // discovery start together. Only LAN discovery posts 1001, and that message makes the
            // choice.
            storageDevices.clear();
            startBluetoothScan();
            sendUdpDiscovery();
            scanLanDevices();
        }
    }

    /**
     * Code "1" with inverterTotalCount above zero opens the direct home page. A zero count posts
     * 1003, and any other answer posts 1004. The answer is one object {code, data}.
     */
    private void onEcuInfoResponse(String ecuInfo) {
        progressDialog.dismiss();
        // A parse failure, or a code other than "1", leads to the connect dialog through 1004.
        Map<String, Object> resultMap = JsonParser.fromJson(ecuInfo, HashMap.class);
        Message message;
        if (resultMap != null && "1".equalsIgnoreCase(String.valueOf(resultMap.get("code")))) {
            Map<String, Object> dataMap = (Map<String, Object>) resultMap.get("data");
            // For example, inverterTotalCount 3 opens the home screen, and 0 leads to the init
            // dialog through 1003.
            double count = ValueUtils.toDouble(dataMap.get("inverterTotalCount"));
            if (count > 0) {
                Intent intent = new Intent(LoginActivity.this, MainActivityByEcu.class);
                startActivity(intent);
                finish();
            } else {
                message = handler.obtainMessage();
                message.what = 1003;
                handler.sendMessage(message);
            }
        } else {
            message = handler.obtainMessage();
            message.what = 1004;
            handler.sendMessage(message);
        }
    }

    /**
     * registerEcuUid is parsed as a JSON list of strings. A registered id matches when it starts
     * with the reported ecuid, so "ABC" matches "ABC123". A match opens ConnectEcuActivity, and
     * anything else opens EcuActivity.
     */
    private void handleEcuDataResponse(final String registerEcuUid, AtomicBoolean registered, String result) {
        Log.w("getEcuDataApi", result);

        try {
            // Each check requires both a data map and a string ecuid before any matching. A parse
            // error on the id list also counts as not registered.
            Map responseMap = JsonParser.fromJson(result, HashMap.class);
            if (responseMap != null && !responseMap.isEmpty() && responseMap.get("data") instanceof Map) {
                Map dataMap = (Map) responseMap.get("data");
                if (dataMap != null && !dataMap.isEmpty() && dataMap.get("ecuid") instanceof String) {
                    String ecuid = (String) dataMap.get("ecuid");
                    if (ecuid != null) {
                        List<String> ecuUidList = JsonParser.parseList(registerEcuUid, String.class);
                        for (String ecuUid : ecuUidList) {
                            if (ecuUid.startsWith(ecuid)) {
                                registered.set(true);
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // an unreadable response counts as an unregistered ECU
        }
        if (registered.get()) {
            Intent intentToRegister = new Intent(LoginActivity.this, ConnectEcuActivity.class);
            intentToRegister.putExtra("registerEcuUid", registerEcuUid);
            startActivity(intentToRegister);
        } else {
            Intent intentInit = new Intent(LoginActivity.this, EcuActivity.class);
            startActivity(intentInit);
        }
        // Dismissed only after the next activity has been started.
        progressDialog.dismiss();
    }

    // 失败次数计数方法
    private void incrementFailureCount() {
        // Each refusal schedules its own decrement, so the count always falls back by one ten
        // minutes after each increment.
        failedLoginCount++;
        handler.postDelayed(() -> decrementFailureCount(), 600000L);  // 10 min (600000ms)
    }

    private void decrementFailureCount() {
        failedLoginCount--;
    }

    private void hideProgressDialog() {
        // Runs through the button's post, so the dismissal and re-enabling happen on the UI thread
        // even when called from a network callback.
        signInButton.post(() -> hideProgress());
    }

    private void hideProgress() {
        progressDialog.dismiss();
        signInButton.setClickable(true);
    }

    private void handleLoginSuccess() {
        // A firstLogin of 0 or less sends the user to set a new password, passing the user id and
        // the typed password. The app stays on this screen.
        if (fullUser.getFirstLogin() <= 0) {
            hideProgressDialog();
            Intent intent = new Intent(LoginActivity.this, ResetPasswordActivity.class);
            intent.putExtra("userId", fullUser.getUser().getId());
            intent.putExtra("password", passwordInput.getText().toString());
            startActivity(intent);
        } else {
            // Stores the typed password on the user object before it is registered app-wide. The
            // meter request uses this user's id.
            fullUser.getUser().setPassword(passwordInput.getText().toString());
            BaseApplication.setUser(fullUser);
            fetchMeterInfo();
        }
    }

    private void fetchMeterInfo() {
        Map<String, Object> params = new HashMap();
        params.put("userId", fullUser.getUser().getId());
        NetworkManager.getInstance().request(this, ApiConstants.meterInfoUrl, params, new ResponseCallback<BaseData<FullMeter>>() {
            @Override
            public Type getType() {
                return new TypeToken<BaseData<FullMeter>>() {
                }.getType();
            }

            @Override
            public void onError(String error, int code) {
                LoginActivity.this.handler.sendEmptyMessage(code);
                hideProgressDialog();
            }

            @Override
            public void onSuccess(BaseData<FullMeter> responseData) {
                if (ResultCode.isSuccess(responseData.getCode())) {
                    FullMeter meter;
                    // flags 1 and 2 keep the returned meter, and any other flag stores an empty
                    // FullMeter, so "meter" always holds valid JSON after this step.
                    int flag = responseData.getData().getFlag();
                    if (flag == 1) {
                        meter = responseData.getData();
                    } else if (flag == 2) {
                        meter = responseData.getData();
                    } else {
                        meter = new FullMeter();
                    }
                    PreferenceUtil.putString("meter", JsonParser.toJson(meter));
                    openMainPage();
                } else {
                    handler.sendEmptyMessage(300);
                    hideProgressDialog();
                }
            }

        });
    }

    private void openMainPage() {
        hideProgressDialog();
        Intent intent;
        // The storage flag from the sign-in picks the home screen. Only the storage branch copies
        // the flags to BaseApplication and marks the session online.
        if (1 == fullUser.getStorageFlag()) {
            BaseApplication.getInstance().setStorageFlag(fullUser.getStorageFlag());
            BaseApplication.getInstance().setPvFlag(fullUser.getPvFlag());
            BaseApplication.getInstance().setOnlineFlag("online");
            intent = new Intent(LoginActivity.this, MainActivityByStorage.class);
        } else {
            intent = new Intent(LoginActivity.this, MainActivity.class);
        }
        startActivity(intent);
        finish();

    }

    private void restartActivity() {
        Intent intent = new Intent(this, LoginActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Clearing the task makes the new login screen the only activity, and the no-animation
        // flag with overridePendingTransition(0, 0) makes the restart look instant.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Set to true by the Bluetooth listener once a connect result arrives, so the timeout thread
     * can skip its dismissal.
     */
    private boolean dialogCancelled = false;

    private void togglePasswordVisibility(ImageView button, View view) {
        // Only the exact hidden-password type switches to visible. Any other type becomes hidden,
        // so the first tap on an unexpected type hides the text.
        if (passwordInput.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            button.setImageResource(R.mipmap.unlock);
        } else {
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            button.setImageResource(R.mipmap.lock);
        }
    }

    private boolean onPasswordEditorAction(TextView v, int actionId, KeyEvent event) {
        // Enter from a hardware keyboard signs in. The IME done and null actions are only reported
        // as handled, without signing in.
        if (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode()) {
            attemptLogin();
            return false;
        }
        return actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseApplication.getInstance().setAppArea(ApiConstants.isOverseas ? "AWS" : "CN");
        SharedPreferences sp = getSharedPreferences("EmaApp", MODE_PRIVATE);
        // A saved language wins. Otherwise the system language is used and then saved, so later
        // screens find a value.
        String localLang = sp.getString("language", "");
        if ("".equals(localLang)) {
            localLang = AppUtil.getSystemLanguage(this);
        }
        AppUtil.applyLanguage(localLang, this);
        PreferenceUtil.putString("language", localLang);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_login);
        activityContext = this;
        userNameInput = findViewById(R.id.email);
        if (ApiConstants.isDebug) {
            findViewById(R.id.tv_debug).setVisibility(View.VISIBLE);
        }
        passwordInput = findViewById(R.id.password);
        forgetPasswordButton = findViewById(R.id.forget_password);
        loginForm = findViewById(R.id.email_login_form);
        ImageView passwordToggle = findViewById(R.id.login_clear_pwd);
        findViewById(R.id.login_clear_user_name).setOnClickListener(clickListener);
        passwordToggle.setOnClickListener(v -> togglePasswordVisibility(passwordToggle, v));
        languageText = findViewById(R.id.switchLanguage);
        languageText.setOnClickListener(clickListener);
        passwordInput.setOnEditorActionListener((v, id, event) -> this.onPasswordEditorAction(v, id, event));
        findViewById(R.id.demo).setOnClickListener(clickListener);
        signInButton = findViewById(R.id.email_sign_in_button);
        signInButton.setOnClickListener(clickListener);
        PermissionHelper.requestPermission(this, 1, "android.permission.INTERNET");
        initLanguageOptions();
        updateLanguageLabel(PreferenceUtil.getString("language"));
        progressDialog = new LoadingDialog(this, R.style.dialog_component_options_no_anim);
        forgetPasswordButton.setOnClickListener(new ClickListener() {
            @Override
            protected void onSingleClick(View v) {
                Logger.logEvent(ApiConstants.clickEventName);
                Intent intent = new Intent(LoginActivity.this, ForgetPasswordActivity.class);
                startActivity(intent);
            }
        });
        if (ApiConstants.isOverseas) {
            findViewById(R.id.register).setOnClickListener(clickListener);
        }
        View ecu = findViewById(R.id.iv_ecu_model);
        ecu.setOnClickListener(clickListener);
        // Fills in the user name saved by the last accepted sign-in.
        if (LocalStorage.read("userName", "userLoginInfoByEcu") != null) {
            userNameInput.setText(LocalStorage.read("userName", "userLoginInfoByEcu"));
        }
        // The dark skin makes the form and button partly transparent: 165 and 180 out of 255.
        if (Skin.Black.toString().equals(PreferenceUtil.getString("skin"))) {
            loginForm.getBackground().setAlpha(165);
            signInButton.getBackground().setAlpha(180);
        } else {
            loginForm.getBackground().setAlpha(255);
            signInButton.getBackground().setAlpha(255);
        }
        // Reset here so only a start intent can supply a registration list.
        registerEcuUid = "";
        Intent startIntent = getIntent();
        if (startIntent != null) {
            String needToDo = startIntent.getStringExtra("needToDo");
            // "login" fills in the given credentials and signs in at once, but only when both are
            // non-empty.
            if ("login".equals(needToDo)) {
                String username = startIntent.getStringExtra("username");
                String password = startIntent.getStringExtra("password");
                if (username != null && !"".equals(username) && password != null && !"".equals(password)) {
                    userNameInput.setText(username);
                    passwordInput.setText(password);
                    signInButton.performClick();
                }
            } else if ("direct".equals(needToDo)) {
                registerEcuUid = startIntent.getStringExtra("registerEcuUid");
                registerEcuUid = registerEcuUid != null ? registerEcuUid : "";
                ecu.performClick();
            } else if ("net".equals(needToDo)) {
                netRequested = true;
                registerEcuUid = startIntent.getStringExtra("registerEcuUid");
                registerEcuUid = registerEcuUid != null ? registerEcuUid : "";
            } else if ("connect".equals(needToDo)) {
                Message message = handler.obtainMessage();
                message.what = 1004;
                handler.postDelayed(() -> sendDelayedMessage(message), 200L);
            }
        }
    }

    @Override
    protected void onResume() {
        BaseApplication.getInstance().setAppArea(ApiConstants.isOverseas ? "AWS" : "CN");
        // Checked before the "net" case, so on the first resume after a "net" start the pending
        // flag is still false. The search runs on the resume after returning from settings.
        if (wifiSettingsPending) {
            wifiSettingsPending = false;
            connectToEcu();
        }
        // Also checks the intent, so the flag alone cannot reopen settings, and clearing
        // netRequested keeps it to one time.
        if (netRequested && "net".equals(getIntent().getStringExtra("needToDo"))) {
            wifiSettingsPending = true;
            netRequested = false;
            startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 0);
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The scanner exists only if a search reached the Bluetooth branch, so it is stopped only
        // in that case.
        if (bluetoothScanner != null) {
            bluetoothScanner.stopScan();
        }
    }

}
