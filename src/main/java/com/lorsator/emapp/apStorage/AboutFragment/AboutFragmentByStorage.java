/*
 * Builds the storage-account settings screen: it shows menu rows, opens settings screens on tap,
 * logs the user out, switches between the white and black skins, and only opens four device
 * screens after checking that the device is online. Taps go to clickListener. Most rows start an
 * activity at once. The four device rows instead store a key in pendingActivityName and call
 * fetchStatus. fetchStatus loads statusData on a worker thread and posts message 2 to handler,
 * which decides on the main thread whether to open the screen or show an offline dialog. initViews
 * fills the view fields that onCreateView and updateViews then use.
 */
package com.lorsator.emapp.apStorage.AboutFragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.apsystems.ema.R;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.activity.AboutActivity;
import com.lorsator.emapp.activity.AccountSecurityActivity;
import com.lorsator.emapp.activity.LoginActivity;
import com.lorsator.emapp.activity.SettingCountActivity;
import com.lorsator.emapp.activity.SettingCalculateActivity;
import com.lorsator.emapp.activity.SettingECUListActivity;
import com.lorsator.emapp.activity.SettingInstallerInfoActivity;
import com.lorsator.emapp.activity.SettingInverterListActivity;
import com.lorsator.emapp.ecuModel.setting.SettingLanguageActivityByEcu;
import com.lorsator.emapp.activity.SettingOpenApiActivity;
import com.lorsator.emapp.apStorage.MainActivityByStorage;
import com.lorsator.emapp.apStorage.WorkSpaceFragment.BatterySaverActivityByStorage;
import com.lorsator.emapp.apStorage.WorkSpaceFragment.EcuConnectionNetworkSetting.EcuConnectionActivityByStorage;
import com.lorsator.emapp.apStorage.WorkSpaceFragment.SystemMode.SystemModeSelectorActivity;
import com.lorsator.emapp.apStorage.WorkSpaceFragment.WakeUp.WakeUpActivityByStorage;
import com.lorsator.emapp.ecuModel.base.BaseFragmentByEcu;
import com.lorsator.emapp.ecuModel.myView.ClickInSettingUnitViewByEcu;
import com.lorsator.emapp.po.Skin;
import com.lorsator.emapp.view.ClickInSettingUnitView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.communication.CommunicationClient;
import app.communication.DeviceResponse;

import logging.Logger;

import skin.SkinManager;

import listener.ClickListener;

import util.ApiConstants;
import common.AppUtil;
import common.PreferenceUtil;

import helper.DialogBuilder;
import helper.LocalStorage;
import utils.MessageParser;

/**
 * Relies on BaseFragmentByEcu for showProgressDialog, dismissProgressDialog and showToast, which
 * the status-check path calls around each device request.
 */
public class AboutFragmentByStorage extends BaseFragmentByEcu {
    private ClickInSettingUnitView aboutView;
    private TextView versionText;
    private ClickInSettingUnitViewByEcu systemModeView;
    private Switch skinSwitch;
    /**
     * Written by the worker thread in fetchStatus and read only in handler after message 2
     * arrives, so it holds the reply to the most recent request.
     */
    private DeviceResponse statusData;
    private LinearLayout accountLayout,storageRemoteLayout,deviceLayout,installerLayout,openApiLayout,ecuNetworkLayout,wakeUpLayout;
    private ClickInSettingUnitViewByEcu ecuNetworkView, wakeUpView;
    /**
     * Toggled by onCreateAnimation so an enter animation refreshes the views once; any later call
     * with it set, or any exit animation, clears it again.
     */
    private boolean refreshed=false;
    /**
     * Holds one of four keys that handler matches case-insensitively. While it is still the
     * initial empty string, no screen matches and nothing opens.
     */
    private String pendingActivityName = "";
    /**
     * Chooses the action by the clicked view's id. Each branch either builds an intent for the
     * shared startActivity call at the end or returns early.
     */
    private ClickListener clickListener = new ClickListener() {
        @Override
        protected void onSingleClick(View v) {
            try {
                Intent i = null;
                if (v.getId() == R.id.count) {
                    i = new Intent(getActivity(), SettingCountActivity.class);
                } else if (v.getId() == R.id.ecu_list) {
                    i = new Intent(getActivity(), SettingECUListActivity.class);
                } else if (v.getId() == R.id.inverter_list) {
                    i = new Intent(getActivity(), SettingInverterListActivity.class);
                } else if (v.getId() == R.id.installer_info) {
                    i = new Intent(getActivity(), SettingInstallerInfoActivity.class);
                } else if (v.getId() == R.id.calculate) {
                    i = new Intent(getActivity(), SettingCalculateActivity.class);
                    // Gives the calculate screen, and the language screen below, the class name of
                    // MainActivityByStorage as the "className" extra.
                    i.putExtra("className", MainActivityByStorage.class.getName());
                } else if (v.getId() == R.id.language) {
                    i = new Intent(getActivity(), SettingLanguageActivityByEcu.class);
                    i.putExtra("className", MainActivityByStorage.class.getName());
                } else if (v.getId() == R.id.about) {
                    i = new Intent(getActivity(), AboutActivity.class);
                } else if (v.getId() == R.id.settingOut) {
                    // Logout clears the login data, local storage, online flag and saved meter
                    // before the user is set to null and the login screen replaces this activity.
                    BaseApplication.setLoginData(null);
                    BaseApplication.getInstance().clearLocalStorage();
                    BaseApplication.getInstance().setOnlineFlag("offline");
                    PreferenceUtil.remove("meter");
                    // Remember the user name of a real (non-demo) account for the next login
                    if (BaseApplication.getFullUser().getUser().getDemo_flag() != null && !BaseApplication.getFullUser().getUser().getDemo_flag()) {
                        // A name already stored under this key is kept; a new one is written only
                        // when the stored value is null or empty.
                        if (LocalStorage.read("userName", "userLoginInfoByEcu")==null||"".equalsIgnoreCase(LocalStorage.read("userName", "userLoginInfoByEcu"))) {
                            LocalStorage.write("userName",BaseApplication.getFullUser().getUser().getUserName(), "userLoginInfoByEcu");
                        }
                    }
                    BaseApplication.setUser(null);
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                    // Finishing the host activity leaves the login screen on top, and the return
                    // skips the shared startActivity, because i is still null here.
                    getActivity().finish();
                    return;
                } else if (v.getId() == R.id.reset_password) {
                    i = new Intent(getContext(), AccountSecurityActivity.class);
                }else if(v.getId() == R.id.system_mode){
                    // These four rows do not open anything directly. Each records its target and
                    // waits for the online check in handler.
                    pendingActivityName = "SystemModeActivityByStorage";
                    fetchStatus();
                    return;
                }else if(v.getId() == R.id.ecu_network_settings){
                    pendingActivityName = "EcuConnectionActivityByStorage";
                    fetchStatus();
                    return;
                }else if(v.getId() == R.id.cis_battery_saver){
                    pendingActivityName = "BatterySaverActivityByStorage";
                    fetchStatus();
                    return;
                }else if(v.getId() == R.id.ess_wake_up_settings){
                    pendingActivityName = "WakeUpActivityByStorage";
                    fetchStatus();
                    return;
                } else if (v.getId() == R.id.open_api) {
                    i = new Intent(getActivity(), SettingOpenApiActivity.class);
                } else {
                    // Ids with no branch return here, so startActivity is never called with a null
                    // intent.
                    return;
                }
                startActivity(i);
            } catch (NullPointerException nullPointerError) {
                // Catches null-pointer failures in this listener, for example getActivity()
                // returning null once the fragment is detached, and logs them instead of crashing.
                Logger.error(nullPointerError,getClass().getName());
            }
        }
    };
    /**
     * No Looper is passed, so this Handler binds to the looper of the thread that constructs the
     * fragment. The worker thread's result is handled there, where the dialog and activity calls
     * are made.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message message) {
            // A reply that comes after the fragment has left its activity is dropped.
            if (!isAdded()) {
                return false;
            }
            // Status fetched: open the pending screen only while the device is online
            if (message.what == 2) {
                // Closes the progress dialog that fetchStatus opened before the reply is read.
                dismissProgressDialog();
                statusData.setContext(getContext());
                // Values are compared through String.valueOf, so Boolean and String values both
                // match. A result of false with code 5 returns quietly. Any other false result, or
                // a missing one (which becomes "null"), falls through to the timeout toast.
                Map<String, Object> result = statusData.buildResult(true);
                if ("false".equals(String.valueOf(result.get("result")))) {
                    if ("5".equals(String.valueOf(result.get("code")))) {
                        return false;
                    }
                }
                if ("true".equals(String.valueOf(result.get("result")))) {
                    List deviceList = new ArrayList<>();
                    deviceList = statusData.getDataList();
                    // Only the first device in the list decides whether the pending screen opens;
                    // with no device the offline dialog shows.
                    String isOnline = deviceList.isEmpty() ? "false" : String.valueOf(((Map) deviceList.get(0)).get("isOnline"));
                    if ("true".equalsIgnoreCase(isOnline)) {
                        Intent i = null;
                        if("SystemModeActivityByStorage".equalsIgnoreCase(pendingActivityName)) {
                            i = new Intent(getActivity(), SystemModeSelectorActivity.class);
                        }else if("EcuConnectionActivityByStorage".equalsIgnoreCase(pendingActivityName)){
                            i = new Intent(getActivity(),EcuConnectionActivityByStorage.class);
                        } else if("BatterySaverActivityByStorage".equalsIgnoreCase(pendingActivityName)){
                            i = new Intent(getActivity(),BatterySaverActivityByStorage.class);
                        }else if("WakeUpActivityByStorage".equalsIgnoreCase(pendingActivityName)){
                            i = new Intent(getActivity(),WakeUpActivityByStorage.class);
                        }else {
                            // If no pending key matches, nothing opens and the online reply is
                            // ignored.
                            return false;
                        }
                        startActivity(i);
                    } else {
                        // setCancelable(false) stops back presses and taps outside from closing
                        // the dialog. The OK button is given no listener beyond the one
                        // DialogBuilder provides.
                        new DialogBuilder(getContext()).setMessage(R.string.ess_offline_hint)
                                .setMessageColor(R.color.dataText_ecu, false)
                                .setButtonColor(R.color.dataText_ecu, false)
                                .setCancelable(false)
                                .setPositiveButton(MessageParser.getString(R.string.ok, ""),null)
                                .build().show();
                    }
                } else {
                    showToast(getResources().getString(R.string.err_net_timeout));
                }
            }
            return false;
        }
    });

    /**
     * Attaches an empty Bundle so getArguments() is never null for this fragment.
     */
    public static AboutFragmentByStorage newInstance() {
        AboutFragmentByStorage fragment = new AboutFragmentByStorage();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Trace: the first enter call refreshes and sets the flag; a second enter call only clears
        // it; an exit call clears it. This means alternate enter calls refresh.
        if(enter && !refreshed){
            refreshed= true;
            updateViews();
        } else {
            refreshed= false;
        }
        return super.onCreateAnimation(transit,enter,nextAnim);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about_by_storage, container, false);
        initViews(view);
        // The open-API row first depends on the pv flag being 1 and the user grade being "0" or
        // "1". The demo check and the pvSupported check below can still hide it.
        if (BaseApplication.getInstance().getPvFlag() == 1 && (BaseApplication.getFullUser().getUser().getUserGrade().equals("0")||BaseApplication.getFullUser().getUser().getUserGrade().equals("1"))) {
            openApiLayout.setVisibility(View.VISIBLE);
        } else {
            openApiLayout.setVisibility(View.GONE);
        }
        // Only an explicit false demo flag shows the remote, account and installer rows. The
        // device row is hidden in both branches. A true or null flag also hides the open-API row.
        if(BaseApplication.getFullUser().getUser().getDemo_flag() != null && !BaseApplication.getFullUser().getUser().getDemo_flag()){
            storageRemoteLayout.setVisibility(View.VISIBLE);
            accountLayout.setVisibility(View.VISIBLE);
            accountLayout.setVisibility(View.VISIBLE);
            deviceLayout.setVisibility(View.GONE);
            installerLayout.setVisibility(View.VISIBLE);
        }else {
            storageRemoteLayout.setVisibility(View.GONE);
            accountLayout.setVisibility(View.GONE);
            deviceLayout.setVisibility(View.GONE);
            installerLayout.setVisibility(View.GONE);
            storageRemoteLayout.setVisibility(View.GONE);
            openApiLayout.setVisibility(View.GONE);
        }
        // The global pvSupported switch runs last, so it overrides every earlier decision about
        // the open-API row.
        if (!ApiConstants.pvSupported) {
            openApiLayout.setVisibility(View.GONE);
        }
        String skin = PreferenceUtil.getString("skin");
        // A null or white setting leaves the switch unchecked and a black setting checks it. Any
        // other stored value leaves the switch as inflated. This runs before the listener is
        // attached, so restoring the state does not reload a skin.
        if (skin == null || Skin.White.toString().equals(skin)) {
            skinSwitch.setChecked(false);
            skinSwitch.setSwitchTextAppearance(getContext(), R.style.switch_false);
        } else if (Skin.Black.toString().equals(skin)) {
            skinSwitch.setChecked(true);
            skinSwitch.setSwitchTextAppearance(getContext(), R.style.switch_true);
        }
        skinSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle saves the choice first and then either loads the black skin package
                // or restores the default skin, so the preference matches what was applied.
                if (isChecked) {
                    PreferenceUtil.putString("skin", Skin.Black.toString());
                    skinSwitch.setSwitchTextAppearance(buttonView.getContext(), R.style.switch_true);
                    SkinManager.getInstance().loadSkin("skin-black.apk", 0);
                } else {
                    PreferenceUtil.putString("skin", Skin.White.toString());
                    skinSwitch.setSwitchTextAppearance(buttonView.getContext(), R.style.switch_false);
                    SkinManager.getInstance().restoreDefaultSkin();
                }
            }
        });
        return view;
    }

    /**
     * Reads the cached operating-mode text and software version from BaseApplication. When the
     * MQTT flag is set, it hides both the ECU network row and its layout. The wake-up row and
     * layout are always made visible.
     */
    private void updateViews() {
        systemModeView.setUnitValue(BaseApplication.getInstance().getStorageOperatingModeTranslation());
        versionText.setText(R.string.ess_sw_version);
        // The label and version are joined as "label: version" by appending to the text set just
        // above.
        versionText.append(": " + BaseApplication.getInstance().getStorageSoftwareVersion());
        if (BaseApplication.getInstance().getMqttFlag()) {
            ecuNetworkView.setVisibility(View.GONE);
            ecuNetworkLayout.setVisibility(View.GONE);
        } else {
            ecuNetworkView.setVisibility(View.VISIBLE);
            ecuNetworkLayout.setVisibility(View.VISIBLE);
        }
        wakeUpView.setVisibility(View.VISIBLE);
        wakeUpLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sets the about row to the formatted app version, then refreshes the other views. Views
        // therefore update on every start as well as on enter animations.
        String version = BaseApplication.getFullUser().getVersion();
        aboutView.setValue(AppUtil.formatVersion(version));
        updateViews();
    }

    /**
     * Shows the progress dialog, then runs the request off the main thread. The Message is
     * obtained when the Runnable is created, on the calling thread. The worker stores the reply in
     * statusData before it sends message 2, so handler reads a value that is already set.
     */
    private void fetchStatus() {
        showProgressDialog(getActivity());
        new Thread(new Runnable() {
            Message message = handler.obtainMessage();

            @Override
            public void run() {
                CommunicationClient communicationClient = new CommunicationClient();
                statusData = communicationClient.getDeviceOnlineStatus();
                message.what = 2;
                handler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Must run before the rest of onCreateView, which sets visibility on the layout fields and
     * state on skinSwitch that are assigned here.
     */
    private void initViews(View view){
        // Demo accounts, and those with no demo flag, hide the account divider.
        if (!Boolean.FALSE.equals(BaseApplication.getFullUser().getUser().getDemo_flag())) {
            view.findViewById(R.id.count_div).setVisibility(View.GONE);
        }
        accountLayout = view.findViewById(R.id.layout_account);
        deviceLayout = view.findViewById(R.id.layout_device);
        installerLayout = view.findViewById(R.id.layout_installer);
        storageRemoteLayout = view.findViewById(R.id.layout_storage_remote);
        openApiLayout = view.findViewById(R.id.layout_openapi);
        view.findViewById(R.id.count).setOnClickListener(clickListener);
        view.findViewById(R.id.reset_password).setOnClickListener(clickListener);
        view.findViewById(R.id.ecu_list).setOnClickListener(clickListener);
        view.findViewById(R.id.inverter_list).setOnClickListener(clickListener);
        view.findViewById(R.id.installer_info).setOnClickListener(clickListener);
        view.findViewById(R.id.open_api).setOnClickListener(clickListener);
        // systemModeView is kept as a field because updateViews writes the operating-mode text
        // into it.
        systemModeView = view.findViewById(R.id.system_mode);
        systemModeView.setOnClickListener(clickListener);
        skinSwitch = view.findViewById(R.id.switch_setting_unit_switch);
        versionText = view.findViewById(R.id.tv_system_mode_version);
        view.findViewById(R.id.cis_battery_saver).setOnClickListener(clickListener);
        view.findViewById(R.id.ecu_network_settings).setOnClickListener(clickListener);
        view.findViewById(R.id.ess_wake_up_settings).setOnClickListener(clickListener);
        view.findViewById(R.id.calculate).setOnClickListener(clickListener);
        view.findViewById(R.id.language).setOnClickListener(clickListener);
        aboutView = view.findViewById(R.id.about);
        aboutView.setOnClickListener(clickListener);
        view.findViewById(R.id.settingOut).setOnClickListener(clickListener);
        view.findViewById(R.id.reset_password).setOnClickListener(clickListener);
        systemModeView = view.findViewById(R.id.system_mode);
        systemModeView.setOnClickListener(clickListener);
        versionText = view.findViewById(R.id.tv_system_mode_version);
        // ecuNetworkView and wakeUpView, with their layouts below, are the views whose visibility
        // updateViews sets. These fields must be assigned before onStart or an enter animation
        // calls updateViews.
        ecuNetworkView = view.findViewById(R.id.ecu_network_settings);
        wakeUpView=view.findViewById(R.id.ess_wake_up_settings);
        ecuNetworkView.setOnClickListener(clickListener);
        view.findViewById(R.id.cis_battery_saver).setOnClickListener(clickListener);
        wakeUpView.setOnClickListener(clickListener);
        // Both layouts are hidden or shown together with their row views in updateViews, so
        // neither assignment can be left out.
        wakeUpLayout = view.findViewById(R.id.layout_wake_up_settings);
        ecuNetworkLayout = view.findViewById(R.id.layout_ecu_network_settings);
        skinSwitch = view.findViewById(R.id.switch_setting_unit_switch);
        accountLayout = view.findViewById(R.id.layout_account);
        storageRemoteLayout = view.findViewById(R.id.layout_storage_remote);
    }

}
