/*
 * Polls a storage device and shows its system mode, battery state, energy totals and buzzer alarms
 * on a home page. Two scheduled timers post tick messages to eventHandler while refreshEnabled is
 * true. The 3-second refresh tick runs refreshByConnectionState. In online mode that starts a
 * chain: storage list, then MQTT auth info when not connected, then online status, then storage
 * config, then device last data. Each request runs on its own thread, stores its response in a
 * field and posts a Message back to the main thread. Results reach the page either through the
 * ViewModel's LiveData or through MqttStatusReceiver, which matches MQTT broadcasts against the
 * stored request params. The 5-second display tick copies the first cached data map into
 * displayDataList and redraws the views from it.
 */
package com.lorsator.emapp.apStorage.HomeFragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import cn.apsystems.ema.R;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.apStorage.MainActivityByStorage;
import com.lorsator.emapp.apStorage.bean.BannerViewBean;
import com.lorsator.emapp.apStorage.bean.StorageBaseInfo;
import com.lorsator.emapp.apStorage.bean.StorageDeviceInfo;
import com.lorsator.emapp.apStorage.mqtt.MyMQTTService;
import com.lorsator.emapp.apStorage.mqtt.MqttServiceConnection;
import com.lorsator.emapp.ecuModel.MainActivityByEcu;
import com.lorsator.emapp.ecuModel.base.BaseFragmentByEcu;
import com.youth.banner.Banner;
import com.youth.banner.indicator.CircleIndicator;
import com.youth.banner.listener.OnPageChangeListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import json.JsonParser;

import adapter.BannerAdapter;

import app.communication.DeviceResponse;
import app.communication.CommunicationClient;

import network.NetworkManager;

import mqtt.MessageCallback;

import com.lorsator.emapp.view.BannerPageOne;
import com.lorsator.emapp.view.BannerPageTwo;

import com.scwang.smart.refresh.header.ClassicsHeader;

import util.ApiConstants;
import common.AppUtil;
import common.PreferenceUtil;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import protocol.ApsProtocol;
import protocol.CommandIdentifier;
import common.CommonParams;

import util.DateUtils;
import utils.MessageParser;
import util.ValueUtils;

/**
 * Uses the progress dialog, toast and color helpers it inherits (initProgressDialog,
 * showProgressDialog, dismissProgressDialog, showToast, getResColor). finishRefresh is overridden
 * here so every request path ends the pull-to-refresh animation as well as the progress dialog.
 */
public class HomeFragmentByStorage extends BaseFragmentByEcu {

    // ViewModel holding the data shown on this page
    private HomeFragmentByStorageViewModel viewModel;
    // Banner pager components (first and second pager pages)
    private BannerPageOne bannerPageOne;
    // Enables the periodic tick timers while the page is shown
    private boolean refreshEnabled = true;
    // Whether the offline dialog may be shown
    private boolean offlineDialogEnabled = true;
    // Dialog shown when device is offline
    private Dialog offlineDialog;
    /**
     * Regenerated on every sendClearBuzzer call and stored in clearBuzzerParams, which the
     * broadcast receiver hands to the parser when it looks for the clear-buzzer reply.
     */
    private String clearBuzzerMessageId = "";// Last control command (clear buzzer) message id
    /**
     * Incremented on each offline online-status reply and reset to 0 on an online one. The offline
     * dialog and text appear only once it reaches 10.
     */
    private int offlineCount = 0;// Offline retry counter
    private TextView tvSystemMode, tvBatterySoc, tvBatteryStatus, tvBatteryCapacity, tvConsumUnit, tvProductUnit, tvPowerSavedUnit, tvTotalConsumedUnit, tvCo2Unit;// Text views for storage info
    private TextView tvConsumValue, tvProductValue;
    private TextView tvPowerSavedValue, tvTotalConsumedValue, tvCo2Value;
    private Banner banner;// Pager component for data pages
    private BannerPageTwo bannerPageTwo;
    private ImageView ivBatteryIcon;// Battery status icon
    /**
     * Counts consecutive display ticks, not replies, that report BUZ as 1. The same cached data
     * therefore counts again on every 5-second tick until new data replaces it.
     */
    private int buzzerCount = 0; // Count continuous buzzer alarm
    private TextView tvLastUpdateTime;
    private TextView tvOffline;// Offline state label
    private LinearLayout layoutOnline;// Layout that shows data when device is online
    /**
     * Filled from the onTime callback of an MQTT last-data reply. The display tick reads it as a
     * yyyyMMddHHmmss string, and only in online mode.
     */
    private String lastCommunicationTime;
    private View imgAi;// AI mode icon
    private final int msgClearBuzzer = 8;//clear buzzer message id
    private final int msgStorageConfig = 4; //storage config info
    /**
     * These what codes are set by the background threads and timers, and eventHandler switches on
     * them, so every value must stay distinct.
     */
    private final int msgStorageList = 0;
    private final int msgAuthInfo = 1;
    private final int msgOnlineStatus = 2;
    private final int msgDeviceLastData = 3;
    private final int msgDeviceStatusReply = 5;
    private final int msgTimeUpdate = 6;
    private final int msgTimeRefresh = 7;
    /**
     * Toggled by onCreateAnimation and cleared in onPause. Its value is copied into
     * refreshEnabled, which gates both timers.
     */
    private boolean animationEntered = false;
    /**
     * Cleared by requestDeviceLastData and by bindViews, and refilled only by the storage-items
     * observer. While it is empty, display ticks draw nothing.
     */
    private List<Map<String,String>> lastDataList = new ArrayList<>(); // latest data received
    private List<Map<String,String>> displayDataList = new ArrayList<>(); // data shown on the page
    /**
     * Replaced in bindViews by a fixed-size list and passed with every last-data request.
     */
    private List<String> dataKeys = new ArrayList<>(); // keys requested with the last data
    private List<Map<String,String>> deviceInfoList = new ArrayList<>(); // device info data
    private String lastDataMessageId = "";// last data request message id
    private RefreshLayout refreshLayout;
    private String storageConfigMessageId = "";// storage config request message id
    /**
     * Kept between calls and updated with putAll and put, so it holds the params of the latest
     * request. The broadcast receiver passes this same live map to the parser.
     */
    private Map<String, Object> lastDataParams = new HashMap<>();// last data request params
    /**
     * Like lastDataParams, it is overwritten on each config request and read by the receiver when
     * it matches the config reply.
     */
    private Map<String, Object> storageConfigParams = new HashMap<>(); // storage config request params
    /**
     * Cleared by setNeedStorageConfig(false) once a config reply is accepted. While it is true, a
     * refresh asks for storage config instead of last data.
     */
    private boolean needStorageConfig = true;// storage config is requested before the last data
    /**
     * Unlike the other two param maps, it is cleared before each send, so no key survives from an
     * earlier clear-buzzer request.
     */
    private Map<String, Object> clearBuzzerParams = new HashMap<>();// clear buzzer request params
    /**
     * Created once in startSchedulers and shut down by stopSchedulers from onDestroy. Because the
     * field is never reset to null, the timer is not recreated for the same instance.
     */
    private ScheduledExecutorService tickScheduler;//timer that posts the display tick
    private ScheduledExecutorService refreshScheduler;//timer that posts the refresh tick
    /**
     * Set in onResume to storageActivity or ecuActivity, whichever matches the host's exact class.
     * For any other host it stays null, and notifyAlarm then does nothing.
     */
    private Activity parentActivity = null; // Parent activity reference
    /**
     * Replaced on each successful MQTT auth reply for an MQTT device.
     */
    private List<Map<String, Object>> authInfoList = new ArrayList<>(); // MQTT auth info of the user's devices
    /**
     * True after the receiver sees a success status while config is still needed, or when it is
     * restored from the "mqtt" preference after a language change. While it is false, the
     * storage-list step fetches auth info and the online step binds the service instead of
     * requesting data.
     */
    private boolean mqttConnected = false; // MQTT connection state
    /**
     * Each response field is written on a worker thread just before its Message is sent.
     * eventHandler reads it on the main thread when that Message is handled.
     */
    private DeviceResponse clearBuzzerResponse; // Response of the clear buzzer request
    private DeviceResponse lastDataResponse; // Response of the last data request
    private DeviceResponse onlineStatusResponse; // Response of the online status request
    private DeviceResponse storageConfigResponse; // Response of the storage config request
    private DeviceResponse storageListResponse; // Response of the storage list request
    private DeviceResponse authInfoResponse; // Response of the MQTT auth info request
    private DeviceResponse deviceDataResponse; // Response handled as device data
    /**
     * Read from the "param1" argument. bindViews compares it with "changeLanguage" without a null
     * check, so newInstance must be given a non-null caller.
     */
    private String caller;
    private String page;
    /* Reference to MainActivityByStorage for alarm callbacks */
    private MainActivityByStorage storageActivity;
    /**
     * Non-null only when the host activity's class is exactly MainActivityByEcu.
     */
    private MainActivityByEcu ecuActivity;
    /* View inflated for this fragment */
    private View rootView;
    private MqttStatusReceiver mqttStatusReceiver; // MQTT connection status receiver (registered in onResume)
    private MqttServiceConnection mqttServiceConnection;
    /**
     * Set by UpgradeNoticeCallback after it shows the dialog. From then on, onResume and
     * onHiddenChanged stop requesting the notice.
     */
    private boolean upgradeNoticeShown = false; // Whether the upgrade notice has been shown
    /**
     * Kept so that later ticks can tell whether the charging frames are already playing, and can
     * stop them when the state leaves charging.
     */
    private AnimationDrawable chargingAnimation;// Animation when device is charging

    /**
     * Handles "mqtt_service" broadcasts. Each broadcast's content is offered in turn to three
     * parsers, one each for last data, storage config and clear buzzer. Each parser gets the
     * params map of the matching request along with the content.
     */
    public class MqttStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            String content = bundle.getString("message");
            String info = bundle.getString("connectStatus");
            // A success status triggers a config request only while config is still needed. Once a
            // config reply has been accepted, later success broadcasts do not even set
            // mqttConnected.
            if ("success".equalsIgnoreCase(info) && needStorageConfig) {
                mqttConnected = true;
                // Saved so that a fragment recreated after a language change can restore the flag
                // in bindViews.
                PreferenceUtil.putBoolean("mqtt", mqttConnected);
                requestStorageConfig();
            }
            // last data reply
            MessageParser.parseMessage(lastDataParams, content, false, getContext(), new MessageCallback() {
                @Override
                public void onCode(Object obj) {
                    // The converted code is not used, so last-data replies are handled only
                    // through onData and onTime.
                    ValueUtils.toDoubleOrDefault(obj, -1);
                }

                @Override
                public void onData(Object obj) {

                    if (obj != null) {
                        // The MQTT flag was set by the storage-list observer from the current
                        // device id. MQTT devices publish the parsed list as details, all others
                        // as status.
                        if (BaseApplication.getInstance().getMqttFlag()){
                            viewModel.publishStorageDetails(ValueUtils.parseMapList(String.valueOf(obj)));
                        }else {
                            viewModel.publishStorageStatus(ValueUtils.parseMapList(String.valueOf(obj)));
                        }
                    }
                }

                @Override
                public void onTime(String messageId) {
                    // The value handed to onTime becomes the last communication time that the next
                    // online display tick formats.
                    lastCommunicationTime = messageId;
                }

                @Override
                public void onResult(Object obj) {
                }
            });

            // storage config reply
            MessageParser.parseMessage(storageConfigParams, content, false, getContext(), new MessageCallback() {
                @Override
                public void onCode(Object obj) {
                }

                @Override
                public void onData(Object obj) {
                    if (obj != null) {
                        try {
                            // The config is marked as received and last data is requested before
                            // the reply is parsed. If parsing then throws, needStorageConfig is
                            // already false, so the refresh in the catch asks for last data
                            // offline, or restarts from the storage list online, rather than
                            // requesting config again.
                            setNeedStorageConfig(false);
                            requestDeviceLastData();
                            // The reply data is a JSON list whose first map holds function, model
                            // and capacity. Each field re-parses the whole list, and an empty list
                            // throws into the catch below.
                            String function = String.valueOf(ValueUtils.parseMapList(String.valueOf(obj)).get(0).get("function"));
                            StorageBaseInfo storageBaseInfo = new StorageBaseInfo();
                            storageBaseInfo.setFunction(JsonParser.fromJson(function, StorageBaseInfo.FunctionDTO.class));

                            String model = String.valueOf(ValueUtils.parseMapList(String.valueOf(obj)).get(0).get("model"));
                            BaseApplication.getInstance().setModel(model); //Save device model

                            // get device basic info
                            BaseApplication.getInstance().setStorageBaseInfo(storageBaseInfo);
                            String capacity = String.valueOf(ValueUtils.parseMapList(String.valueOf(obj)).get(0).get("capacity"));
                            // For example, a capacity of "10.5" is shown as the capacity label
                            // followed by ":10.5kWh". A missing capacity shows "null" in its
                            // place.
                            tvBatteryCapacity.setText(getString(R.string.capacity) + ":" + capacity + "kWh");
                        } catch (Exception e) {
                            Log.e("homeByStorage", e.toString());
                            refreshByConnectionState();
                        }
                    }
                }

                @Override
                public void onResult(Object obj) {
                }
            });

            // clear buzzer reply
            MessageParser.parseMessage(clearBuzzerParams, content, true, getContext(), new MessageCallback() {
                @Override
                public void onCode(Object obj) {
                    // A non-numeric code becomes -1, which counts as a failure below.
                    double code = ValueUtils.toDoubleOrDefault(obj, -1);
                    // On the MQTT path a code other than 200 only ends the refresh, with no
                    // failure toast. The HTTP path in eventHandler does show one.
                    if (200.0 != code) {
                        finishRefresh();
                    }
                }

                @Override
                public void onData(Object obj) {
                }

                @Override
                public void onResult(Object obj) {
                    if (obj != null) {
                        finishRefresh();
                        double code = ValueUtils.toDoubleOrDefault(obj, -1);
                        // Only a result of exactly 200 counts as success. Any other result has
                        // already ended the refresh and shows nothing more.
                        if (200.0 == code) {
                            // alarm success
                            showToast(R.string.setting_success);
                            // Clears the buzzer hint in the host activity. Callers always pair
                            // false with an empty message.
                            notifyAlarm(
                                    false,
                                    ""
                            );
                            // reset alarm count
                            buzzerCount = 0;
                        }
                    }
                }
            });
        }
    }

    /* newInstance -> Gate function to create HomeFragmentByStorage with arguments */
    public static HomeFragmentByStorage newInstance(String caller, String page) {

        /* Instantiate HomeFragmentByStorage object */
        HomeFragmentByStorage fragment = new HomeFragmentByStorage();

        /* Create bundle to hold constructor arguments */
        Bundle args = new Bundle();
        args.putString("param1", caller);// Language switch flag
        args.putString("param2", page);// Not used (reserved parameter)
        // The arguments are read back in onCreate, which runs before onCreateView, so caller is
        // set by the time bindViews uses it.
        fragment.setArguments(args);

        /* Return fully initialized fragment instance */
        return fragment;

    }// newInstance()

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        /* Check whether fragment has arguments */
        if (getArguments() != null) {

            // caller: used to detect language switching
            caller = getArguments().getString("param1");
            // page: reserved parameter (currently not used)
            page = getArguments().getString("param2");

        }// if
    }// onCreate()


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The ViewModel is scoped to this fragment. It has to exist before bindViews, because
        // observeViewModel, called from there, subscribes to its LiveData.
        viewModel = new ViewModelProvider(this).get(HomeFragmentByStorageViewModel.class);

        /* Inflate layout for this fragment */
        rootView = inflater.inflate(R.layout.fragment_home_by_storage, container, false);
        /* Initialize all views and resources */
        bindViews(rootView);


        /* Return root layout attached to Android view system */
        return rootView;

    }// onCreateView()


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {

        // An enter transition sets the flag only if it was not already set, and any other call
        // clears it. For example, enter gives true and exit gives false, while a second enter with
        // no exit in between gives false. refreshEnabled copies the result, so both timers post
        // only after an enter transition.
        if (enter && !animationEntered) {
            animationEntered = true;
        } else {
            animationEntered = false;
        }
        refreshEnabled = animationEntered;
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    /* requestUpgradeNotice -> Retrieves upgrade notice from server */
    private void requestUpgradeNotice() {

        /* HashMap for UpgradeNotice request form-data data */
        Map<String, Object> dataMap = new HashMap<>();

        // Requests the notice for the logged-in user. UpgradeNoticeCallback decides whether to
        // show a dialog and sets upgradeNoticeShown.
        dataMap.put("userId", BaseApplication.getFullUser().getUser().getId());

        /* Execute API */
        NetworkManager.getInstance().request(getActivity(), ApiConstants.UPGRADE_NOTIFICATION_URL, dataMap, new UpgradeNoticeCallback(this));

    }// requestUpgradeNotice()

    /* Marks the upgrade notice as shown so it is not requested again */
    void setUpgradeNoticeShown(boolean shown) {
        this.upgradeNoticeShown = shown;
    }

    /**
     * Binds the MQTT service only on the first call, while no connection exists. Later calls
     * return false without binding. The same connection is the one unbound in onDestroy, and the
     * return value is only logged.
     */
    private boolean tryBindMqttService() {
        if (mqttServiceConnection == null) {
            mqttServiceConnection = new MqttServiceConnection();
            Intent intent = new Intent(getActivity(), MyMQTTService.class);
            return getActivity().bindService(intent, mqttServiceConnection, Context.BIND_AUTO_CREATE);
        }
        return false;
    }

    /**
     * Routes the buzzer hint to whichever host activity onResume recorded. Callers pass true with
     * the alarm text, or false with an empty string.
     */
    private void notifyAlarm(boolean noticeAlarm, String msg) {
        if (parentActivity == null) {
            return;
        }

        if (parentActivity == storageActivity) {
            storageActivity.showCloseBuzzerHint(noticeAlarm, msg);
        } else if (parentActivity == ecuActivity) {
            ecuActivity.showCloseBuzzerBar(noticeAlarm, msg);
        }
    }

    /**
     * Called from onCreateView for each new view. Besides finding the views, it starts the timers,
     * observers, banner and pull-to-refresh, so polling begins here.
     */
    private void bindViews(View view) {
        refreshLayout = view.findViewById(R.id.smart_refresh_layout);
        tvSystemMode = view.findViewById(R.id.tv_system_mode);
        tvLastUpdateTime = view.findViewById(R.id.tv_last_update_time);
        tvBatteryStatus = view.findViewById(R.id.tv_battery_status);
        tvBatterySoc = view.findViewById(R.id.tv_battery_soc);
        tvProductValue = view.findViewById(R.id.tv_product_value);
        tvConsumValue = view.findViewById(R.id.tv_consum_value);
        tvPowerSavedValue = view.findViewById(R.id.tv_power_saved_value);
        tvCo2Value = view.findViewById(R.id.tv_co2_value);
        tvPowerSavedUnit = view.findViewById(R.id.tv_power_saved_unit);
        tvCo2Unit = view.findViewById(R.id.tv_co2_unit);
        banner = view.findViewById(R.id.banner);
        ivBatteryIcon = view.findViewById(R.id.iv_battery_icon);
        tvOffline = view.findViewById(R.id.tv_offline);
        layoutOnline = view.findViewById(R.id.layout_online);
        tvConsumUnit = view.findViewById(R.id.tv_consum_unit);
        tvProductUnit = view.findViewById(R.id.tv_product_unit);
        tvTotalConsumedUnit = view.findViewById(R.id.tv_total_consumed_unit);
        tvTotalConsumedValue = view.findViewById(R.id.tv_total_consumed_value);
        tvBatteryCapacity = view.findViewById(R.id.tv_battery_capacity);
        imgAi = view.findViewById(R.id.img_ai);
        // The comma-separated key string is split into the list sent with each last-data request.
        // Arrays.asList makes the list fixed-size.
        dataKeys = Arrays.asList(
                "MOD,STA,BS,SP0,SI0,SV0,SSOC0,CE0,RT0,DE0,SP0,SI0,SV0,SSOC0,CE0,RT0,DE0,SP1,SI1,SV1,SSOC1,CE1,RT1,DE1,SP2,SI2,SV2,SSOC2,CE2,RT2,DE2,SP3,SI3,SV3,SSOC3,CE3,RT3,DE3,SP4,SI4,SV4,SSOC4,CE4,RT4,DE4,SP5,SI5,SV5,SSOC5,CE5,RT5,DE5".split(",")
        );
        // The last-update line is visible only for the "emaApp" app type, but the offline branch
        // of the display tick makes it visible again anyway.
        if ("emaApp".equalsIgnoreCase(BaseApplication.getInstance().getAppType())) {
            tvLastUpdateTime.setVisibility(View.VISIBLE);
        } else {
            tvLastUpdateTime.setVisibility(View.GONE);
        }
        // after a language change this fragment is recreated, restore the saved MQTT state
        if (caller.equals("changeLanguage")) {
            mqttConnected = PreferenceUtil.getBoolean("mqtt");
        }
        // Must run before any request calls showProgressDialog.
        initProgressDialog(getActivity());
        // Both timers are guarded by null checks, so calling this again for the same instance adds
        // no extra timers.
        startSchedulers();
        observeViewModel();
        setupBanner();
        setupRefreshLayout();
        if (lastDataList != null) {
            lastDataList.clear();
        }
    }

    /**
     * Builds a two-page pager that does not auto-loop. Both pages read the same displayDataList.
     */
    private void setupBanner() {
        bannerPageOne = new BannerPageOne(getContext());
        bannerPageTwo = new BannerPageTwo(getContext());

        List<BannerViewBean> pages = new ArrayList<>();
        pages.add(new BannerViewBean(bannerPageOne, "", 1));
        pages.add(new BannerViewBean(bannerPageTwo, "", 1));

        BannerAdapter bannerAdapter = new BannerAdapter(pages);
        banner.setAdapter(bannerAdapter, false);
        banner.addBannerLifecycleObserver(this);
        banner.setIndicator(new CircleIndicator(getContext()));
        banner.isAutoLoop(false);
        banner.setIndicatorSelectedWidth(20);
        banner.setIndicatorNormalWidth(20);
        banner.setIndicatorNormalColor(getResColor(R.color.gray));
        banner.setIndicatorSelectedColor(getResColor(R.color.orange_storage));
        banner.addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Selecting a page re-sends the current data to that page. Position 1 is page two,
                // and every other position is page one.
                if (1 == position) {
                    bannerPageTwo.setValue(displayDataList);
                } else {
                    bannerPageOne.setValue(displayDataList);

                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void setupRefreshLayout() {
        refreshLayout.setRefreshHeader(new ClassicsHeader(getActivity()));
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout layout) {
                // Pull-to-refresh takes the same path as the 3-second refresh tick.
                refreshByConnectionState();
            }
        });
    }

    /**
     * In online mode this restarts the chain from the storage list. Otherwise it asks for storage
     * config until a config reply is accepted, then for last data on every later call. It is
     * called from pull-to-refresh, the refresh tick and the config-failure paths.
     */
    private void refreshByConnectionState() {
        if ("online".equalsIgnoreCase(BaseApplication.getInstance().getOnlineFlag())) {
            loadStorageList();
        } else {
            if (needStorageConfig) {
                requestStorageConfig();
            } else {
                requestDeviceLastData();
            }
        }
    }


    /*
     * Observes the LiveData of the ViewModel
     */
    private void observeViewModel() {
        // latest data list
        viewModel.getStorageItems().observe(getViewLifecycleOwner(), new Observer<List<Map<String, String>>>() {
            @Override
            public void onChanged(@Nullable List<Map<String, String>> value) {
                // Null or empty data only ends the refresh. The views and lastDataList keep their
                // previous values.
                if (value == null || value.isEmpty()) {
                    finishRefresh();
                    return;
                }
                // Only the cache is updated here; the next display tick redraws the views from it.
                lastDataList.clear();
                lastDataList.addAll(value);
                tvOffline.setVisibility(View.GONE);
                tvOffline.setText("");
                // Any arriving data hides the offline text and dialog and shows the online layout
                // again, reversing showOfflineText.
                if (offlineDialog != null && offlineDialog.isShowing()) {
                    offlineDialog.dismiss();
                }
                layoutOnline.setVisibility(View.VISIBLE);
            }
        });
        // display latest data
        viewModel.getDisplayTick().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(@Nullable String value) {
                // The value is the HHmmss time posted by the display tick, so it is non-empty on
                // every tick.
                if (value == null || value.isEmpty()) {
                    return;
                }
                // requestDeviceLastData clears the cache, so between a request and its reply the
                // ticks leave the views unchanged.
                if (lastDataList.isEmpty()){
                    return;
                }
                // Only the first map of the reply is used. Its listed keys are copied into a new
                // map that becomes the single entry of displayDataList, and the banner pages read
                // it from there.
                displayDataList.clear();
                Map<String, String> content = new HashMap<>();

                content.put("ecuId", lastDataList.get(0).get("ecuId"));
                content.put("lastTime", lastDataList.get(0).get("lastTime"));
                content.put("totalCo2", lastDataList.get(0).get("totalCo2"));
                content.put("operatingMode", lastDataList.get(0).get("operatingMode"));
                content.put("soc", lastDataList.get(0).get("soc"));
                content.put("inverterPower", lastDataList.get(0).get("inverterPower"));
                content.put("operatingLoad", lastDataList.get(0).get("operatingLoad"));
                content.put("pvPower", lastDataList.get(0).get("pvPower"));
                content.put("apStoragePower", lastDataList.get(0).get("apStoragePower"));
                content.put("toGridPower", lastDataList.get(0).get("toGridPower"));
                content.put("fromGridPower", lastDataList.get(0).get("fromGridPower"));
                content.put("lines0", lastDataList.get(0).get("lines0"));
                content.put("lines1", lastDataList.get(0).get("lines1"));
                content.put("lines2", lastDataList.get(0).get("lines2"));
                content.put("lines3", lastDataList.get(0).get("lines3"));
                content.put("lines4", lastDataList.get(0).get("lines4"));
                content.put("lines5", lastDataList.get(0).get("lines5"));
                content.put("lines6", lastDataList.get(0).get("lines6"));
                content.put("todayDischargeEnergy", lastDataList.get(0).get("todayDischargeEnergy"));
                content.put("todayChargeEnergy", lastDataList.get(0).get("todayChargeEnergy"));
                content.put("todayProducedEnergy", lastDataList.get(0).get("todayProducedEnergy"));
                content.put("todayConsumedEnergy", lastDataList.get(0).get("todayConsumedEnergy"));
                content.put("todayExportedEnergy", lastDataList.get(0).get("todayExportedEnergy"));
                content.put("todayImportedEnergy", lastDataList.get(0).get("todayImportedEnergy"));
                content.put("totalProducedEnergy", lastDataList.get(0).get("totalProducedEnergy"));
                content.put("totalConsumedEnergy", lastDataList.get(0).get("totalConsumedEnergy"));
                content.put("STA", lastDataList.get(0).get("STA"));
                content.put("selfUsedPercent", lastDataList.get(0).get("selfUsedPercent"));
                content.put("gridStatus", lastDataList.get(0).get("gridStatus"));
                // get buzzer status
                content.put("BUZ", lastDataList.get(0).get("BUZ"));
                content.put("BUZAlarm1", lastDataList.get(0).get("BUZAlarm1"));
                content.put("BUZAlarm2", lastDataList.get(0).get("BUZAlarm2"));
                content.put("BUZAlarm3", lastDataList.get(0).get("BUZAlarm3"));

                displayDataList.add(content);
                // set last update time
                if ("online".equalsIgnoreCase(BaseApplication.getInstance().getOnlineFlag())) {
                    try {
                        if (lastCommunicationTime != null && !lastCommunicationTime.isEmpty()) {
                            // show the last communication time
                            tvLastUpdateTime.setText(MessageParser.getString(R.string.ess_last_communication) + ": " + DateUtils.convertFormat(lastCommunicationTime, "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss"));
                        }
                    } catch (Exception ep) {
                        tvLastUpdateTime.setText(": --");
                    }
                } else {
                    // offline currTime= timestamp in reply message, if timestamp null, use --
                    tvLastUpdateTime.setVisibility(View.VISIBLE);
                    tvLastUpdateTime.setText(MessageParser.getString(R.string.ess_last_communication));
                    // Offline, lastTime is shown as received. The text "null", in any case, or an
                    // empty value shows "--".
                    if ("null".equalsIgnoreCase(displayDataList.get(0).get("lastTime")) || "".equals(displayDataList.get(0).get("lastTime"))) {
                        tvLastUpdateTime.append(": --");
                    } else {
                        tvLastUpdateTime.append(": " + displayDataList.get(0).get("lastTime"));
                    }
                }
                // hide AI icon by default
                imgAi.setVisibility(View.GONE);
                // set operation mode
                if ("0".equals(displayDataList.get(0).get("operatingMode"))) { //Peak/Valley Time-of-Use Mode
                    tvSystemMode.setText(MessageParser.getString(R.string.ess_peak_valley_time_mode));
                } else if ("1".equals(displayDataList.get(0).get("operatingMode"))) { //Redundant Energy Control Mode
                    tvSystemMode.setText(MessageParser.getString(R.string.redundant_energy_control_mode));
                } else if ("2".equals(displayDataList.get(0).get("operatingMode"))) { //Manual Control Mode
                    tvSystemMode.setText(MessageParser.getString(R.string.manual_control_mode));
                } else if ("3".equals(displayDataList.get(0).get("operatingMode"))) { //Mixed Mode
                    tvSystemMode.setText(MessageParser.getString(R.string.mixed_mode));
                } else if ("4".equals(displayDataList.get(0).get("operatingMode"))) { //Backup Battery Mode
                    tvSystemMode.setText(MessageParser.getString(R.string.backup_battery_mode));
                } else if ("5".equals(displayDataList.get(0).get("operatingMode"))) { //Peak shaving mode
                    tvSystemMode.setText(MessageParser.getString(R.string.ess_peak_shaving_mode));
                } else if ("6".equals(displayDataList.get(0).get("operatingMode"))) { //intelligence
                    tvSystemMode.setText(MessageParser.getString(R.string.intelligence));
                    // show AI icon
                    imgAi.setVisibility(View.VISIBLE);
                } else {
                    tvSystemMode.setText("--");
                }
                // remember whether intelligence mode is active
                PreferenceUtil.putString("operatingMode", tvSystemMode.getText().equals(MessageParser.getString(R.string.intelligence)) ? "1" : "0");
                // String.valueOf turns a missing soc into "null". Both "null" and "--" display as
                // "--" and count as 0 when the icon is chosen.
                String soc = String.valueOf(displayDataList.get(0).get("soc"));
                tvBatterySoc.setText(soc);
                tvBatterySoc.append("%");
                if ("null".equalsIgnoreCase(soc) || "--".equals(soc)) {
                    tvBatterySoc.setText("--");
                    soc = "0";
                }
                // The icon buckets use this number. For example, "55" shows 55%, and in the
                // discharging or standby state it picks the 40 icon, because 40 <= 55 < 60.
                double percentValue = Double.parseDouble(soc);
                // 設置電池狀態
                tvBatteryStatus.setVisibility(View.VISIBLE);
                // STA "0" (discharging) and "2" (standby) share the same soc buckets: <=0, <40,
                // <60, <80, <100, and 100 or more. Each first stops any running charging animation
                // so the static image replaces it.
                if ("0".equals(displayDataList.get(0).get("STA"))) { // discharging
                    if (chargingAnimation != null && chargingAnimation.isRunning()) {
                        chargingAnimation.stop();
                    }
                    tvBatteryStatus.setText(MessageParser.getString(R.string.battery_discharging));
                    // 根據電池剩餘容量來顯示不同圖片
                    if (percentValue <= 0) {// 0
                        ivBatteryIcon.setBackgroundResource(R.mipmap.home_mode_battery_0);
                    }// 20
                    else if (percentValue < 40) {
                        ivBatteryIcon.setBackgroundResource(R.mipmap.home_mode_battery_20);
                    }// 40
                    else if (percentValue < 60) {
                        ivBatteryIcon.setBackgroundResource(R.mipmap.home_mode_battery_40);
                    }// 60
                    else if (percentValue < 80) {
                        ivBatteryIcon.setBackgroundResource(R.mipmap.home_mode_battery_60);
                    }// 80
                    else if (percentValue < 100) {
                        ivBatteryIcon.setBackgroundResource(R.mipmap.home_mode_battery_80);
                    }// 100
                    else {
                        ivBatteryIcon.setBackgroundResource(R.mipmap.home_mode_battery_100);
                    }
                } else if ("1".equals(displayDataList.get(0).get("STA"))) { // charging
                    tvBatteryStatus.setText(MessageParser.getString(R.string.battery_charging));
                    // 顯示電池充電動畫
                    if (chargingAnimation == null || !chargingAnimation.isRunning()) {
                        ivBatteryIcon.setBackgroundResource(R.drawable.my_home_battery_animation);
                        // The cast needs my_home_battery_animation to be an animation-list
                        // drawable. setOneShot(false) makes it loop.
                        chargingAnimation = (AnimationDrawable) ivBatteryIcon.getBackground();
                        chargingAnimation.setOneShot(false);
                        chargingAnimation.start();
                    }
                } else if ("2".equals(displayDataList.get(0).get("STA"))) {//standby
                    if (chargingAnimation != null && chargingAnimation.isRunning()) {
                        chargingAnimation.stop();
                    }
                    tvBatteryStatus.setText(MessageParser.getString(R.string.battery_standby));
                    if (percentValue <= 0) {// 0
                        ivBatteryIcon.setBackgroundResource(R.mipmap.home_mode_battery_0);
                    }// 20
                    else if (percentValue < 40) {
                        ivBatteryIcon.setBackgroundResource(R.mipmap.home_mode_battery_20);
                    }// 40
                    else if (percentValue < 60) {
                        ivBatteryIcon.setBackgroundResource(R.mipmap.home_mode_battery_40);
                    }// 60
                    else if (percentValue < 80) {
                        ivBatteryIcon.setBackgroundResource(R.mipmap.home_mode_battery_60);
                    }// 80
                    else if (percentValue < 100) {
                        ivBatteryIcon.setBackgroundResource(R.mipmap.home_mode_battery_80);
                    }// 100
                    else {
                        ivBatteryIcon.setBackgroundResource(R.mipmap.home_mode_battery_100);
                    }
                } else if ("3".equals(lastDataList.get(0).get("STA"))) {// sleep
                    if (chargingAnimation != null && chargingAnimation.isRunning()) {
                        chargingAnimation.stop();
                    }
                    tvBatteryStatus.setText(MessageParser.getString(R.string.battery_device_sleep));
                    ivBatteryIcon.setBackgroundResource(R.mipmap.home_mode_battery_0);
                } else {
                    if (chargingAnimation != null && chargingAnimation.isRunning()) {
                        chargingAnimation.stop();
                    }
                    tvBatteryStatus.setText("--");
                }

                // formatWithUnit returns the value at index 0 and a unit at index 1. Today's
                // figures always show "kWh" and ignore the returned unit, while the totals and CO2
                // use it.
                List<String> todayConsumedEnergy = AppUtil.formatWithUnit(String.valueOf(displayDataList.get(0).get("todayConsumedEnergy")), 0);
                tvConsumValue.setText(todayConsumedEnergy.get(0));
                tvConsumUnit.setText("kWh");
                List<String> todayProducedEnergy = AppUtil.formatWithUnit(String.valueOf(displayDataList.get(0).get("todayProducedEnergy")), 0);
                tvProductValue.setText(todayProducedEnergy.get(0));
                tvProductUnit.setText("kWh");
                List<String> totalProducedEnergy = AppUtil.formatWithUnit(String.valueOf(displayDataList.get(0).get("totalProducedEnergy")), 0);
                tvPowerSavedValue.setText(totalProducedEnergy.get(0));
                tvPowerSavedUnit.setText(totalProducedEnergy.get(1));

                List<String> totalConsumedEnergy = AppUtil.formatWithUnit(String.valueOf(displayDataList.get(0).get("totalConsumedEnergy")), 0);
                tvTotalConsumedValue.setText(totalConsumedEnergy.get(0));
                tvTotalConsumedUnit.setText(totalConsumedEnergy.get(1));
                List<String> totalCo2 = AppUtil.formatWithUnit(String.valueOf(displayDataList.get(0).get("totalCo2")), 5);
                tvCo2Value.setText(totalCo2.get(0));
                tvCo2Unit.setText(totalCo2.get(1));
                // pass data to the banner pages
                bannerPageOne.setValue(displayDataList);
                bannerPageTwo.setValue(displayDataList);
                // Ends a pull-to-refresh once a reply has been drawn.
                finishRefresh();
                // A BUZ of 1 adds one, and any other value resets the count to 0. With 5-second
                // ticks, the hint appears on the third tick, about 10 s after the first report,
                // and is sent again on each tick while BUZ stays 1.
                if (1.0 == ValueUtils.toDouble(displayDataList.get(0).get("BUZ"))) {
                    buzzerCount = buzzerCount + 1;
                } else {
                    buzzerCount = 0;
                }
                // after three buzzer reports in a row, let the user clear the buzzer
                if (buzzerCount >= 3) {
                    // Adds one line for each alarm flag equal to 1. If only BUZ is set, the hint
                    // is sent with an empty message.
                    StringBuilder msg = new StringBuilder();
                    if (1.0 == ValueUtils.toDouble(displayDataList.get(0).get("BUZAlarm1"))) {
                        msg.append(MessageParser.getString(R.string.ess_alarm_24, ""))
                                .append("\n");
                    }
                    if (1.0 == ValueUtils.toDouble(displayDataList.get(0).get("BUZAlarm2"))) {
                        msg.append(MessageParser.getString(R.string.ess_alarm_33, ""))
                                .append("\n");
                    }
                    if (1.0 == ValueUtils.toDouble(displayDataList.get(0).get("BUZAlarm3"))) {
                        msg.append(MessageParser.getString(R.string.ess_alarm_48, ""))
                                .append("\n");
                    }
                    notifyAlarm(true, msg.toString());
                } else {
                    // Below the threshold, every tick clears the hint.
                    notifyAlarm(false, "");
                }
            }
        });
        // storage list
        viewModel.getStorageList().observe(getViewLifecycleOwner(), new Observer<DeviceResponse>() {
            @Override
            public void onChanged(@Nullable DeviceResponse response) {
                response.setContext(getContext());
                Map<String, Object> result = response.buildResult(false);
                // A false result with code 5 returns without finishing the refresh, as in every
                // other response handler here. Any other non-true result ends the refresh at the
                // else below.
                if ("false".equals(String.valueOf(result.get("result"))) && "5".equals(String.valueOf(result.get("code")))) {
                    return;
                }
                if ("true".equals(String.valueOf(result.get("result")))) {
                    List<StorageDeviceInfo> listStorageDeviceInfo = new ArrayList<>();
                    List<Map<String, Object>> list = new ArrayList<>();
                    // The device list is a JSON string under "list" in the first data entry. Each
                    // of its entries becomes one StorageDeviceInfo.
                    list = ValueUtils.parseMapList(String.valueOf(response.getDataList().get(0).get("list")));
                    if (!list.isEmpty()) {
                        for (Map<String, Object> info : list) {
                            StorageDeviceInfo storageDeviceInfo = new StorageDeviceInfo(
                                    String.valueOf(info.get("ecuDevId")),
                                    String.valueOf(info.get("systemId")),
                                    String.valueOf(info.get("ecuCfgOrderId")),
                                    String.valueOf(info.get("timezone")),
                                    String.valueOf(info.get("timezoneId")),
                                    String.valueOf(info.get("id")),
                                    String.valueOf(info.get("ecuInfoId"))
                            );
                            listStorageDeviceInfo.add(storageDeviceInfo);
                        }
                    } else {
                        // An empty list ends the refresh and requests nothing further, so the
                        // current device id is left unchanged.
                        finishRefresh();
                        return;
                    }
                    BaseApplication.getInstance().setListStorageDeviceInfo(listStorageDeviceInfo);
                    // The first device in the list becomes the current device, and all later
                    // requests use its id and system id.
                    BaseApplication.getInstance().setCurrentDeviceId(String.valueOf(list.get(0).get("ecuDevId")));
                    BaseApplication.getInstance().setSystemId(String.valueOf(list.get(0).get("systemId")));

                    // check mqtt device
                    if (BaseApplication.getInstance().getCurrentDeviceId().startsWith("B")) {
                        BaseApplication.getInstance().setMqttFlag(true);
                        BaseApplication.getInstance().setBluFiFlag(true);
                    } else {
                        BaseApplication.getInstance().setMqttFlag(false);
                        BaseApplication.getInstance().setBluFiFlag(false);
                    }
                    PreferenceUtil.putBoolean("mqtt", mqttConnected);
                    // Without MQTT, the auth info (msgAuthInfo) is fetched first and then
                    // online status; with MQTT, online status is fetched directly.
                    if (!mqttConnected) {
                        loadMqttAuthInfo();
                    } else {
                        loadOnlineStatus();
                    }
                } else {
                    finishRefresh();
                }
            }
        });
        // device online status
        viewModel.getOnlineStatus().observe(getViewLifecycleOwner(), new Observer<DeviceResponse>() {
            @Override
            public void onChanged(@Nullable DeviceResponse response) {
                response.setContext(getContext());
                Map<String, Object> result = response.buildResult(false);
                if ("false".equals(String.valueOf(result.get("result"))) && "5".equals(String.valueOf(result.get("code")))) {
                    return;
                }
                if ("true".equals(String.valueOf(result.get("result")))) {
                    // An online reply resets the offline count. Without an MQTT connection it only
                    // binds the service, and the receiver's success broadcast then requests
                    // config. With a connection it requests config or last data. Either way it
                    // returns before finishRefresh, so the spinner waits for the data reply.
                    if ("true".equalsIgnoreCase(String.valueOf(response.getDataList().get(0).get("isOnline")))) {
                        offlineCount = 0;
                        if (!mqttConnected) {
                            Log.d("getServiceConnection", "getServiceConnection" + tryBindMqttService());
                        } else {
                            if (needStorageConfig) {
                                requestStorageConfig();
                            } else {
                                requestDeviceLastData();
                            }
                        }
                        return;
                    } else {
                        // Each refresh tick in online mode starts a new chain, so ten offline
                        // replies take at least about 30 s at 3-second ticks. The count is not
                        // reset afterwards, so every further offline reply shows the offline text
                        // again.
                        offlineCount = offlineCount + 1;
                        // show the offline state only after ten offline replies
                        if (offlineCount < 10) {
                            return;
                        }

                        // The dialog is shown again only while it is not already showing, and only
                        // until the user closes it.
                        if (offlineDialogEnabled) {
                            if (offlineDialog == null || !offlineDialog.isShowing()) {
                                showOfflineDialog();
                            }
                        }
                        // set offline view (show offline text)
                        showOfflineText(
                                MessageParser.getString(R.string.ess_system_connect_status, "") +
                                        MessageParser.getString(R.string.ess_system_connect_offline, ""));
                    }
                }
                // Reached for a non-true result other than code 5, and after the offline view has
                // been shown.
                finishRefresh();
            }
        });
        // refresh trigger
        viewModel.getRefreshTick().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(@Nullable String value) {
                if (value == null || value.isEmpty()) {
                    return;
                }
                // A tick with a non-empty time value starts the same refresh as pull-to-refresh.
                refreshByConnectionState();
            }
        });
    }

    private void showOfflineDialog() {
        // Builds a full-width dialog that cannot be cancelled. The width is applied after show()
        // from the display metrics of the host activity.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.my_device_offline, null);
        offlineDialog = new Dialog(getContext(), R.style.dialog_soft_input);
        offlineDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        offlineDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        offlineDialog.show();
        offlineDialog.setCancelable(false);
        WindowManager.LayoutParams lp = offlineDialog.getWindow().getAttributes();
        DisplayMetrics metric = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);
        lp.width = metric.widthPixels;
        offlineDialog.getWindow().setAttributes(lp);
        offlineDialog.getWindow().setContentView(view);
        // init widget
        TextView tvTitle = view.findViewById(R.id.tv_title);
        TextView tvHint = view.findViewById(R.id.tv_hint);
        ImageView ivClose = view.findViewById(R.id.iv_dialogclose);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing the dialog with the icon disables it for the rest of this fragment's
                // life. The offline text still appears.
                offlineDialogEnabled = false;
                offlineDialog.dismiss();
            }
        });
    }

    private void startSchedulers() {
        // display tick every 5 seconds
        if (tickScheduler == null) {
            // The timer threads only post messages to eventHandler, so all view work runs on the
            // main thread. The display tick starts after 100 ms and repeats every 5 s, and it
            // redraws from cached data.
            tickScheduler = Executors.newScheduledThreadPool(1);
            tickScheduler.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    if (refreshEnabled) {
                        Message m = eventHandler.obtainMessage();
                        m.what = msgTimeUpdate;
                        eventHandler.sendMessage(m);
                    }
                }
            }, 100, 5000, TimeUnit.MILLISECONDS);
        }
        // refresh tick every 3 seconds
        if (refreshScheduler == null) {
            // The refresh tick starts after 3 s and repeats every 3 s, and it sends new requests.
            // While refreshEnabled is false, both timers keep running but post nothing.
            refreshScheduler = Executors.newScheduledThreadPool(1);
            refreshScheduler.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    if (refreshEnabled) {
                        Message m = eventHandler.obtainMessage();
                        m.what = msgTimeRefresh;
                        eventHandler.sendMessage(m);
                    }
                }
            }, 3000, 3000, TimeUnit.MILLISECONDS);
        }
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When the page becomes visible again while online and no notice has been shown yet, the
        // upgrade notice is requested once more.
        boolean online = "online".equalsIgnoreCase(BaseApplication.getInstance().getOnlineFlag());
        if (!hidden && !upgradeNoticeShown && online) {
            requestUpgradeNotice();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        /* Reset enter animation flag */
        animationEntered = false;
        // The receiver is unregistered here, and onResume registers a new instance, so MQTT
        // replies are handled only while the page is resumed.
        getActivity().unregisterReceiver(mqttStatusReceiver);

    }// onPause()

    @Override
    public void onDestroy() {
        // The timers would go on polling for a page that is gone.
        stopSchedulers();
        // The connection exists only if tryBindMqttService ran, so unbinding happens only after a
        // bind attempt.
        if (mqttServiceConnection != null) {
            getActivity().unbindService(mqttServiceConnection);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        /* listen for MQTT service broadcasts */
        mqttStatusReceiver = new MqttStatusReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("mqtt_service");
        // From API 26 the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts from
        // other apps are not delivered to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getActivity().registerReceiver(mqttStatusReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(mqttStatusReceiver, intentFilter);
        }

        // init parent activity
        storageActivity = null;
        ecuActivity = null;
        parentActivity = null;

        // set activity param
        if (MainActivityByStorage.class == getActivity().getClass()) {
            storageActivity = (MainActivityByStorage) getActivity();
            parentActivity = storageActivity;
        } else if (MainActivityByEcu.class == getActivity().getClass()) {
            ecuActivity = (MainActivityByEcu) getActivity();
            parentActivity = ecuActivity;
        }
        boolean online = "online".equalsIgnoreCase(BaseApplication.getInstance().getOnlineFlag());
        // The notice is requested on resume only while online and until a notice has been shown.
        if (!upgradeNoticeShown && online) {
            requestUpgradeNotice();
        }
    }// onResume()

    @Override
    public void finishRefresh() {
        super.dismissProgressDialog();
        if (this.refreshLayout.isRefreshing()) {
            this.refreshLayout.finishRefresh();
        }
    }// finishRefresh()

    /**
     * Blanks the energy values, the last-update time and the banner data, and swaps the online
     * layout for the offline text. The mode and battery views are left as they were. The
     * storage-items observer reverses this when data arrives.
     */
    private void showOfflineText(String textHint) {

        tvOffline.setVisibility(View.VISIBLE);
        tvOffline.setText(textHint);
        layoutOnline.setVisibility(View.GONE);
        tvConsumValue.setText("");
        tvProductValue.setText("");
        tvConsumUnit.setText("");
        tvProductUnit.setText("");
        tvPowerSavedValue.setText("");
        tvPowerSavedUnit.setText("");
        tvCo2Value.setText("");
        tvCo2Unit.setText("");
        tvLastUpdateTime.setText("");
        displayDataList.clear();
        bannerPageOne.setValue(displayDataList);
        bannerPageTwo.setValue(displayDataList);
    }

    /**
     * Only ever called with false here, once a config reply has been accepted.
     */
    public void setNeedStorageConfig(boolean need) {
        this.needStorageConfig = need;
    }

    /**
     * shutdownNow stops both timers. The fields stay non-null, so startSchedulers will not restart
     * them for this instance.
     */
    public void stopSchedulers() {
        // Stop display tick timer
        if (tickScheduler != null && !tickScheduler.isTerminated() && !tickScheduler.isShutdown()) {
            tickScheduler.shutdownNow();
        }
        // Stop refresh tick timer
        if (refreshScheduler != null && !refreshScheduler.isTerminated() && !refreshScheduler.isShutdown()) {
            refreshScheduler.shutdownNow();
        }
    }

    /*
     * Handles the results of the background requests on the main thread
     */
    private final Handler eventHandler = new Handler(new Handler.Callback() {
        // Each case reads the response field filled by its worker thread. Cases that break fall
        // through to finishRefresh at the end, and cases that return skip it.
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case msgStorageList:
                    // List and status responses go through the ViewModel, so their LiveData
                    // observers do the work.
                    viewModel.setStorageList(storageListResponse);
                    return false;
                case msgAuthInfo: {
                    authInfoResponse.setContext(getContext());
                    Map<String, Object> authInfoMap = authInfoResponse.buildResult(false);
                    String result = String.valueOf(authInfoMap.get("result"));
                    // A false result with code 5 is ignored silently in every case. Any other
                    // non-true result reaches the break below and ends the refresh.
                    if ("false".equals(result) && "5".equals(String.valueOf(authInfoMap.get("code")))) {
                        return false;
                    }
                    if ("true".equals(result)) {
                        List<Map<String, Object>> list = authInfoResponse.getDataList();
                        // For MQTT devices, the credentials come from the auth entry whose
                        // deviceId matches the current device, compared case-insensitively. If no
                        // entry matches, the stored credentials stay unchanged and online status
                        // is still requested. An empty auth list returns without finishing the
                        // refresh.
                        if (BaseApplication.getInstance().getMqttFlag()) {
                            List<Map<String, Object>> authEntries = ValueUtils.parseMapList(String.valueOf(list.get(0).get("authInfoList")));
                            if (authEntries == null || authEntries.isEmpty()) {
                                return false;
                            }
                            authInfoList.clear();
                            authInfoList = MessageParser.convertList(authEntries);
                            for (Map<String, Object> map : authEntries) {
                                if (BaseApplication.getInstance().getCurrentDeviceId().equalsIgnoreCase(String.valueOf(map.get("deviceId")))) {
                                    BaseApplication.getInstance().setMqttUsername(String.valueOf(map.get("mqttUsername")));
                                    BaseApplication.getInstance().setMqttPassword(String.valueOf(map.get("mqttPassword")));
                                    break;
                                }
                            }
                        } else {
                            // For a device without MQTT, the credentials are taken from the first
                            // data entry.
                            BaseApplication.getInstance().setMqttUsername(String.valueOf(list.get(0).get("mqttUsername")));
                            BaseApplication.getInstance().setMqttPassword(String.valueOf(list.get(0).get("mqttPassword")));
                        }
                        loadOnlineStatus();
                        return false;
                    }
                    // Results other than true fall through to finishRefresh below.
                    break;
                }
                case msgOnlineStatus:
                    viewModel.setOnlineStatus(onlineStatusResponse);
                    return false;
                case msgDeviceLastData: {
                    lastDataResponse.setContext(getContext());
                    Map<String, Object> lastDataMap = lastDataResponse.buildResult(false);
                    String result = String.valueOf(lastDataMap.get("result"));
                    // "mqttApiTrue", like code 5, returns without drawing anything or finishing
                    // the refresh.
                    if ("mqttApiTrue".equals(result)
                            || ("false".equals(result) && "5".equals(String.valueOf(lastDataMap.get("code"))))) {
                        return false;
                    }
                    if ("true".equals(result)) {
                        // In offline mode the data is published as details, otherwise as status.
                        // The storage-items observer then caches it for the next display tick.
                        if ("offline".equalsIgnoreCase(BaseApplication.getInstance().getOnlineFlag())) {
                            viewModel.publishStorageDetails(lastDataResponse.getDataList());
                            return false;
                        }
                        viewModel.publishStorageStatus(lastDataResponse.getDataList());
                        return false;
                    }
                    break;
                }
                case msgStorageConfig: {
                    storageConfigResponse.setContext(getContext());
                    Map<String, Object> storageConfigMap = storageConfigResponse.buildResult(false);
                    String result = String.valueOf(storageConfigMap.get("result"));
                    if ("mqttApiTrue".equals(result)
                            || ("false".equals(result) && "5".equals(String.valueOf(storageConfigMap.get("code"))))) {
                        return false;
                    }
                    if ("true".equals(result)) {
                        try {
                            // Config is marked as received before parsing. If parsing throws, the
                            // refresh below therefore asks for last data instead of config.
                            setNeedStorageConfig(false);
                            requestDeviceLastData();
                            StorageBaseInfo storageBaseInfo = new StorageBaseInfo();
                            // Config sits in messageData[0]["data"], parsed to a list whose first map
                            // holds function, model and capacity. A non-string value throws on the
                            // cast.
                            storageBaseInfo.setFunction(JsonParser.fromJson((String) ValueUtils.parseMapList(String.valueOf(storageConfigResponse.getMessageData().get(0).get("data"))).get(0).get("function"), StorageBaseInfo.FunctionDTO.class));
                            // get device basic info
                            BaseApplication.getInstance().setStorageBaseInfo(storageBaseInfo);
                            String model = (String) ValueUtils.parseMapList(String.valueOf(storageConfigResponse.getMessageData().get(0).get("data"))).get(0).get("model");
                            BaseApplication.getInstance().setModel(model); //Save device model

                            // For example, a capacity of "5" is shown as the capacity label
                            // followed by ":5kWh".
                            String capacity = (String) ValueUtils.parseMapList(String.valueOf(storageConfigResponse.getMessageData().get(0).get("data"))).get(0).get("capacity");
                            tvBatteryCapacity.setText(getString(R.string.capacity) + ":" + capacity + "kWh");
                            return false;
                        } catch (Exception e) {
                            // unreadable config, fall back to a full refresh
                        }
                    }
                    // Reached on a non-true result or a parse error. Offline, a non-true result
                    // still needs config, so config is requested again at once, while online the
                    // chain restarts from the storage list.
                    refreshByConnectionState();
                    return false;
                }
                case msgDeviceStatusReply: {
                    deviceDataResponse.setContext(getContext());
                    Map<String, Object> deviceDataMap = deviceDataResponse.buildResult(false);
                    String result = String.valueOf(deviceDataMap.get("result"));
                    if ("false".equals(result) && "5".equals(String.valueOf(deviceDataMap.get("code")))) {
                        return false;
                    }
                    if ("true".equals(result)) {
                        viewModel.publishStorageDetails(deviceDataResponse.getDataList());
                        return false;
                    }
                    break;
                }
                case msgTimeUpdate:
                    // The current HHmmss time keeps the value non-empty, so the observers never
                    // skip a real tick.
                    viewModel.setDisplayTick(DateUtils.getCurrentTime("HHmmss"));
                    return false;
                case msgTimeRefresh:
                    viewModel.setRefreshTick(DateUtils.getCurrentTime("HHmmss"));
                    return false;
                case msgClearBuzzer: {
                    clearBuzzerResponse.setContext(getContext());
                    // The clear-buzzer reply is built with flag true, unlike the other cases.
                    // Success shows a toast, clears the hint and resets the buzzer count, while
                    // any other result shows a failure toast.
                    Map<String, Object> clearBuzzerMap = clearBuzzerResponse.buildResult(true);
                    String result = String.valueOf(clearBuzzerMap.get("result"));
                    if ("mqttApiTrue".equals(result)
                            || ("false".equals(result) && "5".equals(String.valueOf(clearBuzzerMap.get("code"))))) {
                        return false;
                    }
                    finishRefresh();
                    if ("true".equals(result)) {
                        // alarm success
                        showToast(R.string.setting_success);
                        notifyAlarm(
                                false,
                                ""
                        );
                        // reset alarm count
                        buzzerCount = 0;
                        return false;
                    }
                    showToast(R.string.setting_fail);
                    return false;
                }
                default:
                    return false;
            }
            finishRefresh();
            return false;
        }
    });

    private void requestStorageConfig() {
        if ("online".equalsIgnoreCase(BaseApplication.getInstance().getOnlineFlag())) {
            // The progress dialog is shown only in online mode, with the 10000 argument that every
            // request here uses.
            showProgressDialog(10000);
        }
        // 唯一识别号
        storageConfigMessageId = UUID.randomUUID().toString().replace("-", "");
        storageConfigParams.putAll(CommonParams.getBaseParams());
        storageConfigParams.put("ecuid", BaseApplication.getInstance().getCurrentDeviceId());
        storageConfigParams.put("sendtime", DateUtils.getCurrentTime("yyyyMMddHHmmss"));
        storageConfigParams.put("messagetype", "get");
        storageConfigParams.put("datatype", "storageConfigInfo");
        // The same live map is passed to the worker thread and to the receiver's parser, so a
        // newer call overwrites what an unfinished one reads.
        storageConfigParams.put("identifier", CommandIdentifier.getIdentifier(ApsProtocol.ApsCommand.GetStorageConfigurationInfo));
        storageConfigParams.put("messageid", storageConfigMessageId);
        Thread thread = new Thread(new Runnable() {
            // The Message is obtained when the Runnable is built, on the calling thread, and only
            // filled and sent from the worker.
            Message msg = eventHandler.obtainMessage();

            @Override
            public void run() {
                CommunicationClient client = new CommunicationClient();
                storageConfigResponse = client.getStorageConfigInfo(storageConfigParams);
                msg.what = msgStorageConfig;
                eventHandler.sendMessage(msg);
            }
        });
        thread.start();
    }

    /**
     * Starts the online chain. No progress dialog is shown for this step.
     */
    private void loadStorageList() {
        Thread thread = new Thread(new Runnable() {
            Message msg = eventHandler.obtainMessage();

            @Override
            public void run() {
                CommunicationClient client = new CommunicationClient();
                storageListResponse = client.getStorageList();
                msg.what = msgStorageList;
                eventHandler.sendMessage(msg);
            }
        });
        thread.start();
    }

    /**
     * Shows the progress dialog online, then fetches the credentials that the msgAuthInfo case
     * stores before it requests online status.
     */
    private void loadMqttAuthInfo() {
        if ("online".equalsIgnoreCase(BaseApplication.getInstance().getOnlineFlag())) {
            showProgressDialog(10000);
        }
        Thread thread = new Thread(new Runnable() {
            Message msg = eventHandler.obtainMessage();

            @Override
            public void run() {
                CommunicationClient client = new CommunicationClient();
                authInfoResponse = client.getMqttAuthInfo();
                msg.what = msgAuthInfo;
                eventHandler.sendMessage(msg);
            }
        });
        thread.start();
    }

    /**
     * No progress dialog is shown here. The observer for this response decides between binding the
     * service and requesting data.
     */
    private void loadOnlineStatus() {
        Thread thread = new Thread(new Runnable() {
            Message msg = eventHandler.obtainMessage();

            @Override
            public void run() {
                CommunicationClient client = new CommunicationClient();
                onlineStatusResponse = client.getDeviceOnlineStatus();
                msg.what = msgOnlineStatus;
                eventHandler.sendMessage(msg);
            }
        });
        thread.start();
    }

    /*
     * Get device last data
     */
    public void requestDeviceLastData() {
        // Clearing the cache first makes display ticks skip until the reply arrives, so old values
        // are not redrawn while the request is pending.
        lastDataList.clear();
        if ("online".equalsIgnoreCase(BaseApplication.getInstance().getOnlineFlag())) {
            showProgressDialog(10000);
        }

        // 唯一识别号
        lastDataMessageId = UUID.randomUUID().toString().replace("-", "");
        lastDataParams.putAll(CommonParams.getBaseParams());
        lastDataParams.put("ecuid", BaseApplication.getInstance().getCurrentDeviceId());
        lastDataParams.put("sendtime", DateUtils.getCurrentTime("yyyyMMddHHmmss"));
        lastDataParams.put("messagetype", "get");
        lastDataParams.put("datatype", "deviceLastData");
        lastDataParams.put("identifier", CommandIdentifier.getIdentifier(ApsProtocol.ApsCommand.GetDeviceLastData));
        lastDataParams.put("messageid", lastDataMessageId);
        // The worker gets a copy, so later changes to lastDataParams do not reach it. The live map
        // remains what the receiver matches against.
        final Map<String, Object> sent = new HashMap<>(lastDataParams);
        Thread thread = new Thread(new Runnable() {
            Message msg = eventHandler.obtainMessage();

            @Override
            public void run() {
                CommunicationClient client = new CommunicationClient();
                lastDataResponse = client.getDeviceLastData(sent, BaseApplication.getInstance().getSystemId(), BaseApplication.getInstance().getCurrentDeviceId(), dataKeys);
                msg.what = msgDeviceLastData;
                eventHandler.sendMessage(msg);
            }
        });
        thread.start();
    }


    // Set clear buzzer
    public void sendClearBuzzer() {
        initProgressDialog(getActivity());
        // Cleared before filling, so no key from an earlier clear-buzzer request remains.
        clearBuzzerParams.clear();
        if ("online".equalsIgnoreCase(BaseApplication.getInstance().getOnlineFlag())) {
            showProgressDialog(10000);
        }

        // 唯一识别号
        clearBuzzerMessageId = UUID.randomUUID().toString().replace("-", "");
        // set mqtt param for device
        clearBuzzerParams.putAll(CommonParams.getBaseParams());
        clearBuzzerParams.put("ecuid", BaseApplication.getInstance().getCurrentDeviceId());
        clearBuzzerParams.put("sendtime", DateUtils.getCurrentTime("yyyyMMddHHmmss"));
        clearBuzzerParams.put("messageid", clearBuzzerMessageId);
        clearBuzzerParams.put("messagetype", "set");
        clearBuzzerParams.put("datatype", "clearBuzzer");
        clearBuzzerParams.put("identifier", CommandIdentifier.getIdentifier(ApsProtocol.ApsCommand.SetClearBuzzer));
        // deal with mqtt communication
        Thread thread = new Thread(new Runnable() {
            Message msg = eventHandler.obtainMessage();

            @Override
            public void run() {
                CommunicationClient client = new CommunicationClient();
                // Unlike the last-data request, the live params map is passed here rather than a
                // copy.
                clearBuzzerResponse = client.setClearBuzzer(clearBuzzerParams);
                msg.what = msgClearBuzzer;
                eventHandler.sendMessage(msg);
            }
        });
        thread.start();

    }

}
