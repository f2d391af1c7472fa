/*
 * Shows and edits a device's ATS setting: an enable flag and a switch state, each kept as "0" or
 * "1". Reads go through sendGetRequest and writes through sendSetRequest, and both rebuild the
 * shared params map with a fresh message id. Without MQTT, and for every write, a worker thread
 * calls CommunicationClient and posts the response to handler (what 0 for a read, 1 for a write).
 * With MQTT, reads are handed to MessageBuilder, and replies arrive as "mqtt_service" broadcasts
 * to MqttMessageReceiver, which matches them by message type, data type and message id. Both paths
 * update the status fields and views the same way, and a successful write starts a delayed
 * re-read.
 */
package com.lorsator.emapp.apStorage.WorkSpaceFragment.ATS;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.annotation.NonNull;

import cn.apsystems.ema.R;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;
import com.lorsator.emapp.ecuModel.myView.ClickInSettingUnitViewByEcu;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import app.communication.CommunicationClient;
import app.communication.DeviceResponse;
import app.communication.MessageBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import common.CommonParams;
import util.DateUtils;
import helper.DialogBuilder;
import utils.MessageParser;
import util.ValueUtils;

public class AtsActivityByStorage extends BaseActivityByEcu {
    /**
     * Written by the worker threads and read by handler once the posted message arrives; each
     * request replaces the previous response.
     */
    private DeviceResponse getResponse, setResponse;
    private Map<String, Object> params = new HashMap<>();

    /**
     * The ids are 32-character UUIDs without dashes, kept so MQTT replies can be matched to the
     * latest request; a reply to an older request no longer matches. enableStatus and switchStatus
     * hold "0" or "1". The views change them, each read reply overwrites them, and a write sends
     * them as its body.
     */
    private String getMessageId = "", setMessageId = "", enableStatus = "0", switchStatus = "0";
    /**
     * Created anew in each onResume and unregistered in onPause, so broadcasts are handled only
     * between those two callbacks.
     */
    private MqttMessageReceiver receiver;

    // UI
    private SmartRefreshLayout refreshLayout;
    private Switch functionSwitch;
    private LinearLayout layoutStatus;
    private ClickInSettingUnitViewByEcu clickInSettingUnitViewByEcu;
    private Button btnSave;

    /**
     * Built while the activity is constructed, so it runs on the main thread and may touch the
     * views. what 0 carries a read reply in getResponse; what 1 carries a write reply in
     * setResponse.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            Map<String, Object> result;
            switch (msg.what) {
                case 0:
                    // Get ATS
                    getResponse.setContext(AtsActivityByStorage.this);
                    result = getResponse.buildResult(true);
                    // A result of "mqttApiTrue", or "false" with code "5", ends here. The UI, the
                    // loading state and any timeout are left as they are; any other reply cancels
                    // the timeout.
                    if ("mqttApiTrue".equals(String.valueOf(result.get("result"))) || ("false".equals(String.valueOf(result.get("result"))) && "5".equals(String.valueOf(result.get("code"))))) {
                        return false;
                    }
                    cancelTimeout();
                    if ("true".equals(String.valueOf(result.get("result")))) {
                        // Only the first data entry is read. A missing value becomes "" and, like
                        // any value but "1" (case ignored), maps to "0". For example, a reported
                        // "1" selects the protection60_CK_1 label, while "", "0" or "2" select
                        // protection60_CK_0.
                        String reportedSwitchStatus = ValueUtils.toStringOrDefault(getResponse.getDataList().get(0).get("switchStatus"), "");
                        String reportedEnableStatus = ValueUtils.toStringOrDefault(getResponse.getDataList().get(0).get("enableStatus"), "");
                        if ("1".equalsIgnoreCase(reportedSwitchStatus)) {
                            switchStatus = "1";
                            clickInSettingUnitViewByEcu.setUnitValue(getResString(R.string.protection60_CK_1));
                        } else {
                            switchStatus = "0";
                            clickInSettingUnitViewByEcu.setUnitValue(getResString(R.string.protection60_CK_0));
                        }

                        if ("1".equalsIgnoreCase(reportedEnableStatus)) {
                            enableStatus = "1";
                            // This setChecked sends no write, because the switch listener ignores
                            // changes that are not pressed by the user.
                            functionSwitch.setChecked(true);
                            layoutStatus.setVisibility(View.VISIBLE);
                        } else {
                            enableStatus = "0";
                            functionSwitch.setChecked(false);
                            layoutStatus.setVisibility(View.GONE);
                        }
                    }

                    // Reached on both success and failure of the read, closing the refresh
                    // animation and the loading dialog.
                    finishRefresh();
                    break;
                case 1:
                    // Set ATS
                    setResponse.setContext(AtsActivityByStorage.this);
                    result = setResponse.buildResult(true);
                    if ("mqttApiTrue".equals(String.valueOf(result.get("result"))) || ("false".equals(String.valueOf(result.get("result"))) && "5".equals(String.valueOf(result.get("code"))))) {
                        return false;
                    }
                    cancelTimeout();
                    if ("true".equals(String.valueOf(result.get("result")))) {
                        showToast(R.string.setting_success);
                        // The loading dialog shown by the write stays up, since the re-read passes
                        // isShowProgress false and its own reply calls finishRefresh. Without MQTT
                        // the re-read sleeps 10 s before asking.
                        sendGetRequest(false, true);
                    } else {
                        showToast(R.string.setting_fail);
                        finishRefresh();
                    }
                    break;
            }

            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the layout extend under the status bar.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_ats_by_storage);

        initViews();
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // throws, so the two callbacks must stay matched.
        unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        receiver = new MqttMessageReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("mqtt_service");
        // From API 26 on, the overload with flags is used, passing RECEIVER_NOT_EXPORTED; older
        // versions only have the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }
    }

    @Override
    public void finishRefresh() {
        // The layout is finished only while it is refreshing, so reads started at load or after a
        // write can end here without touching it.
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        }
        dismissLoading();
    }

    /**
     * isShowProgress shows the loading dialog, which only the first load asks for. isDelay makes
     * the non-MQTT worker sleep 10 s. For example, isDelay true with MQTT off arms a 20000
     * timeout; with MQTT on, the same call arms 10000 and publishes at once.
     */
    private void sendGetRequest(boolean isShowProgress, boolean isDelay) {
        if (isShowProgress) {
            showLoading(this);
        }

        // params is shared by get and set. Every request clears and refills it; the worker
        // threads send a copy of it, and the receiver reads it afterwards.
        params.clear();
        // A timeout is armed only when the online flag is "online". A get waits 10000 (plus the
        // 10 s wait of a delayed read without MQTT), a set waits 6000.
        if ("online".equalsIgnoreCase(BaseApplication.getInstance().getOnlineFlag())) {
            startTimeout(isDelay && !BaseApplication.getInstance().getMqttFlag() ? 20000 : 10000);
        }

        getMessageId = String.valueOf(UUID.randomUUID()).replace("-", "");
        params.putAll(CommonParams.getBaseParams());
        params.put("ecuid", BaseApplication.getInstance().getCurrentDeviceId());
        // sendtime is 14 digits, from year down to second.
        params.put("sendtime", DateUtils.getCurrentTime("yyyyMMddHHmmss"));
        params.put("messageid", getMessageId);
        params.put("messagetype", "get");
        params.put("datatype", "Ats");

        if (!BaseApplication.getInstance().getMqttFlag()) {
            // The thread gets its own copy, so a later clear of params cannot change the map being
            // sent.
            final Map<String, Object> sent = new HashMap<>(params);
            new Thread(new Runnable() {
                // Obtained when the Runnable is built on the calling thread, and filled in after
                // the call returns.
                Message message = handler.obtainMessage();

                @Override
                public void run() {
                    if (isDelay) {
                        try {
                            Thread.sleep(10 * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            Thread.currentThread().interrupt();
                        }
                    }

                    CommunicationClient communicationClient = new CommunicationClient();
                    // Assigned before sendMessage so the handler reads this response and not an
                    // older one.
                    getResponse = communicationClient.getAts(sent);

                    message.what = 0;
                    handler.sendMessage(message);
                }
            }).start();
        } else {
            // Mqtt
            MessageBuilder.getSysMode(params, BaseApplication.getInstance().getSystemId(), BaseApplication.getInstance().getCurrentDeviceId());
        }
    }

    /**
     * Sends enableStatus and switchStatus as they are at call time, through CommunicationClient on
     * a worker thread whatever the MQTT flag is; the reply reaches handler as what 1.
     */
    private void sendSetRequest() {
        // Filled before the thread starts and not touched afterwards, so changes made in the UI
        // during the call do not alter this write.
        final Map<String, Object> body = new HashMap<>();

        showLoading(this);

        params.clear();
        if ("online".equalsIgnoreCase(BaseApplication.getInstance().getOnlineFlag())) {
            startTimeout(6000);
        }

        setMessageId = String.valueOf(UUID.randomUUID()).replace("-", "");
        params.putAll(CommonParams.getBaseParams());
        params.put("ecuid", BaseApplication.getInstance().getCurrentDeviceId());
        params.put("sendtime", DateUtils.getCurrentTime("yyyyMMddHHmmss"));
        params.put("messageid", setMessageId);
        params.put("messagetype", "set");
        params.put("datatype", "Ats");
        body.putAll(CommonParams.getBodyParams());
        body.put("enableStatus", enableStatus);
        body.put("switchStatus", switchStatus);

        final Map<String, Object> sent = new HashMap<>(params);
        new Thread(new Runnable() {
            Message message = new Message();

            @Override
            public void run() {
                Bundle data = new Bundle();
                CommunicationClient communicationClient = new CommunicationClient();
                setResponse = communicationClient.setAts(sent, body);

                message.what = 1;
                message.setData(data);
                handler.sendMessage(message);
            }
        }).start();
    }

    private void initViews() {
        refreshLayout = findView(R.id.smart_refresh_layout);
        functionSwitch = findView(R.id.function_switch);
        layoutStatus = findView(R.id.layout_status);
        clickInSettingUnitViewByEcu = findView(R.id.clickInSettingUnitViewByEcu);
        btnSave = findView(R.id.btn_save);


        functionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isPressed is false when setChecked is called from code, so updates from read
                // replies and from initViews are skipped and only a user toggle goes on.
                if (!buttonView.isPressed()) return;

                // Turning the switch on only shows the status row and waits for Save; turning it
                // off writes enableStatus "0" at once, together with the current switchStatus.
                if (isChecked) {
                    enableStatus = "1";
                    layoutStatus.setVisibility(View.VISIBLE);
                } else {
                    enableStatus = "0";
                    layoutStatus.setVisibility(View.GONE);

                    // do set
                    sendSetRequest();
                }
            }
        });

        clickInSettingUnitViewByEcu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order of this array must match the positions below: index 0 maps to "1" and
                // index 1 to "0". Picking an item changes only the local state until Save.
                String[] items = {getResString(R.string.protection60_CK_1), getResString(R.string.protection60_CK_0)};

                // The dialog cannot be cancelled by touching outside it, and its Cancel button has
                // no listener, so leaving without a pick keeps switchStatus as it was.
                DialogBuilder dialogBuilder = new DialogBuilder(AtsActivityByStorage.this, "BOTTOM");
                dialogBuilder.setTitle(getResString(R.string.ess_ats_status))
                        .setCancelable(false)
                        .setNegativeButton(getResString(R.string.cancel), null)
                        .setItems(items, new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                switch (position) {
                                    case 0:
                                        switchStatus = "1";
                                        clickInSettingUnitViewByEcu.setUnitValue(getResString(R.string.protection60_CK_1));
                                        break;
                                    case 1:
                                        switchStatus = "0";
                                        clickInSettingUnitViewByEcu.setUnitValue(getResString(R.string.protection60_CK_0));
                                        break;
                                }
                            }
                        })
                        .build().show();
            }
        });
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes both current values, including a switch state picked in the dialog.
                sendSetRequest();
            }
        });
        // The feature shows as off until the first read reply arrives.
        functionSwitch.setChecked(false);
        layoutStatus.setVisibility(View.GONE);

        // The first read shows the loading dialog and does not wait.
        sendGetRequest(true, false);
        // Refresh Setting
        initRefreshLayout();
    }


    private void initRefreshLayout() {
        // Only pull-to-refresh is used; load-more is off. Each pull runs an undelayed read without
        // the dialog, and finishRefresh ends the animation when the reply comes.
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                sendGetRequest(false, false);
            }
        });
    }

    /**
     * Handles MQTT replies on the main thread while the activity is resumed, sharing params, the
     * message ids, the status fields and the timeout with the request methods.
     */
    public class MqttMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The payload is the "message" extra. It is parsed into a DeviceResponse whose first
            // message entry gives the type, data type and id.
            String message = intent.getExtras().getString("message");
            DeviceResponse deviceResponse = MessageParser.parse(message, AtsActivityByStorage.this);
            Map<String, Object> result = deviceResponse.buildResult(true);
            if ("mqttApiTrue".equals(String.valueOf(result.get("result"))) || ("false".equals(String.valueOf(result.get("result"))) && "5".equals(String.valueOf(result.get("code"))))) {
                return;
            }

            if ("true".equals(String.valueOf(result.get("result")))) {
                // A read reply is used only if it is a get for the same datatype as params and
                // carries the latest getMessageId; other replies leave the screen unchanged.
                if ("get".equals(deviceResponse.getMessages().get(0).get("messagetype")) && (params.get("datatype").equals(deviceResponse.getMessages().get(0).get("datatype"))) && getMessageId.equals(deviceResponse.getMessages().get(0).get("messageid"))) {
                    cancelTimeout();

                    String reportedSwitchStatus = ValueUtils.toStringOrDefault(deviceResponse.getDataList().get(0).get("switchStatus"), "");
                    String reportedEnableStatus = ValueUtils.toStringOrDefault(deviceResponse.getDataList().get(0).get("enableStatus"), "");
                    if ("1".equalsIgnoreCase(reportedSwitchStatus)) {
                        switchStatus = "1";
                        clickInSettingUnitViewByEcu.setUnitValue(getResString(R.string.protection60_CK_1));
                    } else {
                        switchStatus = "0";
                        clickInSettingUnitViewByEcu.setUnitValue(getResString(R.string.protection60_CK_0));
                    }

                    if ("1".equalsIgnoreCase(reportedEnableStatus)) {
                        enableStatus = "1";
                        functionSwitch.setChecked(true);
                        layoutStatus.setVisibility(View.VISIBLE);
                    } else {
                        enableStatus = "0";
                        functionSwitch.setChecked(false);
                        layoutStatus.setVisibility(View.GONE);
                    }

                    finishRefresh();
                }


                // A set reply for the same datatype cancels the timeout and shows the toast only
                // when its id is setMessageId, but any such successful reply starts a delayed
                // re-read.
                if ("set".equals(deviceResponse.getMessages().get(0).get("messagetype")) && (params.get("datatype").equals(deviceResponse.getMessages().get(0).get("datatype")))) {
                    if (setMessageId.equals(deviceResponse.getMessages().get(0).get("messageid"))) {
                        cancelTimeout();
                        showToast(R.string.setting_success);
                    }

                    sendGetRequest(false, true);
                }
            } else {
                // A failed reply of any type ends the refresh and the loading dialog. Only a
                // failed set also cancels the timeout and shows the failure toast, and it does so
                // without checking the id.
                finishRefresh();

                if ("set".equals(deviceResponse.getMessages().get(0).get("messagetype"))) {
                    cancelTimeout();
                    showToast(R.string.setting_fail);
                }
            }
        }
    }
}
