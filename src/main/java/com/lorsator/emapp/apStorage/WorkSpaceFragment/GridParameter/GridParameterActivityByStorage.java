/*
 * Shows grid parameters for the current device in an editable list, reads their live values from
 * the device and writes edited values back. Each resume registers a receiver for "mqtt_service"
 * broadcasts, reloads the parameter rows from a bundled JSON file and sends a read. Without the
 * MQTT flag a read runs on a worker thread and hands its result to the main-thread handler as
 * message 0; with it, the reply arrives through MqttResponseReceiver and is matched by
 * getMessageId. Read replies flow through responseRows into parameterRows by matching each row's
 * code, then into displayRows for the adapter. A write always runs on a worker thread and returns
 * as message 1; params and the two message ids are shared by every request and reply check.
 */
package com.lorsator.emapp.apStorage.WorkSpaceFragment.GridParameter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.NonNull;

import cn.apsystems.ema.R;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import adapter.ParameterAdapter;
import common.CommonParams;
import app.communication.CommunicationClient;
import app.communication.DeviceResponse;
import app.communication.MessageBuilder;
import util.DateUtils;
import helper.DialogBuilder;
import util.ValueUtils;
import utils.MessageParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;

//ECU + Grid Parameter
public class GridParameterActivityByStorage extends BaseActivityByEcu implements ParameterAdapter.EditListener {
    /**
     * One map per JSON row, keyed "ty", "name", "value", "code" and so on; applyValuesToRows
     * overwrites "value" in these maps in place.
     */
    private List<Map<String, Object>> parameterRows = new ArrayList<>();    //parameter原始資訊
    /**
     * Holds the same map instances as parameterRows, so a value written into a row shows through
     * both lists.
     */
    private List<Map<String, Object>> fileRows = new ArrayList<>();

    /**
     * Recreated and registered on every resume and unregistered on every pause, so at most one
     * instance is live at a time.
     */
    private MqttResponseReceiver mqttReceiver;

    /**
     * The list bound to the adapter; copyRowsToDisplay refills it with references to the
     * parameterRows maps, not copies.
     */
    private List<Map<String, Object>> displayRows = new ArrayList<>();  //顯示用
    private ListView listView;

    private Button defaultButton;
    private Button updateButton;
    private SmartRefreshLayout refreshLayout;
    private ParameterAdapter adapter;

    /**
     * Id of the last read. MQTT read replies are accepted only when their messageid equals it.
     * Each request gets a new UUID with its four dashes removed, so 36 characters become 32.
     */
    private String getMessageId = "";
    /**
     * Id of the last write. Only a set reply carrying this id cancels the timeout and shows the
     * success toast.
     */
    private String setMessageId = "";

    /**
     * Only the first map of this list is used, as a code-to-value lookup in applyValuesToRows.
     */
    private List<Map<String, Object>> responseRows; //回傳資訊
    /**
     * Replaced by the adapter's edited-value map when update is pressed and sent as the "data"
     * field of the write body.
     */
    private Map<String, Object> editValues; //編輯資料

    /**
     * True after a reset to file defaults and false after a confirmed successful write;
     * confirmExit reads it to decide whether to ask before leaving.
     */
    private Boolean unsavedChanges = false; //儲存标志
    /**
     * Written on the worker thread before message 0 is sent, and read by the handler on the main
     * thread.
     */
    private DeviceResponse getResponse;
    private DeviceResponse setResponse;

    /**
     * Header fields of the most recent request. The receiver compares reply datatypes against
     * params.get("datatype"), so a request must have filled this map before a reply is checked.
     */
    private Map<String, Object> params = new HashMap<>(); //param map

    //region 初始化相關
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are looked up in initViews on every resume, not here, so onCreate only sets window
        // flags and the layout.
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_grid_parameter_by_storage);
    }

    @Override
    public void onPause() {//截断广播
        // Pairs with the registration in onResume; without it each resume would leave one more
        // live receiver behind.
        unregisterReceiver(mqttReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        //mqtt受信
        mqttReceiver = new MqttResponseReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("mqtt_service");
        // The flags overload exists from API 26 on. With RECEIVER_NOT_EXPORTED the receiver does
        // not take broadcasts sent by other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(mqttReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mqttReceiver, intentFilter);
        }
        // Reloading before initViews means each resume replaces the rows, and any edits shown in
        // them, with fresh maps from the file.
        loadParametersFromFile();
        initViews();
    }

    private void initViews() {
        listView = findViewById(R.id.protection_listView);
        defaultButton = findViewById(R.id.btn_default);
        updateButton = findViewById(R.id.btn_update);
        refreshLayout = findView(R.id.smart_refresh_layout);

        // 按钮设定监听
        defaultButton.setOnClickListener(buttonClickListener);
        updateButton.setOnClickListener(buttonClickListener);

        responseRows = new ArrayList<>();
        editValues = new HashMap<>();

        displayRows.clear();
        responseRows.clear();

        // The list stays empty until a read reply arrives, because only copyRowsToDisplay fills
        // displayRows.
        adapter = new ParameterAdapter(this, displayRows, R.layout.grid_profile_item, null, null);

        listView.setAdapter(adapter);

        // The first read shows the loading dialog, unlike pull-to-refresh reads.
        sendGetRequest(true);
        initRefreshLayout();
    }

    /**
     * Maps positional row entries to keys. Index 3 has no case and is not stored, and indices past
     * 12 are ignored. For example, a third entry of "230" is stored as the Double 230.0, and a
     * later read replaces it with the String "230".
     */
    private void loadParametersFromFile() {                         //将json转成list
        // Both lists are cleared first so that a reload never appends to earlier rows.
        fileRows.clear();        //用來记录原始大小(parameter原始資訊)
        parameterRows.clear();  //list1:代表属性 //list2:属性名称 //list3:属性预设值 //list4:step //list5:unit //list6:最小值 //list7:最大值 //list8:readrite flag //list9:对应rsd的code
        try {
            // If reading the file fails, the outer catch prints the error and both lists stay
            // empty.
            String data = ValueUtils.readJsonFile("parameters_temp.json");  // json名称

            try {
                JSONArray jsonArray = new JSONArray(data);
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Each element must itself be an array; otherwise getJSONArray throws, and
                    // loading stops at that row.
                    JSONArray rowArray = jsonArray.getJSONArray(i);

                    Map<String, Object> item = new HashMap<>();
                    for (int j = 0; j < rowArray.length(); j++) {
                        // Both a JSON null and the text null come back from getString as "null",
                        // and both are stored as an empty string.
                        String value = rowArray.getString(j);
                        if (value.equalsIgnoreCase("null")) {
                            value = "";
                        }
                        switch (j) {
                            case 0:
                                item.put("ty", value);
                                break;
                            case 1:
                                item.put("name", value);
                                break;
                            case 2:
                                // A blank (or "null") third entry stays an empty string; a
                                // non-numeric one throws here. The catch sits outside the loop, so
                                // this row and every later row are dropped, while earlier rows
                                // stay loaded.
                                item.put("value", value.isEmpty() ? value : Double.valueOf(value));
                                break;
                            case 4:
                                item.put("unit", value);
                                break;
                            case 5:
                                item.put("min", value);
                                break;
                            case 6:
                                item.put("max", value);
                                break;
                            case 7:
                                item.put("flag", value);
                                break;
                            case 8:
                                item.put("code", value);
                                break;
                            case 9:
                                item.put("tyCode", value);
                                break;
                            case 10:
                                item.put("translateCN", value);
                                break;
                            case 11:
                                item.put("translateEN", value);
                                break;
                            case 12:
                                item.put("custom", value);
                                break;
                            default:
                                break;
                        }

                    }
                    // The same map object goes into both lists, so the two lists never hold
                    // different values for a row.
                    fileRows.add(item);
                    parameterRows.add(item);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Load-more is disabled, so pull-down refresh is the only gesture this layout handles.
     */
    private void initRefreshLayout() {
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout layout) {
                // A pull-to-refresh sends a read without the loading dialog. finishRefresh later
                // stops the layout only while it is refreshing.
                sendGetRequest(false);
            }
        });
    }

    /**
     * 發送設定請求
     */
    private void sendSetRequest() {
        // The loading dialog opened here is closed by finishRefresh when the write's reply or a
        // later read's reply is handled.
        showLoading(GridParameterActivityByStorage.this);     //打开动画
        // params is shared by get and set requests and is rebuilt from scratch on each send.
        params.clear();
        if ("online".equalsIgnoreCase(BaseApplication.getInstance().getOnlineFlag())) {
            // In online mode a write gets a 6000 ms timeout, shorter than the 10000 ms a read
            // gets.
            startTimeout(6000);
        }
        setMessageId = String.valueOf(UUID.randomUUID()).replace("-", "");
        params.putAll(CommonParams.getBaseParams());
        params.put("ecuid", BaseApplication.getInstance().getCurrentDeviceId());
        params.put("sendtime", DateUtils.getCurrentTime("yyyyMMddHHmmss"));
        params.put("messageid", setMessageId);
        params.put("messagetype", "set");
        params.put("datatype", "GridParam");
        Map<String, Object> body = new HashMap<String, Object>();
        body.putAll(CommonParams.getBodyParams());
        body.put("data", editValues);
        // The worker sends a copy, so a later params.clear() from another request cannot change
        // the fields this write sends.
        final Map<String, Object> sent = new HashMap<>(params);
        new Thread(new Runnable() {
            Message message = new Message();

            @Override
            public void run() {
                CommunicationClient client = new CommunicationClient();
                // setResponse is assigned before message 1 is posted, so the handler sees this
                // write's result.
                setResponse = client.setGridParam(sent, body);
                // what 1 routes the reply to the write branch of the handler.
                message.what = 1;
                handler.sendMessage(message);
            }
        }).start();
    }

    //endregion 初始化相關

    private void copyRowsToDisplay() {
        // Copies references, not maps, so later changes to parameterRows rows appear in the list
        // after the next adapter.refresh().
        displayRows.clear();
        for (int i = 0; i < parameterRows.size(); i++) {
            displayRows.add(parameterRows.get(i));
        }
        adapter.refresh();
    }

    /**
     * 發送讀取請求
     */
    private void sendGetRequest(boolean showLoading) {
        // Only the first read after a resume passes true; pull-to-refresh and follow-up reads
        // after a write run without the dialog.
        if (showLoading) {
            showLoading(GridParameterActivityByStorage.this);     //打开动画
        }
        params.clear();
        if ("online".equalsIgnoreCase(BaseApplication.getInstance().getOnlineFlag())) {                   //假如是线上模式就会有10秒倒数计时 超过10秒就会跳出超时视窗
            startTimeout(10000);
        }
        getMessageId = String.valueOf(UUID.randomUUID()).replace("-", "");      //啟動讀取參數
        params.putAll(CommonParams.getBaseParams());
        params.put("ecuid", BaseApplication.getInstance().getCurrentDeviceId());
        params.put("sendtime", DateUtils.getCurrentTime("yyyyMMddHHmmss"));
        params.put("messageid", getMessageId);
        params.put("messagetype", "get");
        params.put("datatype", "GridParam");
        // Without the MQTT flag the read is a direct client call whose result goes to the handler
        // as message 0.
        if (!BaseApplication.getInstance().getMqttFlag()) {                 //非MQTT
            // Copied for the same reason as in sendSetRequest: a later request clears and refills
            // params.
            final Map<String, Object> sent = new HashMap<>(params);
            new Thread(new Runnable() {
                Message msg = handler.obtainMessage();

                @Override
                public void run() {
                    CommunicationClient client = new CommunicationClient();
                    getResponse = client.getGridParam(sent);
                    msg.what = 0;
                    handler.sendMessage(msg);
                }
            }).start();
        } else {                                                                //MQTT
            // On the MQTT path no result is posted here; the reply is handled by
            // MqttResponseReceiver against getMessageId.
            MessageBuilder.getSysMode(params, BaseApplication.getInstance().getSystemId(), BaseApplication.getInstance().getCurrentDeviceId());
        }
    }

    //region 按鈕區
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        // Dispatches by view id between the reset-to-default and save buttons.
        @Override
        public void onClick(View view) {
            //region 恢復default KEY
            if (view.getId() == R.id.btn_default) {       //恢復default
                // Reset sends nothing to the device. After confirmation it only shows the file's
                // values and marks the page as unsaved.
                final DialogBuilder dialogBuilder = new DialogBuilder(GridParameterActivityByStorage.this)
                        .setMessage(R.string.confirm_reset_action)     //设置提示文本内容
                        .setMessageColor(R.color.dataText_ecu, false)       //设置标题文字颜色
                        .setCancelable(false)
                        .setNegativeButton(getResString(R.string.cancel), null)    //设置取消按钮文本和监听事件
                        .setPositiveButton(getResString(R.string.ok), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The reload creates new maps, so the rows show the file's values
                                // rather than the last values read.
                                loadParametersFromFile();
                                copyRowsToDisplay();
                                setUnsavedChanges(true);
                            }
                        }); // 设置确定按钮文本和监听事件

                dialogBuilder.build().show();

            }
            //endregion
            //region 保存参数
            else if (view.getId() == R.id.btn_update) {     //parameter更新
                updateButton.setEnabled(false);
                final DialogBuilder dialogBuilder;

                // Values that fail isValueValid get the "not allowed" dialog. Valid input with no
                // edits gets the "nothing selected" dialog. Only a non-empty edit set can reach
                // sendSetRequest.
                if (adapter.isValueValid()) {
                    editValues.clear();
                    // editValues now refers to the map the adapter returns, and that map becomes
                    // the write's data if the user confirms.
                    editValues = adapter.getEditedValues();
                    if (!editValues.isEmpty()) {
                        dialogBuilder = new DialogBuilder(GridParameterActivityByStorage.this)
                                .setMessage(R.string.protection60_confirm)
                                .setMessageColor(R.color.dataText_ecu, false)
                                .setCancelable(false)
                                .setNegativeButton(getResString(R.string.cancel), null)
                                .setPositiveButton(getResString(R.string.ok), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The write is sent only after this second confirmation.
                                        sendSetRequest();
                                    }
                                });
                    } else {
                        dialogBuilder = new DialogBuilder(GridParameterActivityByStorage.this)
                                .setMessage(R.string.protection60_noselected)
                                .setMessageColor(R.color.dataText_ecu, false)
                                .setCancelable(false)
                                .setPositiveButton(getResString(R.string.ok), null);
                    }
                } else {
                    dialogBuilder = new DialogBuilder(GridParameterActivityByStorage.this)
                            .setMessage(R.string.protection60_valuenotallow)
                            .setMessageColor(R.color.dataText_ecu, false)
                            .setCancelable(false)
                            .setPositiveButton(getResString(R.string.ok), null);
                }
                dialogBuilder.build().show();
                updateButton.setEnabled(true);
            }
        }
    };

    /**
     * Every back-key press is consumed and routed to confirmExit, so leaving with unsaved changes
     * always asks first.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {     //按back键的动作(可能未保存是否离开)
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {

            confirmExit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void confirmExit() {
        // With nothing unsaved the activity closes at once; otherwise it closes only after OK in
        // the dialog.
        if (unsavedChanges) {
            new DialogBuilder(this)
                    .setMessage(R.string.not_save_exit)     //设置提示文本内容
                    .setMessageColor(R.color.dataText_ecu, false) //设置标题文字颜色
                    .setCancelable(false)
                    .setNegativeButton(getResString(R.string.cancel), null)    //设置取消按钮文本和监听事件
                    .setPositiveButton(getResString(R.string.ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            GridParameterActivityByStorage.this.finish();
                        }
                    }) // 设置确定按钮文本和监听事件
                    .build().show();        //显示提示视窗
        } else {
            finish();
        }

    }
    //endregion



    //用來接mqtt的回應
    public class MqttResponseReceiver extends BroadcastReceiver {
        /**
         * Registered in onResume for the "mqtt_service" action, so it runs on each matching
         * broadcast while the activity is resumed.
         */
        public MqttResponseReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {        //收了就会执行的
            Bundle bundle = intent.getExtras();
            // Assumes the intent carries extras with a "message" string, parsed with this activity
            // as context.
            DeviceResponse response = MessageParser.parse(bundle.getString("message"), GridParameterActivityByStorage.this);
            Map<String, Object> resultMap = response.buildResult(true);
            // A mqttApiTrue result or a false result with code 5 changes nothing here, so the
            // loading dialog and timeout stay as they are.
            if ("mqttApiTrue".equals(String.valueOf(resultMap.get("result")))) {    //MQTT submit 动画会停着回来
            } else if ("false".equals(String.valueOf(resultMap.get("result"))) && "5".equals(String.valueOf(resultMap.get("code")))) {
                //nothing
            } else if ("true".equals(String.valueOf(resultMap.get("result")))) {
                // A read reply is accepted only when its type, datatype and messageid all match
                // the last read sent, so replies to older reads are dropped. params holds the last
                // request's fields, and every request here uses datatype GridParam.
                if ("get".equals(response.getMessages().get(0).get("messagetype")) && params.get("datatype").equals(response.getMessages().get(0).get("datatype")) && getMessageId.equals(response.getMessages().get(0).get("messageid"))) {
                    cancelTimeout();
                    responseRows.clear();
                    responseRows = response.getDataList();
                    applyValuesToRows();
                    copyRowsToDisplay();
                    finishRefresh();
                }
                // Any set reply with the matching datatype triggers a fresh read, even one for an
                // older write; only a reply with the current setMessageId also cancels the timeout
                // and shows success.
                if ("set".equals(response.getMessages().get(0).get("messagetype")) && params.get("datatype").equals(response.getMessages().get(0).get("datatype"))) {
                    if (setMessageId.equals(response.getMessages().get(0).get("messageid"))) {
                        cancelTimeout();
                        showToast(R.string.setting_success);
                        setUnsavedChanges(false);
                    }
                    sendGetRequest(false);
                }
            } else {
                // Any other result closes the loading state. Only a failed set reply cancels the
                // timeout and shows the failure toast, so a failed read leaves its timeout
                // running.
                finishRefresh();
                if ("set".equals(response.getMessages().get(0).get("messagetype"))) {
                    cancelTimeout();
                    showToast(R.string.setting_fail);
                }
            }
        }
    }

    //region handler结束动画
    private Handler handler = new Handler(new Handler.Callback() {
        // The handler is created with the activity, so these branches run on the main thread and
        // may touch views. What 0 is a read result and what 1 is a write result.
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 0:     //读取回应
                    // The context is set before buildResult, which is given the same activity the
                    // MQTT path passes to MessageParser.
                    getResponse.setContext(GridParameterActivityByStorage.this);
                    Map<String, Object> resultMap = getResponse.buildResult(true);
                    // The mqttApiTrue result still reaches finishRefresh through the break, unlike
                    // the same result in case 1.
                    if ("mqttApiTrue".equals(String.valueOf(resultMap.get("result")))) {//MQTT submit 动画会停着回来
                        // Unlike case 1, a mqttApiTrue read result still reaches finishRefresh
                        // through this break.
                        break;
                    } else if ("false".equals(String.valueOf(resultMap.get("result"))) && "5".equals(String.valueOf(resultMap.get("code")))) {
                        // Result false with code 5 returns before finishRefresh, so the loading
                        // state is left as it is.
                        return false;
                    } else if ("true".equals(String.valueOf(resultMap.get("result")))) {
                        // clear() empties the previous list object, and the field is then pointed
                        // at the new reply's data.
                        responseRows.clear();
                        responseRows = getResponse.getDataList();
                        applyValuesToRows();
                        copyRowsToDisplay();
                    }
                    // A successful read, or any result not handled above, falls through to
                    // finishRefresh.
                    break;
                case 1:     //设定回应
                    setResponse.setContext(GridParameterActivityByStorage.this);
                    Map<String, Object> setResultMap = setResponse.buildResult(true);
                    if ("mqttApiTrue".equals(String.valueOf(setResultMap.get("result")))) {//MQTT submit 动画会停着回来
                        return false;
                    } else if ("false".equals(String.valueOf(setResultMap.get("result"))) && "5".equals(String.valueOf(setResultMap.get("code")))) {
                        // Result false with code 5 returns before finishRefresh, as in case 0,
                        // leaving the loading state open.
                        return false;
                    } else if ("true".equals(String.valueOf(setResultMap.get("result")))) {
                        // Success skips finishRefresh here because the follow-up read closes the
                        // loading state when its own reply is handled.
                        showToast(R.string.setting_success);
                        setUnsavedChanges(false);
                        sendGetRequest(false);
                        return false;
                    } else {
                        // A failed write shows the toast and then breaks to finishRefresh, so the
                        // dialog closes.
                        showToast(R.string.setting_fail);
                        break;
                    }
                default:
                    // Unknown message codes are ignored.
                    return false;
            }
            // Reached only through a break: read results other than false with code 5, and failed
            // writes.
            finishRefresh();
            return false;
        }
    });
    //endregion handler结束动画

    //region 刷新请求
    private void applyValuesToRows() {     //更新参数值
        // A null or empty reply leaves every row unchanged.
        if (responseRows == null || responseRows.isEmpty()) {
            return;
        }

        // Only the first reply map is read, so values in later maps are never applied.
        Map<String, Object> firstMap = responseRows.get(0);
        Set<Map.Entry<String, Object>> entries = firstMap.entrySet();

        // For each row, the reply keys are scanned for one equal to the row's "code". For example,
        // a row with code "X" and a reply of {"X": 230} gets the value "230". Rows with no
        // matching key keep their current value.
        for (int i = 0; i < parameterRows.size(); i++) {
            for (Map.Entry<String, Object> entry : entries) {
                String key = entry.getKey();
                Object value = entry.getValue();

                if (String.valueOf(parameterRows.get(i).get("code")).equals(key)) {
                    // toString() stores the value as a String, replacing the Double parsed from
                    // the file.
                    parameterRows.get(i).put("value", value.toString());
                    break;
                }
            }
        }
    }
    //endregion 刷新请求

    //region 其他
    //关闭刷新控件
    @Override
    public void finishRefresh() {
        // The pull animation is stopped only while it is running, but the loading dialog is always
        // dismissed.
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        }
        dismissLoading();//结束动画
    }

    /**
     * Set to true after a reset and to false after a confirmed successful write; confirmExit reads
     * the flag when the back key is pressed.
     */
    public void setUnsavedChanges(Boolean unsavedChanges) {
        this.unsavedChanges = unsavedChanges; //外部改变值时请写这个
    }
    //endregion 其他

}
