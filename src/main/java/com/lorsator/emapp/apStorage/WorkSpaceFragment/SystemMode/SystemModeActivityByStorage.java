/*
 * Lets the user view and change a storage system's operating mode. A configuration arrives in one
 * of three ways: as JSON from the launching intent, from a device query answered through the
 * handler, or from an MQTT broadcast to MqttStatusReceiver. Each goes to the view model, whose
 * observed result reaches onModeLoaded, fills settingsMap and redraws the matching panel via
 * dispatchMode and applyMode. Checkboxes, switches, SOC arrows and the time and area pickers edit
 * settingsMap, and OK validates it, asks for confirmation and sends it. Requests run on worker
 * threads that post to the main-thread handler and share requestParams with the receiver, and a
 * successful set triggers a fresh query.
 */
package com.lorsator.emapp.apStorage.WorkSpaceFragment.SystemMode;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.ViewModelProvider;

import mqtt.MessageCallback;

import cn.apsystems.ema.R;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;
import com.lorsator.emapp.ecuModel.myView.ClickInSettingUnitViewByEcu;
import com.lorsator.emapp.po.BaseData;
import com.lorsator.emapp.po.FullUser;
import com.lorsator.emapp.po.PriceAreaPo;
import com.lorsator.emapp.view.ActionBar;

import util.ApiConstants;
import common.AppUtil;
import common.CountryUtil;

import app.communication.CommunicationClient;
import app.communication.DeviceResponse;

import config.FunctionType;

import dialog.DisclaimerDialog;
import dialog.NoteDialog;
import dialog.OptionListDialog;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import json.JsonParser;

import network.NetworkManager;
import network.ResponseCallback;

import common.PreferenceUtil;

import protocol.ApsProtocol;
import protocol.CommandIdentifier;
import common.CommonParams;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;

import resources.ColorUtil;

import util.DateUtils;
import helper.DialogBuilder;
import utils.MessageParser;
import util.ValueUtils;

import period.PeriodChecker;

public class SystemModeActivityByStorage extends BaseActivityByEcu {
    
    /**
     * Holds the parsed mode configuration and feeds onModeLoaded through the observer registered
     * in initViewModel.
     */
    private SystemModeByStorageViewModel viewModel;
    private RefreshLayout refreshLayout;
    private CheckBox backupBatteryCheck, redundantCheck, mixedCheck, manualCheck, peakValleyCheck, peakShavingCheck,
            priceFollowsCheck;
    private ConstraintLayout backupBatteryLayout, mixedLayout, redundantLayout, peakValleyLayout, peakShavingLayout;
    private ClickInSettingUnitViewByEcu mixedPeakTime, mixedValleyTime, manualControlStandby, peakValleyPeakTime, peakValleyValleyTime;
    private TextView mixedValueText, peakValleyValueText, backupValueText, redundantValueText, priceAreaText;
    private ImageView redundantLeftArrow, backupLeftArrow, mixedLeftArrow, peakValleyLeftArrow;
    private ImageView redundantRightArrow, mixedRightArrow, backupRightArrow, peakValleyRightArrow;
    private Button okButton;
    private View backupBatteryView, redundantView, mixedView, manualView, peakValleyView, peakShavingView, priceFollowsView,
            priceAreaView, disclaimerView, priceFollowsNote;

    /**
     * Results of the last query and set requests, written by the worker threads and read by the
     * handler after the matching message arrives.
     */
    private DeviceResponse queryResponse, setResponse;
    /**
     * Mode codes written to "mode", as mapped in onCheckChanged: 0 peak-valley, 1 redundant energy
     * control, 2 manual, 3 mixed, 4 backup battery, 5 peak shaving, 6 price follows.
     */
    private final int peakValleyMode = 0, redundantMode = 1, manualMode = 2, mixedMode = 3, backupBatteryMode = 4, peakShavingMode = 5, priceFollowsMode = 6;
    /**
     * Pending settings sent by sendSetMode. onModeLoaded replaces them with the loaded
     * configuration, and the mode checkboxes, switches, SOC arrows, time pickers, area picker and
     * peak power field then edit them.
     */
    private Map<String, Object> settingsMap = new HashMap<>();
    /**
     * Holds at most one entry, the last loaded configuration, which applyMode and dispatchMode
     * read at index 0.
     */
    private List<Map<String, Object>> currentInfoList = new ArrayList<>();
    private List<Map<String, String>> areaList = new ArrayList<>();
    /**
     * Backup SOC in percent, shared by all four SOC panels and stepped by 10 with the arrows.
     */
    private double backupSoc = 0.0;
    private long lastUpdateTime = 0;
    /**
     * Reset to 5 before each set request.
     */
    private int retryCount = 5;
    private View clickSettingUnitIcon;
    /**
     * Request ids are random UUIDs with the dashes removed, giving 32 hex digits.
     */
    private String requestId = "";
    private String setRequestId = "";
    /**
     * Parameters of the most recent query or set. Each request clears and refills them, and the
     * receiver hands the same map to MessageParser, so replies are parsed against the last request
     * sent.
     */
    private Map<String, Object> requestParams = new HashMap<>();
    /**
     * Mode last chosen by applyMode; it picks the wording in showModeConfirm.
     */
    private int currentMode = 0;
    /**
     * Lowest backup SOC accepted; it stays 30 until bindViews replaces it with the application's
     * value.
     */
    private double minSoc = 30.0;
    private MqttStatusReceiver mqttReceiver;
    private PeakPowerWatcher peakPowerWatcher;
    private EditText peakShavingPowerEdit;
    private Switch valleyChargeSwitch;
    private Switch sellingFirstSwitch;
    private View sellingFirstLine;
    /**
     * True when the online flag equals "online", ignoring case. It is set in onCreate and gates
     * price area loading and the price follows mode on OK.
     */
    private boolean isOnline = false;
    private OptionListDialog optionsDialog;
    /**
     * Parallel lists: areaNames at index i is the display label for areaCodes at index i, so one
     * picker position indexes both.
     */
    private List<String> areaCodes = new ArrayList<>();
    private ArrayList<String> areaNames = new ArrayList<>();
    private DisclaimerDialog aiDisclaimerDialog;

    private View.OnClickListener onClickListener = this::onClick;
    private CompoundButton.OnCheckedChangeListener onCheckedListener = this::onCheckChanged;
    /**
     * Created on the main thread with that thread's Looper, so the worker threads in requestMode
     * and sendSetMode post their results here and views are only touched on the main thread.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                // What 0: the query call has returned.
                case 0:
                    queryResponse.setContext(SystemModeActivityByStorage.this);
                    Map<String, Object> resultMap = queryResponse.buildResult(true);
                    // An mqttApiTrue result means the reply will come as a broadcast to
                    // MqttStatusReceiver, so loading stays on here.
                    if ("mqttApiTrue".equals(String.valueOf(resultMap.get("result")))) {
                        break;
                    } else if ("false".equals(String.valueOf(resultMap.get("result"))) && "5".equals(String.valueOf(resultMap.get("code")))) {
                        break;
                    } else {
                        if ("true".equals(String.valueOf(resultMap.get("result")))) {
                            // No finishRefresh here, because onModeLoaded stops loading when the
                            // observed data arrives.
                            viewModel.loadModeData(SystemModeActivityByStorage.this, queryResponse.getDataList());
                            break;
                        }
                    }
                    // Any other outcome, including a false result with another code, stops
                    // loading.
                    finishRefresh();
                    break;
                // What 1: the set call has returned; on success a toast shows and the device is
                // queried again so the page reflects what it now holds.
                case 1:
                    setResponse.setContext(SystemModeActivityByStorage.this);
                    resultMap = setResponse.buildResult(true);
                    if ("mqttApiTrue".equals(String.valueOf(resultMap.get("result")))) {
                        break;
                    } else if ("false".equals(String.valueOf(resultMap.get("result"))) && "5".equals(String.valueOf(resultMap.get("code")))) {
                        break;
                    } else {
                        if ("true".equals(String.valueOf(resultMap.get("result")))) {
                            showToast(R.string.setting_success);
                            // Loading is restarted before the follow-up query so the indicator
                            // stays up until that reply ends it.
                            showLoading(SystemModeActivityByStorage.this);
                            requestMode();
                        } else {
                            // A failed set leaves settingsMap as edited, so pressing OK again
                            // resends the same values.
                            showToast(R.string.setting_fail);
                            finishRefresh();
                        }
                    }
                    break;
                // What 2 resends the current settings.
                case 2:
                    sendSetMode(true);
                    break;
            }
            // Returning false lets the Handler's own handleMessage run as well, which is the base
            // no-op.
            return false;
        }
    });

    /**
     * Validates the peak shaving power as typed. Values strictly between 100 and 50000 (e.g. 5000)
     * are stored in settingsMap and enable OK. Anything else, including exactly 100 or 50000,
     * turns the field red and disables OK while settingsMap keeps its previous value.
     */
    private class PeakPowerWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (100 < ValueUtils.toDouble(editable.toString()) &&
                    ValueUtils.toDouble(editable.toString()) < 50000) {
                settingsMap.put("peakPower", editable.toString());
                peakShavingPowerEdit.setTextColor(ColorUtil.getColor(SystemModeActivityByStorage.this, R.color.dataText_ecu));
                okButton.setEnabled(true);
            } else {
                peakShavingPowerEdit.setTextColor(ColorUtil.getColor(SystemModeActivityByStorage.this, R.color.red_storage));
                okButton.setEnabled(false);
            }

        }
    }

    /**
     * 初始化组件
     */
    private void bindViews() {
        refreshLayout = findView(R.id.smart_refresh_layout);
        backupBatteryCheck = findView(R.id.checkbox_backup_battery);
        redundantCheck = findView(R.id.checkbox_redundant_energy_control);
        mixedCheck = findView(R.id.checkbox_mixed);
        manualCheck = findView(R.id.checkbox_manual_control);
        peakValleyCheck = findView(R.id.checkbox_peak_valley);
        backupBatteryLayout = findView(R.id.layout_backup_battery);
        mixedLayout = findView(R.id.layout_mixed);
        redundantLayout = findView(R.id.layout_redundant_energy_control);
        peakValleyLayout = findView(R.id.layout_peak_valley);
        mixedPeakTime = findView(R.id.mixed_peak_time);
        mixedValleyTime = findView(R.id.mixed_valley_time);
        manualControlStandby = findView(R.id.manual_control_standby);
        peakValleyPeakTime = findView(R.id.peak_valley_peak_time);
        peakValleyValleyTime = findView(R.id.peak_valley_valley_time);
        mixedValueText = findView(R.id.tv_mixed_value);
        peakValleyValueText = findView(R.id.tv_peak_valley_value);
        backupValueText = findView(R.id.tv_backup_value);
        redundantValueText = findView(R.id.tv_redundant_value);
        redundantLeftArrow = findView(R.id.iv_redundant_left);
        backupLeftArrow = findView(R.id.iv_backup_left);
        mixedLeftArrow = findView(R.id.iv_mixed_left);
        peakValleyLeftArrow = findView(R.id.iv_peak_valley_left);
        redundantRightArrow = findView(R.id.iv_redundant_right);
        mixedRightArrow = findView(R.id.iv_mixed_right);
        backupRightArrow = findView(R.id.iv_backup_right);
        peakValleyRightArrow = findView(R.id.iv_peak_valley_right);
        backupBatteryView = findView(R.id.view_backup_battery);
        redundantView = findView(R.id.view_redundant_energy_control);
        mixedView = findView(R.id.view_mixed);
        manualView = findView(R.id.view_control_standby);
        peakValleyView = findView(R.id.view_peak_valley);
        okButton = findView(R.id.btn_ok);
        valleyChargeSwitch = findView(R.id.mix_pv_charge_switch);
        peakShavingCheck = findView(R.id.checkbox_peak_shaving);
        peakShavingPowerEdit = findView(R.id.et_peak_shaving_power_value);
        peakShavingView = findView(R.id.view_peak_shaving);
        sellingFirstSwitch = findView(R.id.mix_selling_first_switch);
        sellingFirstLine = findView(R.id.line_mix_selling_first);
        priceFollowsCheck = findView(R.id.checkbox_price_follows);
        peakShavingLayout = findView(R.id.layout_peak_shaving);
        priceFollowsView = findView(R.id.view_layout_priceFollows);
        priceFollowsNote = findView(R.id.tv_note_price_follows);
        priceAreaText = findView(R.id.tv_price_area);
        priceAreaView = findView(R.id.view_setting_priceArea);
        clickSettingUnitIcon = findView(R.id.click_setting_unit_icon);
        backupBatteryCheck.setEnabled(true);
        redundantCheck.setEnabled(true);
        mixedCheck.setEnabled(true);
        manualCheck.setEnabled(true);
        peakValleyCheck.setEnabled(true);
        peakShavingCheck.setEnabled(true);
        backupBatteryCheck.setOnCheckedChangeListener(onCheckedListener);
        redundantCheck.setOnCheckedChangeListener(onCheckedListener);
        mixedCheck.setOnCheckedChangeListener(onCheckedListener);
        manualCheck.setOnCheckedChangeListener(onCheckedListener);
        peakValleyCheck.setOnCheckedChangeListener(onCheckedListener);
        peakShavingCheck.setOnCheckedChangeListener(onCheckedListener);
        priceFollowsCheck.setOnCheckedChangeListener(onCheckedListener);
        redundantLeftArrow.setOnClickListener(onClickListener);
        backupLeftArrow.setOnClickListener(onClickListener);
        mixedLeftArrow.setOnClickListener(onClickListener);
        peakValleyLeftArrow.setOnClickListener(onClickListener);
        redundantRightArrow.setOnClickListener(onClickListener);
        mixedRightArrow.setOnClickListener(onClickListener);
        backupRightArrow.setOnClickListener(onClickListener);
        peakValleyRightArrow.setOnClickListener(onClickListener);
        mixedPeakTime.setOnClickListener(onClickListener);
        mixedValleyTime.setOnClickListener(onClickListener);
        manualControlStandby.setOnClickListener(onClickListener);
        peakValleyPeakTime.setOnClickListener(onClickListener);
        peakValleyValleyTime.setOnClickListener(onClickListener);
        okButton.setOnClickListener(onClickListener);
        disclaimerView = findViewById(R.id.disclaimer);
        disclaimerView.setOnClickListener(this::onDisclaimerClick);
        // Demo users get no OK button, so they can look at settings but not send them. With no
        // user, or a null demo flag, the button shows.
        FullUser user = BaseApplication.getFullUser();
        if (user != null) {
            Boolean isDemo = user.getUser().getDemo_flag();
            if (isDemo != null && isDemo) {
                okButton.setVisibility(View.GONE);
            } else {
                okButton.setVisibility(View.VISIBLE);
            }
        } else {
            okButton.setVisibility(View.VISIBLE);
        }

        valleyChargeSwitch.setOnCheckedChangeListener(this::onValleyChargeChanged);
        sellingFirstSwitch.setOnCheckedChangeListener(this::onSellingFirstChanged);

        // parseDouble throws NumberFormatException if the stored minimum is not numeric.
        minSoc = Double.parseDouble(BaseApplication.getInstance().getSocMin());

        // viewModel must exist before the loadModeData call below.
        initViewModel();
        initRefresh();
        // The launching intent is expected to carry a "data" bundle; type defaults to 1 and data
        // to an empty string.
        Bundle modeDataBundle = getIntent().getBundleExtra("data");
        int modeType = modeDataBundle.getInt("type", 1);
        String modeData = modeDataBundle.getString("data", "");
        ActionBar actionBar = findViewById(R.id.action_bar);
        // Type 0 opens the AI variant, whose disclaimer pops up until recorded as seen; any other
        // type opens the common mode list.
        if (modeType == 0) {
            findViewById(R.id.viewAI).setVisibility(View.VISIBLE);
            disclaimerView.setVisibility(View.VISIBLE);
            showDisclaimer(1);
            actionBar.setTitle(getString(R.string.ai_mode));
        } else {
            findViewById(R.id.viewCommon).setVisibility(View.VISIBLE);
            disclaimerView.setVisibility(View.GONE);
            actionBar.setTitle(getString(R.string.system_ctl_mode));
        }
        // Intent data is a JSON list of maps, fed to the view model so the page fills without
        // waiting for a device query.
        if (!modeData.isEmpty()) {
            Gson gsonHelper = new Gson();
            List<Map<String, Object>> info = gsonHelper.fromJson(modeData, new TypeToken<List<Map<String, Object>>>() {
            }.getType());
            Log.e("data", modeData);
            viewModel.loadModeData(this, info);
        }
    }

    /**
     * 初始化ViewModel
     */
    private void initViewModel() {
        viewModel = new ViewModelProvider(this).get(SystemModeByStorageViewModel.class);
        // Observing with this activity as owner delivers results only while the activity is
        // started and drops the observer on destroy.
        viewModel.getModeData().observe(this, this::onModeLoaded);
    }

    /**
     * 检查是否支持优先卖电功能
     *
     * @return true支持，false不支持
     */
    private boolean checkSellingFirstSupport() {
        FullUser user = BaseApplication.getFullUser();
        if (user != null) {
            String country = BaseApplication.getFullUser().getUser().getCountry();
            return !country.equals("44") && !country.equals("53");
        }
        return false;
    }

    /**
     * 选择电价区域回调
     */
    private void onAreaSelected(int position) {
        optionsDialog.dismiss();
        priceAreaText.setText(areaNames.get(position));
        settingsMap.put("area", areaCodes.get(position));
    }

    /**
     * 点击电价区域区域
     */
    private void onPriceAreaClick(View v) {
        // optionsDialog exists only after updatePriceAreas has received at least one area code.
        if (optionsDialog != null) {
            optionsDialog.show();
        }
    }

    /**
     * 刷新监听
     */
    private void onRefresh(RefreshLayout layout) {
        requestMode();
    }

    /**
     * 免责声明点击
     */
    private void onDisclaimerClick(View v) {
        showDisclaimer(0);
    }

    /**
     * 谷时充电开关变更
     */
    private void onValleyChargeChanged(CompoundButton compoundButton, boolean isChecked) {
        // isPressed filters out the setChecked calls from applyMode, so only a user's tap changes
        // settingsMap.
        if (!compoundButton.isPressed()) {
            return;
        }
        // Stored as "1" or "0", the same form applyMode reads back.
        settingsMap.put("valleycharge", isChecked ? "1" : "0");
    }

    /**
     * 优先卖电开关变更
     */
    private void onSellingFirstChanged(CompoundButton compoundButton, boolean isChecked) {
        // Same user-tap filter as onValleyChargeChanged.
        if (!compoundButton.isPressed()) {
            return;
        }
        settingsMap.put("sellingFirst", isChecked ? "1" : "0");
    }

    /**
     * 模式数据加载完成
     */
    private void onModeLoaded(Map<String, Object> config) {
        // Stops loading first, so an empty result still clears the indicator.
        finishRefresh();
        if (config.isEmpty()) {
            return;
        }
        // The whole pending map is replaced, discarding any edits not yet sent.
        settingsMap.clear();
        settingsMap.putAll(config);

        currentInfoList.clear();
        currentInfoList.add(config);

        // A present backupSOC must parse as a number; a missing key keeps the previous backupSoc.
        if (currentInfoList.get(0).get("backupSOC") != null) {
            backupSoc = Double.parseDouble(String.valueOf(currentInfoList.get(0).get("backupSOC")));
        }
        dispatchMode();
    }

    /**
     * 手动控制电池状态选择回调
     */
    private void onEssStatusSelected(AdapterView<?> parent, View view, int position, long id) {
        // Positions 0 discharge, 1 charge and 2 standby match the essStatus values applyMode
        // reads. The choice is sent at once, without the OK checks or confirmation.
        if (position < 3) {
            settingsMap.put("essStatus", String.valueOf(position));
            sendSetMode(false);
        }
    }

    /**
     * 点击事件
     */
    private void onClick(View v) {
        // Stands in for a time range that has never been set, so the picker page gets [] instead
        // of null.
        List<String> emptyArea = new ArrayList<>();
        switch (v.getId()) {
            case R.id.iv_backup_left:
            case R.id.iv_redundant_left:
            case R.id.iv_mixed_left:
            case R.id.iv_peak_valley_left: //backup soc
                // Steps down by 10, and updateSocValue refuses results below minSoc with a tip.
                // E.g. 30 with minSoc 30 gives 20, which is refused, so the value stays 30.
                updateSocValue(backupSoc, backupSoc - 10d, true);
                break;
            case R.id.iv_backup_right:
            case R.id.iv_redundant_right:
            case R.id.iv_mixed_right:
            case R.id.iv_peak_valley_right:
                // Steps up by 10, or jumps straight to minSoc when below it, e.g. 20 with minSoc
                // 30 becomes 30; results above 100 are refused.
                updateSocValue(backupSoc, (backupSoc < minSoc) ? minSoc : backupSoc + 10d, false);
                break;
            case R.id.manual_control_standby:
                //手动控制电池状态选择
                String[] essStatus = new String[]{getResources().getString(R.string.battery_on_discharge),
                        getResources().getString(R.string.battery_on_charge), getResources().getString(R.string.battery_on_standby)};
                // The chosen index goes to onEssStatusSelected.
                new DialogBuilder(SystemModeActivityByStorage.this, "BOTTOM").setCancelable(false)
                        .setNegativeButton(MessageParser.getString(R.string.cancel, ""), null)
                        .setItems(essStatus, this::onEssStatusSelected)
                        .build()
                        .show();
                break;
            case R.id.peak_valley_peak_time:
            case R.id.peak_valley_valley_time:
            case R.id.mixed_peak_time:
            case R.id.mixed_valley_time:
                // Both ranges go as JSON so the picker page opens with the current selection; its
                // answer arrives in onActivityResult under request code 1001.
                Bundle bundle = new Bundle();
                bundle.putString("peakTime", JsonParser.toJson(settingsMap.get("peakTime") == null ? emptyArea : settingsMap.get("peakTime")));
                bundle.putString("valleyTime", JsonParser.toJson(settingsMap.get("valleyTime") == null ? emptyArea : settingsMap.get("valleyTime")));
                openActivityForResult(PeakValleyWebActivity.class, bundle, 1001);
                break;
            case R.id.btn_ok:
                // Peak and valley ranges are joined into one list so the overlap check compares
                // them against each other.
                List<String> timeArea = new ArrayList<>();
                List<String> valleyArea = ValueUtils.parseStringList(JsonParser.toJson(settingsMap.get("valleyTime")), "");
                timeArea.addAll(ValueUtils.parseStringList(JsonParser.toJson(settingsMap.get("peakTime")), ""));
                timeArea.addAll(valleyArea);
                //模式判断
                if (Double.parseDouble(String.valueOf(settingsMap.get("mode"))) < 0) {
                    showTip(SystemModeActivityByStorage.this, R.string.ess_no_system_mode);
                } else if ((Double.parseDouble(String.valueOf(settingsMap.get("mode"))) == redundantMode ||
                        Double.parseDouble(String.valueOf(settingsMap.get("mode"))) == mixedMode) &&
                        Double.parseDouble(String.valueOf(settingsMap.get("backupSOC"))) < minSoc) {
                    showTip(SystemModeActivityByStorage.this, MessageParser.getString(R.string.ess_soc_min, "")
                            + " " + ValueUtils.formatNumber(minSoc, "30") + "%");
                } else if (Double.parseDouble(String.valueOf(settingsMap.get("mode"))) == mixedMode && PeriodChecker.hasOverlap(timeArea)) {
                    //峰谷时间重叠
                    showTip(SystemModeActivityByStorage.this, R.string.ess_peak_valley_time_overlap);
                } else if (Double.parseDouble(String.valueOf(settingsMap.get("mode"))) == peakShavingMode &&
                        (100 > ValueUtils.toDouble(String.valueOf(settingsMap.get("peakPower"))) ||
                                ValueUtils.toDouble(String.valueOf(settingsMap.get("peakPower"))) > 50000)) {
                    showTip(SystemModeActivityByStorage.this, R.string.ess_peak_shaving_power_out_range);
                } else if (Double.parseDouble(String.valueOf(settingsMap.get("mode"))) == priceFollowsMode && !isOnline) {
                    Resources resources = AppUtil.getLocalizedResources(BaseApplication.getContext());
                    NoteDialog dialog = new NoteDialog(SystemModeActivityByStorage.this, R.style.dialog_component_options);
                    dialog.setTitleText(getString(R.string.note));
                    dialog.setMessage("该功能目前仅支持登录用户");
                    dialog.setBackCancelable(false);
                    dialog.setConfirmText(resources.getString(R.string.ok));
                    dialog.hideCancelButton();
                    dialog.setCallback(new DialogCallback(this, dialog));
                    dialog.show();
                    break;
                } else {
                    //弹窗提示
                    showModeConfirm();
                    break;
                }
                //关闭进度条
                dismissLoading();
                break;
        }
    }

    /**
     * 处理复选框状态变更
     */
    private void onCheckChanged(CompoundButton compoundButton, boolean isChecked) {
        // Ignores setChecked calls from applyMode, which would otherwise re-enter here for every
        // box it updates.
        if (!compoundButton.isPressed()) {
            return;
        }
        // Ticking a box only redraws the page and changes settingsMap; nothing is sent until OK is
        // confirmed.
        if (isChecked) {
            int modeType;
            if (compoundButton.getId() == R.id.checkbox_backup_battery) {
                modeType = backupBatteryMode;
            } else if (compoundButton.getId() == R.id.checkbox_redundant_energy_control) {
                modeType = redundantMode;
            } else if (compoundButton.getId() == R.id.checkbox_mixed) {
                modeType = mixedMode;
            } else if (compoundButton.getId() == R.id.checkbox_manual_control) {
                modeType = manualMode;
            } else if (compoundButton.getId() == R.id.checkbox_peak_valley) {
                modeType = peakValleyMode;
            } else if (compoundButton.getId() == R.id.checkbox_peak_shaving) {
                modeType = peakShavingMode;
            } else if (compoundButton.getId() == R.id.checkbox_price_follows) {
                modeType = priceFollowsMode;
            } else {
                return;
            }
            applyMode(modeType);

        } else {
            //重新查询模式
            showLoading(this);
            requestMode();
        }
    }

    /**
     * 免责声明展示
     */
    private void showDisclaimer(int type) {
        // Type 0 comes from the disclaimer link and always shows the dialog read-only. Type 1
        // comes from opening the AI page and shows it only while the AIModeDisclaimer preference
        // is false. One dialog is created lazily and reused.
        if (type == 0) {
            // 直接展示
            if (aiDisclaimerDialog == null) {
                aiDisclaimerDialog = new DisclaimerDialog(this);
            }
            aiDisclaimerDialog.setReadOnly().show();
        } else if (type == 1) {
            // 未记录该标记时展示
            if (!PreferenceUtil.getBoolean("AIModeDisclaimer")) {
                if (aiDisclaimerDialog == null) {
                    aiDisclaimerDialog = new DisclaimerDialog(this);
                }
                aiDisclaimerDialog.show();
            }
        }
    }

    /**
     * 更新电价区域内容
     *
     * @param countryOrRegion 国家或者地区
     */
    private void updatePriceAreas(String countryOrRegion) {
        // Without codes, no picker is set up and the price follows views keep their current
        // visibility.
        if (areaCodes.size() != 0) {
            priceFollowsView.setVisibility(View.VISIBLE);
            priceFollowsNote.setVisibility(View.VISIBLE);
            clickSettingUnitIcon.setVisibility(View.VISIBLE);
            optionsDialog = new OptionListDialog(SystemModeActivityByStorage.this, R.style.dialog_component_options);
            areaNames.clear();
            for (String areaCode : areaCodes) {
                // E.g. region name X with code A1 gives the label X(A1).
                String areaName = countryOrRegion + "(" + areaCode + ")";
                areaNames.add(areaName);
            }
            //回显
            String text = priceAreaText.getText().toString();
            int index = areaCodes.indexOf(text);
            if (index != -1) {
                priceAreaText.setText(areaNames.get(index));
            }
            optionsDialog.setItems(areaNames);
            optionsDialog.setOnItemSelectedListener(this::onAreaSelected);
            priceAreaView.setOnClickListener(this::onPriceAreaClick);

        }
    }

    /**
     * 控制前确认
     * 点击确认后下发模式
     */
    private void showModeConfirm() {

        String subTitle = "";
        // 模式判断
        switch (currentMode) {
            case peakValleyMode:
                subTitle = getResources().getString(R.string.system_ctl_mode_on) + " " + getResources().getString(R.string.ess_peak_valley_time_mode);
                break;
            case redundantMode:
                subTitle = getResources().getString(R.string.system_ctl_mode_on) + " " + getResources().getString(R.string.redundant_energy_control_mode);
                break;
            case manualMode:
                subTitle = getResources().getString(R.string.system_ctl_mode_on) + " " + getResources().getString(R.string.manual_control_mode);
                break;
            case mixedMode:
                subTitle = getResources().getString(R.string.system_ctl_mode_on) + " " + getResources().getString(R.string.mixed_mode);
                break;
            case backupBatteryMode:
                subTitle = getResources().getString(R.string.system_ctl_mode_on) + " " + getResources().getString(R.string.backup_battery_mode);
                break;
            case peakShavingMode:
                subTitle = getResources().getString(R.string.system_ctl_mode_on) + " " + getResources().getString(R.string.ess_peak_shaving_mode);
                break;
            case priceFollowsMode:
                subTitle = getResources().getString(R.string.system_ctl_mode_on) + " " + getResources().getString(R.string.intelligence);
                break;
        }

        // Confirming sends settingsMap with sendSetMode(true); cancelling sends nothing.
        new DialogBuilder(SystemModeActivityByStorage.this)
                .setTitle(R.string.system_ctl_mode)
                .setMessage(subTitle)
                .setMessageSize(18)
                .setTitleColor(R.color.dataText_ecu, false)
                .setMessageColor(R.color.dataText_ecu, false)
                .setCancelable(false)
                .setNegativeButton(MessageParser.getString(R.string.cancel, ""), null)
                .setPositiveButton(MessageParser.getString(R.string.ok, ""), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendSetMode(true);
                    }
                })
                .build()
                .show();
    }

    /**
     * 电量调节
     *
     * @param realTime 实时的SOC
     * @param newValue 计算后的新值
     * @param isLeft   是否左移动
     */
    private void updateSocValue(double realTime, double newValue, boolean isLeft) {
        // Out-of-range targets keep realTime: above 100, or below minSoc, where a tip appears only
        // for a left press.
        if (newValue > 100) {
            backupSoc = realTime;
        } else if (newValue < minSoc) {
            if (isLeft) {
                showTip(SystemModeActivityByStorage.this, MessageParser.getString(R.string.ess_soc_min, "") + " " + ValueUtils.formatNumber(minSoc, "30") + "%");
            }
            backupSoc = realTime;
        } else {
            backupSoc = newValue;
        }
        // Final clamp: negatives become 0, and 100 or more becomes 90, so a loaded 100 is shown
        // and stored as 90.
        if (backupSoc < 0) {
            backupSoc = 0;
        }
        if (backupSoc >= 100) {
            backupSoc = 90;
        }
        // The formatted value goes to settingsMap and to all four SOC labels, so every panel
        // agrees.
        settingsMap.put("backupSOC", ValueUtils.formatDecimal(backupSoc));
        backupValueText.setText(ValueUtils.formatDecimal(backupSoc));
        backupValueText.append("%");
        redundantValueText.setText(ValueUtils.formatDecimal(backupSoc));
        redundantValueText.append("%");
        mixedValueText.setText(ValueUtils.formatDecimal(backupSoc));
        mixedValueText.append("%");
        peakValleyValueText.setText(ValueUtils.formatDecimal(backupSoc));
        peakValleyValueText.append("%");
    }

    /**
     * 应用控制模式
     *
     * @param modeType 控制模式
     */
    private void applyMode(int modeType) {
        // currentMode is set before anything can throw, so showModeConfirm always sees the new
        // mode.
        currentMode = modeType;
        String peakTime = "", valleyTime = "", statusText = "", peakPowerValue = "";
        double socNumber = 0;
        // An empty currentInfoList or a non-numeric backupSOC throws here. The catch falls back to
        // blank texts and SOC 0, while peakPowerValue keeps whatever was read before the failure.
        try {
            peakPowerValue = ValueUtils.formatNumber(currentInfoList.get(0).get("peakPower"), "5000");
            socNumber = Double.parseDouble(String.valueOf(currentInfoList.get(0).get("backupSOC")));
            peakTime = String.valueOf(currentInfoList.get(0).get("peak"));
            valleyTime = String.valueOf(currentInfoList.get(0).get("valley"));

            // essStatus "0" means discharge, "1" charge, and anything else, including a missing
            // value, standby.
            if ("0".equals(String.valueOf(currentInfoList.get(0).get("essStatus")))) {
                statusText = getString(R.string.battery_on_discharge);
            } else if ("1".equals(String.valueOf(currentInfoList.get(0).get("essStatus")))) {
                statusText = getString(R.string.battery_on_charge);
            } else {
                statusText = getString(R.string.battery_on_standby);
            }

            // These setChecked calls are filtered by isPressed in the switch listeners, so they do
            // not touch settingsMap.
            if ("1".equals(String.valueOf(currentInfoList.get(0).get("valleycharge")))) {
                valleyChargeSwitch.setChecked(true);
            } else {
                valleyChargeSwitch.setChecked(false);
            }
            // sellingFirst "1" or "0" is copied into settingsMap; any other value turns the switch
            // off and leaves settingsMap as loaded.
            if ("1".equals(String.valueOf(currentInfoList.get(0).get("sellingFirst")))) {
                sellingFirstSwitch.setChecked(true);
                settingsMap.put("sellingFirst", "1");
            } else {
                sellingFirstSwitch.setChecked(false);
                if ("0".equals(String.valueOf(currentInfoList.get(0).get("sellingFirst")))) {
                    settingsMap.put("sellingFirst", "0");
                }
            }

            // A known code shows its full label; an unknown code, or any code before the areas
            // have loaded, shows as it is.
            String area = String.valueOf(currentInfoList.get(0).get("area"));
            if (!area.isEmpty()) {
                if (!areaCodes.isEmpty()) {
                    int index = areaCodes.indexOf(area);
                    if (index != -1) {
                        priceAreaText.setText(areaNames.get(index));
                    } else {
                        priceAreaText.setText(area);  // 处理找不到的情况
                    }
                } else {
                    priceAreaText.setText(area);
                }
            } else {
                priceAreaText.setText("");
            }
        } catch (Exception e) {
            peakTime = "";
            statusText = "";
            valleyTime = "";
            socNumber = 0;
        }

        // Stored as a string, the form that btn_ok parses.
        settingsMap.put("mode", String.valueOf(modeType));
        // Every mode panel is hidden first, then the switch below shows only the chosen one.
        backupBatteryLayout.setVisibility(View.GONE);
        backupBatteryView.setVisibility(View.GONE);
        redundantLayout.setVisibility(View.GONE);
        redundantView.setVisibility(View.GONE);
        mixedLayout.setVisibility(View.GONE);
        mixedView.setVisibility(View.GONE);
        peakValleyLayout.setVisibility(View.GONE);
        peakValleyView.setVisibility(View.GONE);
        manualControlStandby.setVisibility(View.GONE);
        manualView.setVisibility(View.GONE);
        peakShavingLayout.setVisibility(View.GONE);
        peakShavingView.setVisibility(View.GONE);
        sellingFirstLine.setVisibility(View.GONE);
        sellingFirstSwitch.setVisibility(View.GONE);
        mixedPeakTime.setVisibility(View.GONE);
        priceAreaView.setVisibility(View.GONE);
        // Passing the loaded SOC as both values means only the 0 and 90 clamps can change it.
        updateSocValue(socNumber, socNumber, false);
        // Each case ticks exactly one box; backup battery mode shows no extra panel.
        switch (modeType) {
            case peakValleyMode:
                backupBatteryCheck.setChecked(false);
                redundantCheck.setChecked(false);
                mixedCheck.setChecked(false);
                manualCheck.setChecked(false);
                peakValleyCheck.setChecked(true);
                peakShavingCheck.setChecked(false);
                priceFollowsCheck.setChecked(false);
                peakValleyLayout.setVisibility(View.VISIBLE);
                peakValleyView.setVisibility(View.VISIBLE);
                peakValleyPeakTime.setUnitValue(peakTime);
                peakValleyValleyTime.setUnitValue(valleyTime);
                break;
            case redundantMode:
                backupBatteryCheck.setChecked(false);
                redundantCheck.setChecked(true);
                mixedCheck.setChecked(false);
                manualCheck.setChecked(false);
                peakValleyCheck.setChecked(false);
                peakShavingCheck.setChecked(false);
                priceFollowsCheck.setChecked(false);
                redundantLayout.setVisibility(View.VISIBLE);
                redundantView.setVisibility(View.VISIBLE);
                break;
            case manualMode:
                backupBatteryCheck.setChecked(false);
                redundantCheck.setChecked(false);
                mixedCheck.setChecked(false);
                manualCheck.setChecked(true);
                peakValleyCheck.setChecked(false);
                peakShavingCheck.setChecked(false);
                priceFollowsCheck.setChecked(false);
                manualControlStandby.setVisibility(View.VISIBLE);
                manualView.setVisibility(View.VISIBLE);
                manualControlStandby.setName(statusText);
                break;
            case mixedMode:
                backupBatteryCheck.setChecked(false);
                redundantCheck.setChecked(false);
                mixedCheck.setChecked(true);
                manualCheck.setChecked(false);
                peakValleyCheck.setChecked(false);
                peakShavingCheck.setChecked(false);
                priceFollowsCheck.setChecked(false);
                mixedLayout.setVisibility(View.VISIBLE);
                mixedView.setVisibility(View.VISIBLE);
                // Only mixed mode shows mixedPeakTime.
                mixedPeakTime.setVisibility(View.VISIBLE);

                // Selling first shows only when the device supports it and
                // checkSellingFirstSupport passes for the user's country.
                if (BaseApplication.getInstance().getSupportFunction(FunctionType.SellingFirst) && checkSellingFirstSupport()) {
                    sellingFirstLine.setVisibility(View.VISIBLE);
                    sellingFirstSwitch.setVisibility(View.VISIBLE);
                }
                break;
            case backupBatteryMode:
                backupBatteryCheck.setChecked(true);
                redundantCheck.setChecked(false);
                mixedCheck.setChecked(false);
                manualCheck.setChecked(false);
                peakValleyCheck.setChecked(false);
                peakShavingCheck.setChecked(false);
                priceFollowsCheck.setChecked(false);
                break;
            case peakShavingMode:
                backupBatteryCheck.setChecked(false);
                redundantCheck.setChecked(false);
                mixedCheck.setChecked(false);
                manualCheck.setChecked(false);
                peakValleyCheck.setChecked(false);
                priceFollowsCheck.setChecked(false);
                peakShavingCheck.setChecked(true);
                peakShavingLayout.setVisibility(View.VISIBLE);
                peakShavingView.setVisibility(View.VISIBLE);
                if (peakPowerWatcher == null) {
                    peakPowerWatcher = new PeakPowerWatcher();
                }
                // Detaching the watcher while filling the field keeps the loaded value from being
                // validated or written back; one watcher instance is reused across calls.
                peakShavingPowerEdit.removeTextChangedListener(peakPowerWatcher);
                peakShavingPowerEdit.setText(peakPowerValue);
                peakShavingPowerEdit.addTextChangedListener(peakPowerWatcher);
                break;
            case priceFollowsMode:
                backupBatteryCheck.setChecked(false);
                redundantCheck.setChecked(false);
                mixedCheck.setChecked(false);
                manualCheck.setChecked(false);
                peakValleyCheck.setChecked(false);
                peakShavingCheck.setChecked(false);
                peakShavingCheck.setChecked(false);
                priceFollowsCheck.setChecked(true);
                priceFollowsView.setVisibility(View.VISIBLE);
                priceFollowsNote.setVisibility(View.VISIBLE);
                priceAreaView.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * 请求模式信息
     */
    private void requestMode() {
        // requestParams is shared with the receiver, so it is emptied and rebuilt for this query.
        requestParams.clear();

        if ("online".equalsIgnoreCase(BaseApplication.getInstance().getOnlineFlag())) {
            // The 10 s timeout is started only when online.
            startTimeout(10 * 1000);
        }
        requestId = String.valueOf(UUID.randomUUID()).replace("-", "");
        requestParams.putAll(CommonParams.getBaseParams());
        requestParams.put("ecuid", BaseApplication.getInstance().getCurrentDeviceId());
        requestParams.put("sendtime", DateUtils.getCurrentTime("yyyyMMddHHmmss"));
        requestParams.put("messageid", requestId);
        requestParams.put("messagetype", "get");
        requestParams.put("datatype", "sysmode");
        requestParams.put("identifier", CommandIdentifier.getIdentifier(ApsProtocol.ApsCommand.GetSystemMode));

        // The blocking client call runs off the main thread. The message is obtained when the
        // Runnable is built and is sent with what 0 once the call returns.
        new Thread(new Runnable() {
            Message msg = handler.obtainMessage();

            @Override
            public void run() {
                CommunicationClient client = new CommunicationClient();
                queryResponse = client.getSystemMode(requestParams);
                msg.what = 0;
                handler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * 模式下发
     */
    private void sendSetMode(boolean isModePage) {

        // Starts loading, which the handler or the receiver clears later.
        showLoading(this);
        retryCount = 5;
        requestParams.clear();

        if ("online".equalsIgnoreCase(BaseApplication.getInstance().getOnlineFlag())) {
            startTimeout(10 * 1000);
        }
        setRequestId = String.valueOf(UUID.randomUUID()).replace("-", "");
        requestParams.putAll(CommonParams.getBaseParams());
        requestParams.put("ecuid", BaseApplication.getInstance().getCurrentDeviceId());
        requestParams.put("sendtime", DateUtils.getCurrentTime("yyyyMMddHHmmss"));
        requestParams.put("messageid", setRequestId);
        requestParams.put("messagetype", "set");
        requestParams.put("datatype", "sysmode");
        requestParams.put("identifier", CommandIdentifier.getIdentifier(ApsProtocol.ApsCommand.SetSystemMode));

        new Thread(new Runnable() {
            Message msg = handler.obtainMessage();

            @Override
            public void run() {
                CommunicationClient client = new CommunicationClient();
                // settingsMap is read on the worker thread as the payload of the set request.
                setResponse = client.setSystemMode(requestParams, settingsMap);
                //通过what初始化Message
                msg.what = 1;
                handler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * 根据接口返回的模式信息分发，显示对应的设置页面
     */
    private void dispatchMode() {
        // Mode values "0" to "6" map to the mode constants; any other value leaves the page as it
        // was.
        switch (String.valueOf(currentInfoList.get(0).get("mode"))) {
            case "0":
                applyMode(peakValleyMode);
                break;
            case "1":
                applyMode(redundantMode);
                break;
            case "2":
                applyMode(manualMode);
                break;
            case "3":
                applyMode(mixedMode);
                break;
            case "4":
                applyMode(backupBatteryMode);
                break;
            case "5":
                applyMode(peakShavingMode);
                break;
            case "6":
                applyMode(priceFollowsMode);
                break;
        }
    }

    /**
     * 初始化刷新布局
     */
    private void initRefresh() {
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        // Pulling down queries the device again; loading more is switched off.
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(this::onRefresh);
    }

    /**
     * 获取电价地区
     */
    private void loadPriceArea() {
        Map<String, Object> params = new HashMap<>();
        params.put("userId", BaseApplication.getFullUser().getUser().getId());
        NetworkManager requester = NetworkManager.getInstance();
        requester.request(this, ApiConstants.GET_PRICE_AREA, params, new ResponseCallback<BaseData<PriceAreaPo>>() {
            @Override
            public Type getType() {
                return new TypeToken<BaseData<PriceAreaPo>>() {
                }.getType();
            }

            @Override
            @SuppressLint("SetTextI18n")
            public void onSuccess(BaseData<PriceAreaPo> data) {
                // Only code 1 counts as success. The list is swapped in on the UI thread because
                // updatePriceAreas touches views.
                if (data.getCode() == 1) {
                    runOnUiThread(() -> {
                        try {
                            areaCodes.clear();
                            // The field now refers to the response's own list.
                            areaCodes = data.getData().getArea();
                            String region = data.getData().getCountry();
                            region = CountryUtil.getCountryName(SystemModeActivityByStorage.this, region);
                            updatePriceAreas(region);
                        } catch (Exception e) {
                            areaCodes.clear();
                            updatePriceAreas("");
                        }
                    });
                }
            }

            @Override
            public void onFailure(String msg, int code) {
                // A failed area request also stops the refresh animation.
                finishRefresh();
            }

            @Override
            public void onError(String msg, int code) {

            }

            @Override
            public void onMessage(String msg) {

            }
        });
    }

    @Override
    public void finishRefresh() {
        dismissLoading();
        // Stops the pull animation only when one is running, so this also suits requests that were
        // not started by a pull.
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 1001) {
                // A null list from the picker becomes an empty one, so settingsMap holds a list
                // for both keys.
                List<String> valley = ValueUtils.parseStringList(data.getStringExtra("valleyTime"), "");
                List<String> peak = ValueUtils.parseStringList(data.getStringExtra("peakTime"), "");
                if (valley == null) {
                    valley = new ArrayList<>();
                }
                if (peak == null) {
                    peak = new ArrayList<>();
                }
                // Only settingsMap changes; no label is redrawn here.
                settingsMap.put("valleyTime", valley);
                settingsMap.put("peakTime", peak);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_system_mode_by_storage);
        // Computed once per creation; the OK handler reads it for price follows mode.
        isOnline = "online".equalsIgnoreCase(BaseApplication.getInstance().getOnlineFlag());
        bindViews();
        // Price areas load only when online and the electricity price feature is supported.
        if (isOnline && BaseApplication.getInstance().getSupportFunction(FunctionType.ElectricityPrice)) {
            loadPriceArea();
        }
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume, so each resume gets a fresh receiver and no
        // broadcast arrives while paused.
        unregisterReceiver(mqttReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mqttReceiver = new MqttStatusReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("mqtt_service");
        // On API 26 and later the flags overload registers the receiver as not exported to other
        // apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(mqttReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mqttReceiver, intentFilter);
        }

        // Peak shaving options are shown or hidden on each resume according to the device's
        // feature support.
        if (BaseApplication.getInstance().getSupportFunction(FunctionType.PeakShavingModeInStorage)) {
            findView(R.id.layout_peak_shaving_total).setVisibility(View.VISIBLE);
            findView(R.id.tv_peak_shaving_hint).setVisibility(View.VISIBLE);
        } else {
            findView(R.id.layout_peak_shaving_total).setVisibility(View.GONE);
            findView(R.id.tv_peak_shaving_hint).setVisibility(View.GONE);
        }
    }

    /**
     * MQTT状态监听器
     * 接收MQTT发送的请求响应消息，设置响应结果
     */
    public class MqttStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each "mqtt_service" broadcast carries JSON under "message", parsed against the
            // current requestParams.
            Bundle bundle = intent.getExtras();
            String jsonString = bundle.getString("message");
            MessageParser.parseMessage(requestParams, jsonString, true, SystemModeActivityByStorage.this, new MessageCallback() {
                @Override
                public void onCode(Object code) {
                    // A code other than 200, or one that is not numeric and so becomes -1, ends
                    // loading.
                    if (200 != ValueUtils.toDoubleOrDefault(code, -1)) {
                        finishRefresh();
                    }
                }

                @Override
                public void onData(Object info) {
                    if (info != null) {
                        // Data means a query reply: the timeout and loading stop, and the data
                        // goes to the view model so onModeLoaded redraws the page.
                        cancelTimeout();
                        finishRefresh();
                        viewModel.loadModeData(SystemModeActivityByStorage.this, ValueUtils.parseMapList(String.valueOf(info)));
                    }
                }

                @Override
                public void onResult(Object result) {
                    if (result != null) {
                        finishRefresh();
                        // A result of 200 confirms a set, showing a toast, restarting loading and
                        // querying again; any other non-null result only ends loading.
                        if (200 == ValueUtils.toDoubleOrDefault(result, -1)) {
                            showToast(R.string.setting_success);
                            showLoading(SystemModeActivityByStorage.this);
                            requestMode();
                        }
                    }
                }
            });
        }
    }
}
