package com.lorsator.emapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorsator.emapp.activity.LoginActivity;
import com.lorsator.emapp.activity.MainActivity;
import com.lorsator.emapp.apStorage.MainActivityByStorage;
import com.lorsator.emapp.apStorage.mqtt.MyMQTTService;
import com.lorsator.emapp.ecuModel.MainActivityByEcu;
import com.lorsator.emapp.po.BaseData;
import com.lorsator.emapp.po.FullUser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import cloud.CloudServer;
import cn.apsystems.ema.R;
import common.PreferenceUtil;
import device.DeviceStandIn;
import network.NetworkManager;
import util.ApiConstants;

/**
 * The app starts on its login screen from the manifest's launcher, each main screen opens with its
 * tabs and every workspace and setting screen opens, each reached as the program reaches it, with
 * the cloud and device stand-ins answering.
 */
@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {

    /**
     * Started anew for each test and stopped in teardown, so no test sees another's answers.
     */
    private CloudServer cloud;
    /**
     * Built from the stub JSON and started before useFromApp is called; teardown stops it.
     */
    private DeviceStandIn device;
    /** The screens opened, the last in front: Android pauses the one under a new screen. */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Before
    public void startStandIns() throws Exception {
        cloud = CloudServer.start();
        device = new DeviceStandIn("stubs/device/device.json");
        device.start(0, 0, 0);
        device.useFromApp();
    }

    /**
     * Pauses only the front screen, because open has already paused each screen below it; then
     * stops and destroys them all.
     */
    @After
    public void stopStandIns() throws Exception {
        try {
            screens.get(screens.size() - 1).pause();
            screens.forEach(screen -> screen.stop().destroy());
        } finally {
            // The user is static application state, so without this the next test's screens would
            // start signed in.
            BaseApplication.setUser(null);
            cloud.stop();
            device.stop();
        }
    }

    /** The sign-in answer with the typed password, as LoginActivity keeps it. */
    private static void signIn(String userName, String password) throws Exception {
        // Posts the same form fields the login screen sends, with type "0", and takes the raw JSON
        // answer.
        String answer = NetworkManager.getInstance().postForm(ApiConstants.LOGIN_URL,
                Map.of("username", userName, "password", password, "type", "0"));
        // The anonymous TypeToken subclass carries the generic type BaseData<FullUser> to Gson; a
        // plain class literal would lose the FullUser parameter.
        FullUser user = new Gson().<BaseData<FullUser>>fromJson(answer, new TypeToken<BaseData<FullUser>>() { }.getType()).getData();
        // The typed password is set on the parsed user before it becomes the current user.
        user.getUser().setPassword(password);
        BaseApplication.setUser(user);
    }

    /** A cloud account with a storage unit, as LoginActivity opens it. */
    private Activity openStorageAccount(String userName, String password) throws Exception {
        // Signs in first, because the two flags below are read from the user that signIn stores.
        signIn(userName, password);
        BaseApplication app = BaseApplication.getInstance();
        app.setStorageFlag(BaseApplication.getFullUser().getStorageFlag());
        app.setPvFlag(BaseApplication.getFullUser().getPvFlag());
        // Marks the unit as online before the storage main screen is created, since that screen
        // reads the flags when it starts.
        app.setOnlineFlag("online");
        // A null title skips the title check, because the storage main screen is checked through
        // its tabs instead.
        return open(MainActivityByStorage.class, null);
    }

    /** A device answered on its access point, with the flags LoginActivity sets. */
    private Activity openLocal(int storageFlag, int pvFlag, String deviceId) throws Exception {
        BaseApplication app = BaseApplication.getInstance();
        // Clears earlier local values first, so a second openLocal in the same test starts from
        // the same state as the first.
        app.clearLocalStorage();
        app.setLocalIp(storageFlag == 1 ? "172.30.1.1" : "10.10.100.254");
        app.setStorageFlag(storageFlag);
        app.setPvFlag(pvFlag);
        app.setCurrentDeviceId(deviceId);
        app.setConnectToEcuType("AP");
        return open(MainActivityByEcu.class, null);
    }

    /** Lets the worker threads' answers in: short waits, the main looper's clock a second on. */
    private static void settle() throws InterruptedException {
        // Five rounds of 40 ms real sleep plus 200 ms of looper time. That gives worker threads
        // about 200 ms of wall time to post their answers, and moves the paused main looper one
        // second on so delayed main-thread tasks run.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(40);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    /** Starts the intent's screen: it stays open, logs no error and shows the title. */
    private Activity open(Intent intent, String title) throws Exception {
        // Cleared first, so the log check below sees only what this screen logged.
        ShadowLog.clear();
        // Pauses the current front screen, as Android does when a new screen covers it.
        if (!screens.isEmpty()) {
            screens.get(screens.size() - 1).pause();
        }
        // The class comes from the intent's component name, so launcher intents, intents caught
        // from getNextStartedActivity and setClassName intents all work; setup drives the screen
        // through create, start and resume.
        screens.add(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
        Activity screen = screens.get(screens.size() - 1).get();
        settle();
        String name = screen.getClass().getSimpleName();
        // Fails when a screen finishes itself while starting, for example by handing over to
        // another screen.
        assertFalse(name, screen.isFinishing());
        // SystemModeActivityByStorage logs the mode data it is handed at error level (tag "data")
        ShadowLog.getLogs().forEach(log -> assertTrue(name + ": " + log, log.type < Log.ERROR || "data".equals(log.tag)));
        List<String> texts = texts(screen.getWindow().getDecorView());
        // The message lists every shown text, so a missing title shows what was on screen instead.
        assertTrue(name + " shows " + texts, title == null || texts.contains(title));
        return screen;
    }

    /**
     * Opens the class with an explicit intent from the application context.
     */
    private Activity open(Class<?> screen, String title) throws Exception {
        return open(new Intent(BaseApplication.getContext(), screen), title);
    }

    /** Taps each view in turn and opens the screen it starts, once the answer it may wait for is in. */
    private Activity tap(Activity from, Object... viewsAndTitles) throws Exception {
        Activity screen = null;
        for (int i = 0; i < viewsAndTitles.length; i += 2) {
            from.findViewById((Integer) viewsAndTitles[i]).performClick();
            // Runs the click's posted work first, so a screen started straight from the click is
            // caught without any waiting.
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity removes the intent it returns, so each started screen is
            // taken exactly once.
            Intent next = shadowOf(from).getNextStartedActivity();
            // Polls up to 100 settles, about 20 s of real time and 100 s of looper time, for
            // screens that start only after a network answer.
            for (int wait = 0; wait < 100 && next == null; wait++) {
                settle();
                next = shadowOf(from).getNextStartedActivity();
            }
            assertNotNull(viewsAndTitles[i + 1] + " not started", next);
            screen = open(next, (String) viewsAndTitles[i + 1]);
        }
        return screen;
    }

    /**
     * Walks depth first, so the texts come out in layout order. isShown also needs every ancestor
     * to be visible, and a hidden group stops the walk below it.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        // The loop condition does the type checks, so a plain View or a hidden group adds no
        // children.
        for (int i = 0; view.isShown() && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** The menu's items; the first page, then each item's page, with the item's label as the title. */
    private static void assertTabs(Activity main, String items, String... pages) throws Exception {
        // The menu items are taken to be the children of the navigation view's first child.
        ViewGroup menu = (ViewGroup) ((ViewGroup) main.findViewById(R.id.navigation)).getChildAt(0);
        // Compares against List.toString, for example "[Home, Data, Workspace, Settings]".
        assertEquals(items, texts(menu).toString());
        // pages may be shorter than the menu. Page 0 is the page shown on opening, so it is
        // checked without a click.
        for (int i = 0; i < pages.length; i++) {
            if (i > 0) {
                menu.getChildAt(i).performClick();
                settle();
            }
            // Exactly one visible fragment in the menu container must match the expected page; an
            // extra visible page in that container fails the check.
            assertEquals(List.of(pages[i]), ((FragmentActivity) main).getSupportFragmentManager().getFragments().stream()
                    .filter(page -> page.getId() == R.id.menu_content && page.isVisible()).map(page -> page.getClass().getSimpleName()).toList());
            // The action bar must show the clicked item's label as its title.
            assertTrue(texts(main.findViewById(R.id.action_bar)).contains(((TextView) menu.getChildAt(i)).getText().toString()));
        }
    }

    @Test
    public void launcherStartsOnTheLoginForm() throws Exception {
        // The launch intent comes from the manifest's launcher entry, resolved by the package
        // manager.
        Context context = BaseApplication.getContext();
        Activity login = open(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()), "Sign in");
        assertEquals(LoginActivity.class, login.getClass());
        for (int id : new int[] {R.id.email, R.id.password, R.id.iv_ecu_model}) {
            assertTrue(login.findViewById(id).isShown());
        }
    }

    @Test
    public void cloudPvAccountOpensTheMenuOfItsRole() throws Exception {
        // The first account's four tabs are all walked, while the second account only has its
        // first page checked, because pages lists one entry.
        signIn("pvuser", "pv-pass");
        assertTabs(open(MainActivity.class, null), "[Home, Modules, Data, Settings]",
                "HomeFragment", "ComponentFragment", "DataFragmentForEma", "SettingFragment");
        signIn("meteruser", "meter-pass");
        // Uses the same tab labels as the first account but a different home page.
        assertTabs(open(MainActivity.class, null), "[Home, Modules, Data, Settings]",
                "MeterHomeFragment");
    }

    @Test
    public void storageAccountOpensOnline() throws Exception {
        // the about page also under "Workspace"
        assertTabs(openStorageAccount("storageuser", "ess-pass"), "[Home, Modules, Data, Workspace, Settings]",
                "HomeFragmentByStorage", "ComponentFragment", "DataFragmentByStorage", "AboutFragmentByStorage", "AboutFragmentByStorage");
        // The offline account's menu has no Modules item.
        assertTabs(openStorageAccount("offlinestorage", "offline-pass"), "[Home, Data, Workspace, Settings]",
                "HomeFragmentByStorage", "DataFragmentByStorage", "AboutFragmentByStorage", "AboutFragmentByStorage");
    }

    @Test
    public void localConnectionOpensTheConsole() throws Exception {
        // A storage connection shows the device id followed by the connection status.
        Activity storage = openLocal(1, 0, "305000000001");
        assertEquals("[305000000001, Connected via hotspot]", texts(storage.findViewById(R.id.layout_ecu_id)).toString());
        assertTabs(storage, "[Home, Data, Workspace, Settings]",
                "HomeFragmentByStorage", "DataFragmentByStorage", "SettingFragmentByStorage", "AboutFragmentByEcu");
        // An empty device id leaves only the status line in that layout.
        Activity pv = openLocal(0, 1, "");
        assertEquals("[Connected via hotspot]", texts(pv.findViewById(R.id.layout_ecu_id)).toString());
        assertTabs(pv, "[Home, Modules, Data, Workspace, Settings]",
                "HomeFragmentByEcu", "ComponentFragmentByEcu", "DataFragmentByEcu", "SettingFragmentByEcu", "AboutFragmentByEcu");
    }

    @Test
    public void everyWorkspaceAndSettingScreenOpens() throws Exception {
        Activity local = openLocal(1, 0, "305000000001");
        // Switches tabs before tapping, since the screens_* items belong to the page that tab
        // shows.
        local.findViewById(R.id.navigation_setting).performClick();
        settle();
        tap(local, R.id.screens_ats, "ATS", R.id.screens_grid_parameter, "Grid parameters", R.id.screens_grid_profile, "Grid profile",
                R.id.screens_grid_type, "Grid type", R.id.screens_grounding, "Grounding", R.id.screens_pcs, "PCS", R.id.screens_wlan, "WLAN");
        // Kept so that its own buttons can be tapped next.
        Activity network = tap(local, R.id.screens_network, "Network");
        tap(network, R.id.btn_lan, "LAN");
        // The WLAN button opens a web page with no title to check; the loaded URL is checked
        // instead.
        WebView wizard = tap(network, R.id.btn_wlan, null).findViewById(R.id.webView);
        assertTrue(shadowOf(wizard).getLastLoadedUrl().contains("/connect-ecu.html#/ConfigWifi?"));
        local.findViewById(R.id.navigation_about).performClick();
        settle();
        tap(local, R.id.screens_language, "Language");

        Activity pv = openLocal(0, 1, "");
        pv.findViewById(R.id.navigation_setting).performClick();
        settle();
        tap(tap(pv, R.id.screens_id_management, "ID management"), R.id.btn_history, "UID history");
        tap(pv, R.id.screens_diy_id_management, "ID management");

        signIn("pvuser", "pv-pass");
        Activity main = open(MainActivity.class, null);
        main.findViewById(R.id.navigation_setting).performClick();
        settle();
        tap(main, R.id.screens_account, "Account", R.id.screens_language, "Language");

        // the online unit answers over the cloud's broker, with the login its home page stores
        String broker = cloud.startBroker(0);
        System.setProperty("emapp.mqtt.url", broker);
        Activity storage = openStorageAccount("storageuser", "ess-pass");
        // The home page fetches the MQTT login on a worker thread; this waits until the username
        // is in.
        for (int i = 0; i < 100 && BaseApplication.getInstance().getMqttUsername() == null; i++) {
            settle();
        }
        // The device joins the broker with the same login the app received, so both ends meet on
        // it.
        device.put("deviceInfo", "EID", "B05000004001");
        device.joinBroker(broker, BaseApplication.getInstance().getMqttUsername(), BaseApplication.getInstance().getMqttPassword());
        var mqtt = Robolectric.buildService(MyMQTTService.class).create(); // the service the home page binds
        for (int i = 0; i < 100 && !PreferenceUtil.getBoolean("mqtt"); i++) {
            settle(); // the home page keeps that the service has connected and subscribed
        }
        storage.findViewById(R.id.navigation_about).performClick();
        settle();
        Activity mode = tap(storage, R.id.system_mode, "System mode");
        for (int i = 0; i < 100 && !mode.findViewById(R.id.ivCommonSelected).isShown(); i++) {
            settle(); // the unit's mode answers over the broker; until then the rows take no tap
        }
        // Each tap returns the opened screen, which the next tap then clicks into.
        tap(tap(tap(mode, R.id.viewCommon, "System mode"), R.id.peak_valley_peak_time, "Peak and valley times"),
                R.id.screens_peak_add, "Time period");
        tap(storage, R.id.ecu_network_settings, "ECU connection", R.id.cis_battery_saver, "Battery saver",
                R.id.ess_wake_up_settings, "Wake-up settings", R.id.count, "Account", R.id.ecu_list, "ECU list",
                R.id.inverter_list, "Inverter list", R.id.installer_info, "Installer", R.id.calculate, "Earnings calculation",
                R.id.language, "Language", R.id.about, "About", R.id.reset_password, "Account security", R.id.open_api, "Open API");
        // Destroys the service built above before the login screens are opened.
        mqtt.destroy();

        Activity login = open(LoginActivity.class, "Sign in");
        // These three are reached from the login form, not from a signed-in screen.
        tap(login, R.id.forget_password, "Forgot password", R.id.register, "Register", R.id.demo, "Demo");
        // pages that jobs of their callers start
        String[] pages = {"activity.ResetPasswordActivity", "Change password", "activity.ConnectEcuActivity", "Connect ECU",
            "ecuModel.setting.network.WlanNetworkActivityByEcu", "WLAN", "ecuModel.setting.DIY.DiyUserSubmitActivityByEcu", "Submit",
            "ecuModel.setting.DIY.DiyUidScanActivityByEcu", "Scan UIDs", "ecuModel.setting.idManagement.IdScanActivityByEcu", "Scan UIDs"};
        // The array holds pairs of a class-name suffix and a title; each screen is opened directly
        // by name, with the package prefix added.
        for (int i = 0; i < pages.length; i += 2) {
            open(new Intent().setClassName(BaseApplication.getContext(), "com.lorsator.emapp." + pages[i]), pages[i + 1]);
        }
    }
}
