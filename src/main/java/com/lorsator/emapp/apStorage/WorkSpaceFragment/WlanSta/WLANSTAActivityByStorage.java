/*
 * Shows and changes the Wi-Fi network used by the current storage device, which is identified by
 * BaseApplication's current device id. initViews wires the widgets and starts queryWifiStatus. In
 * direct mode, each device call runs on a worker thread through CommunicationClient. The thread
 * stores its DeviceResponse in a field and posts a Message whose what code picks the handler
 * branch: 0 for status, 1 for scan, 2 for connect and 5 for disconnect. The handler runs on the
 * main thread and chains status into scan, then fills connectedMap and wifiList for the adapter.
 * In MQTT mode the two queries are sent through MessageBuilder with a fresh message id and a
 * 6-second timeout, and no handler message is posted.
 */
package com.lorsator.emapp.apStorage.WorkSpaceFragment.WlanSta;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import common.RegexUtil;

import cn.apsystems.ema.R;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.apStorage.BasePackage.RecyclerViewNoBugLinearLayoutManager;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;
import com.lorsator.emapp.ecuModel.myView.ActionBarByEcu;

import app.communication.CommunicationClient;
import app.communication.DeviceResponse;
import app.communication.MessageBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import com.scwang.smart.refresh.header.ClassicsHeader;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

import resources.ColorUtil;

import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import common.CommonParams;

import util.DateUtils;
import helper.DialogBuilder;
import utils.MessageParser;
import util.ValueUtils;

/**
 * Activity whose state lives in the fields declared after the helper methods; every UI change
 * happens on the main thread through the handler.
 */
public class WLANSTAActivityByStorage extends BaseActivityByEcu {

    /**
     * First step of the refresh chain. connectedMap is cleared first, so a network connected on an
     * earlier pass does not survive unless this status reply reports it again.
     */
    public void queryWifiStatus() {
        connectedMap.clear();
        Map<String , Object> dataPayload = new HashMap<>();
        requestParams.clear();
        requestParams.put("storageId",BaseApplication.getInstance().getCurrentDeviceId());
        if (!BaseApplication.getInstance().getMqttFlag()) {
            // The params are copied before the thread starts because requestParams is a shared
            // field that queryWifiList clears and refills on the main thread, possibly while this
            // thread is still sending.
            final Map<String, Object> sent = new HashMap<>(requestParams);
             new Thread(new Runnable() {
                // One Message per request, sent once; what 0 routes the reply to the status branch
                // of the handler.
                Message message = new Message();

                @Override
                public void run() {
                    CommunicationClient client = new CommunicationClient();
                    // Written on the worker thread and read by the handler only after the message
                    // below arrives, so it must be assigned before sendMessage.
                    queryResult = client.getConnectedWifi(dataPayload, sent);
                    message.what = 0;
                    handler.sendMessage(message);
                }
            }).start();
        } else {
            //MQTT
            startTimeout(6000);
            // The id is a random UUID with its dashes removed, giving 32 hex characters, and it is
            // stored in messageId. The timeout has already been started before the payload is
            // built.
            messageId = String.valueOf(UUID.randomUUID()).replace("-", "");
            dataPayload.putAll(CommonParams.getBaseParams());
            dataPayload.put("ecuid", BaseApplication.getInstance().getCurrentDeviceId());
            dataPayload.put("sendtime", DateUtils.getCurrentTime("yyyyMMddHHmmss"));
            dataPayload.put("messageid", messageId);
            MessageBuilder.sendConnectedWifiQuery(dataPayload, requestParams);
        }
    }

    /**
     * Common end point of every handler branch. It stops the pull-to-refresh animation only when
     * one is running, but always dismisses the loading indicator.
     */
    @Override
    public void finishRefresh() {
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        }
        dismissLoading();
    }

    /**
     * Second step of the chain, started from the status branch once connectedMap is known. It
     * mirrors queryWifiStatus but posts what 1 and empties wifiList first.
     */
    public void queryWifiList() {
        wifiList.clear();
        Map<String , Object> dataPayload = new HashMap<>();
        requestParams.clear();
        requestParams.put("storageId",BaseApplication.getInstance().getCurrentDeviceId());
        if (!BaseApplication.getInstance().getMqttFlag()) {
            final Map<String, Object> sent = new HashMap<>(requestParams);
             new Thread(new Runnable() {
                Message message = new Message();

                @Override
                public void run() {
                    CommunicationClient client = new CommunicationClient();
                    scanResult = client.getWifiList(dataPayload, sent);
                    message.what = 1;
                    handler.sendMessage(message);
                }
            }).start();
        } else {
            //MQTT
            startTimeout(6000);
            messageId = String.valueOf(UUID.randomUUID()).replace("-", "");
            dataPayload.putAll(CommonParams.getBaseParams());
            dataPayload.put("ecuid", BaseApplication.getInstance().getCurrentDeviceId());
            dataPayload.put("sendtime", DateUtils.getCurrentTime("yyyyMMddHHmmss"));
            dataPayload.put("messageid", messageId);
            MessageBuilder.sendWifiListQuery(dataPayload, requestParams);
        }
    }

    /**
     * Always uses a worker thread, whatever the MQTT flag. connectFlg and networkid must be
     * integer strings, because Integer.parseInt throws inside the thread otherwise. The reply goes
     * to handler branch 2.
     */
    public void connectWifi(String connectFlg, String networkid, String encryMode, String ssid, String password){
        showLoading(this);
        new Thread(new Runnable() {
            Message message = handler.obtainMessage();

            @Override
            public void run() {
                CommunicationClient client = new CommunicationClient();
                setResult = client.setConnectedWifi(Integer.parseInt(connectFlg), Integer.parseInt(networkid), "WPA_PSK", ssid, password);
                message.what = 2;
                handler.sendMessage(message);
            }
        }).start();

    }

    /**
     * Turns raw scan entries into wifiList and fills the connected-network header. Each entry is
     * normalised in place: a missing mac falls back to the ssid and a non-numeric level becomes
     * "0". The entry whose mac matches connectedMap drives the header and is left out of the list.
     * Every other entry is copied into a new map.
     */
    private void updateWifiList(List<Map<String, Object>> items) {
        wifiList.clear();
        for (int i = 0; i < items.size(); i++) {
            Map<String, Object> wifi = new HashMap<>();

            if (items.get(i).get("mac") == null || String.valueOf(items.get(i).get("mac")).isEmpty()) {
                items.get(i).put("mac", String.valueOf(items.get(i).get("ssid")));
            }
            // Gives connectedMap the same ssid-for-mac fallback, so the match below compares keys
            // built by the same rule. After the first pass this step changes nothing.
            if (connectedMap != null && !connectedMap.isEmpty()) {
                if (connectedMap.get("mac") == null || String.valueOf(connectedMap.get("mac")).isEmpty()) {
                    connectedMap.put("mac", String.valueOf(connectedMap.get("ssid")));
                }
            }
            // Accepts an optional sign, digits and an optional decimal part, for example "-45",
            // "+3" or "12.5". Null, "" or "abc" become "0", so the parseDouble below cannot fail.
            if (items.get(i).get("level") == null || !RegexUtil.matches("^(\\-|\\+)?\\d+(\\.\\d+)?$", String.valueOf(items.get(i).get("level")))) {  //判断level是否是数字
                items.get(i).put("level", "0");
            }

            // String.equals(Object) is true only when the scanned mac is a String with the same
            // characters. An empty connectedMap yields the text "null" here.
            if (items.get(i).get("mac") != null && String.valueOf(connectedMap.get("mac")).equals(items.get(i).get("mac"))) {
                // The disconnect path in the switch listener reads ifkey from connectedMap, so it
                // is copied here from the matching scan entry.
                connectedMap.put("ifkey",items.get(i).get("ifkey"));
                ssidText.setText(String.valueOf(connectedMap.get("ssid")));

                // String.valueOf on a missing value gives "null", so a missing encrymode and an
                // empty one both count as an open network and hide the lock.
                if (String.valueOf(items.get(i).get("encrymode")).equals("null") || String.valueOf(items.get(i).get("encrymode")).isEmpty()) {
                    lockIcon.setVisibility(View.INVISIBLE);
                    lockIcon.setImageResource(0);
                } else {
                    lockIcon.setVisibility(View.VISIBLE);
                    lockIcon.setImageResource(R.mipmap.wifi_password);
                }

                // The level is truncated toward zero, for example "-45.7" gives -45.
                int level = (int) Double.parseDouble(String.valueOf(items.get(i).get("level")));
                // Integer division truncates toward zero. Level 25 gives 2+1=3, so wifi_3. Level 5
                // or -5 gives 0+1=1, so wifi_2. Level -15 gives -1+1=0, so wifi_1. Level -45 gives
                // -4+1=-3, which falls to default, so wifi_4.
                int signalLevel = (level / 10) + 1;
                switch (signalLevel) {
                    case 0:
                        signalIcon.setImageResource(R.mipmap.wifi_1);
                        break;
                    case 1:
                    case 2:
                        signalIcon.setImageResource(R.mipmap.wifi_2);
                        break;
                    case 3:
                        signalIcon.setImageResource(R.mipmap.wifi_3);
                        break;
                    default:
                        signalIcon.setImageResource(R.mipmap.wifi_4);
                        break;
                }

            } else {
                // Only these keys reach the adapter. conn_flag "0" marks each listed network as
                // not connected.
                wifi.put("connectStatus", items.get(i).get("connectStatus"));
                wifi.put("ssid", items.get(i).get("ssid"));
                wifi.put("level", items.get(i).get("level"));
                wifi.put("ifkey", items.get(i).get("ifkey"));
                wifi.put("mac", items.get(i).get("mac"));
                wifi.put("encrymode", items.get(i).get("encrymode"));
                wifi.put("conn_flag" , "0");
                wifiList.add(wifi);
            }
        }
        // The list order follows ValueUtils' sort on the level value.
        ValueUtils.sortByKey(wifiList, "level");
    }

    private void initOnlineView() {
    }

    /**
     * Taps are handled only in offline mode (see updateSwitchState). An ifkey of "0" connects at
     * once with an empty password. Any other ifkey opens the password dialog with flag "1" and the
     * entry's encryption. A missing ifkey opens it with flag "0" and no encryption.
     */
    private void setItemClickListener() {
        //设置 item click
        wlanAdapter.setOnItemClickListener(new WifiListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, WifiListAdapter.ClickType clickType, int position) {
                switch (clickType) {
                    case ITEM:
                        // Skips the tap when wifiList has shrunk since the row was drawn, for
                        // example after a clear in a handler branch.
                        if (wifiList.size() > position) {
                            if (wifiList.get(position).get("ifkey") != null) {
                                if ("0".equals(wifiList.get(position).get("ifkey"))) {
                                    showLoading(WLANSTAActivityByStorage.this);
                                    connectWifi("0", "0" , "", String.valueOf(wifiList.get(position).get("ssid")) , "");
                                } else {
                                    showPasswordInputDialog("1",wifiList.get(position).get("ssid").toString(),wifiList.get(position).get("encrymode").toString());
                                }
                            } else {
                                showPasswordInputDialog("0",wifiList.get(position).get("ssid").toString(),"");
                            }
                        }
                        break;
                }
            }
        });
    }

    /**
     * A pull only restarts the status query; the scan and the list update follow from the handler
     * chain. Load-more is turned off because the list is not paged.
     */
    private void setupRefresh() {
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {

            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                queryWifiStatus();
            }
        });
    }

    /**
     * findView calls must follow setContentView in onCreate. The adapter is created before
     * updateSwitchState, which sets its click listener.
     */
    private void initViews() {
        recyclerView = findView(R.id.recyclerView);
        refreshLayout = findView(R.id.smart_refresh_layout);
        wlanSwitch = findView(R.id.wlan_switch);
        ssidText = findView(R.id.tv_ssid);
        lockIcon = findView(R.id.iv_locked);
        signalIcon = findView(R.id.iv_signal);
        infoIcon = findView(R.id.iv_info);
        connectedLayout = findView(R.id.linearLayout_connected);
        actionBar = findView(R.id.action_bar);
        otherListText = findView(R.id.tv_other_list);

        wlanSwitch.setTextColor(ColorUtil.getColor(this, R.color.dataText_ecu));
        wlanSwitch.setChecked(false);

        wlanSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // setChecked called from code, in handler branch 1 and the error dialog, also
                // fires this listener. Returning unless the switch is pressed limits the actions
                // to user touches.
                if (!compoundButton.isPressed()) {
                    return;
                }
                // Turning the switch off clears connecting, so the next scan result keeps the
                // switch off. With no connected network there is nothing to disconnect, and only
                // the list is emptied.
                if (!isChecked) {
                    otherListText.setVisibility(View.GONE);
                    connecting = false;

                    if (connectedMap == null || connectedMap.isEmpty()) {
                        wifiList.clear();
                        wlanAdapter.setData(wifiList);
                        return;
                    }

                    Date date = new Date(System.currentTimeMillis());
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                    final String ssid = String.valueOf(connectedMap.get("ssid"));
                    // A 14-digit yyyyMMddHHmmss timestamp taken at the moment of the tap.
                    final String sendTime = dateFormat.format(date);
                    // ifkey was copied into connectedMap by updateWifiList from the matching scan
                    // entry.
                    final String ifkey = String.valueOf(connectedMap.get("ifkey"));

                    new Thread(new Runnable() {
                        Message message = handler.obtainMessage();
                        @Override
                        public void run() {
                            CommunicationClient client = new CommunicationClient();
                            // Flag 1 with the connected network's ifkey asks the device to
                            // disconnect; the reply goes to handler branch 5.
                            setResult = client.setConnectedWifi( 1, Integer.parseInt(ifkey), "WPA_PSK", ssid, sendTime);
                            message.what = 5;
                            handler.sendMessage(message);
                        }
                    }).start();

                } else {
                    // Setting connecting lets branch 1 keep the switch on and show the list even
                    // when no network is connected yet.
                    connecting = true;
                    showLoading(WLANSTAActivityByStorage.this);
                    queryWifiStatus();
                }
            }
        });

        recyclerView.setLayoutManager(new RecyclerViewNoBugLinearLayoutManager(this));
        // The adapter is given the wifiList reference; later updates pass through setData.
        wlanAdapter = new WifiListAdapter(this, wifiList);
        recyclerView.setAdapter(wlanAdapter);


        // 检查线上模式并设置相应的视图
        updateSwitchState();
        // Same online check as updateSwitchState, which also leaves the switch disabled in that
        // mode.
        if ("online".equalsIgnoreCase(BaseApplication.getInstance().getOnlineFlag())) {
            initOnlineView();
        }

        setupRefresh();

        // The first load starts as soon as the views are ready, with a loading indicator instead
        // of the pull animation.
        showLoading(this);
        queryWifiStatus();

    }

    /**
     * In online mode the switch is disabled and item clicks are removed, so networks can be
     * changed only offline. This method needs wlanAdapter to exist already.
     */
    private void updateSwitchState() {
        if ("online".equalsIgnoreCase(BaseApplication.getInstance().getOnlineFlag())) {
            wlanSwitch.setEnabled(false);
            wlanAdapter.setOnItemClickListener(null);
        } else {
            wlanSwitch.setEnabled(true);
            setItemClickListener();
        }
    }

    /**
     * On OK the list, header and label are hidden and the switch is turned off, which the listener
     * ignores because it is not pressed. A setConnectedWifi call with flag 1, id 0 and an empty
     * ssid is then sent. That thread posts no handler message, so its result only lands in
     * setResult.
     */
    private void showWifiErrorDialog() {
        new DialogBuilder(this).setTitle(getString(R.string.ess_wifi_err_hint0)).setMessage(R.string.ess_wifi_err_hint1).setMessageColor(R.color.dataText_ecu, false)
                .setCancelable(false)
                .setNegativeButton(MessageParser.getString(R.string.cancel, ""), null)
                .setPositiveButton(MessageParser.getString(R.string.ok, ""), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        wifiList.clear();
                        connectedLayout.setVisibility(View.GONE);
                        otherListText.setVisibility(View.GONE);
                        wlanSwitch.setChecked(false);
                        wlanAdapter.setData(wifiList);

                        new Thread(new Runnable() {
                            Message message = handler.obtainMessage();
                            @Override
                            public void run() {
                                CommunicationClient client = new CommunicationClient();
                                setResult = client.setConnectedWifi( 1, 0, "WPA_PSK", "", "");
                            }
                        }).start();
                    }
                })
                .build().show();
    }

    /**
     * Builds a borderless password dialog at 80% of the screen width. On confirm, the connectFlg
     * argument is passed as connectWifi's networkid with a fixed flag of "0".
     */
    private void showPasswordInputDialog(String connectFlg, String ssidStr, String encryMode) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.my_custom_edittext_dialog_layout, null);
        final Dialog dialog = new Dialog(this, R.style.dialog_soft_input);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // requestWindowFeature has to come before any content is set on the window, so it precedes
        // show and setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
        dialog.setCancelable(false);
        android.view.WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        DisplayMetrics metrics = new DisplayMetrics(); // 获取屏幕尺寸
        getWindowManager().getDefaultDisplay().getMetrics(metrics); // 获取屏幕尺寸
        // Integer arithmetic, for example a 1080-pixel-wide screen gives 1080*4/5 = 864 pixels.
        lp.width = metrics.widthPixels * 4 / 5; // 宽度设置为屏幕的0.8
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().setContentView(dialogView);

        final EditText password = dialogView.findViewById(R.id.et_input);
        TextView btConfirm = dialogView.findViewById(R.id.positive);
        TextView btCancel = dialogView.findViewById(R.id.negative);
        // The title view is looked up with androidx.core's title id, so the inflated layout must
        // use that id.
        TextView tvTitle = dialogView.findViewById(androidx.core.R.id.title);
        TextView ssid = dialogView.findViewById(R.id.message);

        tvTitle.setText(R.string.please_enter_password);
        ssid.setText(ssidStr);
        password.setGravity(Gravity.CENTER);
        // A text field with the password variation, so the input is masked.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        btConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLoading(WLANSTAActivityByStorage.this);
                // Loading is shown here and again inside connectWifi. The dialog closes at once
                // and does not wait for the reply.
                connectWifi("0", connectFlg, encryMode, ssidStr, password.getText().toString());
                dialog.dismiss();
            }
        });
    }


    private RefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private Switch wlanSwitch;
    private TextView ssidText;
    private ImageView lockIcon;
    private ImageView signalIcon;
    private ImageView infoIcon;
    private LinearLayout connectedLayout;
    private ActionBarByEcu actionBar;
    private WifiListAdapter wlanAdapter;
    private TextView otherListText;


    /**
     * Backs the adapter and holds only networks that are not connected. It is cleared and refilled
     * on the main thread.
     */
    private List<Map<String, Object>> wifiList = new ArrayList<>();
    /**
     * Set by the switch listener; handler branch 1 reads it to decide whether the switch stays on
     * when no network is connected.
     */
    private boolean connecting = false;
    private Map<String, Object> cachedMap = new HashMap<>();
    /**
     * The connected network from the status reply: statusList's first entry when its connectStatus
     * is "1". queryWifiStatus empties it.
     */
    private Map<String, Object> connectedMap = new HashMap<>();
    private List<Map<String, Object>> statusList = new ArrayList<>();
    private List<Map<String, Object>> scanResults = new ArrayList<>();
    private List<Map<String, Object>> pendingList = new ArrayList<>();
    /**
     * Shared by both queries and cleared at the start of each one.
     */
    private Map<String, Object> requestParams = new HashMap<>();
    /**
     * These three fields are assigned by worker threads and read by the handler branch named by
     * the matching what code.
     */
    private DeviceResponse queryResult;
    private DeviceResponse scanResult;
    private DeviceResponse setResult;
    private String messageId = "";
    /**
     * Outside BluFi mode, the first status reply that reports no connection ends the chain without
     * a scan and clears this flag. Later replies go on to scan.
     */
    private boolean sessionActive = true;

    /**
     * Created on the main thread as the activity is built, so the Callback-only constructor binds
     * it to the main looper and every branch may touch views.
     */
    private android.os.Handler handler = new android.os.Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    queryResult.setContext(WLANSTAActivityByStorage.this);
                    Map<String, Object> queryMap = queryResult.buildResult(true);
                    // result false with code 5 only shows a please-wait toast and stops this
                    // branch.
                    if ("false".equals(String.valueOf(queryMap.get("result"))) && "5".equals(String.valueOf(queryMap.get("code")))) {

                        showToast(getResString(R.string.please_wait));
                        break;
                    }
                    if ("true".equals(String.valueOf(queryMap.get("result")))) {
                        statusList = queryResult.getConnectionInfo();
                        // Only the first entry of the status list is examined.
                        if ("1".equals(String.valueOf(statusList.get(0).get("connectStatus")))) {
                            connectedMap = statusList.get(0);
                        } else {
                            if (!BaseApplication.getInstance().isBluFiFlag()) {
                                if (sessionActive) {
                                    finishRefresh();
                                    sessionActive = false;
                                    break;
                                }
                            }
                        }
                        // The scan runs whether or not a network is connected, except for the one
                        // early stop above.
                        queryWifiList();
                        break;
                    } else {
                        // On a failed status reply, BluFi mode continues to the error dialog
                        // below; other modes stop here.
                        finishRefresh();
                        if (!BaseApplication.getInstance().isBluFiFlag()) {
                            break;
                        }
                    }
                    showWifiErrorDialog();
                    break;
                case 1:
                    scanResult.setContext(WLANSTAActivityByStorage.this);
                    Map<String, Object> scanMap = scanResult.buildResult(true);
                    if ("false".equals(String.valueOf(scanMap.get("result"))) && "5".equals(String.valueOf(scanMap.get("code")))) {
                        showToast(getResString(R.string.please_wait));
                        break;
                    }
                    if ("true".equals(String.valueOf(scanMap.get("result")))) {
                        scanResults.clear();
                        scanResults = scanResult.getWifiList();
                        updateWifiList(scanResults);
                        // No connection and no switch-on in progress: everything is hidden,
                        // wifiList is emptied after updateWifiList filled it, and the switch goes
                        // off. Otherwise the switch turns on and the header is shown only when a
                        // network is connected.
                        if ((connectedMap.isEmpty() || connectedMap.get("connectStatus").equals("0")) && !connecting) {
                            otherListText.setVisibility(View.GONE);
                            wifiList.clear();
                            connectedLayout.setVisibility(View.GONE);
                            wlanSwitch.setChecked(false);
                        } else {
                            if (connectedMap.isEmpty() || connectedMap.get("connectStatus").equals("0")) {
                                otherListText.setVisibility(View.VISIBLE);
                                connectedLayout.setVisibility(View.GONE);
                            } else {
                                otherListText.setVisibility(View.VISIBLE);
                                connectedLayout.setVisibility(View.VISIBLE);
                            }
                            wlanSwitch.setChecked(true);
                        }
                    } else {
                        wifiList.clear();
                        otherListText.setVisibility(View.GONE);
                        // On a failed scan the error dialog appears only in BluFi mode.
                        if (BaseApplication.getInstance().isBluFiFlag()) {
                            showWifiErrorDialog();
                        }
                    }
                    // Runs after every scan outcome except the code-5 early exit, so the adapter
                    // always matches wifiList.
                    wlanAdapter.setData(wifiList);
                    finishRefresh();
                    break;
                case 2:
                    setResult.setContext(WLANSTAActivityByStorage.this);
                    Map<String, Object> connectMap = setResult.buildResult(true);
                    if ("false".equals(String.valueOf(connectMap.get("result"))) && "5".equals(String.valueOf(connectMap.get("code")))) {

                        showToast(getResString(R.string.please_wait));
                        break;
                    }
                    if ("true".equals(String.valueOf(connectMap.get("result")))) {
                        // RV "1" means success. In BluFi mode "-2" is accepted too, and the status
                        // is queried again behind a 5-second loading indicator. Other modes show a
                        // toast instead.
                        if ("1".equals(String.valueOf(setResult.getDataList().get(0).get("RV")))
                                || (BaseApplication.getInstance().isBluFiFlag() && "-2".equals(String.valueOf(setResult.getDataList().get(0).get("RV"))))) {
                            if (BaseApplication.getInstance().isBluFiFlag()) {
                                showLoading(5000);
                                queryWifiStatus();
                            } else {
                                finishRefresh();
                                showToast(getResString(R.string.setting_wlan_password2));
                            }
                            break;
                        } else {
                            // A non-success RV shows a failure toast outside BluFi mode. BluFi
                            // mode falls through to the error dialog.
                            finishRefresh();
                            if (!BaseApplication.getInstance().isBluFiFlag()) {
                                showToast(getResString(R.string.setting_fail));
                                break;
                            }
                        }
                    } else {
                        // A failed reply ends silently outside BluFi mode and opens the error
                        // dialog in BluFi mode.
                        finishRefresh();
                        if (!BaseApplication.getInstance().isBluFiFlag()) {
                            break;
                        }
                    }
                    showWifiErrorDialog();
                    break;
                case 5:
                    finishRefresh();
                    setResult.setContext(WLANSTAActivityByStorage.this);
                    Map<String, Object> disconnectMap = setResult.buildResult(true);
                    if ("false".equals(String.valueOf(disconnectMap.get("result"))) && "5".equals(String.valueOf(disconnectMap.get("code")))) {

                        showToast(getResString(R.string.please_wait));
                        break;
                    }
                    if ("true".equals(String.valueOf(disconnectMap.get("result")))) {
                        // Disconnect success is RV "2", or "-2" in BluFi mode. On success the
                        // header and list are cleared and a hint is shown.
                        if ("2".equals(String.valueOf(setResult.getDataList().get(0).get("RV")))
                                || (BaseApplication.getInstance().isBluFiFlag() && "-2".equals(String.valueOf(setResult.getDataList().get(0).get("RV"))))) {
                            connectedLayout.setVisibility(View.GONE);
                            wifiList.clear();
                            wlanAdapter.setData(wifiList);
                            showToast(getResString(R.string.disconnect_hint2));
                        } else {
                            showToast(getResString(R.string.setting_fail));
                        }
                    }
                    finishRefresh();
                    break;
                // Unknown codes are consumed without action.
                default:
                    return true;
            }
            return true;
        }
    });

    /**
     * The fullscreen layout flag is set before the content view. initViews must run after
     * setContentView because it looks up views and then starts the first status query.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_wlan_network_by_ecu);

        // 初始化view
        initViews();
    }
}
