/*
 * Shows the storage system's grid type in one settings row and lets the user change it. A read
 * goes through fetchGridType. Without the MQTT flag it runs over HTTP on a worker thread, and its
 * DeviceResponse reaches the main thread through the handler as message 0. With the flag set, the
 * request map goes to MessageBuilder, and MqttReceiver takes "get" replies from "mqtt_service"
 * broadcasts. A write runs CommunicationClient.setGridType on a worker thread and returns as
 * message 1, and a successful write in either path starts a delayed re-read. The request map
 * params, the latest message ids and gridType are shared by all these paths.
 */
package com.lorsator.emapp.apStorage.WorkSpaceFragment.GridType;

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

import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.scwang.smart.refresh.header.ClassicsHeader;

import common.CommonParams;
import util.DateUtils;
import helper.DialogBuilder;
import utils.MessageParser;
import util.ValueUtils;

public class GridTypeActivityByStorage extends BaseActivityByEcu {
    private SmartRefreshLayout refreshLayout;
    private ClickInSettingUnitViewByEcu gridTypeView;

    /**
     * Written by worker threads just before they post to the handler and read only inside the
     * handler; each new request overwrites the previous response.
     */
    private DeviceResponse getResponse;
    private DeviceResponse setResponse;
    private MqttReceiver receiver;

    /**
     * A new UUID is made per request, and MqttReceiver compares reply ids against these, so
     * replies to earlier reads are not treated as current.
     */
    private String getMessageId = "";
    private String setMessageId = "";
    /**
     * MqttReceiver also reads the datatype from this map, so it must hold a request's fields by
     * the time a reply arrives.
     */
    private Map<String, Object> params = new HashMap<>();

    /**
     * Grid type code kept as a string. It becomes part of a string resource name, so "1" looks up
     * ess_grid_type_1. It is set to "-1" when a read fails or returns no value.
     */
    private String gridType = "0";//ess_grid_type_0

    /**
     * Created on the main thread, so handleMessage runs there and may touch views; what 0 carries
     * a read result, what 1 a write result.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message message) {
            switch (message.what) {
                case 0:
                    getResponse.setContext(GridTypeActivityByStorage.this);
                    Map<String, Object> responseMap = getResponse.buildResult(true);
                    // A result of "mqttApiTrue", or "false" with code "5", is left unhandled here,
                    // so the loading state and any timeout stay active.
                    if ("mqttApiTrue".equals(String.valueOf(responseMap.get("result"))) ||
                            "false".equals(String.valueOf(responseMap.get("result"))) && "5".equals(String.valueOf(responseMap.get("code")))
                    ) {

                    } else if ("true".equals(String.valueOf(responseMap.get("result")))) {
                        cancelTimeout();
                        // Takes gridType from the first data row, or "-1" if it is absent; "0"
                        // shows ess_grid_type_0, while a code with no matching name shows the
                        // unselected text.
                        gridType = ValueUtils.toStringOrDefault(getResponse.getDataList().get(0).get("gridType"), "-1");
                        String value = MessageParser.getStringByName("ess_grid_type_" + gridType, getResString(R.string.ess_grid_type_unselected));
                        gridTypeView.setUnitValue(value);
                        finishRefresh();
                    } else {
                        cancelTimeout();
                        gridType = "-1";
                        gridTypeView.setUnitValue(getResString(R.string.ess_grid_type_unselected));
                        finishRefresh();
                    }
                    break;
                case 1:
                    setResponse.setContext(GridTypeActivityByStorage.this);
                    Map<String, Object> setResponseMap = setResponse.buildResult(true);
                    if ("mqttApiTrue".equals(String.valueOf(setResponseMap.get("result"))) ||
                            "false".equals(String.valueOf(setResponseMap.get("result"))) && "5".equals(String.valueOf(setResponseMap.get("code")))
                    ) {

                    } else if ("true".equals(String.valueOf(setResponseMap.get("result")))) {
                        // The timeout is not cancelled here; the delayed re-read started next sets
                        // its own online timeout, and its reply closes the loading state.
                        showToast(R.string.setting_success);

                        fetchGridType(false, true);
                    } else {
                        cancelTimeout();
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
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_grid_type_by_storage);

        initViews();
    }

    private void initViews() {
        refreshLayout = findView(R.id.smart_refresh_layout);
        gridTypeView = findView(R.id.cis_grid_type);
        gridTypeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 0 is the unselected entry, and indices 1 and 2 map to codes "0" and "1",
                // hence which - 1 below.
                final String[] values = new String[]{
                        getResString(R.string.ess_grid_type_unselected),
                        getResString(R.string.ess_grid_type_0),
                        getResString(R.string.ess_grid_type_1),
                };

                new DialogBuilder(GridTypeActivityByStorage.this, "BOTTOM")
                        .setTitle(getResString(R.string.arr_grid_type))
                        .setCancelable(false)
                        .setNegativeButton(getResString(R.string.cancel), null)
                        .setItems(values, new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                                // Picking the unselected entry sends nothing and keeps the current
                                // value.
                                if (which == 0) {
                                    return;
                                }
                                // For which 2, gridType becomes "1"; the row shows the new label
                                // before any reply confirms it.
                                gridType = String.valueOf(which - 1);

                                String value = MessageParser.getStringByName("ess_grid_type_" + gridType, "");
                                gridTypeView.setUnitValue(value);

                                sendGridType();
                            }
                        }).build().show();
            }
        });

        // 获取需要的数据
        fetchGridType(true, false);

        initRefresh();
    }

    private void sendGridType() {
        // The 6 s timeout is started only when online, and writes always go through
        // CommunicationClient, even when the MQTT flag is set.
        showLoading(this);
        // params is shared with fetchGridType and is rebuilt from scratch for each request (the
        // worker threads send a copy). Both requests use datatype "GridType", which the receiver
        // compares against.
        params.clear();
        if ("online".equalsIgnoreCase(BaseApplication.getInstance().getOnlineFlag())) {//外网
            startTimeout(6 * 1000);
        }

        // The UUID with dashes removed gives 32 hex characters, and MqttReceiver matches the set
        // reply against it.
        setMessageId = String.valueOf(UUID.randomUUID()).replace("-", "");
        params.putAll(CommonParams.getBaseParams());
        params.put("ecuid", BaseApplication.getInstance().getCurrentDeviceId());
        params.put("sendtime", DateUtils.getCurrentTime("yyyyMMddHHmmss"));
        params.put("messageid", setMessageId);
        params.put("messagetype", "set");

        params.put("datatype", "GridType");

        Map<String, Object> data = new HashMap<>();
        data.put("gridType", gridType);
        Map<String, Object> request = new HashMap<>();
        request.putAll(CommonParams.getBodyParams());
        request.put("data", data);
        final Map<String, Object> sent = new HashMap<>(params);
        new Thread(new Runnable() {
            // Built on the calling thread; the empty Bundle carries nothing, because the result
            // travels in setResponse.
            Message message = new Message();

            @Override
            public void run() {
                Bundle bundle = new Bundle();
                // Blocking call, so it runs off the main thread; setResponse must be assigned
                // before the message is posted because the handler reads it.
                setResponse = new CommunicationClient().setGridType(sent, request);

                message.what = 1;
                message.setData(bundle);
                handler.sendMessage(message);
            }
        }).start();
    }

    /**
     * 获取需要的数据
     */
    private void fetchGridType(boolean showLoading, boolean delay) {
        // Pull-to-refresh and post-write re-reads pass false, since a refresh header or the
        // write's loading dialog is already showing.
        if (showLoading) {
            showLoading(this);
        }
        params.clear();
        if ("online".equalsIgnoreCase(BaseApplication.getInstance().getOnlineFlag())) {//外网
            // A delayed read without MQTT is sent 10 s later, so its wait counts from then.
            startTimeout(delay && !BaseApplication.getInstance().getMqttFlag() ? 20 * 1000 : 10 * 1000);
        }

        // A fresh id per read makes a late reply to an earlier read fail the receiver's id check.
        getMessageId = String.valueOf(UUID.randomUUID()).replace("-", "");
        params.putAll(CommonParams.getBaseParams());
        params.put("ecuid", BaseApplication.getInstance().getCurrentDeviceId());
        params.put("sendtime", DateUtils.getCurrentTime("yyyyMMddHHmmss"));
        params.put("messageid", getMessageId);
        params.put("messagetype", "get");

        params.put("datatype", "GridType");
        boolean mqttFlag = BaseApplication.getInstance().getMqttFlag();
        if (!mqttFlag) {// http api
            final Map<String, Object> sent = new HashMap<>(params);
            new Thread(new Runnable() {
                // Obtained when the Runnable is built, then sent once with what 0 after the call
                // returns.
                Message message = handler.obtainMessage();

                @Override
                public void run() {
                    // Set only by the re-read after a successful write, which makes the HTTP read
                    // happen 10 s later.
                    if (delay) {
                        try {
                            Thread.sleep(10 * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            Thread.currentThread().interrupt(); // 重新中断线程，以便恢复中断状态
                        }
                    }

                    CommunicationClient communicationClient = new CommunicationClient();
                    getResponse = communicationClient.getGridType(sent);

                    message.what = 0;
                    handler.sendMessage(message);
                }
            }).start();
        } else { // mqtt
            // The live params map is passed here, not a copy; MqttReceiver handles "get" replies
            // that carry getMessageId.
            String systemId = BaseApplication.getInstance().getSystemId();
            String ecuId = BaseApplication.getInstance().getCurrentDeviceId();
            MessageBuilder.getSysMode(params, systemId, ecuId);
        }
    }

    private void initRefresh() {
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        // Only pull-down refresh is enabled, and each pull re-reads at once without the loading
        // dialog.
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                fetchGridType(false, false);
            }
        });
    }

    /**
     * 关闭刷新动画
     */
    @Override
    public void finishRefresh() {
        // Guarded so it can be called when no pull is active; the loading dialog is dismissed in
        // every case.
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        }
        dismissLoading();

    }

    @Override
    public void onPause() {
        // Paired with onResume, which registers a new receiver each time, so MQTT replies are
        // handled only while the screen is in the foreground.
        unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        receiver = new MqttReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("mqtt_service");
        // From API 26 the overload with flags exists, and RECEIVER_NOT_EXPORTED keeps broadcasts
        // from other apps from reaching this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver, filter);
        }
    }

    public class MqttReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Expects a "message" extra, and the code below expects at least one entry in
            // getMessages().
            String message = intent.getExtras().getString("message");
            DeviceResponse response = MessageParser.parse(message, GridTypeActivityByStorage.this);
            Map<String, Object> responseMap = response.buildResult(true);
            // Same two results the handler leaves unhandled; nothing changes on screen.
            if ("mqttApiTrue".equals(String.valueOf(responseMap.get("result")))
                    || "false".equals(String.valueOf(responseMap.get("result"))) && "5".equals(String.valueOf(responseMap.get("code")))) {

            } else if ("true".equals(String.valueOf(responseMap.get("result")))) {
                // A get reply counts only if its type, its datatype ("GridType" from params) and
                // the latest getMessageId all match.
                boolean isLatestGetReply = "get".equals(response.getMessages().get(0).get("messagetype"))
                        && params.get("datatype").equals(response.getMessages().get(0).get("datatype"))
                        && getMessageId.equals(response.getMessages().get(0).get("messageid"));
                if (isLatestGetReply) {
                    cancelTimeout();

                    gridType = ValueUtils.toStringOrDefault(response.getDataList().get(0).get("gridType"), "-1");

                    String value = MessageParser.getStringByName("ess_grid_type_" + gridType, getResString(R.string.ess_grid_type_unselected));
                    gridTypeView.setUnitValue(value);

                    finishRefresh();
                }

                // A set reply is matched by type and datatype only. The id check below gates the
                // toast and the timeout, but any matching set reply starts a delayed re-read.
                boolean isSetReply = "set".equals(response.getMessages().get(0).get("messagetype"))
                        && params.get("datatype").equals(response.getMessages().get(0).get("datatype"));

                if (isSetReply) {
                    if (setMessageId.equals(response.getMessages().get(0).get("messageid"))) {
                        cancelTimeout();
                        showToast(R.string.setting_success);
                    }

                    fetchGridType(false, true);
                }
            } else {
                // Failure replies end the loading state whatever their type; get failures are not
                // id-checked and reset the row to unselected.
                finishRefresh();

                boolean isSetReply = "set".equals(response.getMessages().get(0).get("messagetype"));

                if (isSetReply) {
                    cancelTimeout();
                    showToast(R.string.setting_fail);
                } else if ("get".equals(response.getMessages().get(0).get("messagetype"))) {
                    gridType = "-1";
                    gridTypeView.setUnitValue(getResString(R.string.ess_grid_type_unselected));
                }
            }
        }
    }
}
