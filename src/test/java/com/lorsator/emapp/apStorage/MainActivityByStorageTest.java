/*
 * Tests the storage account's main screen end to end. Most tests sign in through LoginActivity
 * against a CloudServer with an MQTT broker. openLocal instead sets the local-link flags and opens
 * MainActivityByEcu. The tests then drive the home, data, component and about tabs by clicks and
 * read the visible text. Before each test a new cloud, broker and DeviceStandIn are started. Every
 * opened screen is kept in screens so that stopStandIns can destroy them before it clears the user
 * and stops the servers. The home page's periodic work is fired through its view model ticks
 * instead of timers, and await and settle poll the main looper while background answers arrive.
 * Chart tests load about:blank, run a step, then read the next page and the script the chart
 * WebView gets.
 */
package com.lorsator.emapp.apStorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import androidx.lifecycle.ViewModelProvider;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.activity.LoginActivity;
import com.lorsator.emapp.apStorage.DataFragment.DataFragmentByStorage;
import com.lorsator.emapp.apStorage.DataFragment.FamilyChartFragmentByStorage;
import com.lorsator.emapp.apStorage.HomeFragment.HomeFragmentByStorage;
import com.lorsator.emapp.apStorage.HomeFragment.HomeFragmentByStorageViewModel;
import com.lorsator.emapp.apStorage.mqtt.MyMQTTService;
import com.lorsator.emapp.ecuModel.MainActivityByEcu;
import com.lorsator.emapp.po.FullUser;
import com.lorsator.emapp.po.Skin;

import java.net.ServerSocket;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import cloud.CloudServer;
import cn.apsystems.ema.R;
import common.PreferenceUtil;
import device.DeviceStandIn;
import helper.LocalStorage;
import resources.ColorUtil;

/**
 * The storage account's main screen, its live home page online over the cloud's broker, for a
 * unit without MQTT and over the local link, and its about tab, each reached by signing in on the
 * login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityByStorageTest {

    private CloudServer cloud;
    private DeviceStandIn device;
    /**
     * This holds every controller that open created, so stopStandIns can pause, stop and destroy
     * each one. A test that destroys a screen itself removes it from the list first.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * This is only set by connectUnit. It stays null otherwise, hence the check in stopStandIns.
     */
    private ServiceController<MyMQTTService> mqtt;
    /**
     * The helpers read views from this screen. signIn, openLocal and some tests replace it.
     */
    private Activity main;

    @Before
    public void startStandIns() throws Exception {
        cloud = CloudServer.start();
        // Port 0 lets the broker take a free port. Its URL is stored as emapp.mqtt.url, which
        // connectUnit reads back for the device.
        System.setProperty("emapp.mqtt.url", cloud.startBroker(0));
        device = new DeviceStandIn("stubs/device/device.json");
        device.start(0, 0, 0);
        device.useFromApp();
    }

    @After
    public void stopStandIns() throws Exception {
        try {
            // The finally block clears the user and stops both servers even if tearing down a
            // screen throws.
            screens.forEach(screen -> screen.pause().stop().destroy());
            if (mqtt != null) {
                mqtt.destroy();
            }
        } finally {
            BaseApplication.setUser(null);
            cloud.stop();
            device.stop();
        }
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 800 rounds of 25 ms run, about 20 s. On timeout this returns quietly, so the
        // next assertion reports the failure.
        for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets the answers in flight arrive. */
    private static void settle() throws InterruptedException {
        // Unlike await, this always runs eight rounds, about 200 ms of real time, whatever state
        // is reached.
        for (int i = 0; i < 8; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Activity open(Class<? extends Activity> screen, Intent intent) {
        screens.add(Robolectric.buildActivity(screen, intent).setup());
        // The activity returned belongs to the controller that was just added.
        return screens.get(screens.size() - 1).get();
    }

    /** Types the account into the login screen and opens the screen it starts. */
    private Activity signIn(String userName, String password) throws Exception {
        Activity login = open(LoginActivity.class, null);
        ((EditText) login.findViewById(R.id.email)).setText(userName);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        // The login screen finishes itself once it has started the next screen, which is what
        // await waits for.
        login.findViewById(R.id.email_sign_in_button).performClick();
        await(login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        // Intents without a component, such as the permission request, are skipped until one names
        // a screen.
        while (next.getComponent() == null) {
            // the permission request comes first
            next = shadowOf(login).getNextStartedActivity();
        }
        // The intent the login screen left is replayed on MainActivityByStorage.
        main = open(MainActivityByStorage.class, next);
        return main;
    }

    /** The flags LoginActivity sets for the storage unit on its access point. */
    private void openLocal() {
        BaseApplication app = BaseApplication.getInstance();
        app.setLocalIp("172.30.1.1");
        app.setStorageFlag(1);
        app.setCurrentDeviceId(device.serial());
        // With storage flag 1 this screen hosts HomeFragmentByStorage, which tick finds among its
        // fragments.
        main = open(MainActivityByEcu.class, null);
    }

    /** Once the home page has bound the MQTT service: the unit joins the broker with the login it stored, the service starts. */
    private void connectUnit() throws Exception {
        // A bound service connection shows that the home page has asked for MQTT. Only then does
        // the device join with the credentials the app stored at sign-in.
        await(() -> !shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
        BaseApplication app = BaseApplication.getInstance();
        // EID is set to the app's current device id, so the device reports under the unit the app
        // selected.
        device.put("deviceInfo", "EID", app.getCurrentDeviceId());
        device.joinBroker(System.getProperty("emapp.mqtt.url"), app.getMqttUsername(), app.getMqttPassword());
        // Only create() is run on the MQTT service.
        mqtt = Robolectric.buildService(MyMQTTService.class).create();
    }

    /** The home page's timers, fired now: the refresh (every 3 s) or the redraw (every 5 s). */
    private void tick(boolean refresh) {
        // The home fragment is found among main's fragments. get() throws if main holds none.
        HomeFragmentByStorage home = (HomeFragmentByStorage) ((FragmentActivity) main).getSupportFragmentManager().getFragments().stream()
                .filter(page -> page instanceof HomeFragmentByStorage).findFirst().get();
        // The provider is built on the same owner, so it returns the fragment's own view model
        // instance and not a new one.
        HomeFragmentByStorageViewModel model = new ViewModelProvider(home).get(HomeFragmentByStorageViewModel.class);
        if (refresh) {
            model.setRefreshTick("tick");
        } else {
            model.setDisplayTick("tick");
        }
        // idle runs the observers of the tick now, instead of on the page's own timers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Redraws until the view shows the text. */
    private void awaitShown(int id, String shown) throws InterruptedException {
        // Each round redraws, because a new answer can arrive between redraws. On timeout, the
        // assertEquals below reports the text that was actually shown.
        await(() -> {
            tick(false);
            return shown.equals(text(id));
        });
        assertEquals(shown, text(id));
    }

    private String text(int id) {
        return texts(main.findViewById(id)).toString();
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // isShown also checks the ancestors, so a hidden view hides all of its subtree. The texts
        // come back in depth-first order, and a list prints as, for example, "[65.0%]".
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view.isShown() && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    private static Dialog dialog(String text) {
        // The search considers only dialogs still showing whose views hold exactly this text. It
        // gives null when there is none.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && texts(d.getWindow().getDecorView()).contains(text))
                .findFirst().orElse(null);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The dashboard's figures, top to bottom. */
    private String dashboard() {
        // Each figure prints as its own bracketed list, for example "[65.0%][Discharging]". An
        // empty view gives "[]".
        return text(R.id.tv_system_mode) + text(R.id.tv_battery_soc) + text(R.id.tv_battery_status) + text(R.id.tv_battery_capacity)
                + text(R.id.tv_product_value) + text(R.id.tv_consum_value) + text(R.id.tv_power_saved_value)
                + text(R.id.tv_total_consumed_value) + text(R.id.tv_co2_value);
    }

    @Test
    public void signInOpensTheDashboardOfTheUnitAnsweringOverMqtt() throws Exception {
        // On the page's own timers
        signIn("storageuser", "ess-pass");
        connectUnit();
        // An empty status view prints as "[]", so the wait ends once any status is shown.
        await(() -> !text(R.id.tv_battery_status).equals("[]"));
        assertEquals("B05000004001", BaseApplication.getInstance().getCurrentDeviceId());
        // The MQTT user name is the unit id in lower case: B05000004001 becomes b05000004001.
        assertEquals("b05000004001", BaseApplication.getInstance().getMqttUsername());
        assertEquals("A05000004002", BaseApplication.getInstance().getListStorageDeviceInfo().get(1).getEcuDevId());
        assertEquals("[Redundant energy control mode][65.0%][Discharging][Capacity:10.0kWh][8.50][6.10][1360.00][1100.00][1000.00]", dashboard());
        // The pattern accepts any timestamp, because the time of the last communication changes
        // from run to run.
        assertTrue(text(R.id.tv_last_update_time).matches("\\[Last communication: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d]"));
        assertTrue(text(R.id.banner).contains("Battery, 300.0 W"));
    }

    @Test
    public void localLinkFillsTheSameDashboardAndARefusedStopFails() throws Exception {
        openLocal();
        // On the local link, capacity and status each come in on later redraws, so both are
        // awaited before the whole dashboard is read.
        awaitShown(R.id.tv_battery_capacity, "[Capacity:10.0kWh]");
        awaitShown(R.id.tv_battery_status, "[Discharging]");
        assertEquals("[Redundant energy control mode][65.0%][Discharging][Capacity:10.0kWh][8.50][6.10][1360.00][1100.00][1000.00]", dashboard());
        assertTrue(text(R.id.tv_last_update_time), text(R.id.tv_last_update_time).matches("\\[Last communication: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d]"));
        // With the device set to an id mismatch, the stop command ends in the "Setting failed"
        // toast.
        device.setIdMismatch(true);
        main.findViewById(R.id.btn_stop).performClick();
        await(() -> toast() != null);
        assertEquals("Setting failed", toast());
    }

    @Test
    public void unitWithoutMqttShowsTheCloudsLastData() throws Exception {
        // The cloud answers config and last data itself, on the page's own refresh
        signIn("cloudstorage", "cloud-pass");
        // The cloud itself answers config and last data, because this account's unit has no MQTT.
        connectUnit();
        awaitShown(R.id.tv_battery_status, "[Charging]");
        assertEquals("[Peak shaving mode][72.0%][Charging][Capacity:5.0kWh][22.00][6.40][24.00][7.40][12.00]",
                dashboard());
        assertTrue(text(R.id.banner).contains("Battery, 1500 W"));
        // When charging, the battery icon is an animation, and it is running.
        assertTrue(((AnimationDrawable) main.findViewById(R.id.iv_battery_icon).getBackground()).isRunning());
    }

    @Test
    public void eachOperatingModeAndBatteryStateIsShown() throws Exception {
        // Mode text and AI icon, battery text and icon band
        openLocal();
        // Each row gives MOD, STA and SOC, followed by the expected mode text and status text. The
        // last row's unknown values show "--" for both.
        String[][] states = {{"0", "0", "0", "Peak/valley time-of-use mode", "Discharging"}, {"2", "2", "45", "Manual control mode", "Standby"},
            {"3", "3", "90", "Mixed mode", "Sleeping"}, {"4", "1", "50", "Backup battery mode", "Charging"},
            {"6", "2", "100", "Intelligent mode", "Standby"}, {"9", "7", "20", "--", "--"}};
        // An entry of 0 marks the animated icon. Any other entry is the resource the static icon
        // must be made from, taken row by row.
        int[] icons = {R.mipmap.home_mode_battery_0, R.mipmap.home_mode_battery_40, R.mipmap.home_mode_battery_0, 0,
            R.mipmap.home_mode_battery_100, R.mipmap.home_mode_battery_100};
        for (int i = 0; i < states.length; i++) {
            device.put("deviceLastData", "MOD", states[i][0]);
            device.put("deviceLastData", "STA", states[i][1]);
            device.put("deviceLastData", "SOC", states[i][2]);
            // A refresh tick reads the new values from the device, and awaitShown then redraws
            // until they appear.
            tick(true);
            awaitShown(R.id.tv_system_mode, "[" + states[i][3] + "]");
            awaitShown(R.id.tv_battery_status, "[" + states[i][4] + "]");
            View icon = main.findViewById(R.id.iv_battery_icon);
            assertEquals(icons[i] == 0, icon.getBackground() instanceof AnimationDrawable);
            assertTrue(icons[i] == 0 || icons[i] == shadowOf(icon.getBackground()).getCreatedFromResId());
            // Only row 4, MOD 6 (Intelligent mode), shows the AI icon and stores operatingMode
            // "1". Every other row stores "0".
            assertEquals(i == 4, main.findViewById(R.id.img_ai).isShown());
            assertEquals(i == 4 ? "1" : "0", PreferenceUtil.getString("operatingMode"));
        }
    }

    @Test
    public void buzzerAlarmShowsTheBarAndStopClearsTheUnitsBuzzer() throws Exception {
        // Over MQTT
        signIn("storageuser", "ess-pass");
        // A refresh tick before connectUnit starts the home page's work, including the MQTT bind
        // that connectUnit waits for.
        tick(true);
        connectUnit();
        // Each alarm line of the buzzer bar ends in a newline, two in this case.
        awaitShown(R.id.tv_close_buzzer_hint, "[Battery temperature abnormal\nBattery communication lost\n]");
        main.findViewById(R.id.btn_stop).performClick();
        await(() -> toast() != null);
        assertEquals("Setting saved", toast());
        assertFalse(main.findViewById(R.id.layout_close_buzzer).isShown());
        // The device is asked directly for its last data, to confirm that its BUZ value became
        // "0".
        assertTrue(device.storageAnswer(JSON.parseObject("{\"messagetype\":\"get\",\"datatype\":\"deviceLastData\"}")).contains("\"BUZ\":\"0\""));
    }

    @Test
    public void offlineUnitShowsTheOfflineDialogUntilClosed() throws Exception {
        signIn("offlinestorage", "offline-pass");
        tick(true);
        // Once the MQTT user name is set, the first answers are in. settle then shows that the
        // dialog does not appear on those answers alone.
        await(() -> BaseApplication.getInstance().getMqttUsername() != null);
        settle();
        assertNull(dialog("Device offline"));
        // The dialog appears only after further refresh ticks, so each wait round fires one.
        await(() -> {
            tick(true);
            return dialog("Device offline") != null;
        });
        Dialog offline = dialog("Device offline");
        // The dialog spans the full screen width.
        assertEquals(main.getResources().getDisplayMetrics().widthPixels, offline.getWindow().getAttributes().width);
        assertEquals("[System status: offline]", text(R.id.tv_offline));
        offline.findViewById(R.id.iv_dialogclose).performClick();
        // Twelve more refresh rounds do not bring the closed dialog back, while the status row
        // still reads offline.
        for (int i = 0; i < 12; i++) {
            tick(true);
            settle();
        }
        assertNull(dialog("Device offline"));
        assertEquals("[System status: offline]", text(R.id.tv_offline));
    }

    @Test
    public void upgradeNoticeShowsOnceOnTheOnlineHomePage() throws Exception {
        signIn("storageuser", "ess-pass");
        // The notice comes on its own after sign-in. No tab tap is needed.
        await(() -> dialog("Update available") != null);
        Dialog notice = dialog("Update available");
        assertEquals(List.of("Update available", "A new device firmware is available. Please keep the device powered while it updates", "OK"),
                texts(notice.getWindow().getDecorView()));
        main.findViewById(R.id.navigation_data).performClick();
        main.findViewById(R.id.navigation_home).performClick();
        settle();
        // After switching to the data tab and back, there is still only one dialog of the notice's
        // class.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.getClass() == notice.getClass()).count());
    }

    @Test
    public void announcementShowsOnStartButNotAfterALanguageChange() throws Exception {
        signIn("storageuser", "ess-pass");
        await(() -> dialog("Service window") != null);
        assertEquals("[Service window, The monitoring service is updated on Sunday night., OK]",
                texts(dialog("Service window").getWindow().getDecorView()).toString());
        dialog("Service window").dismiss();
        // Reopening the screen with changeLanguage set skips the announcement. The test waits for
        // the about page to show instead.
        main = open(MainActivityByStorage.class, new Intent().putExtra("changeLanguage", true));
        settle();
        assertTrue(main.findViewById(R.id.settingOut).isShown());
        assertNull(dialog("Service window"));
    }

    @Test
    public void tabsShowTheirPagesAndTheDataTabTheAiIconInIntelligentMode() throws Exception {
        // MOD 6 is set before sign-in, so the first answer already reports Intelligent mode.
        device.put("deviceLastData", "MOD", "6");
        signIn("storageuser", "ess-pass");
        tick(true);
        connectUnit();
        awaitShown(R.id.tv_system_mode, "[Intelligent mode]");
        main.findViewById(R.id.navigation_data).performClick();
        settle();
        // On the data tab, the action bar title, the chart chooser and the mode icon are shown.
        // The component tab below hides the chooser and the icon.
        assertTrue(text(R.id.action_bar).contains("Data"));
        assertTrue(main.findViewById(R.id.tv_choose_title).isShown());
        assertTrue(main.findViewById(R.id.uilib_mode).isShown());
        main.findViewById(R.id.navigation_component).performClick();
        // the page's load is in: its header ends on the day's (empty) module data
        await(() -> main.findViewById(R.id.component_total) != null && text(R.id.component_total).endsWith("No data]"));
        assertTrue(text(R.id.component_total).endsWith("No data]"));
        assertFalse(main.findViewById(R.id.uilib_mode).isShown());
        assertFalse(main.findViewById(R.id.tv_choose_title).isShown());
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() throws Exception {
        signIn("storageuser", "ess-pass");
        // Both key events fall within the same moment of looper time, well inside the two seconds.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("Press back again to exit", toast());
        assertFalse(main.isFinishing());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    @Test
    public void answersThatComeWhileTheScreenIsAwayOrGoneCrashNothing() throws Exception {
        // The about tab's status
        signIn("storageuser", "ess-pass");
        main.findViewById(R.id.navigation_about).performClick();
        settle();
        // The status request of the system mode row is still on its way when the screen is
        // destroyed. Ten settles let its answer arrive, and no screen must start.
        tap(R.id.system_mode);
        // The controller is taken out of screens, so stopStandIns does not tear it down a second
        // time.
        screens.remove(screens.size() - 1).pause().stop().destroy();
        for (int i = 0; i < 10; i++) {
            settle();
        }
        assertNull(started());
        // The announcement comes while the screen is stopped, and shows when it starts again
        ActivityController<MainActivityByStorage> away = Robolectric.buildActivity(MainActivityByStorage.class).create().start()
                .postCreate(null).resume().pause().stop();
        // The dialog fragment tagged "tag" is added while the screen is stopped. Its dialog is
        // showing once the screen starts and resumes.
        await(() -> away.get().getSupportFragmentManager().findFragmentByTag("tag") != null);
        screens.add(away.start().resume());
        assertTrue(((DialogFragment) away.get().getSupportFragmentManager().findFragmentByTag("tag")).getDialog().isShowing());
        // The announcement and the upgrade notice come once the screen is gone
        Robolectric.buildActivity(MainActivityByStorage.class).create().start().postCreate(null).resume().pause().stop().destroy();
        for (int i = 0; i < 10; i++) {
            settle();
        }
    }

    /** Taps the view half a second after the last tap (the rows ignore quicker ones). */
    private void tap(int id) {
        // Half a second of looper time passes first, so the row's guard against quick repeated
        // taps lets this tap through.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        main.findViewById(id).performClick();
    }

    /** Signs in (after logging the last account out), lets the home page read the unit list and opens the about tab. */
    private void openAbout(String userName, String password) throws Exception {
        // A second account is only reached by logging out first, and logging out must open
        // LoginActivity.
        if (main != null) {
            tap(R.id.settingOut);
            assertEquals("LoginActivity", started());
        }
        signIn(userName, password);
        tick(true);
        // A non-empty system id shows that the home page has read the unit list.
        await(() -> !BaseApplication.getInstance().getSystemId().isEmpty());
        main.findViewById(R.id.navigation_about).performClick();
        settle();
    }

    /** The screen started last, by simple name (permission requests skipped). */
    private String started() {
        Intent next = shadowOf(main).getNextStartedActivity();
        while (next != null && next.getComponent() == null) {
            next = shadowOf(main).getNextStartedActivity();
        }
        // The regex removes everything up to the last dot, so
        // com.lorsator.emapp.activity.LoginActivity becomes LoginActivity.
        return next == null ? null : next.getComponent().getClassName().replaceAll(".*\\.", "");
    }

    @Test
    public void accountRowsOpenTheirPages() throws Exception {
        openAbout("storageuser", "ess-pass");
        // Each row is tapped in turn, and the screens it opens are expected in the same order.
        int[] rows = {R.id.count, R.id.ecu_list, R.id.inverter_list, R.id.installer_info, R.id.calculate, R.id.language, R.id.about,
            R.id.reset_password, R.id.open_api};
        List<String> pages = new ArrayList<>();
        for (int row : rows) {
            tap(row);
            pages.add(started());
        }
        assertEquals("[SettingCountActivity, SettingECUListActivity, SettingInverterListActivity, SettingInstallerInfoActivity, "
                + "SettingCalculateActivity, SettingLanguageActivityByEcu, AboutActivity, AccountSecurityActivity, SettingOpenApiActivity]",
                pages.toString());
    }

    @Test
    public void devicePagesOpenOnlyWhileTheUnitIsOnline() throws Exception {
        openAbout("storageuser", "ess-pass");
        int[] rows = {R.id.system_mode, R.id.cis_battery_saver, R.id.ess_wake_up_settings};
        List<String> pages = new ArrayList<>();
        for (int row : rows) {
            tap(row);
            // A one-element array lets the lambda store the screen that it found.
            String[] page = new String[1];
            await(() -> (page[0] = started()) != null);
            pages.add(page[0]);
        }
        assertEquals("[SystemModeSelectorActivity, BatterySaverActivityByStorage, WakeUpActivityByStorage]", pages.toString());
        // With the cloud stopped, the system mode row gives a network timeout toast instead of
        // opening its page. A new cloud is started for the rest of the test.
        cloud.stop();
        tap(R.id.system_mode);
        await(() -> toast() != null);
        assertEquals("Network timeout, please try again", toast());
        cloud = CloudServer.start();

        openAbout("offlinestorage", "offline-pass");
        // For the offline account, the network settings row shows an offline dialog and opens no
        // screen.
        tap(R.id.ecu_network_settings);
        await(() -> dialog("The device is offline. This setting needs an online device") != null);
        assertNull(started());
    }

    @Test
    public void logOutForgetsTheUserAndOpensTheLoginScreen() throws Exception {
        openAbout("storageuser", "ess-pass");
        tap(R.id.settingOut);
        assertEquals("LoginActivity", started());
        assertTrue(main.isFinishing());
        assertNull(BaseApplication.getFullUser());
        assertEquals("offline", BaseApplication.getInstance().getOnlineFlag());
        // Logging out keeps the user name in local storage for the login screen.
        assertEquals("storageuser", LocalStorage.read("userName", "userLoginInfoByEcu"));
    }

    @Test
    public void aboutTabOpensForAUserWithNoDemoFlag() throws Exception {
        // No flag counts as demo
        signIn("storageuser", "ess-pass");
        // The user is copied through Gson with demo_flag false replaced by an unrelated field. The
        // flag is then absent, which hides count_div and leaves the about page open.
        BaseApplication.setUser(new Gson().fromJson(new Gson().toJson(BaseApplication.getFullUser()).replace("\"demo_flag\":false", "\"x\":0"), FullUser.class));
        main.findViewById(R.id.navigation_about).performClick();
        settle();
        assertTrue(main.findViewById(R.id.settingOut).isShown());
        assertFalse(main.findViewById(R.id.count_div).isShown());
    }

    @Test
    public void skinSwitchAppliesTheDarkSkinAndBack() throws Exception {
        // With the skin library's stand-in
        openAbout("storageuser", "ess-pass");
        // The white skin's card colour is saved before the switch, so the second switch can be
        // checked against it.
        int white = ColorUtil.getColor(main, R.color.card_bg);
        main.findViewById(R.id.switch_setting_unit_switch).performClick();
        assertEquals(Skin.Black.toString(), PreferenceUtil.getString("skin"));
        // After the switch to the Black skin, card_bg resolves to 0xFF1F1F1F.
        assertEquals(0xFF1F1F1F, ColorUtil.getColor(main, R.color.card_bg));
        main.findViewById(R.id.switch_setting_unit_switch).performClick();
        assertEquals(Skin.White.toString(), PreferenceUtil.getString("skin"));
        assertEquals(white, ColorUtil.getColor(main, R.color.card_bg));
    }

    @Test
    public void aboutRowsShowTheModeAndVersionsAndHideByAccount() throws Exception {
        openAbout("storageuser", "ess-pass");
        assertTrue(text(R.id.about).contains("V2.4.0"));
        // The version row shows its label with an empty version.
        assertEquals("[Software version: ]", text(R.id.tv_system_mode_version));
        assertTrue(main.findViewById(R.id.open_api).isShown());
        assertFalse(main.findViewById(R.id.ecu_network_settings).isShown());

        // The offline account swaps which rows are shown: open_api is hidden and
        // ecu_network_settings is shown.
        openAbout("offlinestorage", "offline-pass");
        assertFalse(main.findViewById(R.id.open_api).isShown());
        assertTrue(main.findViewById(R.id.ecu_network_settings).isShown());
        assertTrue(text(R.id.system_mode).contains("--"));
    }

    /** The data tab's overview chart, once the home page has read the unit list. */
    private View openFamilyChart() throws Exception {
        signIn("storageuser", "ess-pass");
        tick(true);
        await(() -> !BaseApplication.getInstance().getSystemId().isEmpty());
        tap(R.id.navigation_data);
        settle();
        // The overview chart is the data page's child fragment tagged familyFragment.
        View family = data().getChildFragmentManager().findFragmentByTag("familyFragment").getView();
        // its first chart drawn and no load of the tab (it sends two) still on its way
        await(() -> shadowOf((WebView) family.findViewById(R.id.aaChartView_down)).getLastLoadedUrl() != null
                && Thread.getAllStackTraces().values().stream().noneMatch(trace -> Arrays.stream(trace)
                        .anyMatch(frame -> frame.getClassName().startsWith(FamilyChartFragmentByStorage.class.getName()))));
        // The wait above ends once no thread runs FamilyChartFragmentByStorage code. This idle
        // then runs what those loads posted.
        shadowOf(Looper.getMainLooper()).idle();
        return family;
    }

    private DataFragmentByStorage data() {
        return (DataFragmentByStorage) ((FragmentActivity) main).getSupportFragmentManager().getFragments().stream()
                .filter(page -> page instanceof DataFragmentByStorage).findFirst().get();
    }

    /** After the step: the page the chart loads and the script it runs on it. */
    private static String chart(View page, Runnable step) throws InterruptedException {
        WebView web = page.findViewById(R.id.aaChartView_down);
        // Loading about:blank first lets the wait notice the next load, even if it loads the same
        // URL as before.
        web.loadUrl("about:blank");
        step.run();
        ShadowWebView shadow = shadowOf(web);
        await(() -> !"about:blank".equals(shadow.getLastLoadedUrl()));
        // Robolectric never finishes a page, so the test finishes it and answers the evaluate
        // callback. The result is the page's file name followed by its script, for example
        // "producedAndConsumedChart.html javascript:dataView(...)".
        shadow.getWebViewClient().onPageFinished(web, shadow.getLastLoadedUrl());
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        return shadow.getLastLoadedUrl().replaceAll(".*/", "") + " " + shadow.getLastEvaluatedJavascript();
    }

    /** Turns the shown picker's wheels to the values (null: as it is) and confirms. */
    private static void pick(Integer... values) {
        // The latest dialog is taken to be the picker. Its OK button is found by its text.
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        List<NumberPicker> wheels = new ArrayList<>();
        ArrayList<View> found = new ArrayList<>();
        picker.findViewsWithText(found, "OK", View.FIND_VIEWS_WITH_TEXT);
        collectWheels(picker, wheels);
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) {
                // The change listener is called directly. The wheel's own value is not set.
                shadowOf(wheels.get(i)).getOnValueChangeListener().onValueChange(wheels.get(i), wheels.get(i).getValue(), values[i]);
            }
        }
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void collectWheels(View view, List<NumberPicker> wheels) {
        if (view instanceof NumberPicker && view.isShown()) {
            wheels.add((NumberPicker) view);
        }
        // The search does not descend into a NumberPicker, so its inner views are never collected
        // as wheels.
        for (int i = 0; !(view instanceof NumberPicker) && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collectWheels(((ViewGroup) view).getChildAt(i), wheels);
        }
    }

    @Test
    public void titleWheelChoosesTheChartAndTheShownChartReloadsOnResume() throws Exception {
        View family = openFamilyChart();
        assertEquals("[Overview]", text(R.id.tv_choose_title));
        tap(R.id.data_title_change);
        // Turning the first wheel to 1 picks the second chart, which is Storage data here.
        pick(1);
        assertEquals("[Storage data]", text(R.id.tv_choose_title));
        assertFalse(family.isShown());
        assertTrue(data().getChildFragmentManager().findFragmentByTag("storageFragment").getView().isShown());
        tap(R.id.data_title_change);
        pick(0);
        // After switching back to the overview, a pause and resume of the screen reload its chart.
        assertTrue(chart(family, () -> screens.get(screens.size() - 1).pause().resume()).startsWith("producedAndConsumedChart.html"));
    }

    @Test
    public void withoutTheStorageFlagThePvTitleShowsThePvChart() throws Exception {
        signIn("storageuser", "ess-pass");
        // With storage flag 0, the second title is PV data, and it shows the ecuFragment chart.
        BaseApplication.getInstance().setStorageFlag(0);
        tap(R.id.navigation_data);
        settle();
        tap(R.id.data_title_change);
        pick(1);
        assertEquals("[PV data]", text(R.id.tv_choose_title));
        assertTrue(data().getChildFragmentManager().findFragmentByTag("ecuFragment").getView().isShown());
    }

    /** Taps the tab of the chart's power/energy switch. */
    private static Runnable subTab(View family, int position) {
        // Tab 0 gives the power chart and tab 1 the energy chart.
        return () -> ((TabLayout) family.findViewById(R.id.tablayout_down)).getTabAt(position).view.performClick();
    }

    @Test
    public void dayTabChartsTodaysPowersAndTheirEnergies() throws Exception {
        View family = openFamilyChart();
        // Each energy is the power held for the 3 hours between points. For example, 1800 W × 3 h
        // = 5.4 kWh and 4200 W × 3 h = 12.6 kWh.
        assertEquals("powerDistributionChart.html javascript:dataView(0,[\"06:00\",\"09:00\",\"12:00\",\"15:00\",\"18:00\",\"21:00\"],"
                + "[\"0\",\"5.4\",\"12.6\",\"9.3\",\"1.8\",\"0\"],[\"0\",\"1.8\",\"3.6\",\"2.7\",\"0\",\"0\"],"
                + "[\"0\",\"0.9\",\"5.4\",\"3.6\",\"0\",\"0\"],[\"1.5\",\"2.7\",\"3.6\",\"3\",\"4.8\",\"3.3\"],"
                + "[\"0\",\"0\",\"0\",\"0\",\"1.8\",\"2.4\"],[\"1.5\",\"0\",\"0\",\"0\",\"1.2\",\"0.9\"],"
                + "[\"29.1\",\"8.1\",\"9.9\",\"18.9\",\"4.2\",\"3.6\"],[\"0.8\",\"1.1\",\"0.9\",\"0.7\",\"1.6\",\"1.2\"])",
                chart(family, subTab(family, 1)));
        assertEquals("producedAndConsumedChart.html javascript:dataView(0,[\"06:00\",\"09:00\",\"12:00\",\"15:00\",\"18:00\",\"21:00\"],"
                + "[\"0\",\"1800\",\"4200\",\"3100\",\"600\",\"0\"],[\"0\",\"600\",\"1200\",\"900\",\"0\",\"0\"],"
                + "[\"0\",\"300\",\"1800\",\"1200\",\"0\",\"0\"],[\"500\",\"900\",\"1200\",\"1000\",\"1600\",\"1100\"],"
                + "[\"0\",\"0\",\"0\",\"0\",\"600\",\"800\"],[\"500\",\"0\",\"0\",\"0\",\"400\",\"300\"],"
                + "[\"0.8\",\"1.1\",\"0.9\",\"0.7\",\"1.6\",\"1.2\"])", chart(family, subTab(family, 0)));
    }

    /** Taps the chart's day/month/year/all tab. */
    private static Runnable periodTab(View family, int position) {
        // Children 0 to 3 are day, month, year and all. The index matches dataView's first
        // argument.
        return () -> ((ViewGroup) family.findViewById(R.id.tablayout)).getChildAt(position).performClick();
    }

    @Test
    public void monthYearAndAllTabsChartEnergyBars() throws Exception {
        View family = openFamilyChart();
        // The chart loaded by the month tab itself is discarded. The checked chart is the one
        // loaded after two wheels pick 2024-01.
        chart(family, periodTab(family, 1));
        assertEquals("powerDistributionChart.html javascript:dataView(1,[\"01-15\"],[\"0.9\"],[\"0\"],[\"0\"],[\"1.8\"],[\"0\"],[\"0.9\"],"
                + "[\"0.9\",\"0\",\"0\",\"1.8\",\"0\",\"0.9\"],[])", chart(family, () -> pickDate(2024, 1)));
        assertEquals("[2024-01]", text(R.id.tv_calendar));
        chart(family, periodTab(family, 2));
        assertTrue(chart(family, () -> pickDate(2024)).contains("dataView(2,[\"2024-01\"],[\"0.9\"]"));
        assertEquals("[2024]", text(R.id.tv_calendar));
        assertTrue(chart(family, periodTab(family, 3)).contains("dataView(3,[\"2024\","));
        // The all tab hides the calendar row.
        assertFalse(family.findViewById(R.id.data_calendar_div).isShown());
    }

    @Test
    public void previousAndNextStepThroughTheDaysUpToToday() throws Exception {
        View family = openFamilyChart();
        View next = family.findViewById(R.id.ib_after);
        String today = text(R.id.tv_calendar);
        // Today is the latest day that can be shown, so next starts disabled.
        assertFalse(next.isEnabled());
        assertTrue(chart(family, () -> family.findViewById(R.id.ib_before).performClick())
                .contains("dataView(0,[\"06:00\",\"12:00\",\"18:00\"],[\"0\",\"3600\",\"400\"]"));
        assertTrue(next.isEnabled());
        assertFalse(today.equals(text(R.id.tv_calendar)));
        chart(family, next::performClick);
        assertEquals(today, text(R.id.tv_calendar));
        assertFalse(next.isEnabled());
        // a pull reloads the day shown
        assertTrue(chart(family, () -> {
            ((RefreshLayout) family.findViewById(R.id.smart_refresh_layout)).autoRefresh();
            // One second of looper time lets the pull refresh start, and with it the reload of the
            // day shown.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }).contains("dataView(0,[\"06:00\",\"09:00\""));
        // back a day, then to the month tab, which opens on this month
        family.findViewById(R.id.ib_before).performClick();
        // The month tab opens on this month. That is again the latest period, so next is disabled.
        periodTab(family, 1).run();
        assertFalse(next.isEnabled());
    }

    @Test
    public void anAnswerForTheTabLeftIsNotChartedAsTheNewTabs() throws Exception {
        // The month's answer is in, not yet handled, when the year tab is tapped; the year's is on its way
        View family = openFamilyChart();
        periodTab(family, 1).run();
        Thread.sleep(100);
        // The test waits until no thread runs FamilyChartFragmentByStorage code, which means the
        // month's answer is in but has not been handled on the main thread.
        while (Thread.getAllStackTraces().values().stream().anyMatch(trace -> Arrays.stream(trace)
                .anyMatch(frame -> frame.getClassName().startsWith(FamilyChartFragmentByStorage.class.getName())))) {
            Thread.sleep(25);
        }
        cloud.stop();
        WebView web = family.findViewById(R.id.aaChartView_down);
        web.loadUrl("about:blank");
        // A socket on the cloud's port accepts the year request and never answers it. The month
        // answer that is handled next must not be charted under the year tab.
        try (ServerSocket slow = new ServerSocket(URI.create(System.getProperty("emapp.cloud.url")).getPort())) {
            periodTab(family, 2).run();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        }
        cloud = CloudServer.start();
    }

    /** Opens the date picker, turns its wheels (year, month, day) and confirms. */
    private void pickDate(Integer... values) {
        tap(R.id.select_calendar);
        pick(values);
    }

    @Test
    public void datePickerChoosesTheDayToChart() throws Exception {
        View family = openFamilyChart();
        // Three wheels pick 2024-01-15. That day has a single 12:00 point.
        assertEquals("producedAndConsumedChart.html javascript:dataView(0,[\"12:00\"],[\"900\"],[\"0\"],[\"0\"],[\"1800\"],[\"0\"],[\"900\"],[])",
                chart(family, () -> pickDate(2024, 1, 15)));
        assertEquals("[2024-01-15]", text(R.id.tv_calendar));
        // For 2024-01-16 the cloud has no data, so the no-data text replaces the chart.
        pickDate(2024, 1, 16);
        await(() -> text(R.id.tv_chart_no_data_down).contains("No data"));
        assertEquals("[No data for this period]", text(R.id.tv_chart_no_data_down));
        // The power/energy switch draws no empty chart over it
        WebView web = family.findViewById(R.id.aaChartView_down);
        web.loadUrl("about:blank");
        // On a day with no data, switching between power and energy loads no page, and the no-data
        // text stays.
        subTab(family, 1).run();
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        assertEquals("[No data for this period]", text(R.id.tv_chart_no_data_down));
    }
}
