/*
 * Hosts the offline main screen for a connected ECU or storage unit: a bottom navigation bar
 * switches between fragments, and a header shows the current device ID and how it is reached (AP,
 * LAN or Bluetooth). setupFragments builds the fragment list and the menu from the storage, PV and
 * BluFi flags held in BaseApplication, and MenuPage maps each tab to a position in that list.
 * Tapping the header starts a BLE scan and a UDP discovery; when discovery finishes, the handler
 * fills a picker. Picking a device either connects over Bluetooth or switches to LAN, and resetUi
 * then rebuilds the tabs. Network calls run on plain threads that store their results in fields
 * and post a numbered message to the handler, which updates the UI on the main thread.
 */
package com.lorsator.emapp.ecuModel;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import common.AppUtil;
import common.PreferenceUtil;

import app.ble.BleScanner;
import app.ble.EcuBluetoothManager;
import app.ble.ScanResultsConsumer;

import cn.apsystems.ema.R;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.activity.LoginActivity;
import com.lorsator.emapp.apStorage.DataFragment.DataFragmentByStorage;
import com.lorsator.emapp.apStorage.HomeFragment.HomeFragmentByStorage;
import com.lorsator.emapp.apStorage.WorkSpaceFragment.SettingFragmentByStorage;
import com.lorsator.emapp.apStorage.bean.StorageDeviceInfo;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;
import com.lorsator.emapp.ecuModel.component.ComponentFragmentByEcu;
import com.lorsator.emapp.ecuModel.data.DataFragmentByEcu;
import com.lorsator.emapp.ecuModel.home.HomeFragmentByEcu;
import com.lorsator.emapp.ecuModel.myView.ActionBarByEcu;
import com.lorsator.emapp.ecuModel.setting.About.AboutFragmentByEcu;
import com.lorsator.emapp.ecuModel.setting.settingButton.SettingFragmentByEcu;
import com.lorsator.emapp.view.BottomNavigationView;

import app.communication.CommunicationClient;
import app.communication.DeviceResponse;

import common.CommonParams;
import protocol.ApsProtocol;

import listener.ClickListener;

import logging.Logger;

import resources.ColorUtil;

import pickerbuilder.OptionsPickerBuilder;

import util.DateUtils;
import helper.DialogBuilder;
import utils.MessageParser;
import util.ValueUtils;

import pickerlistener.OnOptionSelectedListener;

import pickerview.OptionsPickerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * State is split between this activity's fields and the BaseApplication singleton. The flags held
 * there (storage, PV, BluFi, connection type, current device ID) decide which tabs exist and how
 * the header looks, so they must be set before resetUi or setupFragments runs.
 */
public class MainActivityByEcu extends BaseActivityByEcu {
    private final String tag = "MainActivity";
    private BottomNavigationView bottomNavigation;
    private ActionBarByEcu actionBar;
    private Fragment currentFragment;
    private FragmentManager fragmentManager;
    /**
     * Holds the tabs in menu order, and a MenuPage index is a position in this list.
     * removeAllFragments empties it and setupFragments refills it whenever the flags change.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private long pendingTime = 0;
    private long lastBackPressTime = 0;
    private TextView titleText, connectedText;
    private LinearLayout ecuIdLayout;
    private ImageView downArrow;
    private FrameLayout menuContent;
    private HomeFragmentByStorage storageHomeFragment;
    private HomeFragmentByEcu homeFragment;
    private ComponentFragmentByEcu componentFragment;
    private DataFragmentByEcu dataFragment;
    private SettingFragmentByEcu settingFragment;
    private AboutFragmentByEcu aboutFragment;
    private DataFragmentByStorage storageDataFragment;
    private SettingFragmentByStorage storageSettingFragment;
    /**
     * Holds the picker labels, rebuilt from storageDevices in the same order so that the picker's
     * selected index points at the matching ID.
     */
    private List<String> deviceIds = new ArrayList<>();
    private BleScanner bluetoothScanner;
    private int scanCount = 0;
    private TextView closeBuzzerHint;
    private Button stopButton;
    private LinearLayout closeBuzzerLayout;
    private View closeBuzzerBg;
    /**
     * A worker thread writes this just before it posts message 1004 or 1007, and the handler reads
     * it only after receiving that message.
     */
    private DeviceResponse apiResult;
    /**
     * Lists the devices offered in the ECU picker; BLE scan results and storage-capable LAN
     * devices from UDP discovery are both appended here.
     */
    private List<StorageDeviceInfo> storageDevices = new ArrayList<>();
    /**
     * Maps a tab click to a MenuPage, whose index must match the list order built by
     * setupFragments, and then sets the title. Only the home tab shows the device ID header, and
     * any other item ID returns false without switching.
     */
    private final BottomNavigationView.NavigationItemListener navListener = new BottomNavigationView.NavigationItemListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull View item) {
            int itemId = item.getId();

            if (itemId == R.id.navigation_home) {
                showFragment(MenuPage.getPageIndex(MenuPage.PVHome));
                actionBar.setTitle(getResString(R.string.nav_home));
                actionBar.setNextNeedImageView(false);
                ecuIdLayout.setVisibility(View.VISIBLE);
                return true;
            } else if (itemId == R.id.navigation_component) {
                showFragment(MenuPage.getPageIndex(MenuPage.PVComponent));
                actionBar.setTitle(getResString(R.string.nav_component));
                actionBar.setNextNeedImageView(false);
                ecuIdLayout.setVisibility(View.GONE);
                return true;
            } else if (itemId == R.id.navigation_data) {
                // With PV on, the data tab sits at index 2; a storage-only layout puts data at
                // index 1, right after home.
                if (1 == BaseApplication.getInstance().getPvFlag()) {
                    showFragment(MenuPage.getPageIndex(MenuPage.PVData));
                } else {
                    showFragment(MenuPage.getPageIndex(MenuPage.StorageWifiData));
                }
                actionBar.setTitle(getResString(R.string.nav_data));
                actionBar.setNextNeedImageView(false);
                ecuIdLayout.setVisibility(View.GONE);
                return true;
            } else if (itemId == R.id.navigation_setting) {
                // The setting index depends on the layout: 3 with PV, 1 for BluFi (which has no
                // data tab), and 2 for storage over Wi-Fi.
                if (1 == BaseApplication.getInstance().getPvFlag()) {
                    showFragment(MenuPage.getPageIndex(MenuPage.PVSetting));
                } else if (BaseApplication.getInstance().isBluFiFlag()) {
                    showFragment(MenuPage.getPageIndex(MenuPage.StorageBltSetting));
                } else {
                    showFragment(MenuPage.getPageIndex(MenuPage.StorageWifiSetting));
                }
                actionBar.setTitle(getResString(R.string.ecu_workspace));
                actionBar.setNextNeedImageView(false);
                ecuIdLayout.setVisibility(View.GONE);
                return true;
            } else if (itemId == R.id.navigation_about) {
                if (1 == BaseApplication.getInstance().getPvFlag()) {
                    showFragment(MenuPage.getPageIndex(MenuPage.PVAbout));
                } else if (BaseApplication.getInstance().isBluFiFlag()) {
                    showFragment(MenuPage.getPageIndex(MenuPage.StorageBltAbout));
                } else {
                    showFragment(MenuPage.getPageIndex(MenuPage.StorageWifiAbout));
                }
                // The about tab takes the nav_setting title, while the setting tab above uses
                // ecu_workspace.
                actionBar.setTitle(getResString(R.string.nav_setting));
                actionBar.setNextNeedImageView(false);
                ecuIdLayout.setVisibility(View.GONE);
                return true;
            }
            return false;
        }
    };

    /**
     * Hands the scanned BluetoothDevice to EcuBluetoothManager and starts the connection. The
     * outcome comes back through the connect result listener registered in onCreate, with msgWhat
     * 9000.
     */
    private void connectBluetoothDevice(StorageDeviceInfo storageDevice) {
        EcuBluetoothManager.setDevice(storageDevice.getBluetoothDevice());
        EcuBluetoothManager.connect(this);
    }

    /**
     * Builds a GetInitializationInfo query for the current device ID and sends it off the main
     * thread; fetchInitializationInfo posts message 1007 once the reply is stored.
     */
    private void requestInitializationInfo() {
        // A random UUID with its hyphens removed gives a 32-character hex message ID.
        String messageId = String.valueOf(UUID.randomUUID()).replace("-", "");
        Map<String, Object> requestParams = new HashMap<>();
        requestParams.putAll(CommonParams.getBaseParams());
        requestParams.put("ecuid", BaseApplication.getInstance().getCurrentDeviceId());
        // The send time is 14 digits running from year to second with no separators.
        requestParams.put("sendtime", DateUtils.getCurrentTime("yyyyMMddHHmmss"));
        requestParams.put("messagetype", "get");
        requestParams.put("datatype", "initializationInfo");
        requestParams.put("messageid", messageId);

        // The payload carries protocol fields T and V and the device ID as EID.
        Map<String, Object> messageData = new HashMap<>();
        messageData.put("T", "APS");
        messageData.put("V", "1");
        messageData.put("EID", BaseApplication.getInstance().getCurrentDeviceId());
        requestParams.put("messagetype", "get");
        requestParams.put("datatype", "initializationInfo");
        requestParams.put("messagedata", messageData);

        new Thread(() -> fetchInitializationInfo(messageData, requestParams)).start();
    }

    private void refreshDevices() {
        new Thread(new Runnable() {
            Message message = handler.obtainMessage();

            @Override
            public void run() {
                connectionOk = new CommunicationClient().sendUdpBroadcast("{\"T\":\"APS\",\"V\":\"1\",\"C\":\"A0\"}", "255.255.255.255");
            }
        }).start();

        // Both lists are cleared before discovery starts, so results from an earlier tap do not
        // pile up in the picker.
        storageDevices.clear();
        scannedDevices.clear();
        new Thread(new Runnable() {
            Message message = handler.obtainMessage();

            @Override
            public void run() {
                // scannedDevices is replaced on the worker thread, and the handler reads it only
                // after message 0 arrives.
                scannedDevices = new CommunicationClient().discoverDevices();
                message.what = 0;
                handler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Rebuilds the tab list and inflates the matching menu from the flags, in the order home,
     * component (PV only), data (skipped for BluFi storage), setting, about. For example, storage
     * flag 1, PV 0 and BluFi true give storage home, storage setting and about, which matches
     * StorageBlt indices 0 to 2.
     */
    private void setupFragments() {
        // Removes the existing fragments and empties the list first, so repeated calls do not
        // append duplicates.
        removeAllFragments();
        if (1 == BaseApplication.getInstance().getStorageFlag()) {
            fragments.add(storageHomeFragment);
        } else {
            fragments.add(homeFragment);
        }

        if (1 == BaseApplication.getInstance().getPvFlag()) {
            bottomNavigation.inflateMenu(R.layout.menu_apstorage_pv_manager_offline);
            // A new component fragment is created on each rebuild rather than reusing the instance
            // made in onCreate.
            fragments.add(ComponentFragmentByEcu.newInstance());
        } else {
            if (BaseApplication.getInstance().isBluFiFlag()) {
                bottomNavigation.inflateMenu(R.layout.menu_apstorage_only_manager_offline_blt);
            } else {
                bottomNavigation.inflateMenu(R.layout.menu_apstorage_only_manager_offline);
            }
        }

        if (1 == BaseApplication.getInstance().getStorageFlag()) {
            if (!BaseApplication.getInstance().isBluFiFlag()) {
                fragments.add(storageDataFragment);
            }
            fragments.add(storageSettingFragment);
        } else {
            fragments.add(dataFragment);
            fragments.add(settingFragment);
        }

        fragments.add(aboutFragment);
    }

    /**
     * Runs on a worker thread: the message is obtained before the blocking query and is sent only
     * after apiResult has been assigned.
     */
    private void fetchInitializationInfo(Map<String, Object> messageData, Map<String, Object> requestParams) {
        Message message = handler.obtainMessage();
        apiResult = new CommunicationClient().sendQuery(messageData, requestParams, ApsProtocol.ApsCommand.GetInitializationInfo);
        message.what = 1007;
        handler.sendMessage(message);
    }

    /**
     * AP mode hides the arrow and makes the header unclickable, so the device picker cannot be
     * opened. A null ID falls back to the current device ID in BaseApplication.
     */
    private void showApConnected(String deviceId) {
        titleText.setText(deviceId != null ? deviceId : BaseApplication.getInstance().getCurrentDeviceId());

        connectedText.setText(R.string.ess_connect_ap);
        downArrow.setVisibility(View.GONE);
        ecuIdLayout.setClickable(false);
    }

    /**
     * The Bluetooth and LAN states keep the header clickable and show its arrow, so the user can
     * switch devices.
     */
    private void showBtConnected(String deviceId) {
        titleText.setText(deviceId != null ? deviceId : BaseApplication.getInstance().getCurrentDeviceId());

        connectedText.setText(R.string.ess_bt_connected);
        downArrow.setVisibility(View.VISIBLE);
        ecuIdLayout.setClickable(true);
    }

    private void showBtDisconnected(String deviceId) {
        titleText.setText(deviceId != null ? deviceId : BaseApplication.getInstance().getCurrentDeviceId());

        connectedText.setText(R.string.ess_bt_disconnected);
        downArrow.setVisibility(View.VISIBLE);
        ecuIdLayout.setClickable(true);
    }

    private void showLanConnected(String deviceId) {
        titleText.setText(deviceId != null ? deviceId : BaseApplication.getInstance().getCurrentDeviceId());

        connectedText.setText(R.string.ess_connect_lan);
        downArrow.setVisibility(View.VISIBLE);
        ecuIdLayout.setClickable(true);
    }

    /**
     * Fills the picker from storageDevices and shows it. On selection, the device is looked up by
     * ID and either a Bluetooth connection starts or the app switches to LAN mode.
     */
    private void showEcuSelector() {
        deviceIds.clear();
        for (StorageDeviceInfo storageDevice : storageDevices) {
            deviceIds.add(storageDevice.getEcuDevId());
        }

        OptionsPickerView pickerView = new OptionsPickerBuilder(this, new OnOptionSelectedListener() {
            @Override
            public void onOptionSelected(int options1, int options2, int options3, View v) {
                // Returns without action when the picker was opened with no devices.
                if (deviceIds == null || deviceIds.isEmpty()) {
                    return;
                }
                String currentEcuId = deviceIds.get(options1);
                titleText.setText(currentEcuId);
                BaseApplication.getInstance().setCurrentDeviceId(currentEcuId);
                // The first entry whose ID matches decides the path, so if one ID appears twice,
                // for example over both BLE and LAN, whichever entry comes first in storageDevices
                // wins.
                for (StorageDeviceInfo storageDevice : storageDevices) {
                    if (currentEcuId.equals(String.valueOf(storageDevice.getEcuDevId()))) {
                        // For BLE devices, the loading dialog stays up until the connect result
                        // listener from onCreate handles the outcome.
                        if (storageDevice.getBltFunction()) {
                            showLoading(MainActivityByEcu.this);
                            connectBluetoothDevice(storageDevice);
                            return;
                        } else {
                            // For LAN, copies the device's IDs, flags and IP into BaseApplication
                            // before resetUi, because setupFragments reads those flags. BluFi is
                            // cleared and the Bluetooth link is dropped.
                            BaseApplication.getInstance().setSystemId(String.valueOf(storageDevice.getSystemId()));
                            BaseApplication.getInstance().setCurrentDeviceId(String.valueOf(storageDevice.getEcuDevId()));
                            BaseApplication.getInstance().setStorageFlag(storageDevice.getStorageFunction());
                            BaseApplication.getInstance().setPvFlag(storageDevice.getPvFunction());
                            BaseApplication.getInstance().setLocalIp(storageDevice.getIp());
                            BaseApplication.getInstance().setBluFiFlag(false);
                            BaseApplication.getInstance().setConnectToEcuType("LAN");
                            showLanConnected(null);
                            resetUi();
                            EcuBluetoothManager.disconnect(true);
                            return;
                        }
                    }
                }
            }
        }).setSubmitText(getResString(R.string.ok))
                .setCancelText(getResString(R.string.cancel))
                .setCancelColor(ColorUtil.getColor(MainActivityByEcu.this, R.color.dataTag))
                .setBgColor(ColorUtil.getColor(MainActivityByEcu.this, R.color.card_bg))
                .setTitleBgColor(ColorUtil.getColor(MainActivityByEcu.this, R.color.card_bg))
                .setTextColorCenter(ColorUtil.getColor(MainActivityByEcu.this, R.color.dataText_ecu))
                .setTextColorOut(ColorUtil.getColor(MainActivityByEcu.this, R.color.dataTag))
                .build();
        // deviceIds is passed in as the option list, so options1 indexes it directly.
        pickerView.setPicker(deviceIds);
        pickerView.show();
    }

    private List<Map<String, String>> scannedDevices = new ArrayList<>();
    private boolean connectionOk = false;

    /**
     * Created on the main thread while the activity is constructed, so its callbacks run on the UI
     * thread. Workers post 0 when discovery is done, 1004 with a device login result and 1007 with
     * initialization info; case 1 sets the title from the bundle key ecuID.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        // Target of the dialog button: opens the login screen and closes this activity.
        private void openLoginPage(View v) {
            startActivity(new Intent(MainActivityByEcu.this, LoginActivity.class));
            finish();
        }

        @Override
        public boolean handleMessage(@NonNull Message msg) {
            Bundle bundle = msg.getData();
            switch (msg.what) {
                case 0:
                    dismissLoading();
                    // Keeps only entries whose storageFunction parses to 1; a missing value
                    // defaults to "0" and the entry is dropped. For example, storageFunction "1"
                    // with no pvFunction yields a device with pv 0.
                    if (scannedDevices != null && !scannedDevices.isEmpty()) {
                        List<StorageDeviceInfo> tempList = new ArrayList<>();
                        for (Map<String, String> device : scannedDevices) {
                            int storageFunction = Integer.parseInt(ValueUtils.toStringOrDefault(device.get("storageFunction"), "0"));
                            if (1 == storageFunction) {
                                tempList.add(new StorageDeviceInfo(device.get("deviceId"), device.get("ip"), device.get("softVersion"), device.get("model"),
                                        Integer.parseInt(ValueUtils.toStringOrDefault(device.get("storageFunction"), "0")),
                                        Integer.parseInt(ValueUtils.toStringOrDefault(device.get("pvFunction"), "0"))));
                            }
                        }
                        // The filtered list is also stored globally, and it is appended to
                        // storageDevices after any BLE results already there.
                        BaseApplication.getInstance().setListStorageDeviceInfo(tempList);
                        storageDevices.addAll(tempList);
                    }
                    // The picker opens even when nothing was found, because its listener returns
                    // early on an empty list.
                    showEcuSelector();

                    break;
                case 1:

                    titleText.setText(bundle.getString("ecuID"));
                    break;
                case 1004:
                    apiResult.setContext(BaseApplication.getContext());
                    Map<String, Object> result = apiResult.buildResult(false);
                    // Failure code 5 is left silent, and any other failure shows a toast. Loading
                    // is dismissed in every branch.
                    if ("false".equals(String.valueOf(result.get("result"))) && "5".equals(String.valueOf(result.get("code")))) {
                        // result code 5: nothing to update
                    } else if ("true".equals(String.valueOf(result.get("result")))) {
                        // On success, the first entry supplies the local IP (dcmIP) and the device
                        // ID. The flags are set to storage-only over Bluetooth before resetUi
                        // rebuilds the tabs.
                        List<Map<String, Object>> list = apiResult.getDataList();
                        BaseApplication.getInstance().setStorageFlag(1);
                        BaseApplication.getInstance().setPvFlag(0);
                        BaseApplication.getInstance().setConnectToEcuType("BltConnected");
                        BaseApplication.getInstance().setLocalIp(String.valueOf(list.get(0).get("dcmIP")));
                        BaseApplication.getInstance().setCurrentDeviceId(String.valueOf(list.get(0).get("deviceId")));
                        showBtConnected(null);
                        resetUi();
                    } else {
                        showToast(getResString(R.string.failed_to_request));
                    }
                    dismissLoading();
                    break;
                case 1007:
                    // A dialog appears only when the query succeeded and status is non-empty and
                    // not "2"; it cannot be cancelled, and OK goes to login. A failed query or a
                    // status of "2" shows nothing.
                    if ("true".equals(String.valueOf(apiResult.buildResult(false).get("result")))) {
                        String status = (String) apiResult.getDataMap().get("status");
                        if (!TextUtils.isEmpty(status)) {

                            if (!status.equals("2"))
                                new DialogBuilder(MainActivityByEcu.this)

                                        .setTitle(R.string.note)
                                        .setTitleColor(R.color.dataText_ecu, false)

                                        .setMessage(MessageParser.getString(R.string.device_without_initializationInfo))
                                        .setMessageColor(R.color.dataTag_ecu, false)

                                        .setCancelable(false)
                                        .setPositiveButton(MessageParser.getString(R.string.ok), this::openLoginPage)

                                        .build()
                                        .show();

                        }
                    }
                    break;
            }
            return false;
        }
    });

    /**
     * Shows or hides the buzzer bar and its background together; the hint text is set even when
     * hiding.
     */
    public void showCloseBuzzerBar(boolean show, String hintText) {
        closeBuzzerHint.setText(hintText);
        closeBuzzerBg.setVisibility(show ? View.VISIBLE : View.GONE);
        closeBuzzerLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Each call creates a new scanner. Every non-empty batch of results is turned into
     * storage-only BLE entries and appended to storageDevices.
     */
    private void startBluetoothScan() {
        bluetoothScanner = new BleScanner();
        bluetoothScanner.startScan(this, new ScanResultsConsumer<List<ScanResult>>() {
            @Override
            public void accept(List<ScanResult> scanResults) {
                if (scanResults == null || scanResults.isEmpty()) {
                    return;
                }
                List<StorageDeviceInfo> tempList = new ArrayList<>();
                for (ScanResult result : scanResults) {
                    BluetoothDevice device = result.getDevice();
                    String deviceName = String.valueOf(device.getName());
                    // The ECU ID is the second underscore-separated part of the name, so "X_123_Y"
                    // gives "123" and a name with no underscore gives an empty ID. A null name
                    // becomes "null" through String.valueOf and also gives an empty ID.
                    String ecuId = deviceName.split("_").length > 1 ? deviceName.split("_")[1] : "";
                    tempList.add(new StorageDeviceInfo(ecuId, device, deviceName, String.valueOf(device.getAddress()),
                            result.getRssi(), true, 1, 0));
                }
                Log.d("MainActivityByEcu", "Scan Device BlueTooth: " + tempList);
                storageDevices.addAll(tempList);
            }
        });
    }

    /**
     * Rebuilds the tabs after the connection changes. It clears the menu before setupFragments
     * inflates a new one, resets the storage config, selects home so the listener shows index 0,
     * and then queries initialization info.
     */
    private void resetUi() {
        bottomNavigation.clearMenu();
        if (storageHomeFragment != null) {
            // Drops cached storage info and makes the storage home fragment reload its
            // configuration for the new device.
            BaseApplication.getInstance().setStorageBaseInfo(null);
            storageHomeFragment.setNeedStorageConfig(true);
        }
        setupFragments();
        bottomNavigation.setSelectedItemId(R.id.navigation_home);
        requestInitializationInfo();
    }

    /**
     * Switches tabs by hiding the current fragment and showing the target; a target not yet in the
     * manager under the tag "f" plus its index is added to menu_content. Nothing is committed when
     * the target is already current. Any exception, such as an index past the end of the list, is
     * logged, and currentFragment keeps its old value.
     */
    private synchronized void showFragment(int pageIndex) {
        try {
            if (currentFragment != fragments.get(pageIndex)) {
                if (fragmentManager == null) {
                    fragmentManager = getSupportFragmentManager();
                }
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                boolean added = fragments.get(pageIndex).isAdded();

                // Both checks are needed, because after removeAllFragments the instances are no
                // longer added and must take the add path.
                if (added && fragmentManager.findFragmentByTag("f" + pageIndex) != null) {
                    if (currentFragment == null) {
                        transaction.show(fragments.get(pageIndex));
                    } else {
                        transaction.hide(currentFragment).show(fragments.get(pageIndex));
                    }
                } else {
                    if (currentFragment == null) {
                        transaction.add(R.id.menu_content, fragments.get(pageIndex), "f" + pageIndex);
                    } else {
                        transaction.hide(currentFragment).add(R.id.menu_content, fragments.get(pageIndex), "f" + pageIndex);
                    }
                }
                // commit runs asynchronously, but currentFragment is updated at once, so repeated
                // taps compare against the new target.
                transaction.commit();
            }
            currentFragment = fragments.get(pageIndex);
        } catch (Exception e) {
            Logger.error(e, tag);
        }
    }

    /**
     * Removes every fragment the manager holds, resets currentFragment and empties the list.
     */
    private void removeAllFragments() {
        try {
            if (fragmentManager == null) {
                fragmentManager = getSupportFragmentManager();
            }
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            for (int i = 0; i < fragmentManager.getFragments().size(); i++) {
                transaction.remove(fragmentManager.getFragments().get(i));
            }
            // commitNow applies the removals before setupFragments and showFragment run, so the
            // tag lookups in showFragment do not find the old fragments.
            transaction.commitNow();
            currentFragment = null;
            fragments.clear();
        } catch (Exception e) {
            Logger.error(e, tag);
        }
    }


    /**
     * Finishes at once, without the two-second confirmation that onKeyDown applies.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Applies the stored or system language, inflates the layout, wires the buzzer button and
     * header, and creates each fragment once. It then builds the tabs, sets the header from the
     * connection type and registers the two Bluetooth listeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPreferences = getSharedPreferences("EmaApp", Context.MODE_PRIVATE);
        String language = sharedPreferences.getString("language", "");
        String version = AppUtil.getVersionName(this);
        Logger.info("Welcome Page—— language：" + language + "；version：" + version);
        // An empty stored language means no choice has been made yet, so the system language is
        // used and then saved.
        if ("".equals(language)) {
            language = AppUtil.getSystemLanguage(this);
        }
        AppUtil.applyLanguage(language, this);
        PreferenceUtil.putString("language", language);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        setContentView(R.layout.activity_main_by_ecu);

        closeBuzzerHint = findViewById(R.id.tv_close_buzzer_hint);
        stopButton = findViewById(R.id.btn_stop);
        closeBuzzerLayout = findViewById(R.id.layout_close_buzzer);
        closeBuzzerBg = findViewById(R.id.view_close_buzzer_bg);
        // The stop button asks the storage home fragment to clear the buzzer, and does nothing if
        // that fragment was never created.
        stopButton.setOnClickListener(new ClickListener() {
            @Override
            protected void onSingleClick(View v) {
                if (storageHomeFragment != null) {
                    storageHomeFragment.sendClearBuzzer();
                }
            }
        });

        try {
            BaseApplication.getInstance().setOnlineFlag("offline");
            actionBar = findViewById(R.id.action_bar);
            menuContent = findViewById(R.id.menu_content);
            titleText = findView(R.id.tv_title_id);
            connectedText = findView(R.id.tv_title_connected);
            downArrow = findView(R.id.iv_down);
            ecuIdLayout = findView(R.id.layout_ecu_id);
            // Tapping the header opens the device search; loading stays visible until message 0
            // arrives and the picker opens.
            ecuIdLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLoading(MainActivityByEcu.this);
                    startBluetoothScan();
                    refreshDevices();
                }
            });

            bottomNavigation = findViewById(R.id.navigation);
            bottomNavigation.setOnNavigationItemSelectedListener(navListener);

            homeFragment = HomeFragmentByEcu.newInstance();
            componentFragment = ComponentFragmentByEcu.newInstance();
            dataFragment = DataFragmentByEcu.newInstance();
            settingFragment = SettingFragmentByEcu.newInstance();
            aboutFragment = AboutFragmentByEcu.newInstance();
            storageHomeFragment = HomeFragmentByStorage.newInstance("MainStorage", "Home");
            storageDataFragment = DataFragmentByStorage.newInstance();
            storageSettingFragment = SettingFragmentByStorage.newInstance("MainStorage", "Setting");


            actionBar.setCanBack(false);
            actionBar.setBackTextVisible(false);

            setupFragments();
            // A true changeLanguage extra opens the About tab instead of home.
            if (getIntent().getBooleanExtra("changeLanguage", false)) {
                bottomNavigation.setSelectedItemId(R.id.navigation_about);
            } else {
                bottomNavigation.setSelectedItemId(R.id.navigation_home);
            }

            titleText.setText(BaseApplication.getInstance().getCurrentDeviceId());
            // The connection type picks the header state, and any other value, including null, is
            // shown as AP.
            if ("LAN".equalsIgnoreCase(BaseApplication.getInstance().getConnectToEcuType())) {
                showLanConnected(null);
            } else if ("BltConnected".equalsIgnoreCase(BaseApplication.getInstance().getConnectToEcuType())) {
                showBtConnected(null);
            } else if ("BltUnConnected".equalsIgnoreCase(BaseApplication.getInstance().getConnectToEcuType())) {
                showBtDisconnected(null);
            } else {
                showApConnected(null);
            }
        } catch (Exception e) {
            Logger.error(e, tag);
        }

        // 设置蓝牙连接状态监听器
        EcuBluetoothManager.setConnectStateListener(message -> {
            // msgWhat is parsed as an int with "0" as the default. Only 9007 messages are handled,
            // and a success result chooses the connected state; view updates go through
            // runOnUiThread.
            if (9007 == Integer.parseInt(ValueUtils.toStringOrDefault(message.get("msgWhat"), "0"))) {
                if ("success".equalsIgnoreCase(String.valueOf(message.get("result")))) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showBtConnected(null);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showBtDisconnected(null);
                        }
                    });
                }
            }


        });

        EcuBluetoothManager.setConnectResultListener(message -> {
            if (9000 == Integer.parseInt(ValueUtils.toStringOrDefault(message.get("msgWhat"), "0"))) {
                // BluFi and the device ID are set before the result is checked, so both apply on
                // failure as well.
                BaseApplication.getInstance().setBluFiFlag(true);
                String deviceName = String.valueOf(message.get("deviceId"));
                String ecuId = deviceName.split("_").length > 1 ? deviceName.split("_")[1] : "";
                BaseApplication.getInstance().setCurrentDeviceId(ecuId);
                // On success, logs in to the device on a worker thread and posts 1004 with the
                // reply stored in apiResult.
                if ("success".equalsIgnoreCase(String.valueOf(message.get("result")))) {
                    new Thread(new Runnable() {
                        Message message = handler.obtainMessage();

                        @Override
                        public void run() {
                            apiResult = new DeviceResponse();
                            apiResult = new CommunicationClient().loginDevice();
                            message.what = 1004;
                            handler.sendMessage(message);
                        }
                    }).start();
                } else {
                    // A failed connection marks the type BltUnConnected and rebuilds the tabs for
                    // that state, with the flags of a BLE storage unit as a successful login sets.
                    dismissLoading();
                    BaseApplication.getInstance().setStorageFlag(1);
                    BaseApplication.getInstance().setPvFlag(0);
                    BaseApplication.getInstance().setConnectToEcuType("BltUnConnected");
                    showBtDisconnected(null);
                    resetUi();
                }

            }
        });


    }





    /**
     * Stops the storage home schedulers, then the BLE scan if one was started, and then the
     * Bluetooth link.
     */
    @Override
    public void onDestroy() {
        storageHomeFragment.stopSchedulers();
        super.onDestroy();
        if (bluetoothScanner != null) {
            bluetoothScanner.stopScan();
        }
        EcuBluetoothManager.disconnect(true);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key with a 2-second window: a first press at t=10000 (last 0) shows a toast and
        // records 10000; a press at 11500 (gap 1500) finishes; one at 12500 (gap 2500) shows the
        // toast again.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                showToast(MessageParser.getString(R.string.double_back_finish, ""));
                lastBackPressTime = System.currentTimeMillis();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @NonNull
    @Override
    public androidx.appcompat.app.AppCompatDelegate getDelegate() {
        // Returns the delegate from SkinAppCompatDelegateImpl for this activity in place of the
        // default AppCompat one.
        return skin.SkinAppCompatDelegateImpl.get(this, this);
    }

    /**
     * Tab positions for the three layouts. The values repeat across layouts and are indexes into
     * fragments, so each is valid only for the layout the flags select; for example,
     * StorageWifiData is 1 because storage over Wi-Fi lists home, data, setting, about.
     */
    private enum MenuPage {
        PVHome(0), PVComponent(1), PVData(2), PVSetting(3), PVAbout(4),
        StorageWifiHome(0), StorageWifiData(1), StorageWifiSetting(2), StorageWifiAbout(3),
        StorageBltHome(0), StorageBltSetting(1), StorageBltAbout(2);

        static int getPageIndex(MenuPage page) {
            return page.index;
        }

        private int index;

        MenuPage(int index) {
            this.index = index;
        }
    }
}
