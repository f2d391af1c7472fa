package com.lorsator.emapp.apStorage.WorkSpaceFragment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.apStorage.MainActivityByStorage;
import com.lorsator.emapp.apStorage.mqtt.MyMQTTService;
import com.lorsator.emapp.ecuModel.MainActivityByEcu;
import com.lorsator.emapp.po.BaseData;
import com.lorsator.emapp.po.FullUser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import cloud.CloudServer;
import cn.apsystems.ema.R;
import common.PreferenceUtil;
import device.DeviceStandIn;
import dialog.LoadingDialog;
import network.NetworkManager;
import util.ApiConstants;

/**
 * The storage unit's screens as the app reaches them, for the tests: the stand-ins, the local
 * console or the online account before them, and a user's taps, picks and looks.
 */
public class WorkSpaceDriver {
    public CloudServer cloud;
    public DeviceStandIn device;
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private ServiceController<MyMQTTService> mqtt;

    public void start() throws Exception {
        cloud = CloudServer.start();
        device = new DeviceStandIn("stubs/device/device.json");
        device.start(0, 0, 0);
        device.useFromApp();
    }

    public void stop() throws Exception {
        try {
            screens.get(screens.size() - 1).pause();
            screens.forEach(screen -> screen.stop().destroy());
            if (mqtt != null) {
                mqtt.destroy();
            }
        } finally {
            BaseApplication.setUser(null);
            cloud.stop();
            device.stop();
        }
    }

    /** The local console, with the flags LoginActivity sets when the unit answers on its access point. */
    public Activity local() {
        BaseApplication app = BaseApplication.getInstance();
        app.clearLocalStorage();
        app.setLocalIp("172.30.1.1");
        app.setStorageFlag(1);
        app.setCurrentDeviceId(device.serial());
        app.setConnectToEcuType("AP");
        return open(new Intent(BaseApplication.getContext(), MainActivityByEcu.class));
    }

    /** The screen a row of the local console's workspace tab opens. */
    public Activity workspace(int row) {
        Activity console = local();
        console.findViewById(R.id.navigation_setting).performClick();
        settle();
        return tap(console, row);
    }

    /**
     * The online storage account: signed in, its home page has stored the unit and its MQTT login,
     * the unit has joined the cloud's broker and the service the home page binds is connected.
     */
    public Activity online() throws Exception {
        String answer = NetworkManager.getInstance().postForm(ApiConstants.LOGIN_URL,
                Map.of("username", "storageuser", "password", "ess-pass", "type", "0"));
        FullUser user = new Gson().<BaseData<FullUser>>fromJson(answer, new TypeToken<BaseData<FullUser>>() { }.getType()).getData();
        BaseApplication.setUser(user);
        BaseApplication app = BaseApplication.getInstance();
        app.setStorageFlag(user.getStorageFlag());
        app.setPvFlag(user.getPvFlag());
        app.setOnlineFlag("online");
        String broker = cloud.startBroker(0);
        System.setProperty("emapp.mqtt.url", broker);
        Activity main = open(new Intent(BaseApplication.getContext(), MainActivityByStorage.class));
        until(() -> app.getMqttUsername() != null);
        device.put("deviceInfo", "EID", app.getCurrentDeviceId());
        device.joinBroker(broker, app.getMqttUsername(), app.getMqttPassword());
        mqtt = Robolectric.buildService(MyMQTTService.class).create();
        // the home page keeps that the service connected
        until(() -> PreferenceUtil.getBoolean("mqtt"));
        return main;
    }

    /** The online account whose unit (no MQTT) the cloud answers for itself, signed in. */
    public void cloudUnit() throws Exception {
        String answer = NetworkManager.getInstance().postForm(ApiConstants.LOGIN_URL,
                Map.of("username", "cloudstorage", "password", "cloud-pass", "type", "0"));
        BaseApplication.setUser(new Gson().<BaseData<FullUser>>fromJson(answer, new TypeToken<BaseData<FullUser>>() { }.getType()).getData());
        BaseApplication.getInstance().setOnlineFlag("online");
        BaseApplication.getInstance().setCurrentDeviceId("A05000006001");
    }

    /** A field of the unit's stored record, as its next get answers it. */
    public String held(String datatype, String key) {
        JSONObject data = JSON.parseObject(device.storageAnswer(JSON.parseObject("{\"messagetype\":\"get\",\"datatype\":\"" + datatype + "\"}")))
                .getJSONArray("messages").getJSONObject(0).getJSONObject("messagedata");
        return String.valueOf((data.get("data") instanceof List ? data.getJSONArray("data").getJSONObject(0) : data).get(key));
    }

    /** Whether a screen shows its loading spinner. */
    public static boolean loading() {
        return ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof LoadingDialog && dialog.isShowing());
    }

    /** Starts the intent's screen over the one in front. */
    public Activity open(Intent intent) {
        if (!screens.isEmpty()) {
            screens.get(screens.size() - 1).pause();
        }
        try {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            screens.add(Robolectric.buildActivity(screen, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        settle();
        // its first read, while it shows loading (a few keep it up)
        for (int i = 0; i < 100 && loading(); i++) {
            pause(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return screens.get(screens.size() - 1).get();
    }

    public Activity open(Class<? extends Activity> screen) {
        return open(new Intent(BaseApplication.getContext(), screen));
    }

    /** Taps the view and opens the screen it starts, once the answer it may wait for is in. */
    public Activity tap(Activity from, int id) {
        return tap(from, from.findViewById(id));
    }

    public Activity tap(Activity from, View view) {
        view.performClick();
        until(() -> shadowOf(from).peekNextStartedActivity() != null);
        return open(shadowOf(from).getNextStartedActivity());
    }

    /** Hands the result of the screen that finished to the screen that started it, as Android does. */
    public static void returnResult(Activity caller, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        settle();
    }

    /** Lets the worker threads' answers in: short waits, the main looper's clock a second on. */
    public static void settle() {
        for (int i = 0; i < 5; i++) {
            pause(40);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    /** Waits (up to 20 s, also for the screens' own delayed re-reads) until done. */
    public static void until(BooleanSupplier done) {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            pause(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("not reached");
        }
    }

    /** The main looper's clock the seconds on, then a wait (up to 20 s) with the clock held until done. */
    public static void heldAfter(int seconds, BooleanSupplier done) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            pause(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** A tap of the user's finger: listeners that ignore calls from code see it pressed. */
    public static void press(View view) {
        view.setPressed(true);
        view.performClick();
        view.setPressed(false);
        settle();
    }

    /** The texts shown in the view, depth first. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view.isShown() && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    public static List<String> texts(Activity screen, int id) {
        return texts(screen.findViewById(id));
    }

    /** The row of the list (a direct child) that shows the text. */
    public static View row(View list, String text) {
        for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++) {
            if (texts(((ViewGroup) list).getChildAt(i)).contains(text)) {
                return ((ViewGroup) list).getChildAt(i);
            }
        }
        throw new AssertionError(text + " not in " + texts(list));
    }

    /** The dialog in front that shows the text, or null. */
    public static Dialog dialog(String text) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shows(shown.get(i).getWindow().getDecorView(), text)) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** Whether a text the view shows, or an item of its list, contains the text. */
    private static boolean shows(View view, String text) {
        for (int i = 0; view.isShown() && view instanceof ListView && i < ((ListView) view).getAdapter().getCount(); i++) {
            if (String.valueOf(((ListView) view).getAdapter().getItem(i)).contains(text)) {
                return true;
            }
        }
        boolean shows = view.isShown() && view instanceof TextView && ((TextView) view).getText().toString().contains(text);
        for (int i = 0; view instanceof ViewGroup && !(view instanceof ListView) && i < ((ViewGroup) view).getChildCount(); i++) {
            shows |= shows(((ViewGroup) view).getChildAt(i), text);
        }
        return shows;
    }

    /** Taps the text in the dialog that shows it: a button, or an item of its list. */
    public static void choose(String text) {
        Dialog dialog = dialog(text);
        assertNotNull(text + " not shown", dialog);
        click(dialog.getWindow().getDecorView(), text);
        settle();
    }

    private static boolean click(View view, String text) {
        if (view instanceof ListView && view.isShown()) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                    return list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                }
            }
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (click(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Turns the picker's wheels (shown in the latest dialog) to the values, as a finger does. */
    public static void pick(int... values) {
        List<NumberPicker> wheels = new ArrayList<>();
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), wheels);
        for (int i = 0; i < values.length; i++) {
            NumberPicker wheel = wheels.get(i);
            int old = wheel.getValue();
            wheel.setValue(values[i]);
            shadowOf(wheel).getOnValueChangeListener().onValueChange(wheel, old, values[i]);
        }
    }

    private static void collect(View view, List<NumberPicker> wheels) {
        if (view instanceof NumberPicker && view.getVisibility() == View.VISIBLE) {
            wheels.add((NumberPicker) view);
        }
        for (int i = 0; view instanceof ViewGroup && !(view instanceof NumberPicker) && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), wheels);
        }
    }
}
