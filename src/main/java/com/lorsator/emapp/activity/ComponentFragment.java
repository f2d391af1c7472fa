/*
 * Shows per-component power and energy of the signed-in user's ECUs on a ComponentView, with a
 * seek bar and a play button that step through time slots. Loading runs as a chain of callbacks:
 * panels, then ECUs, then view outlines, then the layout for the selected outline, and then the
 * power data for the current mode. Each step starts the next from its success callback. The power
 * replies fill the power maps of the shared details list and the timeSlots array. The seek bar
 * position, playIndex and the key passed to componentView then select one slot from those. UI work
 * that follows a reply goes through MessageHandler, which also drives playback by re-sending
 * message 0 once a second while playing is true.
 */
package com.lorsator.emapp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.po.BaseData;
import com.lorsator.emapp.po.ComponentDetail;
import com.lorsator.emapp.po.ComponentSummary;
import com.lorsator.emapp.po.ECUInfo;
import com.lorsator.emapp.po.Panel;
import com.lorsator.emapp.po.Skin;
import com.lorsator.emapp.po.ViewOutline;
import com.lorsator.emapp.po.ViewShell;
import com.lorsator.emapp.view.ComponentView;
import com.lorsator.emapp.view.ScaleView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import messaging.SafeHandler;
import cn.apsystems.ema.R;
import dialog.ComponentOptionsDialog;
import dialog.OptionListDialog;
import network.NetworkManager;
import network.ResponseCallback;
import http.ResultCode;

import listener.ClickListener;

import util.ApiConstants;
import util.ComponentUtil;

import common.AppUtil;
import common.PreferenceUtil;

import com.google.gson.reflect.TypeToken;

import picker.DatePickerBuilder;
import pickerlistener.OnPickerLayoutListener;
import pickerlistener.OnTimeSelectListener;
import pickerview.TimePickerView;

import resources.ColorUtil;

/**
 * Implements the seek bar listener so that dragging, playback and programmatic seeks all reach
 * updateProgress through onProgressChanged.
 */
public class ComponentFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {
    // display modes
    private static final int TIME_DAY = 0;
    /**
     * Range mode covers 30 days ending at selectedDate (see loadRangeData); the value is also
     * passed as-is to componentView.setMode.
     */
    private static final int TIME_RANGE = 1;
    /**
     * Now mode has no time slots: refreshData sends message 4, which loads one current value per
     * inverter under the key now and disables the date and play controls.
     */
    private static final int TIME_NOW = 2;

    // view outline types
    private static final int VT_VIEW = 0;
    /**
     * getViewType picks both the layout request and the ids sent: VT_VIEW sends type 2 with
     * getViewInfoId, VT_INVERTER sends the outline's own type with getInfoId.
     */
    private static final int VT_INVERTER = 1;

    /**
     * Runs UI work keyed by msg.what: 0 is one playback step, 1 jumps to the last slot after a
     * load, 3 writes the no-data header, 4 starts a now-mode load, and 7 writes the now-mode
     * header. The fragment is held only weakly so a delayed tick does not keep it alive.
     */
    static class MessageHandler extends SafeHandler {
        private final WeakReference<ComponentFragment> fragmentRef;

        MessageHandler(ComponentFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        /**
         * Messages and posts that come after the fragment has left its activity (a network reply
         * or a playback tick after onDestroy) are dropped: the code they run needs the activity.
         */
        @Override
        public void dispatchMessage(Message msg) {
            if (fragmentRef.get() != null && fragmentRef.get().isAdded()) {
                super.dispatchMessage(msg);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Playback step: when paused it only resets the icon; otherwise it advances
                // playIndex and re-sends itself after a delay, so message 0 acts as a timer that
                // stops once playing is false or the last slot is reached.
                case 0:
                    if(!fragmentRef.get().playing){
                        fragmentRef.get().playButton.setImageResource(R.mipmap.play);
                    }else {
                        // No slots or a single slot leave nothing to step through; returning here
                        // queues no next tick, so the chain ends.
                        if(fragmentRef.get().timeSlots == null || fragmentRef.get().timeSlots.length == 1){
                            return;
                        }
                        fragmentRef.get().playIndex++;
                        // Reaching the last index ends playback on it. Example: with 5 slots and
                        // playIndex 3, the increment gives 4, which equals length - 1, so playing
                        // turns false and no further tick is queued.
                        if(fragmentRef.get().playIndex == fragmentRef.get().timeSlots.length - 1){
                            fragmentRef.get().playing = false;
                            fragmentRef.get().playButton.setImageResource(R.mipmap.play);
                            fragmentRef.get().updateProgress(fragmentRef.get().playIndex);
                        }else {
                            // An index past the end wraps to 0, so pressing play while parked on
                            // the last slot starts over: playIndex 4 of 5 becomes 5 after the
                            // increment and then 0.
                            if(fragmentRef.get().playIndex > fragmentRef.get().timeSlots.length - 1){
                                fragmentRef.get().playIndex = 0;
                            }
                            fragmentRef.get().playButton.setImageResource(R.mipmap.pause);
                            fragmentRef.get().updateProgress(fragmentRef.get().playIndex);
                            // The 1000 ms delay sets the playback rate at one slot per second.
                            fragmentRef.get().handler.sendEmptyMessageDelayed(0, 1000);
                        }
                    }
                    break;
                // Sent after a day or range load: shows the newest slot, and updateProgress moves
                // the seek bar there too.
                case 1:
                    if(fragmentRef.get().timeSlots != null){
                        fragmentRef.get().updateProgress(fragmentRef.get().timeSlots.length - 1);
                    }
                    break;
                // Header for a day or range with no data; it reads selectedEcu, which applyEcu has
                // set before any load can run.
                case 3:
                    fragmentRef.get().totalText.setText(fragmentRef.get().selectedEcu.getShowEcuId() + "   " + fragmentRef.get().selectedDate + "   "
                            + fragmentRef.get().getResources().getString(R.string.err_no_data));
                    break;
                // Now-mode entry point: loads current power and locks the date and play controls,
                // which only make sense for time slots.
                case 4:
                    fragmentRef.get().loadCurrentPower();
                    fragmentRef.get().disableControls();
                    break;
                // Sent after loadCurrentPower succeeds; updateHeader sets the key now, matching
                // the entry that load writes into each detail's power map.
                case 7:
                    fragmentRef.get().updateHeader();
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * Pauses playback when the device starts dreaming, and resumes it on unlock only if it was
     * playing when the dream began.
     */
    static class ScreenStateReceiver extends BroadcastReceiver {
        private final ComponentFragment owner;
        /**
         * Holds whether playback was on at the dream start; it is cleared once used, so a later
         * unlock with no new dream does not restart playback.
         */
        private boolean wasDreaming;
        /**
         * Keeps a strong reference to the fragment; onDestroy unregisters the receiver from the
         * activity.
         */
        public ScreenStateReceiver(ComponentFragment owner) {
            this.owner = owner;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_DREAMING_STARTED.equals(action)) {
                // Clearing playing is enough to stop playback: the next message 0 sees it and does
                // not reschedule.
                this.wasDreaming = owner.playing;
                owner.playing = false;
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                if (wasDreaming) {
                    wasDreaming = false;
                    // startPlaying sends message 0 at once, which continues from the current
                    // playIndex.
                    owner.startPlaying();
                }
            }
        }

    }

    private ComponentView componentView;
    private ScaleView scaleView;
    private SeekBar seekBar;
    private ImageView optionsButton;
    private ImageView calendarButton;
    private ImageView playButton;
    private TextView totalText;
    private TextView totalTitle;
    private boolean playing = false;
    private TimePickerView timePicker;
    /**
     * Slot keys for the current day or range, split from the reply's comma-separated time list;
     * updateProgress parses each one as epoch milliseconds. Null means no slots are loaded, and
     * the seek bar max is then 0.
     */
    private String[] timeSlots;
    /**
     * Position in ecuViewIds of the view last applied by selectView; the options dialog reopens on
     * it.
     */
    private int viewIndex;
    /**
     * One of TIME_DAY, TIME_RANGE or TIME_NOW; it is assigned only when the options dialog is
     * confirmed.
     */
    private int mode;
    /**
     * Slot on screen; updateProgress keeps it equal to the seek bar position, and playback
     * advances from it.
     */
    private int playIndex;
    private ScreenStateReceiver screenReceiver;
    private MessageHandler handler = new MessageHandler(this);

    /**
     * optionsDialog collects the choices; the three list dialogs edit the pending indexes below,
     * which take effect only on OK.
     */
    private ComponentOptionsDialog optionsDialog;
    private OptionListDialog modeDialog;
    private OptionListDialog ecuDialog;
    private OptionListDialog stringDialog;

    /**
     * Pending mode in the options dialog; copied into mode on OK.
     */
    private int methodIndex;
    /**
     * Index into ecus of the ECU applied by applyEcu.
     */
    private int ecuIndex;

    /**
     * Pending ECU in the options dialog; applyEcuFilter already narrows ecuViewIds to it before
     * OK, while selectedEcu stays unchanged until then.
     */
    private int ecuFilterIndex;
    /**
     * Pending position in ecuViewIds; selectView applies it on OK.
     */
    private int stringIndex;

    private List<String> modeNames = new ArrayList<>();
    /**
     * Keys of viewOutlines whose ECU id equals the filter ECU's id, in viewOutlines iteration
     * order; list positions in stringDialog index this list.
     */
    private List<String> ecuViewIds = new ArrayList<>();
    /**
     * ecuNames holds one label per entry of ecus in the same order, so a position picked in
     * ecuDialog selects the same ECU in both lists.
     */
    private List<String> ecuNames = new ArrayList<>();
    private List<ECUInfo> ecus = new ArrayList<>();

    /**
     * Null when the chosen ECU has no views; refreshData and refreshView check for this before
     * using it.
     */
    private ViewOutline selectedView;
    private ECUInfo selectedEcu;

    /**
     * Selected day as yyyy-MM-dd text; the request parameters drop the dashes.
     */
    private String selectedDate;

    /**
     * dayFormat and timeFormat are switched to the selected ECU's zone in applyEcuTimezone.
     * dateFormat uses the zone from getTimeZone(null). slotDayFormat and clockFormat are fixed to
     * GMT+08:00 in setupViews.
     */
    private SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat slotDayFormat = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat clockFormat = new SimpleDateFormat("HH:mm");
    private DecimalFormat powerFormat = new DecimalFormat("0.00");

    /**
     * Panel info by id, linked into each ComponentDetail whose panelinfo id matches; a successful
     * panel load replaces the whole map.
     */
    private HashMap<String, Panel> panels = new HashMap<>();
    /**
     * Null until the first outline load; applyEcuFilter returns early until then.
     */
    private Map<String, ViewOutline> viewOutlines;
    /**
     * Total value per slot, in timeSlots order; rebuilt on each day or range load.
     */
    private LinkedHashMap<String, String> energyMap;
    /**
     * Layout entries from the last layout reply; the power loads write into each entry's power
     * map, keyed by slot or by now.
     */
    private List<ComponentDetail> details;

    private String skin = Skin.White.toString();

    /**
     * Makes the first applyEcuTimezone open on today in the ECU's zone; later calls keep
     * selectedDate.
     */
    private boolean firstLoad = true;

    /**
     * Set to the current time after a successful data load, and to 0 by every failure or error
     * callback.
     */
    private long lastRequestTime = System.currentTimeMillis();

    /**
     * Shared by loadViewChart and loadInverterChart: turns the layout reply into details, links
     * panels, hands the details to componentView and then starts the data load for the current
     * mode.
     */
    private ResponseCallback<BaseData<ViewShell>> viewShellCallback = new ResponseCallback<BaseData<ViewShell>>() {
        @Override
        public void onSuccess(BaseData<ViewShell> data) {
            if (ResultCode.isSuccess(data.getCode())) {
                // parseDetails builds the list, and appendModules adds entries to that same list
                // before panels are linked, so appended modules get panel info too.
                details = ComponentUtil.parseDetails(data.getData().getDetail());
                ComponentUtil.appendModules(details, data.getData().getAppendModule());
                for (ComponentDetail detail : details) {
                    // Linear scan over the panel ids in which the first equal id wins; a detail
                    // whose panelinfo id matches none keeps no panel info.
                    for (String panelId : panels.keySet()) {
                        if (panelId.equals(detail.getPanelinfoId())) {
                            detail.setPanelInfo(panels.get(panelId));
                            break;
                        }
                    }
                    if (detail.getPanelInfo() == null) {
                        detail.setPanelInfo(null);
                    }
                }
                // componentView gets the details before refreshData, whose loads later write power
                // values into these same objects.
                componentView.setChildViews(details);
                refreshData();
            } else {
                // A no-data code sends 201 and any other code sends 300; onError forwards the
                // callback's own code as the message what.
                if (ResultCode.isNoData(data.getCode())) {
                    handler.sendEmptyMessage(201);
                } else {
                    handler.sendEmptyMessage(300);
                }
            }
        }

        @Override
        public void onFailure(String msg, int code) {
            lastRequestTime = 0;
            handler.sendEmptyMessage(201);
        }

        @Override
        public void onError(String msg, int code) {
            lastRequestTime = 0;
            handler.sendEmptyMessage(code);
        }

        @Override
        public void onMessage(String msg) {

        }

        @Override
        public Type getType() {
            return new TypeToken<BaseData<ViewShell>>() {
            }.getType();
        }
    };

    /**
     * Inverter layout request; column is fixed at 10, and the reply goes through viewShellCallback
     * just like a view layout.
     */
    private void loadInverterChart() {
        HashMap<String, String> params = new HashMap<>();
        params.put("systemId", selectedView.getSystemId());
        params.put("infoId", selectedView.getInfoId());
        params.put("type", selectedView.getType() + "");
        params.put("column", "10");
        NetworkManager.getInstance().request(getActivity(), ApiConstants.INVERTER_VIEW, params, viewShellCallback);
    }

    /**
     * Loads 30 daily values per inverter plus a total per day, then shows the last day.
     */
    private void loadRangeData() {
        HashMap<String, String> params = new HashMap<>();
        params.put("systemId", selectedView.getSystemId());
        switch (selectedView.getViewType()) {
            case VT_VIEW:
                params.put("type", "2");
                params.put("infoId", selectedView.getViewInfoId() + "");
                break;
            case VT_INVERTER:
                params.put("type", selectedView.getType() + "");
                params.put("infoId", selectedView.getInfoId() + "");
                break;
            default:
        }
        try {
            // Start is 29 days before selectedDate, so the range including the end day spans 30
            // days; for example, the 30th of a 31-day month gives the 1st. If parsing fails, start
            // is left out and the request still goes.
            params.put("start", dayFormat.format(new Date(dayFormat.parse(selectedDate).getTime() - 29L * 86400 * 1000)).replaceAll("-", ""));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        params.put("end", selectedDate.replaceAll("-", ""));
        NetworkManager.getInstance().request(getActivity(), ApiConstants.COMPONENT_RANGE_ENERGY, params, new ResponseCallback<BaseData<ComponentSummary>>() {
            @Override
            public void onSuccess(BaseData<ComponentSummary> data) {
                if (ResultCode.isSuccess(data.getCode())) {
                    // The reply gives the slots as comma-separated text. Detail is split on & into
                    // one entry per inverter, and each entry's values per slot are the
                    // comma-separated part after its first slash.
                    timeSlots = data.getData().getTime().split(",");
                    for (String inverter: data.getData().getDetail().split("&")) {
                        for (ComponentDetail detail: details) {
                            // An entry matches a detail when it contains the detail's inverter id
                            // as a substring; every matching detail gets its map rebuilt, because
                            // this loop does not stop at the first match.
                            if (inverter.contains(detail.getInverterInfoId())) {
                                detail.getPowerInfo().clear();
                                String[] dayPower = inverter.split("/")[1].split(",");
                                for (int i = 0; i < timeSlots.length; i ++) {
                                    String time = timeSlots[i];
                                    // The two strings from formatWithUnit are joined into one
                                    // label for the slot; dayPower needs at least as many values
                                    // as timeSlots.
                                    List<String> timePowers = AppUtil.formatWithUnit(dayPower[i], 1);
                                    detail.getPowerInfo().put(time, timePowers.get(0) + timePowers.get(1));
                                }
                            }
                        }
                    }
                    // A fresh map per load, so a previous range's totals never mix in; energys is
                    // indexed by slot and must be at least as long as timeSlots.
                    energyMap = new LinkedHashMap<>();
                    String[] energys = data.getData().getEnergy().split(",");
                    for (int i = 0; i < timeSlots.length; i ++) {
                        energyMap.put(timeSlots[i], energys[i]);
                    }
                    // Seek bar positions 0 to length - 1 map directly onto timeSlots; message 1
                    // then shows the last one.
                    seekBar.setMax(timeSlots.length - 1);
                    handler.sendEmptyMessage(1);
                    lastRequestTime = System.currentTimeMillis();
                } else {
                    if (ResultCode.isNoData(data.getCode())) {
                        handler.sendEmptyMessage(3);
                    } else {
                        handler.sendEmptyMessage(300);
                    }
                }
            }

            @Override
            public void onFailure(String msg, int code) {
                lastRequestTime = 0;
                handler.sendEmptyMessage(3);
            }

            @Override
            public void onError(String msg, int code) {
                lastRequestTime = 0;
                handler.sendEmptyMessage(code);
            }

            @Override
            public void onMessage(String msg) {

            }

            @Override
            public Type getType() {
                return new TypeToken<BaseData<ComponentSummary>>(){}.getType();
            }
        });
    }

    /**
     * Same request shape as the range load, but for the single day in selectedDate; totals come
     * from getPower instead of getEnergy, and formatWithUnit gets 3 instead of 1.
     */
    private void loadDaySummary() {
        HashMap<String, String> params = new HashMap<>();
        params.put("systemId", selectedView.getSystemId());
        switch (selectedView.getViewType()) {
            case VT_VIEW:
                params.put("type", "2");
                params.put("infoId", selectedView.getViewInfoId() + "");
                break;
            case VT_INVERTER:
                params.put("type", selectedView.getType() + "");
                params.put("infoId", selectedView.getInfoId() + "");
                break;
            default:
        }
        params.put("date", selectedDate.replaceAll("-", ""));
        NetworkManager.getInstance().request(getActivity(), ApiConstants.COMPONENT_DAY_POWER, params, new ResponseCallback<BaseData<ComponentSummary>>() {
            @Override
            public void onSuccess(BaseData<ComponentSummary> data) {
                if (ResultCode.isSuccess(data.getCode())) {
                    timeSlots = data.getData().getTime().split(",");
                    for (String inverter: data.getData().getDetail().split("&")) {
                        for (ComponentDetail detail: details) {
                            if (inverter.contains(detail.getInverterInfoId())) {
                                detail.getPowerInfo().clear();
                                String[] dayPower = inverter.split("/")[1].split(",");
                                for (int i = 0; i < timeSlots.length; i ++) {
                                    String time = timeSlots[i];
                                    List<String> timePowers = AppUtil.formatWithUnit(dayPower[i], 3);
                                    detail.getPowerInfo().put(time, timePowers.get(0) + timePowers.get(1));
                                }
                            }
                        }
                    }
                    energyMap = new LinkedHashMap<>();
                    String[] energys = data.getData().getPower().split(",");
                    for (int i = 0; i < timeSlots.length; i ++) {
                        energyMap.put(timeSlots[i], energys[i]);
                    }
                    seekBar.setMax(timeSlots.length - 1);
                    handler.sendEmptyMessage(1);
                    lastRequestTime = System.currentTimeMillis();
                } else {
                    if (ResultCode.isNoData(data.getCode())) {
                        handler.sendEmptyMessage(3);
                    } else {
                        handler.sendEmptyMessage(300);
                    }
                }
            }

            @Override
            public void onFailure(String msg, int code) {
                lastRequestTime = 0;
                handler.sendEmptyMessage(300);
            }

            @Override
            public void onError(String msg, int code) {
                lastRequestTime = 0;
                handler.sendEmptyMessage(code);
            }

            @Override
            public void onMessage(String msg) {

            }

            @Override
            public Type getType() {
                return new TypeToken<BaseData<ComponentSummary>>(){}.getType();
            }
        });
    }

    /**
     * Loads the DC type map into componentView; refreshView calls it only while componentView has
     * none, so it normally runs once.
     */
    private void loadDcTypes() {
        HashMap<String, String> params = new HashMap<>();
        NetworkManager.getInstance().request(getActivity(), ApiConstants.DC_TYPES, params, new ResponseCallback<BaseData<HashMap<String, String>>>() {
            @Override
            public void onSuccess(BaseData<HashMap<String, String>> data) {
                if (ResultCode.isSuccess(data.getCode())) {
                    componentView.setDCTypes(data.getData());
                }
            }

            @Override
            public void onFailure(String msg, int code) {
                lastRequestTime = 0;
                handler.sendEmptyMessage(300);
            }

            @Override
            public void onError(String msg, int code) {
                lastRequestTime = 0;
                handler.sendEmptyMessage(code);
            }

            @Override
            public void onMessage(String msg) {

            }

            @Override
            public Type getType() {
                return new TypeToken<BaseData<HashMap<String, String>>>(){}.getType();
            }
        });
    }

    /**
     * Posts its work so that it runs after any pending handler messages. It clears the slots and
     * re-enables the controls first, and then loads data only for an outline of type 0; any other
     * type is left with cleared progress and no load.
     */
    private void refreshData() {
        if (selectedView == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                resetProgress();
                enableControls();
                if (selectedView.getType() != 0) {
                    return;
                }
                switch (mode) {
                    case TIME_DAY:
                        loadDaySummary();
                        break;
                    case TIME_RANGE:
                        loadRangeData();
                        break;
                    case TIME_NOW:
                        // Now mode goes through message 4, which also disables the controls this
                        // runnable has just enabled.
                        handler.sendEmptyMessage(4);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Second link of the load chain: rebuilds ecus and ecuNames from the reply in its iteration
     * order, then loads the view outlines, which index into ecus.
     */
    private void loadEcus() {
        if (BaseApplication.getFullUser() == null) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("userId", BaseApplication.getFullUser().getUser().getId());
        NetworkManager.getInstance().request(getActivity(), ApiConstants.ECU_LIST, params, new ResponseCallback<BaseData<LinkedHashMap<String, ECUInfo>>>() {
            @Override
            public void onSuccess(BaseData<LinkedHashMap<String, ECUInfo>> data) {
                if (ResultCode.isSuccess(data.getCode())) {
                    // Both lists are cleared together so they stay parallel.
                    ecus.clear();
                    ecuNames.clear();
                    for (Map.Entry<String, ECUInfo> entry : data.getData().entrySet()) {
                        ECUInfo ecu = entry.getValue();
                        ecus.add(ecu);
                        ecuNames.add(ecuLabel(ecu.getShowEcuId(), ecu.getEcuName()));
                    }
                    ecuDialog.setItems(ecuNames);
                    loadViewOutlines();
                } else {
                    handler.sendEmptyMessage(201);
                }
            }
            @Override
            public void onFailure(String msg, int code) {
                lastRequestTime = 0;
                handler.sendEmptyMessage(201);
            }

            @Override
            public void onError(String msg, int code) {
                lastRequestTime = 0;
                handler.sendEmptyMessage(code);
            }

            @Override
            public void onMessage(String msg) {

            }

            @Override
            public Type getType() {
                return new TypeToken<BaseData<LinkedHashMap<String, ECUInfo>>>(){}.getType();
            }
        });
    }

    /**
     * Example: id A1 with name Roof gives "A1 Roof"; an empty or null name gives just "A1".
     */
    private static String ecuLabel(String showEcuId, String ecuName) {
        return TextUtils.isEmpty(ecuName) ? showEcuId : showEcuId + " " + ecuName;
    }

    /**
     * Now mode: stores one value per inverter under the key now, and passes the largest raw value
     * to componentView.setTotal.
     */
    private void loadCurrentPower() {
        HashMap<String, String> params = new HashMap<>();
        params.put("systemId", selectedView.getSystemId());
        switch(selectedView.getViewType()){
            case VT_VIEW:
                params.put("type", "2");
                params.put("infoId", selectedView.getViewInfoId() + "");
                break;
            case VT_INVERTER:
                params.put("type", selectedView.getType() + "");
                params.put("infoId", selectedView.getInfoId() + "");
                break;
            default:
        }
        NetworkManager.getInstance().request(getActivity(), ApiConstants.COMPONENT_NOW_POWER, params, new ResponseCallback<BaseData<ComponentSummary>>() {
            @Override
            public void onSuccess(BaseData<ComponentSummary> data) {
                if (ResultCode.isSuccess(data.getCode())) {
                    String[] inverters = data.getData().getDetail().split("&");
                    double max = 0;
                    for (String inverter: inverters) {
                        for (ComponentDetail detail: details) {
                            if (inverter.contains(detail.getInverterInfoId())) {
                                detail.getPowerInfo().clear();
                                String power = inverter.split("/")[1];
                                double newMax = Double.parseDouble(power);
                                // Running maximum that starts at 0, so if there are no matches or
                                // all values are negative the total is 0. Example: values 120.5,
                                // 98 and 130 leave max at 130.
                                if (!(max > newMax)) max = newMax;
                                List<String> newValues = AppUtil.formatWithUnit(power, 10);
                                detail.getPowerInfo().put("now", newValues.get(0) + newValues.get(1));
                                // Unlike the day and range loads, an entry fills only the first
                                // detail it matches.
                                break;
                            }
                        }
                    }
                    componentView.setTotal(max);
                    handler.sendEmptyMessage(7);
                    lastRequestTime = System.currentTimeMillis();
                } else {
                    if (ResultCode.isNoData(data.getCode())) {
                        handler.sendEmptyMessage(3);
                    } else {
                        handler.sendEmptyMessage(300);
                    }
                }
            }

            @Override
            public void onFailure(String msg, int code) {
                lastRequestTime = 0;
                handler.sendEmptyMessage(3);
            }

            @Override
            public void onError(String msg, int code) {
                lastRequestTime = 0;
                handler.sendEmptyMessage(code);
            }

            @Override
            public void onMessage(String msg) {

            }

            @Override
            public Type getType() {
                return new TypeToken<BaseData<ComponentSummary>>(){}.getType();
            }
        });
    }

    /**
     * Applies a selection: with no view it only shows a toast; otherwise it makes sure the DC
     * types are loaded and requests the layout for the outline's kind, whose callback then calls
     * refreshData.
     */
    private void refreshView() {
        if (selectedView == null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(), getResources().getString(R.string.no_inverter), Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        if (componentView.getDCTypes() == null) {
            loadDcTypes();
        }
        switch(selectedView.getViewType()){
            case VT_VIEW:
                loadViewChart();
                break;
            case VT_INVERTER:
                loadInverterChart();
                break;
            default:
        }
    }

    /**
     * View layout request; the reply is handled by viewShellCallback.
     */
    private void loadViewChart() {
        HashMap<String, String> params = new HashMap<>();
        params.put("systemId", selectedView.getSystemId());
        params.put("viewInfoId", selectedView.getViewInfoId() + "");
        NetworkManager.getInstance().request(getActivity(), ApiConstants.VIEW_LAYOUT, params, viewShellCallback);
    }

    /**
     * Start of the load chain, run on creation and whenever the fragment is shown again. Panels
     * are requested by integrator id. Any non-success code keeps the old panel map and still goes
     * on to loadEcus, while a failure or error callback ends the chain here.
     */
    private void loadPanels() {
        if (BaseApplication.getFullUser() == null) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("userId", BaseApplication.getFullUser().getUser().getIntegratorId());
        NetworkManager.getInstance().request(getActivity(), ApiConstants.PANELS, params, new ResponseCallback<BaseData<HashMap<String, Panel>>>() {
            @Override
            public void onSuccess(BaseData<HashMap<String, Panel>> data) {
                if (ResultCode.isSuccess(data.getCode())) {
                    panels = data.getData();
                } else {
                    ResultCode.isNoData(data.getCode());
                }
                loadEcus();
            }

            @Override
            public void onFailure(String msg, int code) {
                lastRequestTime = 0;
                handler.sendEmptyMessage(300);
            }

            @Override
            public void onError(String msg, int code) {
                lastRequestTime = 0;
                handler.sendEmptyMessage(code);
            }

            @Override
            public void onMessage(String msg) {

            }

            @Override
            public Type getType() {
                return new TypeToken<BaseData<HashMap<String, Panel>>>(){}.getType();
            }
        });
    }

    /**
     * Third link: stores the outlines and resets every selection to the first entry.
     */
    private void loadViewOutlines() {
        if (BaseApplication.getFullUser() == null) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("userId", BaseApplication.getFullUser().getUser().getId());
        NetworkManager.getInstance().request(getActivity(), ApiConstants.VIEW_OUTLINES, params, new ResponseCallback<BaseData<LinkedHashMap<String, ViewOutline>>>() {
            @Override
            public void onSuccess(BaseData<LinkedHashMap<String, ViewOutline>> data) {
                if (ResultCode.isSuccess(data.getCode())) {
                    viewOutlines = data.getData();
                    // Order matters: the filter builds ecuViewIds and applyEcu sets the ECU and
                    // its zone, then the string index and the view pick from ecuViewIds.
                    // applyEcuFilter reads ecus.get(0), so ecus must hold at least one ECU here.
                    applyEcuFilter(0);
                    applyEcu(0);
                    selectStringIndex(0);
                    selectView(0);
                    refreshView();
                } else {
                    if (ResultCode.isNoData(data.getCode())) {
                        handler.sendEmptyMessage(201);
                    } else {
                        handler.sendEmptyMessage(300);
                    }
                }
            }

            @Override
            public void onFailure(String msg, int code) {
                lastRequestTime = 0;
                handler.sendEmptyMessage(201);
            }

            @Override
            public void onError(String msg, int code) {
                lastRequestTime = 0;
                handler.sendEmptyMessage(code);
            }

            @Override
            public void onMessage(String msg) {

            }

            @Override
            public Type getType() {
                return new TypeToken<BaseData<LinkedHashMap<String, ViewOutline>>>(){}.getType();
            }
        });
    }

    /**
     * Handles the options, calendar and play buttons.
     */
    private final ClickListener clickListener = new ClickListener() {
        @Override
        protected void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.component_options:
                    // Opening the options stops playback and reloads the pending picks from the
                    // applied state, so picks left from an earlier visit without OK are dropped.
                    playing = false;
                    methodIndex = mode;
                    optionsDialog.setMethodText(modeNames.get(methodIndex));
                    applyEcuFilter(ecuIndex);
                    selectStringIndex(viewIndex);
                    optionsDialog.show();
                    break;
                case R.id.component_calendar:
                    try {
                        // showDatePicker builds the picker in a posted runnable; posting show
                        // afterwards makes it run after that build, since the handler runs posts
                        // in order. With no selectedDate, timePicker stays null and nothing is
                        // shown.
                        timePicker = null;
                        if(selectedDate != null){
                            showDatePicker(dayFormat.parse(selectedDate));
                        }
                        playing = false;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(timePicker != null){
                                    timePicker.show();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.component_play:
                    togglePlay();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Moves dayFormat and timeFormat to the ECU's zone, or to getTimeZone(null) when there is no
     * ECU, and rebuilds the picker. The first call sets selectedDate to today in that zone; later
     * calls re-parse selectedDate in the new zone, which keeps the same day text.
     */
    private void applyEcuTimezone(ECUInfo ecu) {
        if (ecu == null) {
            timeFormat.setTimeZone(AppUtil.getTimeZone(null));
            dayFormat.setTimeZone(AppUtil.getTimeZone(null));
        } else {
            timeFormat.setTimeZone(AppUtil.getTimeZone(ecu.getTimezone_name()));
            dayFormat.setTimeZone(AppUtil.getTimeZone(ecu.getTimezone_name()));
        }
        try {
            timePicker = null;
            Date firstDate;
            if (firstLoad) {
                firstLoad = false;
                // Formatting and then parsing cuts the current time to midnight in the ECU's zone.
                firstDate = dayFormat.parse(dayFormat.format(new Date()));
            } else {
                firstDate = dayFormat.parse(selectedDate);
            }
            showDatePicker(firstDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * removeMessages drops any pending tick so that toggling cannot leave two chains running; the
     * immediate message then either advances or resets the icon.
     */
    private void togglePlay(){
        playing = !playing;
        handler.removeMessages(0);
        handler.sendEmptyMessage(0);
    }

    /**
     * Applies the ECU at index: timezone, the component view's zone, and an empty child list, then
     * a posted progress reset. An out-of-range index is only logged, and the previous ECU stays.
     */
    private void applyEcu(int index) {
        if(index >= 0 && index < ecus.size()){
            ecuIndex = index;
            applyEcuTimezone(selectedEcu = ecus.get(index));
            componentView.setTimezone(selectedEcu.getTimezone_name());
            componentView.setChildViews(null);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Posted so the reset runs after the work already queued on the handler;
                    // resetProgress reads the selectedEcu set just above.
                    resetProgress();
                }
            });
        } else {
            Log.e("ComponentFragment", "Invalid ECU index: " + index);
        }
    }

    /**
     * Narrows ecuViewIds to the ECU at index and shows its label in the options dialog, without
     * changing the applied ECU; index must be a valid position in ecus.
     */
    private void applyEcuFilter(int index) {
        if (viewOutlines == null) {
            return;
        }
        ecuFilterIndex = index;
        ecuViewIds.clear();
        for (Map.Entry<String, ViewOutline> entry : viewOutlines.entrySet()) {
            if (ecus.get(ecuFilterIndex).getEcuId().equals(entry.getValue().getEcuId())) {
                ecuViewIds.add(entry.getKey());
            }
        }
        if(TextUtils.isEmpty(ecus.get(ecuFilterIndex).getEcuName())){
            optionsDialog.setEcuText(ecus.get(ecuFilterIndex).getShowEcuId());
        } else {
            // The name is wrapped in a font tag carrying a colour, unlike ecuLabel, which joins
            // the plain text.
            optionsDialog.setEcuText(ecus.get(ecuFilterIndex).getShowEcuId() + " <font color='#B1B1B1'>" + ecus.get(ecuFilterIndex).getEcuName() + "</font>");
        }
        // The string list dialog shows the raw outline keys.
        stringDialog.setItems(ecuViewIds);
    }

    /**
     * Now-mode header: only the ECU id, since there is no slot time to show.
     */
    private void updateHeader() {
        totalText.setText(selectedEcu.getShowEcuId());
        componentView.setMode(mode);
        componentView.setKey("now");
    }

    /**
     * Shows one slot; progress must be within timeSlots. seekBar.setProgress calls
     * onProgressChanged, which re-enters here once with the same value, and setting an unchanged
     * progress does not call back again. The header shows the slot's clock time for a day and its
     * date for a range, both from the slot's epoch milliseconds in the fixed zone of clockFormat
     * or slotDayFormat.
     */
    private void updateProgress(int progress){
        if(timeSlots == null){
            return;
        }
        playIndex = progress;
        seekBar.setProgress(progress);
        componentView.setMode(mode);
        componentView.setKey(timeSlots[progress]);
        switch (mode){
            case TIME_DAY:
                // Example: a slot value of 0 formats as 08:00, because clockFormat's zone is eight
                // hours ahead of UTC.
                totalText.setText(selectedEcu.getShowEcuId() + " " + selectedDate + " " + clockFormat.format(new Date(Long.parseLong(timeSlots[progress]))));
                break;
            case TIME_RANGE:
                totalText.setText(selectedEcu.getShowEcuId() + " " + slotDayFormat.format(new Date(Long.parseLong(timeSlots[progress]))));
                break;
            default:
                break;
        }
    }

    /**
     * Picks the outline at index in ecuViewIds and fetches its DC sub names and max power. An
     * index past the end clears selectedView, which refreshView turns into a toast.
     */
    private void selectView(int index) {
        if(ecuViewIds.size() > index){
            viewIndex = index;
            selectedView = viewOutlines.get(ecuViewIds.get(index));
            loadDcSubTypes(selectedView.getSystemId());
            loadMaxPower(selectedView.getSystemId());
        } else {
            selectedView = null;
        }
    }

    /**
     * Only updates the dialog and the pending stringIndex: an empty list hides the string row, and
     * an index past the end changes nothing.
     */
    private void selectStringIndex(int index) {
        if (ecuViewIds == null || ecuViewIds.size() <= 0) {
            optionsDialog.setStringVisibility(View.GONE);
            return;
        }
        if (ecuViewIds.size() <= index) {
            return;
        }
        stringIndex = index;
        optionsDialog.setStringVisibility(View.VISIBLE);
        optionsDialog.setStringText(ecuViewIds.get(index));
    }

    /**
     * Clears the slot state before a new load: seek bar max 0 and no key on componentView. It
     * reads selectedEcu, so it needs applyEcu to have run.
     */
    private void resetProgress(){
        timeSlots = null;
        seekBar.setMax(0);
        componentView.setKey(null);
        totalText.setText(selectedEcu.getShowEcuId() + " " + selectedDate);
    }

    /**
     * Used in now mode, where there are no slots to pick or play.
     */
    private void disableControls() {
        calendarButton.setEnabled(false);
        playButton.setEnabled(false);
        seekBar.setEnabled(false);
        calendarButton.setImageResource(R.mipmap.calendar_disabled);
        playButton.setImageResource(R.mipmap.play_disabled);
        seekBar.setThumb(getResources().getDrawable(R.drawable.seekbar_thumb_disabled));
    }

    /**
     * Restores the state that disableControls changes; refreshData calls it before every load.
     */
    private void enableControls() {
        calendarButton.setEnabled(true);
        playButton.setEnabled(true);
        seekBar.setEnabled(true);
        calendarButton.setImageResource(R.mipmap.calendar);
        playButton.setImageResource(R.mipmap.play);
        seekBar.setThumb(getResources().getDrawable(R.drawable.seekbar_thumb));
    }

    /**
     * Reads the dcSubName list from the reply; a non-success code sends 300. Only the success and
     * type callbacks are overridden here.
     */
    private void loadDcSubTypes(String systemId) {
        Map<String, String> params = new HashMap<>();
        params.put("systemId", systemId);
        NetworkManager.getInstance().request(getActivity(), ApiConstants.DC_SUB_NAMES, params, new ResponseCallback<BaseData<HashMap<String, List<HashMap<String, String>>>>>() {

            @Override
            public void onSuccess(BaseData<HashMap<String, List<HashMap<String, String>>>> data) {
                if (ResultCode.isSuccess(data.getCode())) {
                    List<HashMap<String, String>> dcSubName = data.getData().get("dcSubName");
                    componentView.setDCSubTypes(dcSubName);
                } else {
                    handler.sendEmptyMessage(300);
                }
            }

            @Override
            public Type getType() {
                return new TypeToken<BaseData<HashMap<String, List<HashMap<String, String>>>>>(){}.getType();
            }
        });
    }

    /**
     * Sends selectedEcu's shown id, so applyEcu must run before selectView; a non-success code is
     * ignored.
     */
    private void loadMaxPower(String systemId) {
        Map<String, String> params = new HashMap<>();
        params.put("systemId", systemId);
        params.put("ecuDevId", selectedEcu.getShowEcuId());
        NetworkManager.getInstance().request(getActivity(), ApiConstants.MAX_POWER, params, new ResponseCallback<BaseData<HashMap<String, HashMap<String, String>>>>() {

            @Override
            public void onSuccess(BaseData<HashMap<String, HashMap<String, String>>> data) {
                if (ResultCode.isSuccess(data.getCode())) {
                    HashMap<String, String> maxPower = data.getData().get("maxPower");
                    componentView.setDcTypeMax(maxPower);
                }
            }

            @Override
            public Type getType() {
                return new TypeToken<BaseData<HashMap<String, HashMap<String, String>>>>(){}.getType();
            }
        });
    }

    /**
     * One-time wiring after the views are found: registers the screen receiver, reads the skin (an
     * empty stored value means White), sets the fixed zones and builds the dialogs. Without a
     * context it returns before any dialog is created.
     */
    private void setupViews(){
        screenReceiver = new ScreenStateReceiver(this);
        registerScreenReceiver();
        String storedSkin = PreferenceUtil.getString("skin");
        skin = "".equals(storedSkin) ? Skin.White.toString() : storedSkin;
        dateFormat.setTimeZone(AppUtil.getTimeZone(null));
        slotDayFormat.setTimeZone(AppUtil.getTimeZone("GMT+08:00"));
        clockFormat.setTimeZone(AppUtil.getTimeZone("GMT+08:00"));
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setMax(0);
        if (getContext() == null) return;
        optionsDialog = new ComponentOptionsDialog(getContext(), R.style.dialog_component_options);
        optionsDialog.setOnOptionClickListener(new ComponentOptionsDialog.OnOptionClickListener() {
            @Override
            public void onOptionClick(int id) {
                switch (id) {
                    case R.id.component_options_method_out:
                        modeDialog.setSelectedIndex(methodIndex);
                        modeDialog.show();
                        break;
                    case R.id.component_options_ecu_out:
                        ecuDialog.setSelectedIndex(ecuFilterIndex);
                        ecuDialog.show();
                        break;
                    case R.id.component_options_string_out:
                        stringDialog.setSelectedIndex(stringIndex);
                        stringDialog.show();
                        break;
                    // OK applies the pending picks in order: mode, then the ECU (zone and reset),
                    // then the view from the filtered list, then the reload. selectView needs the
                    // selectedEcu that applyEcu sets, for loadMaxPower.
                    case R.id.component_options_ok:
                        mode = methodIndex;
                        applyEcu(ecuFilterIndex);
                        selectView(stringIndex);
                        refreshView();
                        break;
                    default:
                        break;
                }
            }
        });
        modeDialog = new OptionListDialog(getContext(), R.style.dialog_component_options);
        ecuDialog = new OptionListDialog(getContext(), R.style.dialog_component_options);
        stringDialog = new OptionListDialog(getContext(), R.style.dialog_component_options);
        calendarButton.setOnClickListener(clickListener);
        optionsButton.setOnClickListener(clickListener);
        playButton.setOnClickListener(clickListener);
        modeDialog.setOnItemSelectedListener(new OptionListDialog.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                methodIndex = position;
                optionsDialog.setMethodText(modeNames.get(position));
            }
        });
        // The two labels map by position onto the mode values: position 0 becomes TIME_DAY and
        // position 1 becomes TIME_RANGE.
        modeNames.add(getString(R.string.realtime_power));
        modeNames.add(getString(R.string.day_output_30));
        modeDialog.setItems(modeNames);
        stringDialog.setOnItemSelectedListener(new OptionListDialog.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                selectStringIndex(position);
            }
        });
        // Choosing an ECU only refilters the view list; it is applied on OK.
        ecuDialog.setOnItemSelectedListener(new OptionListDialog.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                applyEcuFilter(position);
            }
        });
        componentView.setLayout(R.layout.component);
    }

    /**
     * Sets selectedDate from date in dayFormat's zone and posts the build of a picker limited to a
     * fixed first day up to today. If date is after today, the picker opens on today but
     * selectedDate keeps the later day.
     */
    private void showDatePicker(Date date) throws ParseException {
        TimeZone tz = dayFormat.getTimeZone();
        Calendar selectedDate = Calendar.getInstance(tz);
        selectedDate.setTime(date);
        this.selectedDate = dayFormat.format(date);
        Calendar startDate = Calendar.getInstance(tz);
        startDate.setTime(dayFormat.parse("2010-03-24"));
        Calendar endDate = Calendar.getInstance(tz);
        // Today at midnight in dayFormat's zone; this is the picker's upper bound.
        endDate.setTime(dayFormat.parse(dayFormat.format(new Date())));
        Date selected = selectedDate.getTime();
        Date end = endDate.getTime();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getContext() == null) {
                    return;
                }
                // Built only if the fragment still has a context when the post runs. The picker
                // shows three of its six wheels with empty labels, and its own submit and cancel
                // views replace the default buttons.
                timePicker = new DatePickerBuilder(getContext(), new OnTimeSelectListener() {
                    @Override
                    public void onTimeSelect(Date date, View v) {//选中事件回调
                        // A picked date replaces selectedDate and reloads the data for the current
                        // mode.
                        ComponentFragment.this.selectedDate = dateFormat.format(date);
                        refreshData();
                    }
                }).setDate(selected.before(end) ? selectedDate : endDate).setRangeDate(startDate, endDate).setLayoutRes(R.layout.pickerview_custom_lunar,
                        new OnPickerLayoutListener() {
                            @Override
                            public void onLayout(View view) {
                                final TextView tvSubmit = view.findViewById(R.id.tv_finish);
                                final TextView tvCancel = view.findViewById(R.id.iv_cancel);

                                tvSubmit.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        timePicker.returnData();
                                        timePicker.dismiss();
                                    }
                                });
                                tvCancel.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        timePicker.dismiss();
                                    }
                                });
                            }
                        }).setType(new boolean[]{true, true, true, false, false, false}).isCenterLabel(false)
                        .setDividerColor(ColorUtil.getColor(getContext(), R.color.dialog_text)).setTextColor(ColorUtil.getColor(getContext(), R.color.dialog_text))
                        .setTextColorOut(ColorUtil.getColor(getContext(), R.color.dialog_text)).setBgColor(ColorUtil.getColor(getContext(), R.color.dialog_bg))
                        .setLabel("", "", "", "", "", "").build();
            }
        });
    }

    /**
     * The arguments bundle is empty.
     */
    public static ComponentFragment newInstance() {
        ComponentFragment fragment = new ComponentFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Starts playback from the current playIndex, through the same message 0 chain as the play
     * button.
     */
    private void startPlaying() {
        playing = true;
        handler.sendEmptyMessage(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent; the views are looked up through the activity in
        // onActivityCreated.
        return inflater.inflate(R.layout.fragment_component, null);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are found through the activity, so the fragment's layout must already be attached
        // to it when this runs.
        componentView = getActivity().findViewById(R.id.component_views);
        scaleView = getActivity().findViewById(R.id.component_scale_view);
        seekBar = getActivity().findViewById(R.id.component_seek_bar);
        optionsButton = getActivity().findViewById(R.id.component_options);
        calendarButton = getActivity().findViewById(R.id.component_calendar);
        playButton = getActivity().findViewById(R.id.component_play);
        totalText = getActivity().findViewById(R.id.component_total);
        totalTitle = getActivity().findViewById(R.id.component_total_title);
        setupViews();
        // Starts the load chain after setupViews has built the dialogs that the callbacks use.
        loadPanels();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (optionsDialog != null) {
            optionsDialog.dismiss();
        }
        // Pairs with registerScreenReceiver in setupViews; the null checks cover a context that
        // was missing or already gone.
        if (screenReceiver != null && getActivity() != null) {
            getActivity().unregisterReceiver(screenReceiver);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser is ignored, so playback and programmatic seeks update the display the same way
        // as a drag.
        updateProgress(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Touching the seek bar stops playback; the pending tick sees playing false and stops the
        // chain.
        playing = false;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_DREAMING_STARTED);
        // Listens only for the dream-start and unlock actions that ScreenStateReceiver handles.
        filter.setPriority(Integer.MAX_VALUE);
        if (getActivity() != null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                getActivity().registerReceiver(screenReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                getActivity().registerReceiver(screenReceiver, filter);
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing the fragment again reloads the whole chain from the panels; hiding it stops
        // playback.
        if (!hidden) {
            loadPanels();
        } else {
            playing = false;
        }
    }
}
