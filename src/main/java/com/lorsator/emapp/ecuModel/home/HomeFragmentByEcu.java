/*
 * Fragment that fills an ECU dashboard (power wave, inverter count, today, lifetime and CO2 cards)
 * and drives a chain of background requests to the ECU. Entering the screen, or pulling to
 * refresh, starts fetchEcuData on a worker thread, which posts message 1 to uiHandler. The handler
 * then fills the view through updateDashboard or shows the not-connected state. updateDashboard
 * may start fetchInternetStatus (message 3), whose reply starts fetchEcuTime (message 4) until a
 * time is synced, and that reply calls syncDeviceClock. Worker threads write dataMap,
 * internetStatus and ecuTime, and the handler reads them after the matching message arrives.
 */
package com.lorsator.emapp.ecuModel.home;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import cn.apsystems.ema.R;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.apStorage.Initialization.EcuActivity;
import com.lorsator.emapp.ecuModel.base.BaseFragmentByEcu;
import com.lorsator.emapp.ecuModel.myView.CardIndexViewFromEMA;
import com.lorsator.emapp.ecuModel.myView.WaveViewByEcu;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import helper.EcuSegmentHelper;

import com.scwang.smart.refresh.header.ClassicsHeader;

import common.AppUtil;
import common.PreferenceUtil;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import ecu.EcuApi;
import utils.MessageParser;

public class HomeFragmentByEcu extends BaseFragmentByEcu {
    private final String TAG = "HomeFragment";

    /**
     * UI
     */
    private LinearLayout rootLayout;
    private TextView currentPowerText;
    private WaveViewByEcu waveView;

    private CardIndexViewFromEMA co2Card;
    private CardIndexViewFromEMA capacityCard;
    private CardIndexViewFromEMA todayCard;
    private CardIndexViewFromEMA totalCard;
    private RefreshLayout smartRefreshLayout;
    private ConstraintLayout waveOuterLayout;
    private ConstraintLayout infoOuterLayout;


    /**
     * Guards onCreateAnimation so one enter transition starts only one load; cleared by any
     * non-enter animation and by onPause, so the next entry loads again.
     */
    private boolean animationStarted = false;

    /**
     * Replaced wholesale by the worker's getEcuInfo result; the handler treats an empty map as
     * "ECU did not answer".
     */
    private Map<String, Object> dataMap = new HashMap<>();

    /**
     * Holds the raw getEcuTime reply, expected in yyyyMMddHHmmss form or "fail"; parsed in
     * syncDeviceClock.
     */
    private String ecuTime = "19700101000025";
    /**
     * Becomes true after one usable time reply, so later internet-status replies stop requesting
     * the ECU time again.
     */
    private boolean ecuSynced = false;

    private boolean ready = true;

    /**
     * Built with String.valueOf, so a missing "ecu_id" key yields the text "null" rather than
     * null.
     */
    private String ecuId = "";

    private TextView ecuCommunicationText;
    private TextView internetCommunicationText;
    private boolean pendingSync = false;

    /**
     * Written by the fetchInternetStatus worker; only the exact value "1" is shown as connected.
     */
    private String internetStatus;

    /**
     * Built with a Callback and no Looper, so it binds to the looper of the thread that constructs
     * the fragment; message codes 1, 3 and 4 come from fetchEcuData, fetchInternetStatus and
     * fetchEcuTime. Returning false lets Handler.handleMessage run after the callback.
     */
    private Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 3:
                    // Internet connection status response. getResources needs the fragment
                    // attached, and the reply can arrive after it has left its activity.
                    if (!isAdded()) {
                        break;
                    }
                    internetCommunicationText.setVisibility(View.VISIBLE);
                    String html;
                    if (internetStatus != null && internetStatus.equals("1")) {
                        // The drawable's resource id is embedded as the img src; the ImageGetter
                        // parses it back with Integer.parseInt, and setBounds gives the image its
                        // intrinsic size so Html can lay it out.
                        html = " <img src=\"" + R.drawable.green + "\"/> " + MessageParser.getString(R.string.internet_connected, "");
                        internetCommunicationText.setText(Html.fromHtml(html, new Html.ImageGetter() {
                            @Override
                            public Drawable getDrawable(String source) {
                                int id = Integer.parseInt(source);
                                //根据id从资源文件获取图片对象
                                Drawable drawable = getResources().getDrawable(id);
                                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                                return drawable;
                            }
                        }, null));
                    } else {
                        html = " <img src=\"" + R.drawable.red + "\"/> " + MessageParser.getString(R.string.internet_unconnected, "");
                        internetCommunicationText.setText(Html.fromHtml(html, new Html.ImageGetter() {
                            @Override
                            public Drawable getDrawable(String source) {
                                int id = Integer.parseInt(source);
                                //根据id从资源文件获取图片对象
                                Drawable drawable = getResources().getDrawable(id);
                                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                                return drawable;
                            }
                        }, null));
                    }
                    // Sync the ECU clock if it has not been synced yet
                    if (!ecuSynced) {
                        fetchEcuTime();
                    }
                    break;
                case 1:
                    // ECU data response
                    dismissProgressDialog();

                    // Only a pull-to-refresh leaves the layout refreshing; the first load uses the
                    // progress dialog dismissed above.
                    if (smartRefreshLayout.isRefreshing()) {
                        smartRefreshLayout.finishRefresh();
                    }
                    // Hidden on every data reply; updateDashboard shows it again through the
                    // message 3 reply when internet status is supported.
                    internetCommunicationText.setVisibility(View.GONE);
                    if (!dataMap.isEmpty()) {
                        BaseApplication.setEcuConnected(true);
                        if (isAdded()) {
                            updateDashboard();
                            html = " <img src=\"" + R.drawable.green + "\"/> " + ecuId;
                            ecuCommunicationText.setText(Html.fromHtml(html, new Html.ImageGetter() {
                                @Override
                                public Drawable getDrawable(String source) {
                                    int id = Integer.parseInt(source);
                                    //根据id从资源文件获取图片对象
                                    Drawable drawable = getResources().getDrawable(id);
                                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                                    return drawable;
                                }
                            }, null));
                        }
                    } else {
                        // Empty map: if the app had already marked the ECU connected, show the red
                        // label and clear the internet line; otherwise open EcuActivity with
                        // toActivity "0" and isConnected true.
                        if (BaseApplication.isEcuConnected()) {
                            if (isAdded()) {
                                html = " <img src=\"" + R.drawable.red + "\"/> " + MessageParser.getString(R.string.ecu_unconnected, "");
                                ecuCommunicationText.setText(Html.fromHtml(html, new Html.ImageGetter() {
                                    @Override
                                    public Drawable getDrawable(String source) {
                                        int id = Integer.parseInt(source);
                                        //根据id从资源文件获取图片对象
                                        Drawable drawable = getResources().getDrawable(id);
                                        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                                        return drawable;
                                    }
                                }, null));
                                internetCommunicationText.setText("");
                            }

                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putString("toActivity", "0");
                            bundle.putBoolean("isConnected", true);
                            openActivity(EcuActivity.class, bundle);
                        }
                    }
                    break;
                case 4:
                    // ECU time response
                    if (ecuTime != null && !"fail".equalsIgnoreCase(ecuTime)) {
                        ecuSynced = true;
                        syncDeviceClock();
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    /**
     * Runs the network status query off the main thread and reports through message 3; the
     * argument 2 is passed to getNetworkStatus unchanged.
     */
    private void fetchInternetStatus() {
        new Thread(new Runnable() {
            // Each call builds a new Runnable and so a new Message, because a Message cannot be
            // queued twice while still in use.
            Message message = new Message();

            @Override
            public void run() {
                internetStatus = new EcuApi().getNetworkStatus(2);
                message.what = 3;
                uiHandler.sendMessage(message);
            }
        }).start();
    }


    /**
     * Reads the ECU clock on a worker thread and posts message 4; the handler decides whether to
     * sync.
     */
    private void fetchEcuTime() {
        new Thread(new Runnable() {
            Message message = new Message();

            @Override
            public void run() {
                ecuTime = new EcuApi().getEcuTime();
                message.what = 4;
                uiHandler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Clears the old map before the request, and the worker then swaps in the map returned by
     * getEcuInfo before posting message 1.
     */
    private void fetchEcuData() {
        if (dataMap == null) {
            dataMap = new HashMap<String, Object>();
        } else {
            dataMap.clear();
        }
        new Thread(new Runnable() {
            Message message = new Message();

            @Override
            public void run() {
                dataMap = new EcuApi().getEcuInfo();
                message.what = 1;
                uiHandler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Must run after onCreateView has looked up smartRefreshLayout; each pull calls fetchEcuData,
     * whose message 1 reply finishes the refresh.
     */
    private void initRefreshLayout() {
        //下拉刷新
        smartRefreshLayout.setRefreshHeader(new ClassicsHeader(getContext()));
        smartRefreshLayout.setEnableLoadMore(false);//是否启用上拉加载功能
        smartRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout pullRefreshLayout) {
                fetchEcuData();
            }
        });
    }

    /**
     * Arguments bundle is empty; the fragment reads nothing from it.
     */
    public static HomeFragmentByEcu newInstance() {
        HomeFragmentByEcu fragment = new HomeFragmentByEcu();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent; the fragment manager attaches the returned view to its
        // container.
        View view = inflater.inflate(R.layout.fragment_home_by_ecu, null);
        rootLayout = view.findViewById(R.id.home_root);
        currentPowerText = view.findViewById(R.id.home_current_power);
        waveView = view.findViewById(R.id.home_wave_view);
        co2Card = view.findViewById(R.id.home_co2);
        capacityCard = view.findViewById(R.id.home_capacity);
        todayCard = view.findViewById(R.id.home_today);
        totalCard = view.findViewById(R.id.home_total);
        smartRefreshLayout = view.findViewById(R.id.smart_refresh_layout);

        waveOuterLayout = view.findViewById(R.id.home_wave_outer);
        infoOuterLayout = view.findViewById(R.id.home_info_outer);
        ecuCommunicationText = view.findViewById(R.id.tv_ecu_communication);
        internetCommunicationText = view.findViewById(R.id.tv_internet_communication);
        // The wave stays flat until the first data reply sets its level in updateDashboard.
        waveView.setWavePercent(0.0f);

        initRefreshLayout();

        return view;

    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Only an enter transition loads data, and the progress dialog shown here is dismissed by
        // message 1 in uiHandler.
        if (enter && !animationStarted) {
            animationStarted = true;
            showProgressDialog(getActivity());
            fetchEcuData();
        } else {
            animationStarted = false;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onPause() {
        super.onPause();
        animationStarted = false;
    }

    /**
     * Compares phone and ECU clocks in whole seconds and pushes the phone time when they differ by
     * more than 300 s. Example: phone 10:06:00, ECU 10:00:00 gives 360 > 300, so the phone time is
     * sent; 10:04:00 gives 240 and nothing is sent.
     */
    private void syncDeviceClock() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        Date date = new Date(System.currentTimeMillis());
        Long timeStampPhone = System.currentTimeMillis() / 1000;
        Long timeStampEcu = 0L;
        // If ecuTime does not match the pattern, timeStampEcu stays 0, so the difference equals
        // the phone's epoch seconds and the phone time is always pushed.
        try {
            Date dateEcu = simpleDateFormat.parse(ecuTime);
            timeStampEcu = dateEcu.getTime() / 1000;
        } catch (ParseException e) {
            System.out.println(e.toString());
        }
        // Push the phone time to the ECU when the clocks differ by more than five minutes
        if (Math.abs(timeStampPhone - timeStampEcu) > 5 * 60) {
            // Formatted with the same yyyyMMddHHmmss pattern as the ECU reply, from the instant
            // captured at the start of the method.
            String nowTime = simpleDateFormat.format(date);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    new EcuApi().setDate(nowTime);
                }
            }).start();
        }
    }


    /**
     * Reads fixed keys from dataMap; String.valueOf turns any missing key into "null", and each
     * parseDouble below needs lift_time_energy to be numeric or it throws NumberFormatException.
     */
    public void updateDashboard() {
        // Fill the dashboard from the ECU data map
        ecuId = (String.valueOf(dataMap.get("ecu_id")));

        BaseApplication.getInstance().setCurrentDeviceId(ecuId);
        BaseApplication.setSoftwareVersion(String.valueOf(dataMap.get("software_version")));


        // Only here does the internet-status, ECU-time and clock-sync chain begin, so unsupported
        // segments never sync the clock.
        if (EcuSegmentHelper.supportsInternetStatus()) {
            fetchInternetStatus();
        }

        waveView.setUnit("W");
        waveView.setValue(String.valueOf(dataMap.get("last_system_power")));

        // Only the exact string "0" gives a flat wave; any other text, including "0.0", gives the
        // 0.618 fill.
        if (!"0".equals(String.valueOf(dataMap.get("last_system_power")))) {
            waveView.setWavePercent(0.618f);
        } else {
            waveView.setWavePercent(0);
        }

        waveView.startWave();
        capacityCard.setUnit("");
        // Shows online over total inverters, for example "3/4" when inverter_number_online is 3
        // and inverter_number is 4.
        capacityCard.setValue(dataMap.get("inverter_number_online") + "/" + dataMap.get("inverter_number"));
        // Below 10000 the raw kWh text is shown; otherwise the value is divided by 1000 and
        // printed with two decimals, for example 12340 becomes "12.34" MWh. Locale.US keeps a dot
        // as the decimal mark.
        if (Double.parseDouble(String.valueOf(dataMap.get("lift_time_energy"))) < 10000) {
            totalCard.setValue(String.valueOf(dataMap.get("lift_time_energy")));
            totalCard.setUnit("kWh");
        } else {
            PreferenceUtil.getString("language");
            totalCard.setUnit("MWh");
            totalCard.setValue(String.format(Locale.US, "%.2f", Double.parseDouble(String.valueOf(dataMap.get("lift_time_energy"))) / 1000.0));
        }


        todayCard.setUnit("kWh");
        todayCard.setValue(String.valueOf(dataMap.get("current_day_energy")));

        // The CO2 figure is lift_time_energy divided by 1.36, handed as text with 5 to
        // AppUtil.formatWithUnit; index 0 of the result is the value and index 1 the unit.
        List<String> co2 = AppUtil.formatWithUnit(String.valueOf((Double.parseDouble(String.valueOf(dataMap.get("lift_time_energy")))) / 1.36), 5);

        co2Card.setValue(co2.get(0));
        co2Card.setUnit(co2.get(1));
    }
}
