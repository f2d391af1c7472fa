/*
 * Lists and edits peak and valley periods, kept in the periods map as lists of 12-character
 * start-and-end strings. Adding a period, or tapping a row, opens the time screen with both lists.
 * A RESULT_OK reply replaces one list, after which showPeriods redraws both row lists and sets the
 * activity result again from the map, so the result always matches what is on screen.
 */
package com.lorsator.emapp.apStorage.WorkSpaceFragment.SystemMode;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import cn.apsystems.ema.R;

import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;
import com.lorsator.emapp.ecuModel.myView.ClickInSettingUnitViewByEcu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import json.JsonParser;
import util.DateUtils;
import util.ValueUtils;

/**
 * The peak and valley periods of the system mode (extras peakTime, valleyTime: JSON lists of
 * "HHmmssHHmmss"). A row opens SystemModeTimeActivityByStorage to edit its period, an add button
 * to add one; every change is kept as the result (RESULT_OK with both lists), which save and back
 * return.
 */
public class PeakValleyWebActivity extends BaseActivityByEcu {
    private static final String PEAK = "peak";
    private static final String VALLEY = "valley";
    /**
     * Keyed only by PEAK and VALLEY. onCreate sets both entries before any row or result reads
     * them.
     */
    private final Map<String, List<String>> periods = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screens_peak_valley);
        periods.put(PEAK, parsePeriods(getIntent().getStringExtra("peakTime")));
        periods.put(VALLEY, parsePeriods(getIntent().getStringExtra("valleyTime")));
        findView(R.id.screens_peak_add).setOnClickListener(v -> openPeriod(PEAK, "", "add"));
        findView(R.id.screens_valley_add).setOnClickListener(v -> openPeriod(VALLEY, "", "add"));
        findView(R.id.screens_save).setOnClickListener(v -> finish());
        showPeriods();
    }

    private static List<String> parsePeriods(String json) {
        List<String> list = ValueUtils.parseStringList(json, "");
        // A missing or unreadable extra gives an empty list rather than null, so the rows and the
        // JSON result still work.
        return list == null ? new ArrayList<>() : list;
    }

    private void openPeriod(String timeType, String selectTime, String clickType) {
        Bundle bundle = new Bundle();
        bundle.putString("timeType", timeType);
        bundle.putString("selectTime", selectTime);
        // The edited type's list goes as period and the other type's list as otherPeriod. An add
        // passes an empty selectTime; an edit passes the tapped period string.
        bundle.putString("period", JsonParser.toJson(periods.get(timeType)));
        bundle.putString("otherPeriod", JsonParser.toJson(periods.get(PEAK.equals(timeType) ? VALLEY : PEAK)));
        bundle.putString("clickType", clickType);
        // onActivityResult does not check request code 1, so any RESULT_OK reply is applied.
        openActivityForResult(SystemModeTimeActivityByStorage.class, bundle, 1);
    }

    private void showPeriods() {
        showPeriods(PEAK, R.id.screens_peak_list);
        showPeriods(VALLEY, R.id.screens_valley_list);
        setResult(RESULT_OK, new Intent().putExtra("peakTime", JsonParser.toJson(periods.get(PEAK)))
                .putExtra("valleyTime", JsonParser.toJson(periods.get(VALLEY))));
    }

    /** A row per period, "08:00 - 22:00"; an end before the start is on the next day. */
    private void showPeriods(String timeType, int listId) {
        LinearLayout list = findView(listId);
        list.removeAllViews();
        for (String period : periods.get(timeType)) {
            // Each entry needs at least 12 characters: the HHmmss start, then the HHmmss end.
            String start = period.substring(0, 6);
            String end = period.substring(6, 12);
            ClickInSettingUnitViewByEcu row = new ClickInSettingUnitViewByEcu(this, null);
            // Fixed-width digits compare as times. For "220000060000" the start 220000 is above
            // the end 060000, so the row reads 22:00 - then the next-day label, then 06:00.
            row.setName(DateUtils.convertFormat(start, "HHmmss", "HH:mm") + " - "
                    + (start.compareTo(end) > 0 ? getString(R.string.ess_time_next_day) : "")
                    + DateUtils.convertFormat(end, "HHmmss", "HH:mm"));
            row.setOnClickListener(v -> openPeriod(timeType, period, "edit"));
            list.addView(row);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // The reply's timeType chooses which list its period JSON replaces whole.
            periods.put(data.getStringExtra("timeType"), parsePeriods(data.getStringExtra("period")));
            showPeriods();
        }
    }
}
