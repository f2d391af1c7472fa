package com.lorsator.emapp.apStorage.DataFragment;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import cn.apsystems.ema.R;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.ecuModel.base.BaseFragmentByEcu;
import com.lorsator.emapp.ecuModel.myView.MySkinTabLayout;
import com.lorsator.emapp.po.Skin;
import com.lorsator.emapp.view.OverWebView;
import com.google.android.material.tabs.TabLayout;

import app.communication.CommunicationClient;
import app.communication.DeviceResponse;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import logging.Logger;

import com.scwang.smart.refresh.header.ClassicsHeader;

import tools.DensityUtil;
import common.PreferenceUtil;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

import resources.ColorUtil;

import picker.DatePickerBuilder;

import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import pickerlistener.OnTimeSelectListener;

import util.DateUtils;
import utils.MessageParser;

public class FamilyChartFragmentByStorage extends BaseFragmentByEcu {
    // region --- Request types ---
    private final String REQUEST_TYPE_POWER_ON_CURRENT_DAY = "getStoragePowerOnCurrentDay";
    /**
     * These are final fields with literal initializers, so they count as constant expressions and
     * can be used as switch case labels. Making them non-final, or computing them, breaks every
     * switch in this class.
     */
    private final String REQUEST_TYPE_DAILY_ENERGY = "getStorageDailyEnergyInPeriod";
    private final String REQUEST_TYPE_MONTHLY_ENERGY = "getStorageMonthlyEnergyInPeriod";
    private final String REQUEST_TYPE_YEARLY_ENERGY = "getStorageYearlyEnergyInAll";
    // endregion

    // region --- Fields ---
    /** Response of the latest data request. */
    private DeviceResponse dataResponse;

    /** Number of the latest data request; the reply to an earlier one is dropped. */
    private int requestCount = 0;

    /** Currently active API request type. */
    private String requestType = REQUEST_TYPE_POWER_ON_CURRENT_DAY;

    /** Currently selected date (yyyy-MM-dd). */
    private String selectedDate = "";

    /** Current date, used as the upper limit for date navigation. */
    private Calendar calendar;

    /** Argument passed in through {@link #newInstance(String)}. */
    private String param;

    /** Date textview (Text control for date). */
    private TextView dateTextView;

    /** Text control displays error/empty messages. */
    private TextView noDataTextView;

    /** Smart refresh container: manages pull-to-refresh. */
    private RefreshLayout refreshLayout;

    /** Main Fragment 主要 Layout View. */
    private View rootView;

    /** 日曆區塊 (上一日/日曆/下一日). */
    private LinearLayout calendarRow;

    /** 日曆容器. */
    private LinearLayout calendarContainer;

    /** 日曆選取區塊. */
    private LinearLayout calendarSelectLayout;

    /** 圖表區塊. */
    private LinearLayout chartLinearLayout;

    /** 圖表的外框容器. */
    private FrameLayout chartFrameLayout;

    /** E-Chart 控制元件. */
    private OverWebView chartWebView;

    /** 頁面底部的區塊, 用於計算圖表高度. */
    private View bottomView;

    /** Chart 預設的寬度. */
    private int chartWidth;

    /** Chart 預設的高度. */
    private int chartHeight;

    /** 下圖表的高度. */
    private int downChartHeight;

    private int upChartHeight;

    private int bottomChartHeight;

    /** The 500 dp floor of the chart height; it goes through dpToPx wherever it is used. */
    private final int minChartHeightDp = 500;

    private int minChartHeight;

    /** Chart JavaScript 資料. */
    private String downChartScript = "";

    /** 日/月/年 選項卡. */
    private MySkinTabLayout mainTabLayout;

    /** Power/Energy 選項卡. */
    private TabLayout downTabLayout;

    /** ViewModel instance responsible for handling chart data processing. */
    private FamilyChartFragmentByStorageViewModel viewModel;

    /** Temporary dataset used to render the chart. */
    private List<Map<String, Object>> chartDataList = new ArrayList<>();

    /** 是否已播放tab的動畫. */
    private boolean animationPlayed = false;

    private List<Map<String, String>> tabDataList = new ArrayList<>();

    // 公用資料.
    private Map<String, String> dataMap = new HashMap<>();

    // 日曆顯示與選取的日期格式類型.
    private String dateFormat = "yyyy-MM-dd";

    // power / energy 圖表的切換顯示
    private String displayMode = "power";
    private String energyMode = "energy";
    private String powerMode = "power";

    private List<String> tabNames = new ArrayList<String>();

    // Power/Energy 選項卡的文字顏色與背景.
    private int selectedColor;
    private int unselectedColor;
    private Drawable selectedLeftIndicator;
    private Drawable selectedRightIndicator;
    private Drawable unselectedIndicator;
    private Drawable backgroundDrawable;

    private ImageButton previousButton;
    private ImageButton nextButton;
    // endregion

    public static FamilyChartFragmentByStorage newInstance(String param) {
        // The value is stored in arguments so it survives fragment recreation. onCreate reads it
        // back.
        FamilyChartFragmentByStorage fragment = new FamilyChartFragmentByStorage();
        Bundle args = new Bundle();
        args.putString("param", param);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // param stays null when there are no arguments.
        if (getArguments() != null) {
            param = getArguments().getString("param");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initialize ViewModel
        viewModel = new ViewModelProvider(this).get(FamilyChartFragmentByStorageViewModel.class);

        // initialize view
        rootView = inflater.inflate(R.layout.fragment_family_chart_by_storage, container, false);

        initViews();

        return rootView;
    }

    /**
     * Each enter animation that follows a non-enter call reloads the chart once. An exit resets
     * the flag so the next enter reloads again. initViews issues no request of its own, so this
     * call (or an external reloadChart) produces the first data.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (enter && !animationPlayed) {
            animationPlayed = true;
            reloadChart();
        } else {
            animationPlayed = false;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    // region initView
    /**
     * 初始化layout view.
     */
    private void initViews() {
        mainTabLayout = rootView.findViewById(R.id.tablayout);
        calendarRow = rootView.findViewById(R.id.data_calendar_div);
        previousButton = rootView.findViewById(R.id.ib_before);
        calendarSelectLayout = rootView.findViewById(R.id.select_calendar);
        dateTextView = rootView.findViewById(R.id.tv_calendar);
        nextButton = rootView.findViewById(R.id.ib_after);
        refreshLayout = rootView.findViewById(R.id.smart_refresh_layout);
        noDataTextView = rootView.findViewById(R.id.tv_chart_no_data_down);
        downTabLayout = rootView.findViewById(R.id.tablayout_down);
        chartFrameLayout = rootView.findViewById(R.id.frameLayout_chart);
        calendarContainer = rootView.findViewById(R.id.data_calendar_div);
        chartLinearLayout = rootView.findViewById(R.id.linearLayout_chart);
        bottomView = rootView.findViewById(R.id.view_bottom);

        // 初始化日期
        calendar = Calendar.getInstance();
        selectedDate = DateUtils.formatCalendar(calendar, "yyyy-MM-dd");
        dateTextView.setText(selectedDate);
        // Disabled at start because the selected date is today.
        nextButton.setEnabled(false);

        // 日期按鈕事件
        previousButton.setOnClickListener(clickListener);
        calendarSelectLayout.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);

        // Observe ViewModel's result data
        observeViewModel();

        // 初始化Tab按鈕
        initTabLayouts();

        // Initialize refresh layout
        initRefreshLayout();

        // 計算圖表大小
        rootView.post(new Runnable() {
            @Override
            public void run() {
                DisplayMetrics dm = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                int height = dm.heightPixels;
                int heightDp = pxToDp(getActivity(), height);

                int[] bottomLocation = new int[2];
                int[] calendarContainerLocation = new int[2];
                int[] chartLinearLayoutLocation = new int[2];
                int[] chartFrameLayoutLocation = new int[2];
                bottomView.getLocationOnScreen(bottomLocation);
                calendarContainer.getLocationOnScreen(calendarContainerLocation);
                chartLinearLayout.getLocationOnScreen(chartLinearLayoutLocation);
                chartFrameLayout.getLocationOnScreen(chartFrameLayoutLocation);
                int bottom = pxToDp(getActivity(), bottomLocation[1]);
                chartWidth = chartFrameLayout.getWidth();

                // 調整上下圖表的高度
                chartHeight = dpToPx(getActivity(), bottom - 15 - pxToDp(getActivity(), chartFrameLayoutLocation[1]));
                downChartHeight = dpToPx(getActivity(), bottom - 15 - pxToDp(getActivity(), chartFrameLayoutLocation[1]));
                // upChartHeight is measured from chartLinearLayout's top and bottomChartHeight
                // from the calendar container's top. The all-years tab hides that container
                // (GONE), so its chart may grow into that space; it uses a 25 dp margin instead of
                // 15.
                upChartHeight = dpToPx(getActivity(), bottom - 15 - pxToDp(getActivity(), chartLinearLayoutLocation[1]));
                bottomChartHeight = dpToPx(getActivity(), bottom - 25 - pxToDp(getActivity(), calendarContainerLocation[1]));

                // 以螢幕高度計算最小高度
                minChartHeight = dpToPx(getActivity(), (heightDp - 15 - pxToDp(getActivity(), chartFrameLayoutLocation[1])));

                // 若計算出來的高度比較小，則使用預設最小高度
                if (minChartHeight < dpToPx(getActivity(), minChartHeightDp)) {
                    minChartHeight = dpToPx(getActivity(), minChartHeightDp);
                }

                // 根據目前選擇的圖表類型設定高度
                switch (requestType) {
                    case REQUEST_TYPE_POWER_ON_CURRENT_DAY: {
                        // 日: power / energy
                        if (powerMode.equalsIgnoreCase(displayMode)) {
                            chartHeight = downChartHeight;
                        } else {
                            chartHeight = minChartHeight;
                        }
                        break;
                    }
                    case REQUEST_TYPE_DAILY_ENERGY: {
                        // 月
                        chartHeight = upChartHeight;
                        break;
                    }
                    case REQUEST_TYPE_MONTHLY_ENERGY: {
                        // 年
                        chartHeight = upChartHeight;
                        break;
                    }
                    case REQUEST_TYPE_YEARLY_ENERGY: {
                        // 全部年份
                        chartHeight = bottomChartHeight;
                        break;
                    }
                    default:
                        break;
                }

                // Set the width and height in the LayoutParams
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) chartFrameLayout.getLayoutParams();
                params.width = chartWidth;
                params.height = chartHeight;

                // Apply the updated layout parameters
                chartFrameLayout.setLayoutParams(params);
            }
        });
    }
    // endregion

    @Override
    public void finishRefresh() {
        // Safe to call more than once per load: finishRefresh runs only while refreshing.
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        }
        dismissProgressDialog();
    }

    // region MESSAGE HANDLING
    /**
     * Handles the result of the background data request (Message.what == 0):
     * hides the loading indicators, checks "result" and "code" of the response,
     * then passes the data to the ViewModel or shows the no-data message.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            msg.getData();

            // Depending on the type of the sent message.
            switch (msg.what) {
                case 0:
                    if (msg.arg1 != requestCount) {
                        break;
                    }
                    finishRefresh();

                    // Each message carries its own response, set by its background thread.
                    dataResponse = (DeviceResponse) msg.obj;
                    dataResponse.setContext(getContext());

                    // 查詢結果
                    Map result = dataResponse.buildResult(true);
                    // result false with code 5 shows nothing new. The no-data text stays as
                    // loadChartData left it (empty, with the chart hidden). A missing "result" key
                    // reads as "null" and falls to the no-data branch.
                    if ("false".equals(String.valueOf(result.get("result")))
                            && "5".equals(String.valueOf(result.get("code")))) {
                        // No login information.
                    } else if ("true".equals(String.valueOf(result.get("result")))) {
                        // requestType is that of the latest request, the one this reply answers.
                        // 交由 ViewModel 處理圖表資料
                        viewModel.loadChartData(getContext(), requestType, dataResponse.getDataList());

                    } else {
                        showNoDataMessage(MessageParser.getString(R.string.ecu_no_data, ""));
                    }
                    break;
            }
            // Returning false lets the Handler's own handleMessage run as well. That is the base
            // method here.
            return false;
        }
    });
    // endregion

    // region LISTENER
    /** 上一日/下一日/日曆選取事件. */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String fromDateTime = "";
            if (v.getId() == R.id.ib_before) {
                showProgressDialog(getActivity());

                // 上一個日期
                switch (requestType) {
                    case REQUEST_TYPE_POWER_ON_CURRENT_DAY: {
                        // Both values come from the same shift. fromDateTime is formatted with
                        // dateFormat for the label, while selectedDate stays in yyyy-MM-dd, the
                        // only format the request and button checks parse.
                        fromDateTime = DateUtils.shiftDays(selectedDate, -1, "yyyy-MM-dd", dateFormat);
                        selectedDate = DateUtils.shiftDays(selectedDate, -1, "yyyy-MM-dd", "yyyy-MM-dd");
                        break;
                    }
                    case REQUEST_TYPE_DAILY_ENERGY:
                        fromDateTime = DateUtils.shiftMonths(selectedDate, -1, "yyyy-MM-dd", dateFormat);
                        selectedDate = DateUtils.shiftMonths(selectedDate, -1, "yyyy-MM-dd", "yyyy-MM-dd");
                        break;
                    case REQUEST_TYPE_MONTHLY_ENERGY:
                        fromDateTime = DateUtils.shiftYears(selectedDate, -1, "yyyy-MM-dd", dateFormat);
                        selectedDate = DateUtils.shiftYears(selectedDate, -1, "yyyy-MM-dd", "yyyy-MM-dd");
                        break;
                    // In the all-years mode no case matches. selectedDate is unchanged and the
                    // label below is set to "".
                    default:
                }
            } else if (v.getId() == R.id.ib_after) {
                showProgressDialog(getActivity());

                // 下一個日期
                switch (requestType) {
                    case REQUEST_TYPE_POWER_ON_CURRENT_DAY: {
                        fromDateTime = DateUtils.shiftDays(selectedDate, 1, "yyyy-MM-dd", dateFormat);
                        selectedDate = DateUtils.shiftDays(selectedDate, 1, "yyyy-MM-dd", "yyyy-MM-dd");
                        break;
                    }
                    case REQUEST_TYPE_DAILY_ENERGY:
                        fromDateTime = DateUtils.shiftMonths(selectedDate, 1, "yyyy-MM-dd", dateFormat);
                        selectedDate = DateUtils.shiftMonths(selectedDate, 1, "yyyy-MM-dd", "yyyy-MM-dd");
                        break;
                    case REQUEST_TYPE_MONTHLY_ENERGY:
                        fromDateTime = DateUtils.shiftYears(selectedDate, 1, "yyyy-MM-dd", dateFormat);
                        selectedDate = DateUtils.shiftYears(selectedDate, 1, "yyyy-MM-dd", "yyyy-MM-dd");
                        break;
                    default:
                }
            } else {
                // 日曆
                if (v.getId() == R.id.select_calendar) {
                    openDatePicker();
                }
                // The picker callback updates the date and reloads on its own, so the shared
                // update below must not run.
                return;
            }

            // update data
            dateTextView.setText(fromDateTime);

            // 依據日期修正nextButton屬性
            updateNextButtonState();

            // 更新圖表.
            loadChartData(false, selectedDate);
        }
    };

    /**
     * Initializes the smart refresh component.
     *
     * Behavior:
     *   - Uses ClassicsHeader as the header style.
     *   - Disables the "load more" feature.
     *   - Re-fetches data when the user pulls down for refresh.
     */
    private void initRefreshLayout() {
        refreshLayout.setRefreshHeader(new ClassicsHeader(getContext()));

        // 停用上拉載入更多
        refreshLayout.setEnableLoadMore(false);

        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // Called when the user swipes down to refresh.
                loadChartData(false, selectedDate);
            }
        });
    }
    // endregion

    // region DATA TRANSMISSION
    /**
     * 監聽 ViewModel 產生的圖表資料並更新圖表.
     */
    private void observeViewModel() {
        // Bound to the view lifecycle, so each recreated view gets exactly one observer and the
        // old one is dropped.
        viewModel.getResult().observe(getViewLifecycleOwner(), new Observer<Map<String, String>>() {
            @Override
            public void onChanged(@Nullable Map<String, String> map) {
                if (map != null && !map.isEmpty()) {
                    // The data is cached so the power/energy switch can re-render from it without
                    // another request. showNoDataMessage clears this cache.
                    dataMap.clear();
                    dataMap.putAll(map);
                    loadChartWebView(dataMap);
                } else {
                    showNoDataMessage(MessageParser.getString(R.string.ecu_no_data, ""));
                }
                finishRefresh();
            }
        });
    }

    /**
     * 呼叫EMA API取得E-Chart呈現所需的資料.
     * 統一參數: systemId / storageId.
     *
     * @param isShowProgress 顯示或隱藏請求資料過程視覺提示
     * @param calendarDate 所選日期 (yyyy-MM-dd)
     */
    private void loadChartData(boolean isShowProgress, String calendarDate) {
        // 更新頁面 (刷新資料清空預設錯誤訊息)
        showNoDataMessage("");

        Map<String, String> params = new HashMap<>();

        // 產生資料請求函式所需參數: systemId / storageId
        params.put("systemId", BaseApplication.getInstance().getSystemId());
        params.put("storageId", BaseApplication.getInstance().getCurrentDeviceId());
        String current = DateUtils.formatCalendar(calendar, "yyyyMMdd");

        // 依選單的狀態調整日期格式
        switch (requestType) {
            case REQUEST_TYPE_POWER_ON_CURRENT_DAY: {
                // 日
                params.put("date", DateUtils.shiftDays(calendarDate, 0, "yyyy-MM-dd", "yyyyMMdd"));
                break;
            }
            case REQUEST_TYPE_MONTHLY_ENERGY:
                // 每月能量
                String startDate = DateUtils.shiftMonths(calendarDate, 0, "yyyy-MM-dd", "yyyy") + "01";
                params.put("start", startDate);
                String endDate = "";
                // startDate and endDate are declared in this MONTHLY case and reused by the DAILY
                // case below, which is legal only because a switch shares one scope. If DAILY is
                // moved above MONTHLY or given its own braces, the declarations must move with it.
                if ((current.substring(0, 4)).equals(DateUtils.shiftDays(calendarDate, 0, "yyyy-MM-dd", "yyyy"))) {
                    // 當年->現在年月
                    endDate = DateUtils.shiftMonths(calendarDate, 0, "yyyy-MM-dd", "yyyyMM");
                } else {
                    // 非當年->12月
                    endDate = DateUtils.shiftMonths(calendarDate, 0, "yyyy-MM-dd", "yyyy") + "12";
                }
                params.put("end", endDate);
                break;
            case REQUEST_TYPE_DAILY_ENERGY:
                // 每日能量
                startDate = DateUtils.shiftDays(calendarDate, 0, "yyyy-MM-dd", "yyyyMM") + "01";
                params.put("start", startDate);
                endDate = "";
                // For the current month, end is today's yyyyMMdd, so the request never asks for
                // future days. For any other month, end is that month's last day.
                if ((current.substring(0, 6)).equals(DateUtils.shiftDays(calendarDate, 0, "yyyy-MM-dd", "yyyyMM"))) {
                    // 當月->現在日
                    endDate = DateUtils.shiftDays(calendarDate, 0, "yyyy-MM-dd", "yyyyMMdd");
                } else {
                    // 非當月->該月天數
                    int totalDays = DateUtils.daysInMonth(DateUtils.shiftDays(calendarDate, 0, "yyyy-MM-dd", "yyyy"),
                            DateUtils.shiftDays(calendarDate, 0, "yyyy-MM-dd", "MM"));
                    // Appending daysInMonth directly is safe because every month has at least 28
                    // days, so the day part is always two digits without padding.
                    endDate = DateUtils.shiftDays(calendarDate, 0, "yyyy-MM-dd", "yyyyMM") + totalDays;
                }
                params.put("end", endDate);
                break;
            default:
                break;
        }

        if (isShowProgress) {
            // 顯示提示
            showProgressDialog(getActivity());
        }

        // 在使用新資料之前，先清空舊的圖表資料。.
        chartDataList.clear();

        final int request = ++requestCount;
        // 建立並啟動一條處理網路請求的背景執行緒。.
        new Thread(new Runnable() {
            Message message = new Message();

            @Override
            public void run() {
                Bundle bundle = new Bundle();
                CommunicationClient communicationClient = new CommunicationClient();
                message.obj = communicationClient.getEnergyStats(params, requestType);

                // 背景作業完成後，將處理結果回傳給 handler.
                message.what = 0;
                message.arg1 = request;
                message.setData(bundle);
                handler.sendMessage(message);
            }
        }).start();
    }
    // endregion

    // region CALENDAR
    /**
     * Opens the date picker dialog so that the user can select a date.
     * The selectable fields depend on the request type.
     */
    private void openDatePicker() {
        /**
         * boolean[] type controls which fields are enabled in the date picker wheel.
         * Index meaning:
         * [0] Year
         * [1] Month
         * [2] Day
         * [3] Hour
         * [4] Minute
         * [5] Second
         */
        boolean[] type = new boolean[] {true, true, true, false, false, false};

        // Only the fields that matter for the tab are offered: y/m/d for day, y/m for month, y for
        // year. The all-years type keeps the default.
        switch (requestType) {
            case REQUEST_TYPE_POWER_ON_CURRENT_DAY:
                type = new boolean[] {true, true, true, false, false, false};
                break;
            case REQUEST_TYPE_DAILY_ENERGY:
                type = new boolean[] {true, true, false, false, false, false};
                break;
            case REQUEST_TYPE_MONTHLY_ENERGY:
                type = new boolean[] {true, false, false, false, false, false};
                break;
        }

        // Get the current date from the calendar as a string (yyyy-MM-dd)
        String currentDate = DateUtils.formatCalendar(calendar, "yyyy-MM-dd");

        // Split the current date into components (Year, Month, Day)
        String[] currentDates = currentDate.split("-");

        // Minimum selectable date
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.set(1970, Calendar.FEBRUARY, 1); // February 1, 1970 (month is 0-based)

        // Convert the current date components to integers
        int year = Integer.parseInt(currentDates[0]); // Year
        int month = Integer.parseInt(currentDates[1]) - 1; // Month (0-based for Calendar)
        int day = Integer.parseInt(currentDates[2]); // Day of the month

        // Maximum selectable date: today
        Calendar endCalendar = Calendar.getInstance();
        // The upper bound is the date held in calendar, so no future date can be picked.
        endCalendar.set(year, month, day);

        // Create the date picker with the current activity context
        new DatePickerBuilder(getActivity(), new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                // Convert selected date to string using dateFormat
                String fromDateTime = DateUtils.format(date, dateFormat);

                // update data
                selectedDate = DateUtils.format(date, "yyyy-MM-dd");
                dateTextView.setText(fromDateTime);

                // Modify nextButton based on the updated date
                updateNextButtonState();

                // Reload chart with the new date
                loadChartData(true, selectedDate);
            }

        }).setRangeDate(startCalendar, endCalendar) /** Set start and end date range */
                .setType(type) // Set which fields to display (Year, Month, Day)
                .setDate(calendar).setSubmitText(MessageParser.getString(R.string.ok, ""))
                .setCancelText(MessageParser.getString(R.string.cancel, ""))
                .setSubmitColor(ColorUtil.getColor(getContext(), R.color.dataTag))
                .setCancelColor(ColorUtil.getColor(getContext(), R.color.card_bg))
                .setBgColor(ColorUtil.getColor(getContext(), R.color.card_bg))
                .setTextColor(ColorUtil.getColor(getContext(), R.color.dataText_ecu))
                .setTitleColor(ColorUtil.getColor(getContext(), R.color.dataTag))
                .setLabel("", "", "", "", "", "") /** Set labels to display as suffix */
                .build().show(); // Finally build and show the picker dialog
    }

    /**
     * Enables or disables the "next" navigation button depending on
     * whether the selected date has reached the current date,
     * for daily, monthly and yearly navigation.
     *
     * This prevents the user from navigating beyond the current date.
     */
    private void updateNextButtonState() {
        // The dates are compared as fixed-width digit strings (yyyyMMdd, yyyyMM or yyyy), so a
        // larger number is a later period. "Next" is disabled once the selected period reaches or
        // passes the current one. The all-years type leaves the button untouched.
        switch (requestType) {
            case REQUEST_TYPE_POWER_ON_CURRENT_DAY:
                String selectedDateNoDash = DateUtils.convertFormat(selectedDate, "yyyy-MM-dd", "yyyyMMdd");
                int currentDateInt = Integer.parseInt(DateUtils.formatCalendar(calendar, "yyyyMMdd"));
                int selectedDateInt = Integer.parseInt(selectedDateNoDash);
                Double currentPeriod = Double.parseDouble(DateUtils.formatCalendar(calendar, "yyyyMMdd"));
                Double selectedPeriod =
                        Double.parseDouble(DateUtils.convertFormat(selectedDate, "yyyy-MM-dd", "yyyyMMdd"));
                if (currentPeriod <= selectedPeriod) {
                    nextButton.setEnabled(false);
                    return;
                }
                break;
            case REQUEST_TYPE_DAILY_ENERGY:
                currentPeriod = Double.parseDouble(DateUtils.formatCalendar(calendar, "yyyyMM"));
                selectedPeriod = Double.parseDouble(DateUtils.convertFormat(selectedDate, "yyyy-MM-dd", "yyyyMM"));
                if (currentPeriod <= selectedPeriod) {
                    nextButton.setEnabled(false);
                    return;
                }
                break;
            case REQUEST_TYPE_MONTHLY_ENERGY:
                currentPeriod = Double.parseDouble(DateUtils.formatCalendar(calendar, "yyyy"));
                selectedPeriod = Double.parseDouble(DateUtils.convertFormat(selectedDate, "yyyy-MM-dd", "yyyy"));
                if (currentPeriod <= selectedPeriod) {
                    nextButton.setEnabled(false);
                    return;
                }
                break;
            default:
                return;
        }

        // 日期未到今日，才把next按鈕取消disable.
        nextButton.setEnabled(true);
    }
    // endregion

    // region TABLAYOUT
    /**
     * 初始化Tab按鈕的監聽式.
     * 選取Tab區分類型.
     */
    private void initTabLayouts() {
        // The order here must match the positions 0 to 3 handled in onTabClick.
        List<String> tabList = new ArrayList<>();
        tabList.add(MessageParser.getString(R.string.ecu_daily, ""));
        tabList.add(MessageParser.getString(R.string.ema_daily, ""));
        tabList.add(MessageParser.getString(R.string.ema_monthly, ""));
        tabList.add(MessageParser.getString(R.string.ema_yearly, ""));

        int width = getResources().getDisplayMetrics().widthPixels;
        int marginWidth = DensityUtil.dpToPx(getContext(), 20);

        // The tabs span the screen width less a 20 dp margin on each side.
        mainTabLayout.setTabs(tabList, width - marginWidth * 2, R.color.dataText_ecu, R.color.dataText_ecu);

        mainTabLayout.setTabOnClickListener(new MySkinTabLayout.OnTabClickListener() {
            @Override
            public void onTabClick(int position, View view) {
                switch (position) {
                    case 0:
                        // 日: 顯示日曆與 Power/Energy 選項卡
                        requestType = REQUEST_TYPE_POWER_ON_CURRENT_DAY;

                        calendarRow.setVisibility(View.VISIBLE);
                        downTabLayout.setVisibility(View.VISIBLE);

                        dateFormat = "yyyy-MM-dd";
                        break;
                    case 1:
                        // 月: 顯示日曆, 隱藏 Power/Energy 選項卡
                        requestType = REQUEST_TYPE_DAILY_ENERGY;

                        calendarRow.setVisibility(View.VISIBLE);
                        downTabLayout.setVisibility(View.GONE);

                        dateFormat = "yyyy-MM";
                        // Reset to the date in calendar so the month and year views open on the
                        // current period.
                        selectedDate = DateUtils.formatCalendar(calendar, "yyyy-MM-dd");
                        break;
                    case 2:
                        // 年: 顯示日曆, 隱藏 Power/Energy 選項卡
                        requestType = REQUEST_TYPE_MONTHLY_ENERGY;

                        calendarRow.setVisibility(View.VISIBLE);
                        downTabLayout.setVisibility(View.GONE);

                        dateFormat = "yyyy";
                        selectedDate = DateUtils.formatCalendar(calendar, "yyyy-MM-dd");
                        break;
                    case 3:
                        // 全部年份: 隱藏日曆與 Power/Energy 選項卡
                        requestType = REQUEST_TYPE_YEARLY_ENERGY;

                        calendarRow.setVisibility(View.GONE);
                        downTabLayout.setVisibility(View.GONE);

                        selectedDate = DateUtils.formatCalendar(calendar, "yyyy-MM-dd");
                        break;
                    default:
                        break;
                }

                // 強制 ChartLayout 重新計算與定位.
                refreshChartLayout();

                // 依類型更新日期顯示
                String formattedDate = DateUtils.shiftDays(selectedDate, 0, "yyyy-MM-dd", dateFormat);
                dateTextView.setText(formattedDate);
                updateNextButtonState();

                // Reload chart data
                loadChartData(true, selectedDate);
            }
        });

        // Switches between the power and energy chart.
        downTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();

                switch (position) {
                    case 0:
                        displayMode = powerMode;

                        // getCustomView is non-null only after initTabIndicators has installed the
                        // custom views.
                        TextView tabText = tab.getCustomView().findViewById(R.id.tab_text);
                        tabText.setTextColor(selectedColor);
                        updateTabIndicator(tab, true);
                        // Re-renders from cached dataMap without a new request.
                        loadChartWebView(dataMap);
                        break;

                    case 1:
                        displayMode = energyMode;

                        TextView energyTabText = tab.getCustomView().findViewById(R.id.tab_text);
                        energyTabText.setTextColor(selectedColor);
                        updateTabIndicator(tab, true);
                        loadChartWebView(dataMap);
                        break;
                }

                // 強制 ChartLayout 重新計算與定位.
                refreshChartLayout();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                TextView tabText = tab.getCustomView().findViewById(R.id.tab_text);
                tabText.setTextColor(unselectedColor);
                updateTabIndicator(tab, false);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // 什麼都不做.
            }
        });
    }
    // endregion

    // region Tabs 對應資料type
    /**
     * Loads the chart page into the WebView and injects the chart script after the page finished.
     *
     * @param dataMap Chart data. Keys used:
     *                 - "strDataViewUp"      (日 power 圖表)
     *                 - "strDataViewDown"    (其他圖表)
     */
    private void loadChartWebView(Map<String, String> dataMap) {
        // With no data cached (no-data reply, or a request loading) there is no chart to show.
        if (dataMap.isEmpty()) {
            return;
        }
        downChartScript = "";

        if (chartWebView == null) {
            chartWebView = rootView.findViewById(R.id.aaChartView_down);
        }

        WebSettings webSettings = chartWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // Nearly transparent background.
        chartWebView.setBackgroundColor(Color.parseColor("#00000002"));

        // Disable scroll bars for WebView.
        chartWebView.setScrollContainer(false);
        chartWebView.setHorizontalScrollBarEnabled(false);
        chartWebView.setVerticalScrollBarEnabled(false);

        // Hardware rendering.
        chartWebView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);

        // Every branch below overwrites this default.
        String url = "file:///android_asset/page/producedAndConsumedChart/producedAndConsumedChart.html";

        // Load page depending on chart type.
        if ("getStoragePowerOnCurrentDay".equalsIgnoreCase(requestType)) {
            if (powerMode.equalsIgnoreCase(displayMode)) {
                url = "file:///android_asset/page/producedAndConsumedChart/producedAndConsumedChart.html";
                // Day/power uses the produced-and-consumed page with "strDataViewUp". Every other
                // case uses the power-distribution page with "strDataViewDown".
                downChartScript = dataMap.get("strDataViewUp");
            } else {
                url = "file:///android_asset/page/powerDistributionChart/powerDistributionChart.html";
                downChartScript = dataMap.get("strDataViewDown");
            }
        } else {
            url = "file:///android_asset/page/powerDistributionChart/powerDistributionChart.html";
            downChartScript = dataMap.get("strDataViewDown");
        }

        // Loading is asynchronous, so the client set just below still receives onPageFinished.
        // Each call replaces the client, and downChartScript is read only when the page finishes,
        // so the latest script is used.
        chartWebView.loadUrl(url);

        // Inject chart option after page finished loading.
        chartWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(final WebView view, String url) {
                // Only the "Black" skin maps to "black"; a missing or unknown skin falls back to
                // "white".
                String deviceTheme = PreferenceUtil.getString("skin");
                if (deviceTheme == null) {
                    deviceTheme = "white";
                } else {
                    if (Skin.White.toString().equals(deviceTheme)) {
                        deviceTheme = "white";
                    } else if (Skin.Black.toString().equals(deviceTheme)) {
                        deviceTheme = "black";
                    } else {
                        deviceTheme = "white";
                    }
                }
                String language = BaseApplication.getLanguage();

                // 根據背景設定圖表顯示樣式
                chartWebView.evaluateJavascript("javascript:initView(null,'" + deviceTheme + "','" + language + "',null)",
                        new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String initResult) {
                                // 建立圖表.
                                chartWebView.evaluateJavascript(downChartScript, new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String value) {
                                        // Once chart loads, hide “no data” message and show chart.
                                        noDataTextView.setVisibility(View.GONE);
                                        chartWebView.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        });
            }
        });
    }

    /**
     * Sets the background of a Power/Energy tab depending on its position and selection state.
     */
    private void updateTabIndicator(TabLayout.Tab tab, boolean isSelected) {
        int tabIndex = tab.getPosition();
        Drawable background = null;

        // Tab 0 gets the left-side selected background and tab 1 the right-side one; any other
        // position gets no background.
        switch (tabIndex) {
            case 0:
                if (isSelected) {
                    background = selectedLeftIndicator;
                } else {
                    background = unselectedIndicator;
                }
                break;

            case 1:
                if (isSelected) {
                    background = selectedRightIndicator;
                } else {
                    background = unselectedIndicator;
                }
                break;

            default:
                background = null;
        }

        // Apply the background to the tab view.
        ViewCompat.setBackground(tab.view, background);
    }
    // endregion

    // region check layout height
    /**
     * Applies the chart width and the height matching the current chart type to the chart layout.
     * <p>
     * The layout update is executed through {@code rootView.post()}.
     */
    private void refreshChartLayout() {
        // Posts run in order, so this always runs after the measuring runnable from initViews and
        // sees the measured heights. Those heights are never re-measured.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                // 根據目前選擇的圖表類型設定高度
                switch (requestType) {
                    case REQUEST_TYPE_POWER_ON_CURRENT_DAY: {
                        // 日: power / energy
                        if (powerMode.equalsIgnoreCase(displayMode)) {
                            chartHeight = downChartHeight;
                        } else {
                            chartHeight = minChartHeight;
                        }
                        break;
                    }
                    case REQUEST_TYPE_DAILY_ENERGY: {
                        // 月
                        chartHeight = upChartHeight;
                        break;
                    }
                    case REQUEST_TYPE_MONTHLY_ENERGY: {
                        // 年
                        chartHeight = upChartHeight;
                        break;
                    }
                    case REQUEST_TYPE_YEARLY_ENERGY: {
                        // 全部年份
                        chartHeight = bottomChartHeight;
                        break;
                    }
                    default:
                        break;
                }

                // Update the layout parameters for the chart container.
                LinearLayout.LayoutParams layoutParams =
                        (LinearLayout.LayoutParams) chartFrameLayout.getLayoutParams();

                layoutParams.width = chartWidth;

                layoutParams.height = chartHeight;

                chartFrameLayout.setLayoutParams(layoutParams);
            }
        });
    }
    // endregion

    // region update UI
    /**
     * Displays a text indicating no data available.
     */
    private void showNoDataMessage(String text) {
        // Also clears dataMap, so a later power/energy switch has no cached data. Called with ""
        // at every request start, which still shows the (empty) text view and hides the chart.
        dataMap.clear();
        noDataTextView.setVisibility(View.VISIBLE);
        noDataTextView.setText(text);

        // Hide previous chart
        if (chartWebView != null) {
            chartWebView.setVisibility(View.INVISIBLE);
            chartWebView.evaluateJavascript("javascript:echartsClean()", null);
        }
    }

    /**
     * Resets the current date and updates the "next" navigation button.
     */
    public void resetCalendar() {
        // Only the "today" bound moves; selectedDate stays as it is.
        calendar = Calendar.getInstance();

        // Enables/disables the "next" button depending on whether
        // the selected date has reached today's date.
        updateNextButtonState();
    }

    /**
     * Sets up colors, backgrounds and custom views of the Power/Energy tabs.
     */
    public void initTabIndicators() {
        // The colors and drawables must be loaded before createTabIndicatorView and
        // updateTabIndicator use them.
        selectedColor = ColorUtil.getColor(getContext(), R.color.white_storage);
        unselectedColor = ColorUtil.getColor(getContext(), R.color.dataText_ecu);
        selectedLeftIndicator = ColorUtil.getDrawable(getContext(), R.drawable.tablayout_indicator_selected_left);
        selectedRightIndicator = ColorUtil.getDrawable(getContext(), R.drawable.tablayout_indicator_selected_right);
        unselectedIndicator = ColorUtil.getDrawable(getContext(), R.drawable.tablayout_indicator_unselected);

        backgroundDrawable = ColorUtil.getDrawable(getContext(), R.drawable.my_frame_with_radian_background);
        // If tab 0 or 1 is missing, getTabAt returns null and the exception is only logged, which
        // can leave the tabs partly set up.
        try {
            // Applies the background Drawable to the tab layout.
            downTabLayout.setBackground(backgroundDrawable);

            // tab 0 = power, tab 1 = energy.
            TabLayout.Tab powerTab = downTabLayout.getTabAt(0);
            // Custom views are removed and rebuilt on every reload so their colors match the
            // current displayMode.
            if (powerTab.getCustomView() != null) {
                // Removes any existing custom view from the tab.
                powerTab.setCustomView(null);
            }

            TabLayout.Tab energyTab = downTabLayout.getTabAt(1);
            if (energyTab.getCustomView() != null) {
                // Removes any existing custom view from the tab.
                energyTab.setCustomView(null);
            }

            if (powerMode.equalsIgnoreCase(displayMode)) {
                // Power tab selected.
                View powerView = createTabIndicatorView(0, true);

                powerTab.setCustomView(powerView);

                View energyView = createTabIndicatorView(1, false);

                energyTab.setCustomView(energyView);

                updateTabIndicator(powerTab, true);
                updateTabIndicator(energyTab, false);
            } else {
                // Energy tab selected.
                View powerView = createTabIndicatorView(0, false);

                powerTab.setCustomView(powerView);

                View energyView = createTabIndicatorView(1, true);

                energyTab.setCustomView(energyView);

                updateTabIndicator(powerTab, false);
                updateTabIndicator(energyTab, true);
            }
        } catch (Exception e) {
            Logger.error(e, getClass().getName());
        }
    }

    /**
     * Creates a custom view for a Power/Energy tab.
     *
     * Inflates {@code view_tablayout_indicator}, sets the unit text and
     * changes its color depending on whether the tab is selected.
     *
     * @param position   Tab position: 0 = power, 1 = energy.
     * @param isSelected Whether the tab is currently selected.
     * @return A custom TabLayout view.
     */
    private View createTabIndicatorView(int position, boolean isSelected) {
        // Inflate the custom layout that contains the tab text.
        View customView = LayoutInflater.from(getActivity()).inflate(R.layout.view_tablayout_indicator, null);

        // Find the text view inside the custom layout.
        TextView tabText = customView.findViewById(R.id.tab_text);

        String label;
        if (position == 0) {
            label = MessageParser.getString(R.string.powerUnit);
        } else {
            label = MessageParser.getString(R.string.energyUnit);
        }
        // Set the text for the current tab.
        tabText.setText(label);

        tabText.setTextColor(isSelected ? selectedColor : unselectedColor);

        // Return the custom view to be assigned to the TabLayout tab.
        return customView;
    }
    // endregion

    /**
     * Refreshes the tab indicators and reloads the chart data.
     */
    @NonNull
    public void reloadChart() {
        // Indicators are rebuilt first so the power/energy tabs have custom views before any
        // selection event or chart render.
        initTabIndicators();

        loadChartData(true, selectedDate);
    }
}
