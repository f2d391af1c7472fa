/*
 * Tests EcuActivity, the web wizard, without a real page. Each test opens the wizard with an
 * intent, takes the JsBridge registered as "android" on its WebView, and calls the bridge methods
 * directly. It then reads the scripts the activity evaluates back on the shadow WebView. Before
 * each test a DeviceStandIn is started to answer the app's device calls, and phoneAt sets the
 * phone's Wi-Fi address, which decides the route that goToMain and connectAp take. Waiting is done
 * by polling. settle advances the main looper, until repeats settle, and script and answer wait
 * for a newer script of a named call. stopDevice drops Bluetooth, clears the timeout property and
 * stops the device.
 */
package com.lorsator.emapp.apStorage.Initialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import app.ble.EcuBluetoothManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.apStorage.WorkSpaceFragment.NetworkTableActivityByStorage;
import com.lorsator.emapp.ecuModel.MainActivityByEcu;
import com.lorsator.emapp.view.WebView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import ecu.EcuApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import cn.apsystems.ema.R;
import device.DeviceStandIn;
import standin.ble.BleStorageUnit;

/**
 * The web wizard as the workspace's Wi-Fi row or the local home page opens it, driven by
 * the calls its page makes on window.android; the answers are the scripts the page is given.
 */
@RunWith(RobolectricTestRunner.class)
public class EcuActivityTest {

    /**
     * This id is set as the current device by connectedToUnit. It is expected back from
     * getLocalDeviceId and after goToMain.
     */
    private static final String UNIT = "305000000001";
    private DeviceStandIn device;
    private EcuActivity wizard;
    private WebView web;
    private EcuActivity.JsBridge page;
    /**
     * This is the last script that script() returned. Scripts are compared by reference, so a new
     * evaluation with identical text still counts as new.
     */
    private String seen;

    @Before
    public void startDevice() throws Exception {
        device = new DeviceStandIn("stubs/device/device.json");
        device.start(0, 0, 0);
        device.useFromApp();
        // The ECU-connected flag is global, so this clears any value an earlier test left set.
        BaseApplication.setEcuConnected(false);
        // By default the phone sits in the same 172.30.1.x range as the local IP that
        // connectedToUnit sets. The tests treat that range as being on the unit's access point.
        phoneAt("172.30.1.20");
    }

    @After
    public void stopDevice() throws Exception {
        // EcuBluetoothManager is used through static calls, so a link a test opened would outlive
        // the test unless it is dropped here.
        EcuBluetoothManager.disconnect(true);
        // phoneAddressPicksTheRoute sets this property. Clearing it puts later tests back on the
        // default timeout.
        System.clearProperty("emapp.device.timeout");
        device.stop();
    }

    /** The storage unit answered on its access point, as LoginActivity leaves the app. */
    private static void connectedToUnit() {
        BaseApplication app = BaseApplication.getInstance();
        // Stored local state is cleared first, so values from an earlier test do not mix with the
        // flags set below.
        app.clearLocalStorage();
        app.setLocalIp("172.30.1.1");
        app.setStorageFlag(1);
        app.setCurrentDeviceId(UNIT);
        app.setConnectToEcuType("AP");
    }

    /** The wizard at /ConfigWifi, as the network page's Wi-Fi row opens it. */
    private void openWizard() {
        connectedToUnit();
        // The path extra becomes the route after # in the loaded URL, and isWorkSpace=1 appears
        // there as a query parameter.
        show(new Intent(BaseApplication.getContext(), EcuActivity.class).putExtra("path", "/ConfigWifi").putExtra("isWorkSpace", 1));
    }

    private void show(Intent intent) {
        // This check fails early if a tap opened some other screen instead of the wizard.
        assertEquals(EcuActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume, so the WebView and its bridge exist by the time
        // they are read.
        wizard = Robolectric.buildActivity(EcuActivity.class, intent).setup().get();
        web = wizard.findViewById(R.id.webView);
        // The object registered as "android" is what the page reaches as window.android. The tests
        // call its methods as the page would.
        page = (EcuActivity.JsBridge) shadowOf(web).getJavascriptInterface("android");
    }

    private static void phoneAt(String address) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The WifiManager's connection info carries this address. The address tests rely on the
        // activity reading it to choose a route.
        shadowOf(info).setInetAddress(InetAddress.getByName(address));
        shadowOf((WifiManager) BaseApplication.getContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    private static void settle() throws InterruptedException {
        // Each round sleeps 50 ms of real time for worker threads, then runs 200 ms of looper
        // time. Four rounds let delayed main-thread posts of up to 800 ms run.
        for (int i = 0; i < 4; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    /** Lets the workers' answers in until done (20 s at most). */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // At most 100 settles run, about 20 s of real time. On timeout this returns quietly and
        // leaves the failure to the next assertion.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            settle();
        }
    }

    /** The screen the activity starts next. */
    private static Intent started(Activity from) throws InterruptedException {
        // The intent is only peeked while waiting, so it is consumed once, on the next line.
        until(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    private static Intent tap(Activity from, int id) throws InterruptedException {
        from.findViewById(id).performClick();
        return started(from);
    }

    /** The next script the page gets, once it calls call. */
    private String script(String call) throws InterruptedException {
        // The wait accepts only a script object other than the last one seen that starts with
        // "javascript:" followed by the call name and "(". Older scripts and other calls are
        // ignored.
        until(() -> shadowOf(web).getLastEvaluatedJavascript() != seen
                && shadowOf(web).getLastEvaluatedJavascript().startsWith("javascript:" + call + "("));
        // The script is remembered so that the next script() call waits for a newer one.
        seen = shadowOf(web).getLastEvaluatedJavascript();
        return seen;
    }

    /** The JSON text a script hands the page in its single-quoted argument. */
    private JSONObject answer(String call) throws InterruptedException {
        String script = script(call);
        // The script is cut to its argument. The 13 characters before it are "javascript:" (11),
        // then "('" (2), plus the call name; the closing "')" (2) is cut from the end. For
        // example, javascript:connectResult('x') gives x, and escaped quotes are then restored.
        String text = script.substring(call.length() + 13, script.length() - 2).replace("\\'", "'");
        // The text is wrapped in double quotes and parsed as a JSON string, which undoes the
        // remaining backslash escapes, and the result is then parsed as an object.
        return JSON.parseObject((String) JSON.parse("\"" + text + "\""));
    }

    /** The Wi-Fi settings the page asked for, then the user's return from them. */
    private void backFromWifiSettings() {
        // The page's request leaves a Wi-Fi settings intent. The test answers it with
        // RESULT_CANCELED as the user's return.
        Intent settings = shadowOf(wizard).getNextStartedActivity();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.getAction());
        shadowOf(wizard).receiveResult(settings, Activity.RESULT_CANCELED, null);
    }

    @Test
    public void wifiRowOpensTheWizardAtConfigWifi() throws Exception {
        connectedToUnit();
        Activity console = Robolectric.buildActivity(MainActivityByEcu.class).setup().get();
        // The model list has to be loaded first. Its ST-5K entry shows up later in the wizard URL.
        until(() -> !BaseApplication.getInstance().getModel().isEmpty());
        // The settings tab has to be shown before its network row exists to be tapped.
        console.findViewById(R.id.navigation_setting).performClick();
        settle();
        Intent network = tap(console, R.id.screens_network);
        assertEquals(NetworkTableActivityByStorage.class.getName(), network.getComponent().getClassName());
        show(tap(Robolectric.buildActivity(NetworkTableActivityByStorage.class, network).setup().get(), R.id.btn_wlan));
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith(
                "/web/connect-ecu.html#/ConfigWifi?locale=en_US&skin=white&isWorkSpace=1&model=ST-5K&exclusive=true"));
        // All five bridge names have to be registered. The name is passed so that a failure shows
        // which one is missing.
        for (String name : new String[] {"android", "androidBle", "installertool", "androidSystem", "androidConnect"}) {
            assertTrue(name, shadowOf(web).getJavascriptInterface(name) != null);
        }
        // The WebView stays hidden while the page loads. It becomes visible after onPageFinished,
        // once 500 ms of looper time lets any delayed reveal run.
        assertEquals(View.INVISIBLE, web.getVisibility());
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    public void connectedUnitIsOpenedOnlyThroughGoToMain() throws Exception {
        openWizard();
        // startEcuActivity does not open the main screen. It shows the not-connected dialog.
        page.startEcuActivity();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(wizard.getString(R.string.ess_not_connect_device), ((TextView) dialog.findViewById(R.id.builder_message)).getText().toString());
        // The positive button sends the user to Wi-Fi settings. After the return there is a
        // choose-device toast and no started screen.
        dialog.findViewById(R.id.builder_positive).performClick();
        backFromWifiSettings();
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(wizard.getString(R.string.choose_device), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(wizard).getNextStartedActivity());

        // goToMain is the route that opens MainActivityByEcu. It finishes the wizard and keeps the
        // storage flag, device id and AP link type.
        page.goToMain();
        assertEquals(MainActivityByEcu.class.getName(), started(wizard).getComponent().getClassName());
        assertTrue(wizard.isFinishing());
        assertEquals(1, BaseApplication.getInstance().getStorageFlag());
        assertEquals(UNIT, BaseApplication.getInstance().getCurrentDeviceId());
        assertEquals("AP", BaseApplication.getInstance().getConnectToEcuType());
    }

    @Test
    public void phoneAddressPicksTheRoute() throws Exception {
        // the local home page found no ECU: the wizard's local entrance
        BaseApplication app = BaseApplication.getInstance();
        app.clearLocalStorage();
        // The toActivity "0" and isConnected extras load the local entrance route with isLocal=1
        // instead of /ConfigWifi.
        show(new Intent(BaseApplication.getContext(), EcuActivity.class).putExtra("toActivity", "0").putExtra("isConnected", true));
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/web/connect-ecu.html#/initEntrance?locale=en_US&skin=white&isLocal=1"));
        // An address outside 172.30.1.x makes goToMain fail at once with the failConnectAp toast.
        phoneAt("192.168.1.30");
        page.goToMain();
        assertEquals(wizard.getString(R.string.failConnectAp), ShadowToast.getTextOfLatestToast());
        // a busy unit (code 5) ends the attempt
        phoneAt("172.30.1.20");
        // A busy device ends the attempt without opening a screen or a dialog. Two settles give
        // its answer time to arrive.
        device.setBusy(true);
        page.goToMain();
        settle();
        settle();
        assertNull(shadowOf(wizard).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
        // The socket accepts connections but never replies. With both device ports pointed at it
        // and a 1000 ms timeout, neither device answers.
        try (ServerSocket silent = new ServerSocket(0)) {
            // on the unit's network with neither device answering, then with the ECU alone answering
            System.setProperty("emapp.device.port", String.valueOf(silent.getLocalPort()));
            System.setProperty("emapp.device.ecuPort", String.valueOf(silent.getLocalPort()));
            System.setProperty("emapp.device.timeout", "1000");
            page.goToMain();
            until(() -> ShadowDialog.getLatestDialog() != null);
            assertNull(shadowOf(wizard).getNextStartedActivity());
            assertEquals(wizard.getString(R.string.ecu_connect_not_wlan),
                    ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.builder_message)).getText().toString());
            // When only the ECU port reaches the device, goToMain opens the main screen as PV
            // only: pvFlag is 1 and storageFlag is 0.
            System.setProperty("emapp.device.ecuPort", String.valueOf(device.ecuPort()));
            page.goToMain();
            assertEquals(MainActivityByEcu.class.getName(), started(wizard).getComponent().getClassName());
            assertEquals(1, app.getPvFlag());
            assertEquals(0, app.getStorageFlag());
        }
        phoneAt("10.10.100.31");
        page.goToMain();
        assertEquals(MainActivityByEcu.class.getName(), started(wizard).getComponent().getClassName());
        assertEquals("10.10.100.254", app.getLocalIp());
    }

    @Test
    public void connectApReportsWhetherThePhoneIsOnTheAccessPoint() throws Exception {
        openWizard();
        // connectAp opens Wi-Fi settings. After the return, the page is told success or fail
        // according to the phone's address at that moment.
        page.connectAp();
        backFromWifiSettings();
        assertEquals("javascript:connectResult('success')", script("connectResult"));
        phoneAt("10.10.100.31");
        page.connectAp();
        backFromWifiSettings();
        assertEquals("javascript:connectResult('fail')", script("connectResult"));
    }

    @Test
    public void modBusReadInBothForms() throws Exception {
        openWizard();
        // The second argument picks the form of the reply. With 1 the data carries an enable
        // field, and with 6 a Command field.
        page.getModBus(UNIT, 1);
        assertEquals("1", answer("getModBusResult").getJSONObject("data").get("enable"));
        page.getModBus(UNIT, 6);
        assertEquals("2", answer("getModBusResult").getJSONObject("data").get("Command"));
    }

    @Test
    public void closingModBusSwitchesItOff() throws Exception {
        openWizard();
        // After closeModBus answers '1', reading the settings again shows enable set to "0".
        page.closeModBus("{\"ecuid\":\"" + UNIT + "\"}", 6);
        assertEquals("javascript:closeModBusResult('1')", script("closeModBusResult"));
        page.getModBus(UNIT, 0);
        assertEquals("0", answer("getModBusResult").getJSONObject("data").get("enable"));
    }

    @Test
    public void meterDataSaved() throws Exception {
        openWizard();
        // The R and C meter setters each answer with code "1".
        page.setEcuRMeterDataApi("{\"ecuid\":\"" + UNIT + "\",\"data\":[{\"meter_status\":\"0\"}]}");
        assertEquals("1", answer("setEcuRMeterDataResult").get("code"));
        page.setEcuCMeterDataApi("{\"ecuid\":\"" + UNIT + "\",\"data\":[{\"param\":\"4\"}]}");
        assertEquals("1", answer("setEcuCMeterDataResult").get("code"));
        page.getEcuRMeterDataApi(UNIT);
        assertEquals("0", answer("getEcuRMeterDataResult").getJSONObject("data").get("meter_status"));
        // The C meter setting is checked by asking the device directly with EcuApi, not through
        // the page.
        assertTrue(JSON.toJSONString(new EcuApi().sendMeterCommand("03", new HashMap<>())).contains("\"param\":\"4\""));
    }

    @Test
    public void meterDataAndThirdPartyMeterConfigRead() throws Exception {
        openWizard();
        // Without earlier writes, the device data gives meter_status "1" and a third-party meter
        // brand of "generic".
        page.getEcuRMeterDataApi(UNIT);
        assertEquals("1", answer("getEcuRMeterDataResult").getJSONObject("data").get("meter_status"));
        page.getEcuRThirdMeterConfigDataApi(UNIT);
        assertEquals("generic", answer("getEcuRThirdMeterConfigResult").getJSONObject("data").get("brand"));
    }

    @Test
    public void inverterUidsRead() throws Exception {
        openWizard();
        page.getInverterUidList(UNIT);
        assertEquals("[\"701000000001\",\"701000000002\",\"401000000003\"]",
                answer("getInverterUidListResult").getJSONObject("data").getString("uidList"));
    }

    @Test
    public void bleLinkStateReachesThePage() throws Exception {
        openWizard();
        page.getBleConnectState();
        assertEquals("javascript:getBleConnectStateResult('false')", script("getBleConnectStateResult"));
        // This attaches a Bluetooth unit at the given address to the device. setDevice and connect
        // then open a link, which the page learns of through bleConnected(true).
        BleStorageUnit unit = new BleStorageUnit(wizard, device, "00:11:22:33:44:55");
        EcuBluetoothManager.setDevice(wizard.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice("00:11:22:33:44:55"));
        EcuBluetoothManager.connect(wizard);
        assertEquals("javascript:bleConnected(true)", script("bleConnected"));
        page.getBleConnectState();
        assertEquals("javascript:getBleConnectStateResult('true')", script("getBleConnectStateResult"));
        // With reconnecting turned off, a dropped link is reported to the page as
        // bleConnected(false).
        page.setBleCanReConnect(false);
        unit.dropLink();
        assertEquals("javascript:bleConnected(false)", script("bleConnected"));

        // A result with "success" and the ECU_-prefixed id is passed on to the page unchanged. It
        // also sets the BluFi flag and the current device id without the prefix.
        wizard.onActivityResult(10, 10, new Intent().putExtra("result", "success").putExtra("deviceId", "ECU_" + UNIT));
        assertEquals("javascript:bleConnectResult('success','ECU_" + UNIT + "')", script("bleConnectResult"));
        assertTrue(BaseApplication.getInstance().isBluFiFlag());
        assertEquals(UNIT, BaseApplication.getInstance().getCurrentDeviceId());
    }

    @Test
    public void scanResultReachesThePageEscaped() throws Exception {
        openWizard();
        // The page receives the scan text with both quotes and backslashes escaped: ' becomes \'
        // and \ becomes \\.
        wizard.onActivityResult(235, Activity.RESULT_OK, new Intent().putExtra("data", "UID'701\\1"));
        assertEquals("javascript:onScanResult('UID\\'701\\\\1')", script("onScanResult"));
        wizard.onActivityResult(235, Activity.RESULT_CANCELED, new Intent().putExtra("data", "x"));
        // A cancelled scan adds no script. The test checks this by reference against the last one
        // seen.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript() == seen);
    }

    /** The phone moves to the address: the network goes, then comes back. */
    private void networkChanges(String address) throws Exception {
        // Every registered network callback gets onLost after the address changes. The tests
        // expect the activity to recheck the access point on that event.
        ConnectivityManager manager = wizard.getSystemService(ConnectivityManager.class);
        phoneAt(address);
        // The active network is passed as the lost one.
        shadowOf(manager).getNetworkCallbacks().forEach(callback -> callback.onLost(manager.getActiveNetwork()));
    }

    @Test
    public void accessPointStateFollowsTheNetwork() throws Exception {
        openWizard();
        page.connectAp();
        backFromWifiSettings();
        script("connectResult");
        // The route is switched to /connectBlueOrAp before the network changes, and the
        // ApConnected scripts are expected on that route.
        web.loadUrl(shadowOf(web).getLastLoadedUrl().replace("/ConfigWifi", "/connectBlueOrAp"));
        networkChanges("192.168.1.30");
        assertEquals("javascript:ApConnected(false)", script("ApConnected"));
        networkChanges("172.30.1.20");
        assertEquals("javascript:ApConnected(true)", script("ApConnected"));
        // After setBleCanReConnect(true), a lost network produces no new script, which settle and
        // the reference check confirm.
        page.setBleCanReConnect(true);
        networkChanges("192.168.1.30");
        settle();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript() == seen);
    }

    @Test
    public void pageSetsTitleNextAndBack() throws Exception {
        openWizard();
        page.setTitleText("Wi-Fi");
        page.setNextText(true);
        TextView next = wizard.findViewById(R.id.tv_next);
        assertEquals("Wi-Fi", ((TextView) wizard.findViewById(R.id.uilib_title)).getText().toString());
        assertEquals(wizard.getString(R.string.need_next), next.getText().toString());
        next.performClick();
        assertEquals("javascript:pass()", script("pass"));
        wizard.findViewById(R.id.uilib_back).performClick();
        assertEquals("javascript:back()", script("back"));
        assertFalse(page.getBluFiFlag());
        assertEquals(UNIT, page.getLocalDeviceId());

        // While an upgrade is in progress, both page.back and the back key are refused with the
        // same toast, so two toasts are counted.
        page.setIsUpgrading(true);
        page.back();
        wizard.onBackPressed();
        assertEquals(wizard.getString(R.string.upgrading_not_allow_back), ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
        page.setIsUpgrading(false);
        // setCanBack(false) keeps the back key from finishing the wizard. setCanBack(true)
        // followed by page.back does finish it.
        page.setCanBack(false);
        wizard.onBackPressed();
        assertFalse(wizard.isFinishing());
        page.setCanBack(true);
        page.back();
        assertTrue(wizard.isFinishing());
    }
}
