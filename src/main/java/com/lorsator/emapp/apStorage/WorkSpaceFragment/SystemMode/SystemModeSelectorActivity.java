/*
 * Shows the choice between the AI mode and the common system mode for the current device, and
 * opens SystemModeActivityByStorage with the chosen type. On each resume it registers a receiver
 * for "mqtt_service" broadcasts. It asks the server for price areas when the electricity-price
 * function is supported and the user is online, then queries the device's system mode on a
 * background thread. The mode reply comes either straight from DeviceResponse or later through the
 * broadcast, which MessageParser checks against requestParams. Both paths end in updateModeViews,
 * which marks the current mode and binds the click handlers; hasPriceArea, set by the price-area
 * callback, decides whether the AI entry opens anything.
 */
package com.lorsator.emapp.apStorage.WorkSpaceFragment.SystemMode;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import cn.apsystems.ema.R;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;
import com.lorsator.emapp.po.BaseData;
import com.lorsator.emapp.po.PriceAreaPo;

import app.communication.CommunicationClient;
import app.communication.DeviceResponse;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import util.ApiConstants;

import config.FunctionType;

import network.NetworkManager;
import network.ResponseCallback;

import json.JsonParser;

import mqtt.MessageCallback;

import protocol.ApsProtocol;
import protocol.CommandIdentifier;
import common.CommonParams;

import com.google.gson.reflect.TypeToken;

import util.DateUtils;
import utils.MessageParser;
import util.ValueUtils;

public class SystemModeSelectorActivity extends BaseActivityByEcu {
    private boolean online = false;//是否是online用户
    private boolean electricityPriceSupported;//是否支持electricityPriceSupported 服务
    private boolean hasPriceArea = false;//是否有电价区域
    private View aiView, commonView, aiSelectedView, aiSettingView, iconView, commonSelectedView, commonSettingView;

    /**
     * Parameters of the latest device query, rebuilt by every requestModeStatus call;
     * ModeChangeReceiver passes this same map to MessageParser.parseMessage, so it must still
     * describe the current request when a broadcast reply arrives.
     */
    private Map<String, Object> requestParams = new HashMap<>();


    @Override
    public void finishRefresh() {
        dismissLoading();
    }

    /**
     * 向设备查询数据
     */
    private void requestModeStatus() {
        requestParams.clear();
        if (online) {
            // Only online users get a loading dialog, with a 10000 ms limit; finishRefresh
            // dismisses it.
            showLoading(10000);
        }
        // A random UUID with its dashes removed gives each query a distinct 32-character
        // messageid.
        String messageid = String.valueOf(UUID.randomUUID()).replace("-", "");
        requestParams.putAll(CommonParams.getBaseParams());
        requestParams.put("ecuid", BaseApplication.getInstance().getCurrentDeviceId());
        requestParams.put("sendtime", DateUtils.getCurrentTime("yyyyMMddHHmmss"));
        requestParams.put("messageid", messageid);
        requestParams.put("messagetype", "get");
        requestParams.put("datatype", "sysmode");
        // The identifier is the protocol code for the GetSystemMode command.
        requestParams.put("identifier", CommandIdentifier.getIdentifier(ApsProtocol.ApsCommand.GetSystemMode));

        // The device call blocks, so it runs off the UI thread; the result is posted back with
        // runOnUiThread. It sends a copy, as the next resume rebuilds requestParams.
        final Map<String, Object> sent = new HashMap<>(requestParams);
        new Thread(() -> fetchModeStatus(sent)).start();
    }

    /**
     * 查询设备数据
     */
    private void fetchModeStatus(Map<String, Object> sent) {
        CommunicationClient apClient = new CommunicationClient();
        // Blocking device call; this method runs on the worker thread started in
        // requestModeStatus.
        DeviceResponse apDevResponse = apClient.getSystemMode(sent);
        apDevResponse.setContext(this);
        Map deviceResult = apDevResponse.buildResult(false);
        // When the result is "mqttApiTrue", nothing is posted here; the views are then updated
        // only by ModeChangeReceiver.onData once the broadcast reply arrives.
        if (!"mqttApiTrue".equals(String.valueOf(deviceResult.get("result")))) {

            runOnUiThread(() -> handleModeResponse(deviceResult, apDevResponse));
        }
    }

    private void handleModeResponse(Map deviceResult, DeviceResponse response) {
        // A "false" result with code "5", like any other result that is not "true", leaves the AI
        // view without a listener and makes the common entry open the detail screen with no data.
        if ("false".equals(String.valueOf(deviceResult.get("result"))) && "5".equals(String.valueOf(deviceResult.get("code")))) {
            commonView.setOnClickListener(this::onUnsupportedClick);
        } else if ("true".equals(String.valueOf(deviceResult.get("result")))) {

            // Only a "true" result carries a data list that can be shown.
            showModeViews(response.getDataList());
        } else {
            commonView.setOnClickListener(this::onDefaultClick);
        }
    }


    private void showModeViews(List<Map<String, Object>> powerSettings) {
        // Posts to the UI thread even when already on it, so the receiver's callback and
        // handleModeResponse can both call this method.
        runOnUiThread(() -> updateModeViews(powerSettings));
    }

    /**
     * 从服务器查询电价区域
     */
    private void loadPriceArea() {
        Map<String, Object> params = new HashMap<>();
        params.put("userId", BaseApplication.getFullUser().getUser().getId());

        // The response is parsed into BaseData<PriceAreaPo> using the type that getType returns.
        NetworkManager.getInstance().request(this, ApiConstants.GET_PRICE_AREA, params, new ResponseCallback<BaseData<PriceAreaPo>>() {
            @Override
            @SuppressLint("SetTextI18n")
            public void onSuccess(BaseData<PriceAreaPo> data) {
                runOnUiThread(() -> handleData(data));
            }

            private void handleData(BaseData<PriceAreaPo> data) {
                List<?> areaPoList = new ArrayList<>();
                try {
                    // Code 1 is the only case in which the area list is read; any other code
                    // leaves the empty list, so the AI entry is hidden.
                    if (data.getCode() == 1) {
                        areaPoList = data.getData().getArea();
                    }
                } catch (Exception e) {
                    if (areaPoList.size() > 0) {
                        hasPriceArea = true;

                        aiView.setVisibility(View.VISIBLE);
                    } else {
                        hasPriceArea = false;
                        aiView.setVisibility(View.GONE);
                    }
                } finally {
                    // The finally block runs on every path, so it alone settles the result: for
                    // example one area gives hasPriceArea true and a visible AI view, and zero
                    // areas hide it.
                    if (areaPoList.size() > 0) {
                        hasPriceArea = true;

                        aiView.setVisibility(View.VISIBLE);
                    } else {
                        hasPriceArea = false;
                        aiView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onFailure(String errMsg, int code) {
                // On failure the loading dialog is dismissed and only the AI setting view is
                // hidden; aiView keeps its current visibility.
                finishRefresh();
                hasPriceArea = false;
                aiSettingView.setVisibility(View.GONE);
            }

            @Override
            public void onError(String data, int code) {
            }

            @Override
            public Type getType() {
                return new TypeToken<BaseData<PriceAreaPo>>() {
                }.getType();
            }

            @Override
            public void onMessage(String data) {
            }
        });
    }

    private void initViews() {
        aiView = findViewById(R.id.viewAI);
        aiSettingView = findViewById(R.id.viewAISet);
        aiSelectedView = findViewById(R.id.ivAISelected);
        // The icon view is looked up by the androidx.core "icon" id rather than an id from this
        // app's layout.
        iconView = findViewById(androidx.core.R.id.icon);
        commonView = findViewById(R.id.viewCommon);
        commonSettingView = findViewById(R.id.viewCommonSet);
        commonSelectedView = findViewById(R.id.ivCommonSelected);

        // Offline users never see the AI settings entry.
        if (!online)
            aiSettingView.setVisibility(View.GONE);
    }

    private void updateModeViews(List<Map<String, Object>> powerSettings) {

        // Only the first entry's "mode" is read; a missing value becomes "-1".
        String itemMode = ValueUtils.toStringOrDefault(powerSettings.get(0).get("mode"), "-1");
        // Mode "6" marks the AI entry as selected; any other value, "-1" included, marks the
        // common entry.
        if (itemMode.equals("6")) {
            aiView.setVisibility(View.VISIBLE);//显示ai视图
            aiView.setBackgroundResource(R.drawable.bg_system_mode_selector);
            aiSelectedView.setVisibility(View.VISIBLE);
            iconView.setVisibility(View.VISIBLE);
            commonView.setBackgroundColor(getColor(R.color.white));
            commonSelectedView.setVisibility(View.GONE);
        } else {
            aiView.setBackgroundColor(getColor(R.color.white));
            aiSelectedView.setVisibility(View.GONE);
            iconView.setVisibility(View.GONE);
            commonView.setBackgroundResource(R.drawable.bg_system_mode_selector);
            commonSelectedView.setVisibility(View.VISIBLE);
        }
        //绑定点击事件
        aiView.setOnClickListener(view -> onAiClick(powerSettings, view));
        commonView.setOnClickListener(view -> onCommonClick(powerSettings, view));
    }

    private void onAiClick(List<Map<String, Object>> powerSettings, View view) {
        // Without a price area, tapping the AI entry does nothing.
        if (hasPriceArea) {
            openModeDetail(powerSettings, 0);
        }
    }

    private void onCommonClick(List<Map<String, Object>> powerSettings, View view) {
        openModeDetail(powerSettings, 1);
    }

    private void onUnsupportedClick(View view) {
        openModeDetail(null, 1);
    }

    private void onDefaultClick(View view) {
        openModeDetail(null, 1);
    }

    /**
     * The detail screen gets type 0 for AI or 1 for common, plus the settings as JSON when there
     * are any, all in a nested Bundle under the "data" extra.
     */
    private void openModeDetail(List<Map<String, Object>> powerSettings, int mode) {
        Intent intent = new Intent(this, SystemModeActivityByStorage.class);
        Bundle bundle = new Bundle();
        if (powerSettings != null) {
            bundle.putString("data", JsonParser.toJson(powerSettings));
        }
        bundle.putInt("type", mode);
        intent.putExtra("data", bundle);
        startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The online flag is compared without regard to case.
        online = "online".equalsIgnoreCase(BaseApplication.getInstance().getOnlineFlag());
        electricityPriceSupported = BaseApplication.getInstance().getSupportFunction(FunctionType.ElectricityPrice);
        setContentView(R.layout.activity_system_mode_selector);
        initViews();
    }

    private SystemModeSelectorActivity.ModeChangeReceiver modeReceiver;

    @Override
    public void onPause() {
        //全局的广播接收
        unregisterReceiver(this.modeReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh receiver is made on every resume to pair with the unregister in onPause.
        this.modeReceiver = new SystemModeSelectorActivity.ModeChangeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("mqtt_service");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The flags overload exists from API 26; RECEIVER_NOT_EXPORTED keeps other apps'
            // broadcasts away from this receiver.
            this.registerReceiver(this.modeReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(this.modeReceiver, intentFilter);
        }

        //是否是Online用户和是否支持电价策略控制进行相关状态控制
        if (electricityPriceSupported) {
            if (online) {
                loadPriceArea();//查询是否选择过电价分区
            }
        } else {
            aiView.setVisibility(View.GONE);
        }
        // The device is queried on every resume, so the mode shown is refreshed after returning
        // from the detail screen.
        requestModeStatus();
    }

    public class ModeChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // The broadcast's payload is read from the "message" extra.
            String message = bundle.getString("message");

            // MessageParser gets the current requestParams so it can relate the message to the
            // latest query.
            MessageParser.parseMessage(requestParams, message, true, SystemModeSelectorActivity.this, new MessageCallback() {
                @Override
                public void onData(Object content) {
                    if (content != null) {
                        // Cancels the pending timeout and dismisses the loading dialog before the
                        // data is shown.
                        cancelTimeout();
                        finishRefresh();
                        // The content arrives as text and is parsed into the same list-of-maps
                        // shape that DeviceResponse gives.
                        List<Map<String, Object>> powerSettings = ValueUtils.parseMapList(String.valueOf(content));
                        showModeViews(powerSettings);
                    }
                }

                @Override
                public void onMessageId(Object messageId) {
                }

                @Override
                public void onCode(Object code) {
                    // The code is compared as a number; a non-200 code, or one that cannot be
                    // parsed (which becomes -1.0), dismisses the loading dialog.
                    if (200 != ValueUtils.toDoubleOrDefault(code, -1.0)) {
                        finishRefresh();
                    }
                }
            });
        }
    }
}
