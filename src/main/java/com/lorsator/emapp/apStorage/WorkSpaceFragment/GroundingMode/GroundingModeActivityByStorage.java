/*
 * Shows and toggles a device setting sent under datatype "Signalisland" as a single switch. A read
 * (requestStatus) or a write (sendStatus) builds its header in the shared params map. Over HTTP,
 * CommunicationClient runs on a worker thread and the response is posted to the handler as what 0
 * for a read or what 1 for a write. With MQTT on, a read is instead handed to MessageBuilder, and
 * only MqttStatusReceiver, registered between onResume and onPause, handles the reply. A write
 * reply through the handler, or a successful set reply through the receiver, triggers a delayed
 * re-read so the switch follows the device.
 */
package com.lorsator.emapp.apStorage.WorkSpaceFragment.GroundingMode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.annotation.NonNull;

import cn.apsystems.ema.R;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import app.communication.CommunicationClient;
import app.communication.DeviceResponse;
import app.communication.MessageBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;

import common.CommonParams;
import util.DateUtils;
import utils.MessageParser;
import util.ValueUtils;

public class GroundingModeActivityByStorage extends BaseActivityByEcu {

    /**
     * The latest read and write ids. The receiver accepts a get reply only when its messageid
     * matches messageId. Each id is a 36-character UUID with its 4 hyphens removed, so 32
     * characters.
     */
    private String messageId = "", setMessageId = "";
    private Map<String, Object> params = new HashMap<>();
    /**
     * Written by the worker threads and read by the handler once the posted message arrives; each
     * holds only the most recent HTTP response of its kind.
     */
    private DeviceResponse statusResponse, settingResponse;
    private Switch functionSwitch;
    /**
     * Holds "1" for on and "0" for off; sendStatus sends this value as the settings' status, and
     * reads overwrite it.
     */
    private String status = "0";
    private SmartRefreshLayout refreshLayout;
    /**
     * Built in a field initializer without a Looper argument, so the callback runs on the thread
     * that creates the activity, the UI thread, where the switch and dialogs may be touched.
     */
    private Handler handler = new Handler(new Handler.Callback() {

        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    statusResponse.setContext(GroundingModeActivityByStorage.this);
                    Map<String, Object> result = statusResponse.buildResult(true);
                    // A result of "mqttApiTrue", or false with code "5", is dropped without
                    // stopping the timeout or closing the dialog; any other result ends the wait.
                    if ("mqttApiTrue".equals(String.valueOf(result.get("result"))) ||
                            ("false".equals(String.valueOf(result.get("result")))
                                    && "5".equals(String.valueOf(result.get("code"))))) {
                        //do nothing
                    } else {
                        cancelTimeout();
                        if ("true".equals(String.valueOf(result.get("result")))) {
                            List<Map<String, Object>> data = statusResponse.getDataList();
                            //switch顯示
                            if ("1".equalsIgnoreCase(ValueUtils.toStringOrDefault(data.get(0).get("status"), ""))) {
                                status = "1";
                                functionSwitch.setChecked(true);
                            } else {
                                status = "0";
                                functionSwitch.setChecked(false);
                            }
                        }
                        // Runs on success and failure alike, so the refresh header and loading
                        // dialog close either way.
                        finishRefresh();

                    }
                    break;
                case 1:
                    settingResponse.setContext(GroundingModeActivityByStorage.this);
                    Map<String, Object> resultSetting = settingResponse.buildResult(true);
                    if ("mqttApiTrue".equals(String.valueOf(resultSetting.get("result"))) ||
                            ("false".equals(String.valueOf(resultSetting.get("result")))
                                    && "5".equals(String.valueOf(resultSetting.get("code"))))) {
                        //do nothing
                    } else {
                        // The result is only toasted here; the dialog shown by sendStatus is not
                        // dismissed, and finishRefresh from the re-read below closes it.
                        if ("true".equals(String.valueOf(resultSetting.get("result")))) {
                            showToast(R.string.setting_success);
                        } else {
                            showToast(R.string.setting_fail);
                        }
                        // Delayed re-read: on HTTP the worker sleeps 10 s first, so the state is
                        // read back 10 s after the write instead of at once.
                        requestStatus(false,true);
                    }
                    break;
            }
            // Returning false lets the Handler also run its own handleMessage, which this class
            // does not override.
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the layout extend under the status bar.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_grounding_mode_by_storage);
        initViews();
    }

    private void initViews() {
        refreshLayout = findView(R.id.smart_refresh_layout);
        functionSwitch = findView(R.id.function_switch);

        //開關監听
        functionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Programmatic setChecked calls from the handler and receiver also reach this
                // listener but the button is not pressed, so they return here instead of sending a
                // set after every read.
                if (!buttonView.isPressed()) {
                    return;
                }
                status = isChecked ? "1" : "0";
                sendStatus();
            }
        });
        // The switch starts unchecked until the first read, which runs with the loading dialog and
        // no delay.
        functionSwitch.setChecked(false);
        requestStatus(true,false);
        initRefresh();
    }

    //讀取當前接地模式狀態
    private void requestStatus(boolean isNeedProgressDialog, boolean delayFlag) {
        if (isNeedProgressDialog) {
            showLoading(this);
        }
        // params is shared by the read and the set, so each request clears and refills it (the
        // worker threads send a copy). Both use datatype "Signalisland", which is what the
        // receiver compares replies against.
        params.clear();

        //如果為online，則採用mqtt進行通信
        if ("online".equalsIgnoreCase(BaseApplication.getInstance().getOnlineFlag())) {
            // The timeout is started only in online mode: 10 s for a read (from its send, 10 s
            // later for a delayed read without MQTT), against 6 s for a set.
            startTimeout(delayFlag && !BaseApplication.getInstance().getMqttFlag() ? 20000 : 10000);
        }

        messageId = String.valueOf(UUID.randomUUID()).replace("-", "");
        params.putAll(CommonParams.getBaseParams());
        // ecuid targets the currently selected device.
        params.put("ecuid", BaseApplication.getInstance().getCurrentDeviceId());
        params.put("sendtime", DateUtils.getCurrentTime("yyyyMMddHHmmss"));
        params.put("messageid", messageId);
        params.put("messagetype", "get");
        params.put("datatype", "Signalisland");
        if (!BaseApplication.getInstance().getMqttFlag()) {
            //本地通訊採用http
            //子線程進行配置
            final Map<String, Object> sent = new HashMap<>(params);
            new Thread(new Runnable() {
                Message message = handler.obtainMessage();

                @Override
                public void run() {
                    // delayFlag is true only for the re-read after a write; an interrupt cuts the
                    // sleep short, but the read still runs.
                    if (delayFlag) {
                        try {
                            Thread.sleep(10000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            Thread.currentThread().interrupt();
                        }
                    }
                    CommunicationClient client = new CommunicationClient();
                    statusResponse = client.getSignalIsland(sent);

                    message.what = 0;
                    handler.sendMessage(message);
                }
            }).start();
        } else {
            // This path posts nothing to the handler; only MqttStatusReceiver handles a get reply,
            // matched against messageId.
            MessageBuilder.getSysMode(params, BaseApplication.getInstance().getSystemId(), BaseApplication.getInstance().getCurrentDeviceId());
        }
    }

    //設定當前接地模式狀態
    private void sendStatus() {

        // The dialog shows unconditionally; finishRefresh after the follow-up read, or the
        // receiver's set branches, close it.
        showLoading(this);
        params.clear();

        //如果為online，則採用mqtt進行通信
        if ("online".equalsIgnoreCase(BaseApplication.getInstance().getOnlineFlag())) {
            startTimeout(6000);
        }

        setMessageId = String.valueOf(UUID.randomUUID()).replace("-", "");
        params.putAll(CommonParams.getBaseParams());
        params.put("ecuid", BaseApplication.getInstance().getCurrentDeviceId());
        params.put("sendtime", DateUtils.getCurrentTime("yyyyMMddHHmmss"));
        params.put("messageid", setMessageId);
        params.put("messagetype", "set");
        params.put("datatype", "Signalisland");
        // The body is the common body fields plus status, set by the switch listener just before
        // this call.
        Map settings = new HashMap();
        settings.putAll(CommonParams.getBodyParams());
        settings.put("status", status);
        final Map<String, Object> sent = new HashMap<>(params);
        // Unlike a read, a write always uses CommunicationClient on a worker thread, whatever the
        // MQTT flag; the response is posted as what 1.
        new Thread(new Runnable() {

            Message message = new Message();

            @Override
            public void run() {
                Bundle bundle = new Bundle();
                CommunicationClient client = new CommunicationClient();
                settingResponse = client.setSignalIsland(sent, settings);
                message.what = 1;
                message.setData(bundle);
                handler.sendMessage(message);
            }
        }).start();

    }

    private void initRefresh() {
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        refreshLayout.setEnableLoadMore(false);//是否啟用過度拖動效果
        refreshLayout.setOnRefreshListener(refreshListener);
    }

    OnRefreshListener refreshListener = new OnRefreshListener() {
        @Override
        public void onRefresh(@NonNull RefreshLayout refreshLayout) {
            // A pull reads at once with no dialog, since the refresh header already shows
            // progress.
            requestStatus(false, false);
        }
    };

    @Override
    public void finishRefresh() {
        // The header is finished only when a pull started it; the loading dialog is dismissed in
        // every case.
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        }
        dismissLoading();
    }

    private MqttStatusReceiver statusReceiver;

    @Override
    public void onPause() {
        // Paired with the registration in onResume, so replies that arrive while the activity is
        // paused are not received.
        unregisterReceiver(statusReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        statusReceiver = new MqttStatusReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("mqtt_service");
        // From Android O the flags overload is used, and RECEIVER_NOT_EXPORTED limits the receiver
        // to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(statusReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(statusReceiver, filter);
        }
    }

    /**
     * Handles MQTT replies for both requests. A successful get is applied only when its datatype
     * and messageid match the latest read. A failed reply closes the refresh state, and for a set
     * it also stops the timeout and toasts failure without a re-read.
     */
    public class MqttStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle bundle = intent.getExtras();
            // Expects the reply JSON in a "message" string extra; every "mqtt_service" broadcast
            // reaches here, and the checks below filter it.
            String data = bundle.getString("message");

            DeviceResponse deviceResponse = MessageParser.parse(data, GroundingModeActivityByStorage.this);
            Map<String, Object> result = deviceResponse.buildResult(true);
            if ("mqttApiTrue".equals(String.valueOf(result.get("result"))) ||
                    ("false".equals(String.valueOf(result.get("result")))
                            && "5".equals(String.valueOf(result.get("code"))))) {
                //do nothing
            } else {
                if ("true".equals(String.valueOf(result.get("result")))) {
                    if ("get".equals(deviceResponse.getMessages().get(0).get("messagetype")) &&
                            params.get("datatype").equals(deviceResponse.getMessages().get(0).get("datatype")) &&
                            messageId.equals(deviceResponse.getMessages().get(0).get("messageid"))) {
                        cancelTimeout();
                        dismissLoading();
                        List<Map<String, Object>> dataList = deviceResponse.getDataList();
                        //switch顯示
                        if ("1".equalsIgnoreCase(ValueUtils.toStringOrDefault(dataList.get(0).get("status"), ""))) {
                            status = "1";
                            functionSwitch.setChecked(true);
                        } else {
                            status = "0";
                            functionSwitch.setChecked(false);
                        }
                        finishRefresh();
                    }
                    if ("set".equals(deviceResponse.getMessages().get(0).get("messagetype")) &&
                            params.get("datatype").equals(deviceResponse.getMessages().get(0).get("datatype"))) {
                        if (setMessageId.equals(deviceResponse.getMessages().get(0).get("messageid"))) {
                            cancelTimeout();
                            dismissLoading();
                            showToast(R.string.setting_success);
                        }
                        // Runs for any successful set reply of this datatype, even one whose id
                        // does not match setMessageId; only a matching id stops the timeout and
                        // toasts success.
                        requestStatus(false,true);

                    }

                } else {
                    // A failure of either type ends the refresh, and the message id is not checked
                    // here.
                    finishRefresh();
                    if ("set".equals(deviceResponse.getMessages().get(0).get("messagetype"))) {
                        cancelTimeout();
                        dismissLoading();
                        showToast(R.string.setting_fail);
                    }
                }

            }

        }
    }
}
