/*
 * Shows and edits whether the storage device links to a PV ECU: a switch for the link, the ECU the
 * device reports with its connection state, and a list of ECUs to choose from. A load first asks
 * for the storage function, either on a worker thread whose reply reaches the handler as message 0
 * or through MessageBuilder with the reply arriving at MqttResponseReceiver. Both paths feed
 * viewModel.setStorageData, whose observer updates the switch and ECU row and then calls
 * loadPvEcuList; that reply (message 1) fills the ECU list observer. Saving builds a set request
 * answered by handler message 2 or a matching MQTT reply. The request fields params, messageId and
 * setMessageId are shared by the senders and the receiver.
 */
package com.lorsator.emapp.apStorage.WorkSpaceFragment.EcuConnectionNetworkSetting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.apsystems.ema.R;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;
import com.lorsator.emapp.ecuModel.myView.ClickInSettingUnitViewByEcu;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import app.communication.CommunicationClient;
import app.communication.DeviceResponse;
import app.communication.MessageBuilder;

import adapter.EcuListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.scwang.smart.refresh.header.ClassicsHeader;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

import resources.ColorUtil;

import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import common.CommonParams;

import util.DateUtils;
import utils.MessageParser;

/**
 * 與 ESS 連接狀態設定頁面，依據ess判斷。後續同步MQTT回應
 */
public class EcuConnectionActivityByStorage extends BaseActivityByEcu {
    private SmartRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private EcuListAdapter ecuListAdapter;
    /**
     * The adapter is built over this same list object; the ECU list observer clears and refills it
     * in place before calling update.
     */
    private List<Map<String, Object>> ecuList = new ArrayList<>();
    private EcuConnectionByStorageViewModel viewModel;
    /**
     * messageId and setMessageId hold the ids of the latest get and set requests, which MQTT
     * replies must match; ecuId is the ECU the device reported, pvEcuId the ECU sent on save, and
     * connectCommMode the pvConnectComm value sent on save.
     */
    private String messageId = "", setMessageId = "", ecuId = "", connectCommMode = "1", connectStatus = "0", pvEcuId = "";
    private ClickInSettingUnitViewByEcu networkModeUnit, ecuIdUnit;
    private Switch networkSwitch;
    private Button okButton;
    private TextView hint1, hint2;
    private LinearLayout ecuListLayout, otherEcuLayout;
    /**
     * Reused for every get and set request; the receiver reads its "datatype", which is
     * "storageFunction" for both, to match replies.
     */
    private Map<String, Object> params = new HashMap<>();
    /**
     * Written by worker threads just before they post their message, then read by the handler on
     * the main thread.
     */
    private DeviceResponse storageResponse, pvEcuResponse, setResponse;
    private MqttResponseReceiver receiver;
    /**
     * Created during field setup on the main thread, so the callback runs on the main looper and
     * may touch views; message.what 0, 1 and 2 mark which worker filled which response field.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message message) {
            Map<String, Object> result;
            switch (message.what) {
                case 0://get storage
                    storageResponse.setContext(EcuConnectionActivityByStorage.this);
                    result = storageResponse.buildResult(true);
                    // A result of "mqttApiTrue", or "false" with code "5", changes nothing here,
                    // so the loading dialog and timeout stay as they were.
                    if ("mqttApiTrue".equals(String.valueOf(result.get("result")))) {

                    } else {
                        if ("false".equals(String.valueOf(result.get("result"))) && "5".equals(String.valueOf(result.get("code")))) {

                        } else {
                            if ("true".equals(String.valueOf(result.get("result")))) {
                                // A good reply does not end the refresh here; the storage observer
                                // chains to loadPvEcuList and the refresh ends when message 1
                                // arrives.
                                viewModel.setStorageData(storageResponse.getMessageData());
                            } else {
                                // Only code "7" clears the storage data; other failures just end
                                // the refresh and leave the last shown values.
                                if ("7".equals(storageResponse.getCode())) {
                                    viewModel.setStorageData(null);
                                }
                                EcuConnectionActivityByStorage.this.finishRefresh();
                            }
                        }
                    }
                    break;
                case 1://get pvEcu list
                    pvEcuResponse.setContext(EcuConnectionActivityByStorage.this);
                    result = pvEcuResponse.buildResult(true);
                    if ("false".equals(String.valueOf(result.get("result"))) && "5".equals(String.valueOf(result.get("code")))) {

                    } else {
                        // Every reply except "false" with code "5" ends the refresh, which closes
                        // the dialog opened by loadStorageFunction.
                        finishRefresh();
                        if ("true".equals(String.valueOf(result.get("result")))) {
                            viewModel.setEcuList(true, pvEcuResponse.getDataList());
                        } else {
                            // As with storage, only code "7" resets the list; other failures leave
                            // the list as it was.
                            if ("7".equals(pvEcuResponse.getCode())) {
                                viewModel.setEcuList(false, null);
                            }
                        }
                    }
                    break;
                case 2://set pv connection
                    setResponse.setContext(EcuConnectionActivityByStorage.this);
                    result = setResponse.buildResult(true);
                    if ("mqttApiTrue".equals(String.valueOf(result.get("result")))) {

                    } else {
                        if ("false".equals(String.valueOf(result.get("result"))) && "5".equals(String.valueOf(result.get("code")))) {

                        } else {
                            finishRefresh();
                            if ("true".equals(String.valueOf(result.get("result")))) {
                                // A set success here only reports that connecting has started; the
                                // shown state updates on the next load or refresh.
                                showMessageDialog(EcuConnectionActivityByStorage.this, R.string.note, R.string.ess_connect_ecu_start);
                            } else {
                                showToast(R.string.setting_fail);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the layout draw behind the status bar.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_ecu_connection_by_storage);

        initViews();
    }

    private void initViews() {
        refreshLayout = findView(R.id.smart_refresh_layout);
        recyclerView = findView(R.id.recyclerView);
        networkSwitch = findView(R.id.network_switch);
        networkModeUnit = findView(R.id.cs_network_mode);
        ecuIdUnit = findView(R.id.cs_network_ecu_id);
        okButton = findView(R.id.btn_ok);
        ecuListLayout = findView(R.id.linearLayout_ecu_list);
        hint1 = findView(R.id.tv_hint_1);
        hint2 = findView(R.id.tv_hint_2);
        otherEcuLayout = findView(R.id.linearlayout_other_ecu);

        initRefreshLayout();
        initRecyclerView();
        observeViewModel();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getSelected returns a string; when it is empty nothing is chosen and OK does
                // nothing.
                if (!ecuListAdapter.getSelected().isEmpty()) {
                    pvEcuId = ecuListAdapter.getSelected();
                    saveSettings();
                }
            }
        });

        networkSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Programmatic setChecked calls, from the storage observer and the initial
                // setChecked(false), skip this listener, so loading a state never triggers a save.
                if (!buttonView.isPressed()) return;
                if (isChecked) {
                    ecuListLayout.setVisibility(View.VISIBLE);
                    hint2.setVisibility(View.VISIBLE);
                    okButton.setVisibility(View.VISIBLE);
                    // Turning on sets mode "1" even if the device last reported "2" or "3".
                    connectCommMode = "1";
                } else {
                    ecuListLayout.setVisibility(View.GONE);
                    hint2.setVisibility(View.GONE);
                    okButton.setVisibility(View.GONE);
                    connectCommMode = "0";
                    // Turning off saves at once, while turning on only reveals the list and waits
                    // for OK. pvEcuId holds the last OK selection or the ECU the device reported,
                    // or "" if neither.
                    saveSettings();
                }
            }
        });
        // Because the listener returns early here, the sections keep their layout visibility until
        // the storage observer sets the real state.
        networkSwitch.setChecked(false);
        // The first load shows the loading dialog; pull-to-refresh calls with false since the
        // refresh header already shows progress.
        loadStorageFunction(true);
    }

    private void initRefreshLayout() {
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        // Only pull-down refresh is used; load-more is off.
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                loadStorageFunction(false);
            }
        });
    }

    private void initRecyclerView() {
        // A grid with one span lays the ECUs out as a single column.
        recyclerView.setLayoutManager(new GridLayoutManager(EcuConnectionActivityByStorage.this, 1));
        ecuListAdapter = new EcuListAdapter(EcuConnectionActivityByStorage.this, ecuList);
        recyclerView.setAdapter(ecuListAdapter);
    }

    private void observeViewModel() {
        // Scoped to this activity, so the data outlives configuration changes and the observers
        // are re-attached on recreate.
        viewModel = new ViewModelProvider(EcuConnectionActivityByStorage.this).get(EcuConnectionByStorageViewModel.class);
        viewModel.getEcuList().observe(this, new Observer<List<Map<String, Object>>>() {
            @Override
            public void onChanged(@Nullable List<Map<String, Object>> list) {
                // With no ECUs, OK is greyed out and the other-ECU section hidden; hint2 differs
                // by whether the device already reported a linked ECU.
                if (list.isEmpty()) {
                    updateOkButton(false);
                    otherEcuLayout.setVisibility(View.GONE);
                    hint1.setVisibility(View.GONE);
                    if (ecuId.isEmpty()) {
                        hint2.setText(R.string.ess_connect_ecu_hint2);
                    } else {
                        hint2.setText(R.string.ess_connect_ecu_hint4);
                    }
                } else {
                    ecuList.clear();
                    otherEcuLayout.setVisibility(View.VISIBLE);
                    boolean isConnectedEcuAvailable = false;
                    for (Map<String, Object> map : list) {
                        // Each entry needs a non-null "ecuId". Example: the device reports ECU
                        // "A"; a list of B and C leaves the flag false, while A and B sets it
                        // true.
                        if (map.get("ecuId").equals(ecuId)) {
                            isConnectedEcuAvailable = true;
                        }
                        ecuList.add(map);
                    }

                    // The reported ECU is missing from a non-empty list: hint1 warns about it and
                    // OK stays disabled, so no other ECU can be chosen until it shows up.
                    if (!ecuId.isEmpty() && !isConnectedEcuAvailable) {
                        hint1.setVisibility(View.VISIBLE);
                        hint1.setText(R.string.ess_connect_ecu_hint4);
                        hint2.setText(R.string.ess_connect_ecu_hint1);
                        updateOkButton(false);
                    } else {
                        hint1.setVisibility(View.GONE);
                        hint2.setText(R.string.ess_connect_ecu_hint1);
                        updateOkButton(true);
                    }
                    ecuListAdapter.update(ecuList, false);
                }
            }
        });
        viewModel.getStorageData().observe(this, new Observer<List<Map<String, Object>>>() {
            @Override
            public void onChanged(@Nullable List<Map<String, Object>> storageDataList) {
                if (storageDataList != null && !storageDataList.isEmpty()) {
                    // pvConnectComm is compared as a string: "0" unchecks and hides the list and
                    // OK, "1" shows the LAN mode label, "2" and "3" show "--"; any other value,
                    // including a missing one that becomes "null", changes no views.
                    switch (String.valueOf(storageDataList.get(0).get("pvConnectComm"))) {
                        case "0":
                            networkSwitch.setChecked(false);
                            ecuListLayout.setVisibility(View.GONE);
                            hint2.setVisibility(View.GONE);
                            okButton.setVisibility(View.GONE);
                            break;
                        case "1":
                            networkSwitch.setChecked(true);
                            ecuListLayout.setVisibility(View.VISIBLE);
                            hint2.setVisibility(View.VISIBLE);
                            okButton.setVisibility(View.VISIBLE);
                            networkModeUnit.setUnitValue(getResources().getString(R.string.ess_connect_ecu_lan_mode));
                            break;
                        case "2":
                            networkSwitch.setChecked(true);
                            ecuListLayout.setVisibility(View.VISIBLE);
                            hint2.setVisibility(View.VISIBLE);
                            okButton.setVisibility(View.VISIBLE);
                            networkModeUnit.setUnitValue("--");
                            break;
                        case "3":
                            networkSwitch.setChecked(true);
                            ecuListLayout.setVisibility(View.VISIBLE);
                            hint2.setVisibility(View.VISIBLE);
                            okButton.setVisibility(View.VISIBLE);
                            networkModeUnit.setUnitValue("--");
                            break;
                    }
                    // Stored even when no case matched, so pressing OK without touching the switch
                    // sends the device's own mode back, for example "2".
                    connectCommMode = String.valueOf(storageDataList.get(0).get("pvConnectComm"));

                    // A missing or empty status becomes "--", which falls to the "--" display
                    // below.
                    if (storageDataList.get(0).get("connectStatus") == null || String.valueOf(storageDataList.get(0).get("connectStatus")).isEmpty()) {
                        connectStatus = "--";
                    } else {
                        connectStatus = String.valueOf(storageDataList.get(0).get("connectStatus"));
                    }

                    if (storageDataList.get(0).get("pvECUID") != null && !String.valueOf(storageDataList.get(0).get("pvECUID")).isEmpty()) {
                        ecuIdUnit.setVisibility(View.VISIBLE);
                        ecuId = String.valueOf(storageDataList.get(0).get("pvECUID"));
                        // pvEcuId is seeded with the reported ECU so that turning the switch off
                        // sends that same id; when none is reported, pvEcuId keeps its previous
                        // value.
                        pvEcuId = ecuId;
                    } else {
                        ecuIdUnit.setVisibility(View.GONE);
                        ecuId = "";
                    }
                    ecuIdUnit.setName(ecuId);

                    if ("0".equals(connectStatus)) {
                        ecuIdUnit.setUnitValue(getResources().getString(R.string.ess_connect_ecu_failed));
                    } else if ("1".equals(connectStatus)) {
                        ecuIdUnit.setUnitValue(getResources().getString(R.string.ess_connect_ecu_success));
                    } else {
                        ecuIdUnit.setUnitValue("--");
                    }
                }
                // Runs for every storage update, including null or empty data, so each load always
                // goes on to fetch the ECU list.
                loadPvEcuList(false);
            }
        });
    }

    /**
     * Disabling also clears clickability, so the OK listener cannot run while the button looks
     * grey.
     */
    private void updateOkButton(boolean enable) {
        if (enable) {
            okButton.setClickable(true);
            okButton.setTextColor(ColorUtil.getColor(EcuConnectionActivityByStorage.this, R.color.white_storage));
            okButton.setBackground(ColorUtil.getDrawable(EcuConnectionActivityByStorage.this, R.drawable.my_orange_background));
        } else {
            okButton.setClickable(false);
            okButton.setTextColor(ColorUtil.getColor(EcuConnectionActivityByStorage.this, R.color.button_gray_text_ecu));
            okButton.setBackground(ColorUtil.getDrawable(EcuConnectionActivityByStorage.this, R.drawable.my_gray_background));
        }
    }

    /**
     * Empties the shown list at once so stale ECUs are not visible during a reload; clearPvData
     * also resets the reported-ECU row to "--".
     */
    private void clearEcuList(boolean clearPvData) {
        ecuList.clear();
        ecuListAdapter.notifyDataSetChanged();
        if (clearPvData) {
            ecuIdUnit.setName("--");
            ecuIdUnit.setUnitValue("--");
        }
    }

    /**
     * Builds a "get" request for "storageFunction" addressed to the current device; the reply
     * arrives through the handler or the MQTT receiver depending on the MQTT flag.
     */
    private void loadStorageFunction(boolean isShowLoadingDialog) {
        clearEcuList(true);
        if (isShowLoadingDialog) {
            showLoading(EcuConnectionActivityByStorage.this);
        }
        params.clear();
        if ("online".equalsIgnoreCase(BaseApplication.getInstance().getOnlineFlag())) {
            // The 10000 ms timeout starts only when the online flag equals "online", ignoring
            // case.
            startTimeout(10000);
        }
        // A random UUID without hyphens, 32 hex characters, so the receiver can tell this
        // request's reply from others.
        messageId = String.valueOf(UUID.randomUUID()).replace("-", "");
        params.putAll(CommonParams.getBaseParams());
        params.put("ecuid", BaseApplication.getInstance().getCurrentDeviceId());
        // The pattern gives a 14-digit local time stamp, for example 20240101123000 for 12:30:00.
        params.put("sendtime", DateUtils.getCurrentTime("yyyyMMddHHmmss"));
        params.put("messageid", messageId);
        params.put("messagetype", "get");
        params.put("datatype", "storageFunction");
        if (!BaseApplication.getInstance().getMqttFlag()) {
            // The worker gets its own copy because params is cleared and refilled by later
            // requests, such as saveSettings.
            final Map<String, Object> sent = new HashMap<>(params);
            new Thread(new Runnable() {
                // The message is obtained when the Runnable is built, then filled and sent from
                // the worker thread.
                Message msg = handler.obtainMessage();

                @Override
                public void run() {
                    CommunicationClient communicationClient = new CommunicationClient();
                    storageResponse = communicationClient.getStorageFunction(sent);
                    msg.what = 0;
                    handler.sendMessage(msg);
                }
            }).start();
        } else {
            // In MQTT mode nothing is posted to the handler; only a matching "get" reply at
            // MqttResponseReceiver moves the load on.
            MessageBuilder.getSysMode(params, BaseApplication.getInstance().getSystemId(), BaseApplication.getInstance().getCurrentDeviceId());
        }
    }

    /**
     * Always fetched on a worker thread whatever the MQTT flag is; its only caller passes false,
     * leaving the dialog from the storage load open until message 1.
     */
    private void loadPvEcuList(boolean isShowLoadingDialog) {
        if (isShowLoadingDialog) {
            showLoading(EcuConnectionActivityByStorage.this);
        }
        Map<String, Object> ecuParams = new HashMap<>();
        ecuParams.putAll(CommonParams.getBodyParams());
        ecuParams.put("ecuDevId", BaseApplication.getInstance().getCurrentDeviceId());

        new Thread(new Runnable() {
            Message msg = new Message();

            @Override
            public void run() {
                final Bundle bundle = new Bundle();
                CommunicationClient communicationClient = new CommunicationClient();
                pvEcuResponse = communicationClient.getPvEcuList(ecuParams);
                msg.what = 1;
                // The attached bundle is empty; the handler reads pvEcuResponse instead.
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Sends the current connectCommMode and pvEcuId as a "set" request. Example: switching off
     * with reported ECU "A" sends pvConnectComm "0" and pvECUID "A".
     */
    private void saveSettings() {
        showLoading(EcuConnectionActivityByStorage.this);
        params.clear();
        // Unlike the load, the 6000 ms timeout starts whatever the online flag is.
        startTimeout(6000);
        setMessageId = String.valueOf(UUID.randomUUID()).replace("-", "");
        params.putAll(CommonParams.getBaseParams());
        params.put("ecuid", BaseApplication.getInstance().getCurrentDeviceId());
        params.put("sendtime", DateUtils.getCurrentTime("yyyyMMddHHmmss"));
        params.put("messageid", setMessageId);
        params.put("messagetype", "set");
        params.put("datatype", "storageFunction");

        Map<String, Object> ecuParams = new HashMap<>();
        ecuParams.putAll(CommonParams.getBodyParams());
        ecuParams.put("pvConnectComm", connectCommMode);
        ecuParams.put("pvECUID", pvEcuId);
        // Copied for the same reason as in loadStorageFunction: params is shared with later
        // requests and read by the receiver.
        final Map<String, Object> sent = new HashMap<>(params);
        new Thread(new Runnable() {
            Message msg = new Message();

            @Override
            public void run() {
                Bundle bundle = new Bundle();
                CommunicationClient communicationClient = new CommunicationClient();
                // The reply lands in setResponse for handler case 2; an MQTT "set" reply carrying
                // setMessageId is handled by the receiver as well.
                setResponse = communicationClient.setStorageFunction(sent, ecuParams);
                msg.what = 2;
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        }).start();
    }

    @Override
    public void finishRefresh() {
        dismissLoading();
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        receiver = new MqttResponseReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("mqtt_service");
        // The flags overload exists from API 26; RECEIVER_NOT_EXPORTED keeps broadcasts from other
        // apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }
    }

    @Override
    public void onPause() {
        // While paused no receiver is registered, so MQTT replies arriving then are not seen by
        // this screen.
        unregisterReceiver(receiver);
        super.onPause();
    }

    public class MqttResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The raw MQTT payload travels in the "message" extra of the "mqtt_service" broadcast.
            DeviceResponse response = MessageParser.parse(intent.getExtras().getString("message"), EcuConnectionActivityByStorage.this);
            Map<String, Object> result = response.buildResult(true);
            if ("mqttApiTrue".equals(String.valueOf(result.get("result")))) {

            } else {
                if ("false".equals(String.valueOf(result.get("result"))) && "5".equals(String.valueOf(result.get("code")))) {

                } else {
                    if ("true".equals(String.valueOf(result.get("result")))) {
                        // A get reply counts only if its messagetype, datatype and messageid all
                        // match the pending request. It then falls through to the set check below
                        // and returns there, so the final finishRefresh is not reached.
                        if ("get".equals(response.getMessages().get(0).get("messagetype")) && params.get("datatype").equals(response.getMessages().get(0).get("datatype")) && messageId.equals(response.getMessages().get(0).get("messageid"))) {
                            cancelTimeout();
                            finishRefresh();
                            viewModel.setStorageData(response.getMessageData());
                        }
                        // a successful reply that does not answer the pending set request is ignored here
                        if (!"set".equals(response.getMessages().get(0).get("messagetype")) || !params.get("datatype").equals(response.getMessages().get(0).get("datatype")) || !setMessageId.equals(response.getMessages().get(0).get("messageid"))) {
                            return;
                        }
                        cancelTimeout();
                        finishRefresh();
                        showMessageDialog(EcuConnectionActivityByStorage.this, R.string.note, R.string.ess_connect_ecu_start);
                    } else {
                        // Only a failed "set" reply cancels the timeout and shows a toast; a
                        // failed "get" reply just ends the refresh below and leaves the timeout
                        // running.
                        if ("set".equals(response.getMessages().get(0).get("messagetype"))) {
                            cancelTimeout();
                            showToast(R.string.setting_fail);
                        }
                    }
                    // Reached after a failed reply or a matched set reply; the second call is
                    // harmless as finishRefresh checks the refresh state.
                    finishRefresh();
                }
            }
        }
    }
}
