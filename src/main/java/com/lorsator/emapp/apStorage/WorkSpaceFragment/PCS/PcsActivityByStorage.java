/*
 * Lists the PCS units of the current storage device in a one-column RecyclerView. Each load starts
 * with setSysMode, whether it comes from onCreate, the read button or a pull. setSysMode sends a
 * "sysmode" set with option "3". Over HTTP, a true result posted to the handler as what 1 leads to
 * requestPcsList, whose "PCSList" get is posted back as what 0 and fills dataList. With MQTT on,
 * both requests are handed to MessageBuilder.getPcsList under a 6 s timeout instead.
 */
package com.lorsator.emapp.apStorage.WorkSpaceFragment.PCS;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.apsystems.ema.R;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;
import com.lorsator.emapp.ecuModel.myView.ActionBarByEcu;

import app.communication.CommunicationClient;
import app.communication.DeviceResponse;
import app.communication.MessageBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import adapter.ResultAdapter;

import common.CommonParams;
import util.DateUtils;

public class PcsActivityByStorage extends BaseActivityByEcu {
    /**
     * Written by the worker threads and read by the handler after the posted message arrives.
     */
    private DeviceResponse dataResponse, modeResponse;
    /**
     * This is the adapter's own list, so it is cleared and refilled in place and the adapter is
     * notified after each change.
     */
    private List<Map<String, Object>> dataList = new ArrayList<>();
    /**
     * Sent as data_list in each sysmode request.
     */
    private List<Map<String, Object>> dataListNew = new ArrayList<>();

    private RecyclerView recyclerView;
    private Button readButton;
    private ResultAdapter adapter;
    private String messageId = "", setMessageId = "";
    private Map<String, Object> params = new HashMap<>();
    private RefreshLayout refreshLayout;
    private ActionBarByEcu actionBar;

    /**
     * Created on the UI thread, so the callbacks below may update the list and the adapter.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    dataResponse.setContext(PcsActivityByStorage.this);
                    Map<String, Object> result = dataResponse.buildResult(true);
                    // Only a false result with code "5" is dropped, which leaves the dialog and
                    // refresh as they are. Any other failure still closes them, but shows no
                    // toast.
                    if ("false".equals(String.valueOf(result.get("result")))
                            && "5".equals(String.valueOf(result.get("code")))) {
                        //do nothing
                    } else {
                        if ("true".equals(String.valueOf(result.get("result")))) {
                            // Appends to the list that requestPcsList emptied before sending, so
                            // the view shows only this reply's entries.
                            dataList.addAll(dataResponse.getDataIds());
                            resetNextButton();
                        }
                        finishRefresh();
                        // Runs on failure too, so the emptied list is redrawn empty.
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case 1:
                    modeResponse.setContext(PcsActivityByStorage.this);
                    Map<String, Object> modeResult = modeResponse.buildResult(true);
                    if ("false".equals(String.valueOf(modeResult.get("result")))
                            && "5".equals(String.valueOf(modeResult.get("code")))) {
                        //do nothing
                    } else {
                        // A successful mode set is what triggers the list read; the loading dialog
                        // stays up through both steps.
                        if ("true".equals(String.valueOf(modeResult.get("result")))) {
                            requestPcsList();
                        } else {
                            // A failed mode set ends the chain here, which leaves the list empty.
                            showToast(R.string.getting_fail);
                            finishRefresh();
                        }
                    }
                    break;
            }
            return false;
        }
    });

    private OnRefreshListener refreshListener = new OnRefreshListener() {
        @Override
        public void onRefresh(@NonNull RefreshLayout refreshLayout) {

            setSysMode();
        }
    };

    private void resetNextButton() {
        // Hides the action bar's next action and clears its label once a list has loaded.
        actionBar.setNextNeed(false);
        actionBar.setNextName("");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pcs_by_storage);
        initViews();
    }

    private void initViews() {
        recyclerView = findView(R.id.recyclerView);
        readButton = findView(R.id.btn_read);
        refreshLayout = findView(R.id.smart_refresh_layout);
        actionBar = findView(R.id.action_bar);
        // A span count of 1 gives a single column.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        adapter = new ResultAdapter(this, dataList);
        recyclerView.setAdapter(adapter);
        readButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSysMode();
            }
        });
        if ("online".equalsIgnoreCase(BaseApplication.getInstance().getOnlineFlag())) {
            startSync();
        }
        initRefresh();
        // This dialog stays up through the mode set and the list read, until finishRefresh.
        showLoading(this);
        setSysMode();
    }

    //讀取PCS清單
    private void requestPcsList() {

        // This clears the list the adapter shows, and tells the adapter. The list is only
        // refilled once the reply reaches the handler.
        dataList.clear();
        adapter.notifyDataSetChanged();

        params.clear();
        messageId = String.valueOf(UUID.randomUUID()).replace("-", "");
        params.putAll(CommonParams.getBaseParams());
        params.put("ecuid", BaseApplication.getInstance().getCurrentDeviceId());
        params.put("sendtime", DateUtils.getCurrentTime("yyyyMMddHHmmss"));
        params.put("messageid", messageId);
        params.put("messagetype", "get");
        params.put("datatype", "PCSList");

        Map data = new HashMap();
        // The body names the storage device by the same id that is sent as ecuid.
        data.put("storageId", BaseApplication.getInstance().getCurrentDeviceId());

        if (!BaseApplication.getInstance().getMqttFlag()) {
            //本地通訊採用http
            final Map<String, Object> sent = new HashMap<>(params);
            new Thread(new Runnable() {
                Message message = handler.obtainMessage();

                @Override
                public void run() {
                    // On HTTP the list read waits 10 s after the mode set before fetching; an
                    // interrupt shortens the wait, but the fetch still runs.
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                    }
                    CommunicationClient client = new CommunicationClient();
                    dataResponse = client.getPcsList(sent, data);

                    message.what = 0;
                    handler.sendMessage(message);
                }
            }).start();
        } else {
            // With MQTT nothing is posted to the handler from here; the 6 s timeout starts and the
            // request goes to MessageBuilder.getPcsList.
            startTimeout(6000);
            params.putAll(CommonParams.getBaseParams());
            params.put("ecuid", BaseApplication.getInstance().getCurrentDeviceId());
            params.put("sendtime", DateUtils.getCurrentTime("yyyyMMddHHmmss"));
            params.put("messageid", messageId);
            MessageBuilder.getPcsList(params, data);
        }
    }

    private void startSync() {
    }

    @Override
    public void finishRefresh() {
        // The header is finished only if a pull started it; the loading dialog is dismissed in
        // every case.
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        }
        dismissLoading();
    }

    private void initRefresh() {
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        refreshLayout.setEnableLoadMore(false);//是否啟用過度拖動效果
        refreshLayout.setOnRefreshListener(refreshListener);
    }

    private void setSysMode() {

        dataList.clear();//清空數據源
        // Notifying right after the clear drops the old rows while the mode set is pending.
        adapter.notifyDataSetChanged();

        // params is shared with requestPcsList. Each request clears and refills it with its own
        // message id and datatype; the worker threads send a copy.
        params.clear();
        setMessageId = String.valueOf(UUID.randomUUID()).replace("-", "");
        params.putAll(CommonParams.getBaseParams());
        params.put("ecuid", BaseApplication.getInstance().getCurrentDeviceId());
        params.put("sendtime", DateUtils.getCurrentTime("yyyyMMddHHmmss"));
        params.put("messageid", setMessageId);
        params.put("messagetype", "set");
        params.put("datatype", "sysmode");

        // The mode-set body: option "3", an empty uids list, and dataListNew as data_list.
        List<String> uids = new ArrayList();
        Map data = new HashMap();
        data.put("storageId", BaseApplication.getInstance().getCurrentDeviceId());
        data.put("option", "3");
        data.put("uids", uids);
        data.put("data_list", dataListNew);
        if (!BaseApplication.getInstance().getMqttFlag()) {
            //本地通訊採用http
            final Map<String, Object> sent = new HashMap<>(params);
            new Thread(new Runnable() {
                Message message = handler.obtainMessage();

                @Override
                public void run() {
                    CommunicationClient client = new CommunicationClient();
                    // The response goes to the handler as what 1, and only a true result moves on
                    // to requestPcsList.
                    modeResponse = client.setPcsList(sent, data);

                    message.what = 1;
                    handler.sendMessage(message);
                }
            }).start();
        } else {
            startTimeout(6000);
            params.putAll(CommonParams.getBaseParams());
            params.put("ecuid", BaseApplication.getInstance().getCurrentDeviceId());
            params.put("sendtime", DateUtils.getCurrentTime("yyyyMMddHHmmss"));
            params.put("messageid", setMessageId);
            // The MQTT path sends this set through MessageBuilder.getPcsList as well, with the
            // sysmode header still in params.
            MessageBuilder.getPcsList(params, data);
        }
    }
}
