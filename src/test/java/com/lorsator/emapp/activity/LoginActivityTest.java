package com.lorsator.emapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.apStorage.Initialization.EcuActivity;
import com.lorsator.emapp.apStorage.MainActivityByStorage;
import com.lorsator.emapp.ecuModel.MainActivityByEcu;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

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

import app.ble.EcuBluetoothManager;
import cloud.CloudServer;
import cn.apsystems.ema.R;
import common.PreferenceUtil;
import device.DeviceStandIn;
import dialog.LoadingDialog;
import standin.ble.BleStorageUnit;
import util.ApiConstants;

/**
 * The login screen's jobs, driven on the form as a user would, with the cloud and
 * device stand-ins (and a BLE unit) answering; the phone's Wi-Fi address picks the local route.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private CloudServer cloud;
    private DeviceStandIn device;
    private ActivityController<LoginActivity> screen;
    private LoginActivity login;
    private final BaseApplication app = BaseApplication.getInstance();

    @Before
    public void startStandIns() throws Exception {
        cloud = CloudServer.start();
        device = new DeviceStandIn("stubs/device/device.json");
        device.start(0, 0, 0);
        device.useFromApp();
        // granted on install, as on a phone
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        // the LAN search waits this long for answers
        System.setProperty("emapp.device.timeout", "1000");
    }

    @After
    public void stopStandIns() throws Exception {
        ApiConstants.isOverseas = true;
        ApiConstants.isDebug = false;
        BaseApplication.setUser(null);
        EcuBluetoothManager.disconnect(true);
        System.clearProperty("emapp.device.timeout");
        cloud.stop();
        device.stop();
    }

    private LoginActivity open(Intent intent) throws InterruptedException {
        screen = Robolectric.buildActivity(LoginActivity.class, intent).setup();
        login = screen.get();
        await(() -> true);
        return login;
    }

    private LoginActivity open() throws InterruptedException {
        Context context = BaseApplication.getContext();
        return open(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    /** The phone's Wi-Fi address, which picks the local route. */
    private static void wifi(String address) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(address));
        shadowOf((WifiManager) BaseApplication.getContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** A port on 127.0.0.1 where nothing answers. */
    private static String closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return String.valueOf(socket.getLocalPort());
        }
    }

    /** Lets the worker threads' answers in (the clock moves on) until found gives a value. */
    private static <T> T await(Supplier<T> found) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            T value = found.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(100);
        }
        fail("nothing came");
        return null;
    }

    /** A tap; the clock then moves past the form's half-second guard against double taps. */
    private void tap(int id) throws InterruptedException {
        login.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private void signIn(String userName, String password) throws InterruptedException {
        ((EditText) login.findViewById(R.id.email)).setText(userName);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        ShadowToast.reset();
        tap(R.id.email_sign_in_button);
    }

    private Intent next() throws InterruptedException {
        return await(() -> shadowOf(login).getNextStartedActivity());
    }

    private void assertNext(Class<?> page) throws InterruptedException {
        assertEquals(page.getName(), next().getComponent().getClassName());
    }

    private static String toast() throws InterruptedException {
        return await(ShadowToast::getTextOfLatestToast);
    }

    private static boolean spinning() {
        return ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof LoadingDialog && dialog.isShowing());
    }

    /** The open dialog of the app's dialog builder, once shown. */
    private static Dialog dialog() throws InterruptedException {
        return await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.builder_message) != null ? dialog : null;
        });
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.builder_message)).getText().toString();
    }

    private static List<View> views(View view) {
        List<View> views = new ArrayList<>(List.of(view));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            views.addAll(views(((ViewGroup) view).getChildAt(i)));
        }
        return views;
    }

    /** The wheel of the open picker, once shown. */
    private static NumberPicker openWheel() throws InterruptedException {
        return await(() -> ShadowDialog.getLatestDialog() == null ? null : (NumberPicker) views(ShadowDialog.getLatestDialog()
                .getWindow().getDecorView()).stream().filter(view -> view instanceof NumberPicker).findFirst().orElse(null));
    }

    /** The rows of the open wheel, the row it stands on first. */
    private static List<String> wheel() throws InterruptedException {
        NumberPicker wheel = openWheel();
        List<String> rows = new ArrayList<>(List.of(wheel.getDisplayedValues()[wheel.getValue()]));
        rows.addAll(List.of(wheel.getDisplayedValues()));
        return rows;
    }

    /** Turns the open wheel to the row and confirms. */
    private void pick(int row) throws InterruptedException {
        NumberPicker wheel = openWheel();
        int old = wheel.getValue();
        wheel.setValue(row);
        shadowOf(wheel).getOnValueChangeListener().onValueChange(wheel, old, row);
        views(wheel.getRootView()).stream().filter(view -> view instanceof TextView && login.getString(R.string.ok).contentEquals(((TextView) view).getText()))
                .findFirst().get().performClick();
        await(() -> true);
    }

    /** A signed-in account opens its main screen; the form keeps its name. */
    @Test
    public void signInOpensTheMainScreenOfTheAccount() throws Exception {
        open();
        ((EditText) login.findViewById(R.id.email)).setText("meteruser");
        EditText password = login.findViewById(R.id.password);
        password.setText("meter-pass");
        password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertNext(MainActivity.class);
        assertEquals("{\"flag\":1}", PreferenceUtil.getString("meter"));
        assertEquals("U-METER", BaseApplication.getFullUser().getUser().getId());
        assertTrue(login.isFinishing());

        open();
        signIn("storageuser", "ess-pass");
        assertNext(MainActivityByStorage.class);
        assertEquals("online", app.getOnlineFlag());
        assertEquals(1, app.getStorageFlag());
        assertEquals(1, app.getPvFlag());
        assertEquals("storageuser", ((EditText) open().findViewById(R.id.email)).getText().toString());
    }

    /** A first sign-in opens the password reset with the user's id and password. */
    @Test
    public void firstLoginOpensThePasswordReset() throws Exception {
        open();
        signIn("newuser", "new-pass");
        Intent reset = next();
        assertEquals(ResetPasswordActivity.class.getName(), reset.getComponent().getClassName());
        assertEquals("U-NEW", reset.getStringExtra("userId"));
        assertEquals("new-pass", reset.getStringExtra("password"));
    }

    /** An account of another region is not signed in and is sent to its region's app in the store. */
    @Test
    public void otherRegionAccountIsSentToItsApp() throws Exception {
        open();
        signIn("otherregion", "other-pass");
        AlertDialog tips = await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
        assertEquals("Please sign in with the app of your region.", ((TextView) tips.findViewById(android.R.id.message)).getText().toString());
        assertNull(BaseApplication.getFullUser());
        tips.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent store = next();
        assertEquals("market://details?id=com.example.userapp", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
    }

    /** The answers that refuse the account, each with its reason. */
    @Test
    public void refusedAccountsShowTheReason() throws Exception {
        open();
        signIn("disableduser", "off-pass");
        assertEquals(login.getString(R.string.your_account_has_been_disabled_please_contact_your_administrator), toast());
        signIn("tipsuser", "tips-pass");
        assertEquals("Sign-in is paused during maintenance.", toast());
        signIn("installer", "inst-pass");
        assertEquals(login.getString(R.string.login_incorrect), toast());
        assertFalse(spinning());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /** On an overseas build without a network: the spinner goes and the form takes another try. */
    @Test
    public void signInWithoutNetworkGivesTheFormBack() throws Exception {
        open();
        shadowOf((ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        signIn("pvuser", "pv-pass");
        assertFalse(spinning());
        assertTrue(login.findViewById(R.id.email_sign_in_button).isClickable());
    }

    /** Bad input: empty fields, a wrong password, and five failures lock the form for 10 minutes. */
    @Test
    public void badInputIsRefusedAndFiveFailuresLockTheForm() throws Exception {
        ApiConstants.isOverseas = false;
        open();
        signIn("", "pv-pass");
        assertEquals(login.getString(R.string.login_toast_username), toast());
        signIn("pvuser", "");
        assertEquals(login.getString(R.string.login_toast_pwd), toast());
        for (int i = 0; i < 5; i++) {
            signIn("pvuser", "wrong");
            assertEquals(login.getString(R.string.login_incorrect), toast());
        }
        signIn("pvuser", "pv-pass");
        assertEquals(login.getString(R.string.too_many_failures), toast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        signIn("pvuser", "pv-pass");
        assertNext(MainActivity.class);
    }

    /** The system language at first, then the saved one, with its label. */
    @Test
    public void formIsInTheSavedOrSystemLanguage() throws Exception {
        open();
        assertEquals("English", ((TextView) login.findViewById(R.id.switchLanguage)).getText().toString());
        assertEquals("en_US", PreferenceUtil.getString("language"));
        PreferenceUtil.putString("language", "fr_FR");
        open();
        assertEquals("Français", ((TextView) login.findViewById(R.id.switchLanguage)).getText().toString());
        assertEquals("Se connecter", ((TextView) login.findViewById(R.id.email_sign_in_button)).getText().toString());
        // a German phone with nothing saved: the offered code "de"
        PreferenceUtil.putString("language", "");
        RuntimeEnvironment.setQualifiers("de-rDE");
        open();
        assertEquals("Deutsch", ((TextView) login.findViewById(R.id.switchLanguage)).getText().toString());
        assertEquals("de", PreferenceUtil.getString("language"));
    }

    /** The chosen language restarts the form in it (and the options picker of stubs/lib). */
    @Test
    public void chosenLanguageRestartsTheForm() throws Exception {
        open();
        tap(R.id.switchLanguage);
        List<String> rows = wheel();
        assertEquals("English", rows.get(0));
        pick(rows.subList(1, rows.size()).indexOf("Deutsch"));
        assertEquals("de", PreferenceUtil.getString("language"));
        Intent restart = next();
        assertEquals(LoginActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(login.isFinishing());
        open(restart);
        assertEquals("Deutsch", ((TextView) login.findViewById(R.id.switchLanguage)).getText().toString());
        assertEquals("Anmelden", ((TextView) login.findViewById(R.id.email_sign_in_button)).getText().toString());
    }

    /** On the non-overseas list the wheel opens on the saved language. */
    @Test
    public void languageWheelOpensOnTheSavedLanguage() throws Exception {
        ApiConstants.isOverseas = false;
        PreferenceUtil.putString("language", "zh_CN");
        open();
        tap(R.id.switchLanguage);
        assertEquals(List.of("简体中文", "简体中文", "繁體中文"), wheel());
    }

    /** The lock button shows and hides the password, and the clear button empties the name. */
    @Test
    public void passwordCanBeShownAndNameCleared() throws Exception {
        open();
        EditText password = login.findViewById(R.id.password);
        ImageView lock = login.findViewById(R.id.login_clear_pwd);
        tap(R.id.login_clear_pwd);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
        assertEquals(R.mipmap.unlock, shadowOf(lock.getDrawable()).getCreatedFromResId());
        tap(R.id.login_clear_pwd);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
        assertEquals(R.mipmap.lock, shadowOf(lock.getDrawable()).getCreatedFromResId());
        ((EditText) login.findViewById(R.id.email)).setText("pvuser");
        tap(R.id.login_clear_user_name);
        assertEquals("", ((EditText) login.findViewById(R.id.email)).getText().toString());
    }

    /** The demo page starts without the last account's meter. */
    @Test
    public void formOpensTheForgotRegisterAndDemoPages() throws Exception {
        open();
        PreferenceUtil.putString("meter", "{\"flag\":1}");
        tap(R.id.forget_password);
        assertNext(ForgetPasswordActivity.class);
        tap(R.id.register);
        assertNext(RegisterChooseActivity.class);
        tap(R.id.demo);
        assertNext(DemoChooseActivity.class);
        assertEquals("", PreferenceUtil.getString("meter"));
    }

    /** The black skin and a debug build change the form's look. */
    @Test
    public void blackSkinAndDebugBuildChangeTheLook() throws Exception {
        PreferenceUtil.putString("skin", "Black");
        ApiConstants.isDebug = true;
        open();
        assertEquals(165, login.findViewById(R.id.email_login_form).getBackground().getAlpha());
        assertEquals(180, login.findViewById(R.id.email_sign_in_button).getBackground().getAlpha());
        assertTrue(login.findViewById(R.id.tv_debug).isShown());
    }

    /** The storage unit's own access point; a busy unit only stops the spinner. */
    @Test
    public void storageAccessPointOpensTheLocalConsole() throws Exception {
        wifi("172.30.1.23");
        open();
        device.setBusy(true);
        tap(R.id.iv_ecu_model);
        await(() -> !spinning());
        assertNull(shadowOf(login).getNextStartedActivity());
        device.setBusy(false);
        tap(R.id.iv_ecu_model);
        assertNext(MainActivityByEcu.class);
        assertEquals("172.30.1.1", app.getLocalIp());
        assertEquals("305000000001", app.getCurrentDeviceId());
        assertEquals("AP", app.getConnectToEcuType());
        assertEquals("offline", app.getOnlineFlag());
        assertEquals(1, app.getStorageFlag());
        assertEquals(0, app.getPvFlag());
    }

    /** A unit not yet initialized keeps the user on the form with a note. */
    @Test
    public void uninitializedUnitIsHeldBack() throws Exception {
        wifi("172.30.1.23");
        device.put("initializationInfo", "status", "1");
        open();
        tap(R.id.iv_ecu_model);
        assertEquals(login.getString(R.string.device_without_initializationInfo), message(dialog()));
        assertFalse(spinning());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /** A PV ECU on its access point, and a PV-only unit on the storage access point. */
    @Test
    public void pvEcuOpensTheLocalConsole() throws Exception {
        wifi("10.10.100.5");
        open();
        tap(R.id.iv_ecu_model);
        assertNext(MainActivityByEcu.class);
        assertEquals("10.10.100.254", app.getLocalIp());
        assertEquals(1, app.getPvFlag());
        assertEquals(0, app.getStorageFlag());

        wifi("172.30.1.23");
        device.put("deviceInfo", "storageFunction", "0");
        device.put("deviceInfo", "pvFunction", "1");
        open();
        tap(R.id.iv_ecu_model);
        assertNext(MainActivityByEcu.class);
        assertEquals(1, app.getPvFlag());
        assertEquals(0, app.getStorageFlag());
    }

    /** No unit answers on its access point: the ECU is tried, else the phone is on another Wi-Fi. */
    @Test
    public void silentUnitFallsBackToTheEcu() throws Exception {
        wifi("172.30.1.23");
        System.setProperty("emapp.device.port", closedPort());
        open();
        tap(R.id.iv_ecu_model);
        assertNext(MainActivityByEcu.class);
        assertEquals(1, app.getPvFlag());
        assertEquals("AP", app.getConnectToEcuType());

        System.setProperty("emapp.device.ecuPort", closedPort());
        open();
        tap(R.id.iv_ecu_model);
        assertEquals(login.getString(R.string.ecu_connect_not_wlan), message(dialog()));
        assertFalse(spinning());
    }

    /** On another network the only device found on the LAN is joined without asking. */
    @Test
    public void otherNetworkJoinsTheOnlyLanDevice() throws Exception {
        wifi("192.168.1.20");
        open();
        tap(R.id.iv_ecu_model);
        assertNext(MainActivityByEcu.class);
        assertEquals("LAN", app.getConnectToEcuType());
        assertEquals("192.168.1.60", app.getLocalIp());
        assertEquals("305000000001", app.getCurrentDeviceId());
        assertEquals(1, app.getStorageFlag());
    }

    /** A LAN and a BLE unit found: the picked one is joined, the BLE one by a login over BLE. */
    @Test
    public void pickedDeviceIsJoinedOverBleOrLan() throws Exception {
        DeviceStandIn bleUnit = new DeviceStandIn("stubs/device/device.json");
        bleUnit.put("deviceInfo", "EID", "305000000002");
        bleUnit.put("deviceInfo", "deviceId", "305000000002");
        new BleStorageUnit(BaseApplication.getContext(), bleUnit, "00:11:22:33:44:55");
        open();
        tap(R.id.iv_ecu_model);
        assertEquals(List.of("305000000002", "305000000002", "305000000001"), wheel());
        pick(1);
        assertNext(MainActivityByEcu.class);
        assertEquals("LAN", app.getConnectToEcuType());

        open();
        tap(R.id.iv_ecu_model);
        pick(0);
        assertNext(MainActivityByEcu.class);
        assertEquals("BltConnected", app.getConnectToEcuType());
        assertTrue(app.isBluFiFlag());
        assertEquals("305000000002", app.getCurrentDeviceId());
        assertEquals("192.168.1.60", app.getLocalIp());

        EcuBluetoothManager.disconnect(true);
        bleUnit.setIdMismatch(true);
        open();
        tap(R.id.iv_ecu_model);
        pick(0);
        assertEquals(login.getString(R.string.failed_to_request), toast());
        assertFalse(app.isBluFiFlag());
    }

    /** An ECU without inverters offers its initialization, or its registration when it was asked for ("direct"). */
    @Test
    public void ecuWithoutInvertersOffersItsInitialization() throws Exception {
        wifi("10.10.100.5");
        device.putEcu("inverters", List.of());
        open();
        tap(R.id.iv_ecu_model);
        Dialog offer = dialog();
        assertEquals(login.getString(R.string.ecu_init_tips), message(offer));
        offer.findViewById(R.id.builder_positive).performClick();
        assertNext(EcuActivity.class);

        open(new Intent(BaseApplication.getContext(), LoginActivity.class).putExtra("needToDo", "direct")
                .putExtra("registerEcuUid", "[\"215000012345-7\"]"));
        dialog().findViewById(R.id.builder_positive).performClick();
        Intent register = next();
        assertEquals(ConnectEcuActivity.class.getName(), register.getComponent().getClassName());
        assertEquals("[\"215000012345-7\"]", register.getStringExtra("registerEcuUid"));
    }

    /** Nothing found: search again, or join the Wi-Fi in the settings and be connected on return. */
    @Test
    public void notConnectedDialogSearchesAgainAfterTheWifiSettings() throws Exception {
        String udpPort = System.getProperty("emapp.device.udpPort");
        System.setProperty("emapp.device.udpPort", closedPort());
        open();
        tap(R.id.iv_ecu_model);
        Dialog notConnected = dialog();
        assertEquals(login.getString(R.string.ess_not_connect_device), message(notConnected));
        notConnected.findViewById(R.id.builder_negative).performClick();
        assertTrue(spinning());
        dialog().findViewById(R.id.builder_positive).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, next().getAction());
        System.setProperty("emapp.device.udpPort", udpPort);
        screen.pause().resume();
        assertNext(MainActivityByEcu.class);
    }

    /** A start that asks for a sign-in, the connect dialog, or the Wi-Fi settings. */
    @Test
    public void startRequestsAreCarriedOut() throws Exception {
        Intent start = new Intent(BaseApplication.getContext(), LoginActivity.class);
        open(new Intent(start).putExtra("needToDo", "login").putExtra("username", "pvuser").putExtra("password", "pv-pass"));
        assertNext(MainActivity.class);
        open(new Intent(start).putExtra("needToDo", "connect"));
        assertEquals(login.getString(R.string.ess_not_connect_device), message(dialog()));
        open(new Intent(start).putExtra("needToDo", "net"));
        assertEquals(Settings.ACTION_WIFI_SETTINGS, next().getAction());
    }
}
