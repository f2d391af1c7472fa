/*
 * Edits one peak or valley electricity time window within the list of windows of that type, then
 * returns the whole list to the caller. Each window is a 12-digit string: start HHmmss followed by
 * end HHmmss. initViews reads the extras and falls back to defaults (peak 08:00–22:00, valley
 * 22:00–08:00). It sets selectedIndex to the position of selectedTime in periods, or one past the
 * end for a new window, and wires up delete, the two time pickers and save. Each confirmed pick
 * writes startTime+endTime back into periods at selectedIndex. Save and delete join periods with
 * otherPeriods and check them with PeriodChecker; only when nothing overlaps do they set the
 * result and finish.
 */
package com.lorsator.emapp.apStorage.WorkSpaceFragment.SystemMode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.apsystems.ema.R;

import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;
import com.lorsator.emapp.ecuModel.myView.ActionBarByEcu;
import com.lorsator.emapp.ecuModel.myView.ClickInSettingUnitViewByEcu;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import json.JsonParser;

import pickerlistener.OnTimeSelectListener;

import period.PeriodChecker;

import picker.DatePickerBuilder;

import util.DateUtils;
import utils.MessageParser;
import util.ValueUtils;

import resources.ColorUtil;

public class SystemModeTimeActivityByStorage extends BaseActivityByEcu{
    private ClickInSettingUnitViewByEcu startTimeView, endTimeView;
    private TextView titleView;
    private ActionBarByEcu actionBar;
    private Button saveButton;

    /**
     * For example "080000220000" is start 080000 and end 220000, that is 08:00 to 22:00.
     */
    private String defaultPeriod = "080000220000";
    private String startTime = "080000";
    private String endTime = "220000";

    private String timeType = "";//时间段类型，peak和valley
    private String selectedTime = "";//已选时间，比如08000014000
    private String period = "";//本页时间段
    private String clickType = "";//操作类型，edit和add等
    private String otherPeriod = "";//非本页的时间段（peak和valley）
    private List<String> periods = new ArrayList<>();
    private List<String> otherPeriods = new ArrayList<>();
    private List<String> mergedPeriods = new ArrayList<>();
    /**
     * Stays -1 only until initViews; a value equal to periods.size() marks a window that is not
     * yet in the list.
     */
    private int selectedIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout draws under the status bar.
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_system_mode_time_by_storage);
        initViews();
    }

    private void initViews() {
        startTimeView = findView(R.id.cs_start_time);
        endTimeView = findView(R.id.cs_end_time);
        titleView = findView(R.id.tv_title);
        actionBar = findView(R.id.action_bar);
        saveButton = findView(R.id.btn_save);

        Bundle data = getIntent().getExtras();
        // Without extras every field keeps its empty default, so timeType "" falls into the valley
        // branch below.
        if (data != null && !data.isEmpty()) {
            timeType = data.getString("timeType", "");
            selectedTime = data.getString("selectTime", "");
            period = data.getString("period", "");
            otherPeriod = data.getString("otherPeriod", "");
            clickType = data.getString("clickType", "");
            // Parsing can yield null, which the checks below replace.
            periods = ValueUtils.parseStringList(period, "");
            otherPeriods = ValueUtils.parseStringList(otherPeriod, "");

        }

        // Any timeType other than "peak" (case ignored) is treated as valley.
        if ("peak".equalsIgnoreCase(timeType)) {
            defaultPeriod = "080000220000";
            titleView.setText(R.string.peak_electricity_time);
            //默认设置诶8.00-22.00
        } else {
            defaultPeriod = "220000080000";
            titleView.setText(R.string.valley_electricity_time);
            //默认设置为22点到早上8点
        }

        if (selectedTime == null || selectedTime.isEmpty()) {
            //如果为空，设置为默认
            selectedTime = defaultPeriod;
        }
        // A missing list becomes just the default window, which then matches a defaulted
        // selectedTime at index 0.
        if (periods == null) {
            periods = new ArrayList<>();
            periods.add(defaultPeriod);
        }
        if (otherPeriods == null) {
            otherPeriods = new ArrayList<>();
        }

        // 找到对应的位置
        for (int i = 0; i < periods.size(); i++) {
            if (selectedTime.equalsIgnoreCase(periods.get(i))) {
                selectedIndex = i;
                break;
            }
        }
        // An unmatched selectedTime points one past the end, so the first confirmed pick appends
        // it.
        if (selectedIndex == -1) {
            //没找到，说明是新增的待选项
            selectedIndex = periods.size();
        }
        // 设置widget
        if ("add".equalsIgnoreCase(clickType)) {
            //添加就直接添加一个默认值即可
            periods.add(defaultPeriod);
            // Adding appends the default window; an unmatched selectedTime's index (the old size)
            // now points at that new entry, and no delete action is offered.
            actionBar.setNextNeed(false);
            actionBar.setNextName("");
        } else {
            if (periods.size() > 1) {
                //本页有两个或以上的时间段，则需要显示删除，并设置删除逻辑
                actionBar.setNextNeed(true);
                actionBar.setNextName(R.string.ecu_delete);
                actionBar.setNextOnClickListener(new ActionBarByEcu.OnNextClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An index past the end (a window not yet stored) removes nothing, so the
                        // check below runs on the unchanged list.
                        String removed = selectedIndex < periods.size() ? periods.remove(selectedIndex) : null;
                        mergedPeriods.clear();
                        mergedPeriods.addAll(periods);
                        mergedPeriods.addAll(otherPeriods);
                        // Overlap is checked across both this page's windows and the other type's
                        // windows.
                        if (!PeriodChecker.hasOverlap(mergedPeriods)) {
                            //没有重合
                            returnResult();
                            finish();
                        } else {
                            //有重合
                            if (removed != null) {
                                // Reinserting at the same index restores the list so a later save
                                // or delete works on the original entries.
                                periods.add(selectedIndex, removed);
                            }
                            showTip(SystemModeTimeActivityByStorage.this, R.string.ess_peak_valley_time_overlap);
                        }
                    }
                });
            } else {
                //只有一个时间段，则不需要显示删除键
                actionBar.setNextNeed(false);
                actionBar.setNextName("");
            }
        }

        //目前只可编辑
        startTime = selectedTime.substring(0, 6);
        // selectedTime must have at least 12 characters; for example "220000080000" splits into
        // start "220000" and end "080000".
        endTime = selectedTime.substring(6, 12);

        startTimeView.setUnitValue(DateUtils.convertFormat(startTime, "HHmmss", "HH:mm"));
        // HHmmss strings compare as numbers, so 220000 > 080000 marks the end as the next day and
        // adds that prefix.
        if (Double.parseDouble(startTime) > Double.parseDouble(endTime)) {
            //开始时间比结束时间大，则结束时间为第二天，添加文案第二天
            endTimeView.setUnitValue(getResources().getString(R.string.ess_time_next_day) + DateUtils.convertFormat(endTime, "HHmmss", "HH:mm"));
        } else {
            endTimeView.setUnitValue(DateUtils.convertFormat(endTime, "HHmmss", "HH:mm"));
        }

        startTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each picker opens at the field's current value.
                showTimePicker("Start", startTime);
            }
        });

        endTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker("End", endTime);
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mergedPeriods.clear();
                mergedPeriods.addAll(periods);
                mergedPeriods.addAll(otherPeriods);
                // Save runs the same overlap check; if nothing was picked, periods is checked as
                // it came in.
                if (!PeriodChecker.hasOverlap(mergedPeriods)) {
                    //没有重合
                    returnResult();
                    finish();
                } else {
                    //有重合
                    showTip(SystemModeTimeActivityByStorage.this, R.string.ess_peak_valley_time_overlap);
                }
            }
        });

    }


    /**
     * Only this page's windows are returned, as JSON under "period", together with timeType;
     * otherPeriods is not sent back.
     */
    private void returnResult() {
        Intent data = new Intent();
        data.putExtra("timeType", timeType);
        data.putExtra("period", JsonParser.toJson(periods));
        setResult(Activity.RESULT_OK, data);
    }


    //date&time picker
    private void showTimePicker(String pickType, String defaultTime) {
        //确认日期
        Calendar selectedDate = Calendar.getInstance();
        // The picker opens at the field's time (HHmmss).
        selectedDate.set(Calendar.HOUR_OF_DAY, Integer.parseInt(defaultTime.substring(0, 2)));
        selectedDate.set(Calendar.MINUTE, Integer.parseInt(defaultTime.substring(2, 4)));
        Calendar rangeStart = Calendar.getInstance();
        // Calendar months are zero-based, so 1 is February. The range runs from 1970 to 2099; only
        // hours and minutes are shown.
        rangeStart.set(1970, 1, 1);
        Calendar rangeEnd = Calendar.getInstance();
        // Only the year and month of rangeStart and rangeEnd are set here.
        rangeEnd.set(2099, 1, 1);

        //时间选择器
        new DatePickerBuilder(this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {

                // pickType is "Start" or "End", as passed by the two field listeners.
                switch (pickType) {
                    case "Start":
                        // Seconds are always "00"; for example picking 07:30 gives "073000".
                        startTime = DateUtils.format(date, "HHmm") + "00";
                        startTimeView.setUnitValue(DateUtils.format(date, "HH:mm"));
                        // A new start may change whether the unchanged end falls on the next day,
                        // so the end label is rebuilt too.
                        endTimeView.setUnitValue((Double.parseDouble(startTime) > Double.parseDouble(endTime) ? getResources().getString(R.string.ess_time_next_day) : "")
                                + DateUtils.convertFormat(endTime, "HHmmss", "HH:mm"));
                        break;
                    case "End":
                        // e.g. start "220000" and a picked end of 06:00 give "060000", which is
                        // smaller than the start and so is shown with the next-day prefix.
                        endTime = DateUtils.format(date, "HHmm") + "00";
                        if (Double.parseDouble(startTime) > Double.parseDouble(endTime)) {
                            endTimeView.setUnitValue(getResources().getString(R.string.ess_time_next_day) + DateUtils.format(date, "HH:mm"));
                        } else {
                            endTimeView.setUnitValue(DateUtils.format(date, "HH:mm"));
                        }
                        break;
                }
                // After the first pick appends a new window, selectedIndex equals its index, so
                // later picks overwrite it instead of adding again.
                if (selectedIndex >= periods.size()) {//如果是最后一个节点，说明为新增
                    periods.add(startTime + endTime);
                } else {
                    periods.set(selectedIndex, startTime + endTime);
                }
            }
        }).setRangeDate(rangeStart, rangeEnd)
                .setType(new boolean[]{false, false, false, true, true, false})//是否显示年月日时分秒 选中显示，未选中隐藏
                .setDate(selectedDate)
                .setSubmitText(MessageParser.getString(R.string.ok, ""))
                .setCancelText(MessageParser.getString(R.string.cancel, ""))
                .setSubmitColor(ColorUtil.getColor(SystemModeTimeActivityByStorage.this, R.color.dataTag_ecu))
                .setCancelColor(ColorUtil.getColor(SystemModeTimeActivityByStorage.this, R.color.dataTag_ecu))
                .setTitleBgColor(ColorUtil.getColor(SystemModeTimeActivityByStorage.this, R.color.card_bg))
                .setBgColor(ColorUtil.getColor(SystemModeTimeActivityByStorage.this, R.color.card_bg))
                .setTextColor(ColorUtil.getColor(SystemModeTimeActivityByStorage.this, R.color.dataText_ecu))
                .setTextColorOut(ColorUtil.getColor(SystemModeTimeActivityByStorage.this, R.color.dataTag_ecu))
                .setLabel("", "", "", "", "", "")//设置空字符串以隐藏单位提示   hide "年月日时分秒"
                .build()
                .show();
    }
}
