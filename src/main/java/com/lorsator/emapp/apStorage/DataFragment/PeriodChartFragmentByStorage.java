package com.lorsator.emapp.apStorage.DataFragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.lifecycle.LiveData;

import cn.apsystems.ema.R;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.ecuModel.base.BaseFragmentByEcu;
import com.lorsator.emapp.ecuModel.myView.MySkinTabLayout;
import com.lorsator.emapp.po.Skin;
import com.lorsator.emapp.view.OverWebView;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.communication.DeviceResponse;
import common.PreferenceUtil;
import picker.DatePickerBuilder;
import resources.ColorUtil;
import tools.DensityUtil;
import util.DateUtils;
import utils.MessageParser;

/**
 * The chart pages built like FamilyChartFragmentByStorage (storage unit, ECU, meter): tabs day /
 * month / year / all years, the date row (previous, picker, next, never past today), pull to
 * refresh, the chart page in an OverWebView given the ViewModel's "javascript:dataView(...)"
 * script, the totals and rows under it, and "no data". A page fetches the statistic its tab names
 * (the ViewModels' method names) and hands the answer to its ViewModel.
 */
public abstract class PeriodChartFragmentByStorage extends BaseFragmentByEcu {
    private static final String[] METHODS = {"getPowerOnCurrentDay", "getDailyEnergyInPeriod", "getMonthlyEnergyInPeriod", "getYearlyEnergyInAll"};
    /** Per tab: the date shown, the period compared with today's, the step of previous / next. */
    private static final String[] DATE_FORMATS = {"yyyy-MM-dd", "yyyy-MM", "yyyy", "yyyy"};
    private static final String[] PERIOD_FORMATS = {"yyyyMMdd", "yyyyMM", "yyyy", "yyyy"};
    private static final int[] STEPS = {Calendar.DAY_OF_MONTH, Calendar.MONTH, Calendar.YEAR, Calendar.YEAR};

    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView dateTextView;
    private TextView noDataTextView;
    private TextView totalsTextView;
    private TextView tableTextView;
    private ImageButton nextButton;
    private RefreshLayout refreshLayout;
    private OverWebView chartWebView;
    /** Today, the upper bound of the dates. */
    private Calendar calendar;
    private Calendar selected;
    private int tab = 0;
    private boolean animationPlayed = false;

    /** The ViewModel's chart map (strDataView and the totals). */
    protected abstract LiveData<Map<String, String>> chartData();

    /** Fetches the statistic for the params; runs on a worker thread. */
    protected abstract DeviceResponse request(Map<String, String> params, String method);

    /** Hands the answer's records to the ViewModel. */
    protected abstract void parse(String method, List<Map<String, Object>> records);

    /** The totals of the chart map, one per line. */
    protected abstract String totals(Map<String, String> map);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_period_chart_by_storage, container, false);
        dateTextView = rootView.findViewById(R.id.tv_calendar);
        noDataTextView = rootView.findViewById(R.id.tv_chart_no_data_down);
        totalsTextView = rootView.findViewById(R.id.tv_chart_totals);
        tableTextView = rootView.findViewById(R.id.tv_chart_table);
        nextButton = rootView.findViewById(R.id.ib_after);
        refreshLayout = rootView.findViewById(R.id.smart_refresh_layout);
        chartWebView = rootView.findViewById(R.id.aaChartView_down);
        // The ViewModels give one chart per request: no power / energy switch.
        rootView.findViewById(R.id.tablayout_down).setVisibility(View.GONE);

        calendar = Calendar.getInstance();
        selected = (Calendar) calendar.clone();
        showDate();
        rootView.findViewById(R.id.ib_before).setOnClickListener(v -> shiftDate(-1));
        nextButton.setOnClickListener(v -> shiftDate(1));
        rootView.findViewById(R.id.select_calendar).setOnClickListener(v -> openDatePicker());

        List<String> tabList = Arrays.asList(getString(R.string.ecu_daily), getString(R.string.ema_daily),
                getString(R.string.ema_monthly), getString(R.string.ema_yearly));
        MySkinTabLayout tabLayout = rootView.findViewById(R.id.tablayout);
        int width = getResources().getDisplayMetrics().widthPixels - DensityUtil.dpToPx(getContext(), 20) * 2;
        tabLayout.setTabs(tabList, width, R.color.dataText_ecu, R.color.dataText_ecu);
        tabLayout.setTabOnClickListener((position, view) -> {
            // Month, year and all years open on the current period; the day keeps its date.
            tab = position;
            if (position > 0) {
                selected = (Calendar) calendar.clone();
            }
            rootView.findViewById(R.id.data_calendar_div).setVisibility(position == 3 ? View.GONE : View.VISIBLE);
            showDate();
            loadChartData(true);
        });

        refreshLayout.setRefreshHeader(new ClassicsHeader(getContext()));
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(layout -> loadChartData(false));
        chartData().observe(getViewLifecycleOwner(), this::showChart);
        return rootView;
    }

    /** The first enter animation after a non-enter call loads the chart, as in FamilyChartFragmentByStorage. */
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

    public void reloadChart() {
        loadChartData(true);
    }

    /** Moves the "today" bound to now and loads the chart again. */
    public void refreshChart(boolean showProgress) {
        calendar = Calendar.getInstance();
        showDate();
        loadChartData(showProgress);
    }

    @Override
    public void finishRefresh() {
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        }
        dismissProgressDialog();
    }

    private void showDate() {
        dateTextView.setText(DateUtils.formatCalendar(selected, DATE_FORMATS[tab]));
        nextButton.setEnabled(DateUtils.formatCalendar(selected, PERIOD_FORMATS[tab])
                .compareTo(DateUtils.formatCalendar(calendar, PERIOD_FORMATS[tab])) < 0);
    }

    private void shiftDate(int delta) {
        selected.add(STEPS[tab], delta);
        showDate();
        loadChartData(true);
    }

    private void openDatePicker() {
        boolean[] type = {true, tab < 2, tab == 0, false, false, false};
        Calendar start = Calendar.getInstance();
        start.set(1970, Calendar.FEBRUARY, 1);
        new DatePickerBuilder(getActivity(), (date, v) -> {
            selected.setTime(date);
            showDate();
            loadChartData(true);
        }).setRangeDate(start, calendar).setType(type).setDate(selected)
                .setSubmitText(getString(R.string.ok)).setCancelText(getString(R.string.cancel))
                .setSubmitColor(ColorUtil.getColor(getContext(), R.color.dataTag))
                .setCancelColor(ColorUtil.getColor(getContext(), R.color.card_bg))
                .setBgColor(ColorUtil.getColor(getContext(), R.color.card_bg))
                .setTextColor(ColorUtil.getColor(getContext(), R.color.dataText_ecu))
                .setTitleColor(ColorUtil.getColor(getContext(), R.color.dataTag))
                .setLabel("", "", "", "", "", "").build().show();
    }

    /**
     * Asks for the tab's statistic: the day (date), the days of the month or the months of the
     * year up to today (start, end), or all years; the answer goes to the ViewModel.
     */
    protected void loadChartData(boolean showProgress) {
        showNoData("");
        Map<String, String> params = new HashMap<>();
        params.put("systemId", BaseApplication.getInstance().getSystemId());
        String day = DateUtils.formatCalendar(selected, "yyyyMMdd");
        String today = DateUtils.formatCalendar(calendar, "yyyyMMdd");
        if (tab == 0) {
            params.put("date", day);
        } else if (tab == 1) {
            params.put("start", day.substring(0, 6) + "01");
            params.put("end", today.startsWith(day.substring(0, 6)) ? today
                    : day.substring(0, 6) + selected.getActualMaximum(Calendar.DAY_OF_MONTH));
        } else if (tab == 2) {
            params.put("start", day.substring(0, 4) + "01");
            params.put("end", today.startsWith(day.substring(0, 4)) ? today.substring(0, 6) : day.substring(0, 4) + "12");
        }
        if (showProgress) {
            showProgressDialog(getActivity());
        }
        String method = METHODS[tab];
        new Thread(() -> {
            DeviceResponse answer = request(params, method);
            handler.post(() -> {
                finishRefresh();
                answer.setContext(getContext());
                Map<String, Object> result = answer.buildResult(true);
                // result false with code 5 (not signed in) shows nothing new
                if ("true".equals(String.valueOf(result.get("result")))) {
                    parse(method, answer.getDataList());
                } else if (!"5".equals(String.valueOf(result.get("code")))) {
                    showNoData(MessageParser.getString(R.string.ecu_no_data));
                }
            });
        }).start();
    }

    private void showChart(Map<String, String> map) {
        if (map == null || map.isEmpty()) {
            showNoData(getString(R.string.ecu_no_data));
        } else {
            loadChartWebView(map.get("strDataView"));
            totalsTextView.setText(totals(map));
        }
        finishRefresh();
    }

    /** The rows under the chart, one line each: the point, then the values of the keys in kWh. */
    protected void showTable(List<Map<String, Object>> rows, String... keys) {
        StringBuilder text = new StringBuilder();
        for (Map<String, Object> row : rows) {
            StringBuilder values = new StringBuilder();
            for (String key : keys) {
                values.append(values.length() == 0 ? "" : " / ").append(row.get(key));
            }
            text.append(text.length() == 0 ? "" : "\n").append(row.get("time")).append("   ")
                    .append(getString(R.string.chart_row_unit, values));
        }
        tableTextView.setText(text);
    }

    /** The day's chart is the produced-and-consumed page, the others the distribution page. */
    private void loadChartWebView(String script) {
        chartWebView.getSettings().setJavaScriptEnabled(true);
        chartWebView.setBackgroundColor(Color.parseColor("#00000002"));
        chartWebView.setVerticalScrollBarEnabled(false);
        chartWebView.setHorizontalScrollBarEnabled(false);
        chartWebView.loadUrl(tab == 0 ? "file:///android_asset/page/producedAndConsumedChart/producedAndConsumedChart.html"
                : "file:///android_asset/page/powerDistributionChart/powerDistributionChart.html");
        chartWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                String theme = Skin.Black.toString().equals(PreferenceUtil.getString("skin")) ? "black" : "white";
                chartWebView.evaluateJavascript("javascript:initView(null,'" + theme + "','" + BaseApplication.getLanguage() + "',null)",
                        value -> chartWebView.evaluateJavascript(script, drawn -> {
                            noDataTextView.setVisibility(View.GONE);
                            chartWebView.setVisibility(View.VISIBLE);
                        }));
            }
        });
    }

    /** Hides the chart and clears the totals and rows; called with "" when a request starts. */
    private void showNoData(String text) {
        noDataTextView.setVisibility(View.VISIBLE);
        noDataTextView.setText(text);
        chartWebView.setVisibility(View.INVISIBLE);
        totalsTextView.setText("");
        tableTextView.setText("");
    }
}
