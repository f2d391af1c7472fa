package com.lorsator.emapp.ecuModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.ble.EcuBluetoothManager;

import com.alibaba.fastjson.JSON;
import com.lorsator.emapp.activity.LoginActivity;
import com.lorsator.emapp.activity.MainActivity;
import com.lorsator.emapp.ecuModel.setting.SettingLanguageActivityByEcu;
import com.scwang.smart.refresh.layout.api.RefreshLayout;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import cn.apsystems.ema.R;
import device.DeviceStandIn;
import ecu.EcuApi;
import standin.ble.BleStorageUnit;

/**
 * The local console and the ECU dashboard, reached from the login
 * screen's local connection with the device stand-in as a storage unit (hotspot, LAN, BLE) and as
 * a PV ECU.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityByEcuTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private DeviceStandIn device;

    @Before
    public void startDevice() throws Exception {
        device = new DeviceStandIn("stubs/device/device.json");
        device.start(0, 0, 0);
        device.useFromApp();
        // Set before any screen opens and cleared in stopDevice, so the value does not carry into
        // other test classes.
        System.setProperty("emapp.device.timeout", "500");
        EcuBluetoothManager.setCanReconnect(false); // as at the app's start (an earlier screen may have set it)
        // Grants INTERNET and CAMERA up front so the screens run without asking for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.CAMERA);
    }

    @After
    public void stopDevice() throws Exception {
        closeScreens();
        device.stop();
        System.clearProperty("emapp.device.timeout");
    }

    /** The screens opened, the last in front. */
    private static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    /**
     * setup() drives the activity through create, start and resume, and the idle runs any work it
     * posted. The cast is unchecked, and the result is the newest controller's activity.
     */
    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        screens.add(Robolectric.buildActivity(screen, intent).setup());
        shadowOf(Looper.getMainLooper()).idle();
        return (T) screens.get(screens.size() - 1).get();
    }

    /** The screen comes to the front again (back from the one it started). */
    public static void resume(Activity screen) {
        // Pauses and resumes only the controller holding this activity; the others keep their
        // state.
        screens.stream().filter(controller -> controller.get() == screen).forEach(controller -> controller.pause().resume());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Closes the screens as Android does when the app ends: their timers, scans and links stop. */
    public static void closeScreens() {
        // Goes from the last to the first, so the front screen is torn down before the ones
        // beneath it.
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).pause().stop().destroy();
        }
        screens.clear();
    }

    /** Lets the worker threads' answers in until the condition holds (at most ~20 s). */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        // Each round sleeps 80 ms for worker threads and then advances the main looper clock 200
        // ms, so delayed tasks and timers run too. After 250 rounds (about 20 s of sleeping) the
        // assertTrue fails the test.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue(i < 250);
            Thread.sleep(80);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Only shown TextViews with non-empty text are kept; buttons are TextViews too, so dialog
        // labels such as "OK" appear.
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        // The walk is depth-first and does not descend into groups that are hidden.
        for (int i = 0; view.isShown() && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    public static String header(Activity console) {
        // Gives a string such as "[305000000001, Connected via hotspot]", the unit id followed by
        // the link state.
        return texts(console.findViewById(R.id.layout_ecu_id)).toString();
    }

    /** The screen `from` starts next, opened. */
    public static <T extends Activity> T next(Activity from) throws Exception {
        // A one-element array lets the lambda keep the intent. getNextStartedActivity takes the
        // intent off the shadow's queue, so each started screen is opened once, with the intent it
        // was started with.
        Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return (T) open(Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]);
    }

    /** Submits the first row of the picker on screen. */
    private static void pickFirst() throws InterruptedException {
        // Waits until the latest dialog is showing and has an "OK" label before tapping it.
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("OK"));
        tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK");
    }

    public static void tapText(View view, String text) {
        // Unlike texts, this clicks every TextView whose text matches exactly and recurses into
        // children whether they are shown or not.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            tapText(((ViewGroup) view).getChildAt(i), text);
        }
    }

    /** The phone on Wi-Fi with this address taps the login screen's local connection. */
    public static LoginActivity tapLocalConnection(String phoneIp) throws Exception {
        // The fake connection info makes WifiManager report the phone's address, which decides the
        // link the app finds.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(phoneIp));
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setConnectionInfo(info);
        LoginActivity login = open(LoginActivity.class, null);
        login.findViewById(R.id.iv_ecu_model).performClick();
        return login;
    }

    public static void tab(Activity console, int item) {
        console.findViewById(item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void storageUnitOnItsHotspotShowsItsConsole() throws Exception {
        MainActivityByEcu console = next(tapLocalConnection("172.30.1.20"));
        // With the hotspot address, the console offers no way to change unit: the down arrow is
        // hidden and the header cannot be clicked.
        until(() -> header(console).equals("[305000000001, Connected via hotspot]"));
        assertFalse(console.findViewById(R.id.iv_down).isShown());
        assertFalse(console.findViewById(R.id.layout_ecu_id).isClickable());
        assertEquals("[Home, Data, Workspace, Settings]", texts(console.findViewById(R.id.navigation)).toString());
        tab(console, R.id.navigation_data);
        // The Data tab hides the unit header and shows its title in the action bar.
        assertFalse(console.findViewById(R.id.layout_ecu_id).isShown());
        assertTrue(texts(console.findViewById(R.id.action_bar)).contains("Data"));
        tab(console, R.id.navigation_home);
        assertTrue(console.findViewById(R.id.layout_ecu_id).isShown());
    }

    @Test
    public void lanConsoleSwitchesToTheBleUnitAndBackTwiceLeaves() throws Exception {
        MainActivityByEcu console = next(tapLocalConnection("192.168.1.20"));
        assertEquals("[305000000001, Connected via LAN]", header(console));
        // The unit is created before the header tap, and advertise() runs after the tap opens the
        // picker, so the scan the tap started can find it.
        BleStorageUnit unit = new BleStorageUnit(context, device, "00:11:22:33:44:55");
        console.findViewById(R.id.layout_ecu_id).performClick();
        unit.advertise();
        pickFirst();
        // Over Bluetooth the navigation loses the Data tab.
        until(() -> texts(console.findViewById(R.id.navigation)).toString().equals("[Home, Workspace, Settings]"));
        assertEquals("[305000000001, Bluetooth connected]", header(console));

        // The first back press only shows the toast; the second finishes the console.
        console.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(console.isFinishing());
        console.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(console.isFinishing());
        closeScreens();
        // After closing, the Bluetooth link is down and no LE scan is still running.
        assertFalse(EcuBluetoothManager.connected);
        assertTrue(shadowOf(context.getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void bleConsoleFollowsItsLinkThenSwitchesToTheLanUnitAndRechecksIt() throws Exception {
        BleStorageUnit unit = new BleStorageUnit(context, device, "00:11:22:33:44:55");
        LoginActivity login = tapLocalConnection("192.168.1.20");
        // Here the picker appears on the login screen itself, and picking its first row opens a
        // console linked over Bluetooth.
        pickFirst();
        MainActivityByEcu console = next(login);
        assertEquals("[305000000001, Bluetooth connected]", header(console));
        unit.dropLink();
        until(() -> header(console).equals("[305000000001, Bluetooth disconnected]"));
        device.put("initializationInfo", "status", "1");
        console.findViewById(R.id.layout_ecu_id).performClick();
        pickFirst();
        until(() -> header(console).equals("[305000000001, Connected via LAN]"));
        assertEquals("[Home, Data, Workspace, Settings]", texts(console.findViewById(R.id.navigation)).toString());
        until(() -> ShadowDialog.getLatestDialog() != null && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(context.getString(R.string.device_without_initializationInfo)));
        tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK");
        assertEquals(LoginActivity.class.getName(), shadowOf(console).getNextStartedActivity().getComponent().getClassName());
        // The console opened again shows the LAN link
        assertEquals("[305000000001, Connected via LAN]", header(open(MainActivityByEcu.class, null)));
    }

    @Test
    public void buzzerBarStopClearsTheBuzzer() throws Exception {
        MainActivityByEcu console = next(tapLocalConnection("172.30.1.20"));
        until(() -> console.findViewById(R.id.layout_close_buzzer).isShown());
        assertTrue(texts(console.findViewById(R.id.layout_close_buzzer)).toString().contains("Battery temperature abnormal"));
        console.findViewById(R.id.btn_stop).performClick();
        until(() -> !console.findViewById(R.id.layout_close_buzzer).isShown());
        assertEquals("0", JSON.parseObject(device.storageAnswer(JSON.parseObject("{\"messagetype\":\"get\",\"datatype\":\"deviceLastData\"}")))
                .getJSONArray("messages").getJSONObject(0).getJSONObject("messagedata").getJSONArray("data").getJSONObject(0).getString("BUZ"));
    }

    @Test
    public void pvEcuDashboardShowsTheEcuAndSetsItsClock() throws Exception {
        device.putEcu("clockOffsetSeconds", 3600);
        MainActivityByEcu console = next(tapLocalConnection("10.10.100.20"));
        until(() -> texts(console.findViewById(R.id.home_root)).contains("\uFFFC Internet connected"));
        assertEquals("[Home, Modules, Data, Workspace, Settings]", texts(console.findViewById(R.id.navigation)).toString());
        assertEquals("[\uFFFC 215000012345, \uFFFC Internet connected, Current power, Produced today, 8.5, kWh, Produced in total, 1234.5, kWh, "
                + "CO2 reduced, 907.72, kg, Inverters online, 2/3]", texts(console.findViewById(R.id.home_root)).toString());
        // The wave view's private value field is read by reflection.
        assertEquals("950", ReflectionHelpers.getField(console.findViewById(R.id.home_wave_view), "value"));
        SimpleDateFormat clock = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        // Passes only once the ECU's time, in yyyyMMddHHmmss form, is within a minute of the
        // phone's clock.
        until(() -> Math.abs(clock.parse(new EcuApi().getEcuTime(), new ParsePosition(0)).getTime() - System.currentTimeMillis()) < 60000);

        device.putEcu("networkStatus", "-1");
        ((RefreshLayout) console.findViewById(R.id.smart_refresh_layout)).autoRefresh();
        until(() -> texts(console.findViewById(R.id.home_root)).contains("\uFFFC Internet not connected"));
        // A loopback socket that no one serves: the ECU port now points at a listener that never
        // answers, which the dashboard reports as the ECU not connected.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            System.setProperty("emapp.device.ecuPort", String.valueOf(silent.getLocalPort()));
            ((RefreshLayout) console.findViewById(R.id.smart_refresh_layout)).autoRefresh();
            until(() -> texts(console.findViewById(R.id.home_root)).get(0).equals("\uFFFC ECU not connected"));
        }
    }

    @Test
    public void internetStatusAnsweredAfterTheConsoleClosedIsDropped() throws Exception {
        MainActivityByEcu console = next(tapLocalConnection("10.10.100.20"));
        until(() -> texts(console.findViewById(R.id.home_root)).contains("\uFFFC Internet connected"));
        synchronized (device) { // the stand-in answers only while the test waits on it
            ((RefreshLayout) console.findViewById(R.id.smart_refresh_layout)).autoRefresh();
            for (int i = 0; texts(console.findViewById(R.id.home_root)).contains("\uFFFC Internet connected"); i++) {
                assertTrue(i < 250);
                device.wait(80);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            }
            closeScreens();
        }
        // Lets the late answer reach the main looper with no screen open; the test passes if
        // handling it throws nothing.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void failedBleLinkAfterAPvLanUnitShowsTheBleTabs() throws Exception {
        // With pvFunction set, the LAN unit's console adds a Modules tab.
        device.put("deviceInfo", "pvFunction", "1");
        MainActivityByEcu console = next(tapLocalConnection("192.168.1.20"));
        assertEquals("[Home, Modules, Data, Workspace, Settings]", texts(console.findViewById(R.id.navigation)).toString());
        BleStorageUnit unit = new BleStorageUnit(context, device, "00:11:22:33:44:55");
        BluetoothDevice ble = ReflectionHelpers.getField(unit, "device");
        shadowOf(ble).setGattConnectionInterceptor(gatt -> { // the unit leaves range as the phone links to it
            shadowOf(gatt).notifyConnection(ble.getAddress());
            shadowOf(gatt).notifyDisconnection(ble.getAddress());
        });
        console.findViewById(R.id.layout_ecu_id).performClick();
        unit.advertise();
        pickFirst();
        until(() -> header(console).equals("[305000000001, Bluetooth disconnected]"));
        // After the failed Bluetooth link, the navigation has the Bluetooth tab set, and Settings
        // still offers the language row.
        assertEquals("[Home, Workspace, Settings]", texts(console.findViewById(R.id.navigation)).toString());
        tab(console, R.id.navigation_about);
        assertTrue(console.findViewById(R.id.screens_language).isShown());
    }

    /** The rows of the language page that show the check mark. */
    private static List<String> marked(Activity page) {
        List<String> rows = new ArrayList<>();
        for (int row : new int[] {R.id.english, R.id.china, R.id.traditional_chinese, R.id.spanish, R.id.french, R.id.portugal}) {
            // A row counts as marked when its icon view holds a drawable. The names come back in
            // the order listed, as resource entry names.
            if (((ImageView) page.findViewById(row).findViewById(R.id.uilib_icon)).getDrawable() != null) {
                rows.add(page.getResources().getResourceEntryName(row));
            }
        }
        return rows;
    }

    @Test
    public void chosenLanguageShowsAfterTheRestart() throws Exception {
        MainActivityByEcu console = next(tapLocalConnection("10.10.100.20"));
        tab(console, R.id.navigation_about);
        console.findViewById(R.id.screens_language).performClick();
        Activity languages = next(console);
        assertEquals(List.of("english"), marked(languages));
        languages.findViewById(R.id.spanish).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("spanish"), marked(languages));
        // Choosing Spanish starts the console again, and the restarted console's tabs and title
        // are in Spanish.
        MainActivityByEcu restarted = next(languages);
        assertEquals("[Inicio, Módulos, Datos, Espacio de trabajo, Ajustes]", texts(restarted.findViewById(R.id.navigation)).toString());
        assertTrue(texts(restarted.findViewById(R.id.action_bar)).contains("Ajustes"));

        // the account's language page (settings tab of the cloud app) restarts its main screen
        languages = open(SettingLanguageActivityByEcu.class, new Intent(context, SettingLanguageActivityByEcu.class)
                .putExtra("className", MainActivity.class.getName()));
        assertEquals(List.of("spanish"), marked(languages));
        languages.findViewById(R.id.china).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing Chinese starts MainActivity with changeLanguage set, and the application's own
        // resources now resolve in Chinese.
        Intent restart = shadowOf(languages).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getBooleanExtra("changeLanguage", false));
        assertEquals("首页", context.getString(R.string.nav_home));
    }
}
