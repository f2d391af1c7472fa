package com.lorsator.emapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.view.ComponentView;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import cloud.CloudServer;
import cn.apsystems.ema.R;
import dialog.NoteDialog;

/**
 * A cloud PV account signed in on the login screen against the cloud stand-in: the main screen, the
 * module map, the account page and the data tab's chart switcher.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudPvAccountTest {
    /** The zone of the stand-in's PV systems; the phone is in it too (the module map reads a picked date in the phone's zone). */
    private static final ZoneId SYSTEM = ZoneId.of("Europe/Stockholm");
    private final TimeZone phoneZone = TimeZone.getDefault();
    private final LocalDate today = LocalDate.now(SYSTEM);
    private CloudServer cloud;
    /** The screens opened, the last in front. */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Before
    public void startCloud() throws Exception {
        cloud = CloudServer.start();
        TimeZone.setDefault(TimeZone.getTimeZone(SYSTEM));
    }

    @After
    public void stop() {
        try {
            screens.get(screens.size() - 1).pause();
            screens.forEach(screen -> screen.stop().destroy());
        } finally {
            BaseApplication.setUser(null);
            TimeZone.setDefault(phoneZone);
            cloud.stop();
        }
    }

    private Activity open(Intent intent) throws Exception {
        if (!screens.isEmpty()) {
            screens.get(screens.size() - 1).pause();
        }
        screens.add(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
        return screens.get(screens.size() - 1).get();
    }

    /** Lets the stand-in's answers in: the requests run on worker threads. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 15; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits until the screen shows the expected, then compares. */
    private static void assertShows(Object expected, Supplier<?> shown) throws InterruptedException {
        for (int i = 0; i < 1000 && !expected.equals(shown.get()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, shown.get());
    }

    /** Signs in on the login screen as the user does: the main screen it opens. */
    private MainActivity signIn(String userName, String password) throws Exception {
        Activity login = open(new Intent(BaseApplication.getContext(), LoginActivity.class));
        ((EditText) login.findViewById(R.id.email)).setText(userName);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.email_sign_in_button).performClick();
        Intent next = null;
        for (int i = 0; i < 1000 && (next == null || next.getComponent() == null); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(login).getNextStartedActivity();
        }
        MainActivity main = (MainActivity) open(next);
        settle();
        return main;
    }

    private static void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view and all within it. */
    private static List<View> views(View view) {
        List<View> views = new ArrayList<>(List.of(view));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            views.addAll(views(((ViewGroup) view).getChildAt(i)));
        }
        return views;
    }

    /** The texts shown within the view. */
    private static List<String> texts(View view) {
        return views(view).stream().filter(text -> text.isShown() && text instanceof TextView && ((TextView) text).getText().length() > 0)
                .map(text -> ((TextView) text).getText().toString()).collect(Collectors.toList());
    }

    /** The views of the class within the front dialog. */
    private static <T> List<T> inDialog(Class<T> type) {
        return views(ShadowDialog.getLatestDialog().getWindow().getDecorView()).stream().filter(type::isInstance).map(type::cast)
                .collect(Collectors.toList());
    }

    /** The shown dialog whose texts hold the text. */
    private static Dialog dialogWith(String text) {
        return ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog.isShowing()
                && texts(dialog.getWindow().getDecorView()).contains(text)).findFirst().orElse(null);
    }

    /** The tab's page and the action bar's title. */
    private static String page(MainActivity main) {
        return main.getSupportFragmentManager().getFragments().stream().filter(page -> page.getId() == R.id.menu_content && page.isVisible())
                .map(page -> page.getClass().getSimpleName()).collect(Collectors.joining())
                + " " + texts(main.findViewById(R.id.action_bar));
    }

    /** Taps the entry of the list dialog in front. */
    private static void pick(int position) {
        ListView list = inDialog(ListView.class).get(0);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Turns the wheel to the value as a finger does. */
    private static void turn(NumberPicker wheel, int value) {
        int old = wheel.getValue();
        wheel.setValue(value);
        shadowOf(wheel).getOnValueChangeListener().onValueChange(wheel, old, value);
    }

    // ---- the main screen ----

    /** With no signed-in user the main screen hands over to the login screen. */
    @Test
    public void mainScreenWithoutUserOpensTheLogin() throws Exception {
        // a screen that finishes in onCreate goes no further
        screens.add(Robolectric.buildActivity(MainActivity.class).create());
        Activity main = screens.get(0).get();
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** The sign-in opens the role's tabs on Home; a tab shows its page under its title; back closes. */
    @Test
    public void signInOpensTheTabsAndBackCloses() throws Exception {
        MainActivity main = signIn("pvuser", "pv-pass");
        assertEquals("[Home, Modules, Data, Settings]", texts(main.findViewById(R.id.navigation)).toString());
        assertEquals("HomeFragment [Home]", page(main));
        tap(main, R.id.navigation_setting);
        assertEquals("SettingFragment [Settings]", page(main));
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /** The silent re-login reads the cloud's newer version: a dot on the settings tab. */
    @Test
    public void reLoginMarksTheSettingsTabWithTheNewVersion() throws Exception {
        MainActivity main = signIn("pvuser", "pv-pass");
        Canvas canvas = new Canvas();
        main.findViewById(R.id.navigation).draw(canvas);
        View settings = main.findViewById(R.id.navigation_setting);
        assertEquals(1, shadowOf(canvas).getCirclePaintHistoryCount());
        float x = shadowOf(canvas).getDrawnCircle(0).centerX;
        assertTrue(x + " over " + settings.getLeft(), x > settings.getLeft() && x < settings.getRight());
    }

    /**
     * An account of another region: the warning, the user signed out (its buttons end the process: not pressed here);
     * the privacy notice it has not seen is not shown over it (closing it read the cleared user).
     */
    @Test
    public void wrongRegionIsWarned() throws Exception {
        signIn("areauser", "area-pass");
        assertShows(true, () -> dialogWith("This account belongs to another region's service.") != null);
        assertNull(BaseApplication.getFullUser());
        settle();
        assertEquals(0, ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog instanceof NoteDialog).count());
    }

    /**
     * The privacy notice stays until a button closes it; "review" opens the policy; the visit is
     * logged, so the next sign-in shows none.
     */
    @Test
    public void privacyNoticeIsShownUntilReviewed() throws Exception {
        MainActivity main = signIn("meteruser", "meter-pass");
        String note = "We have updated our privacy policy and terms of service. Please review them";
        assertShows(true, () -> dialogWith(note) != null);
        Dialog notice = dialogWith(note);
        notice.onBackPressed();
        assertTrue(notice.isShowing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()); // no tip for this account
        notice.findViewById(R.id.uilib_cancel).performClick();
        assertFalse(notice.isShowing());
        assertEquals("https://www.portal.example/app/intoPrivacyAgreementAndTermsOfService.action",
                shadowOf(main).getNextStartedActivity().getDataString());
        settle();
        signIn("meteruser", "meter-pass");
        settle();
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog instanceof NoteDialog).count());
    }

    /** The cloud's tip pops up for its time. */
    @Test
    public void serverTipShowsForItsTime() throws Exception {
        signIn("pvuser", "pv-pass");
        assertShows(true, () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        PopupWindow tip = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals("Clean your modules after the pollen season.", ((TextView) tip.getContentView()).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertTrue(tip.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(tip.isShowing());
    }

    /** The announcement for the user's country and grade; none when the screen reopens after a language change. */
    @Test
    public void announcementShowsTheFirstMessage() throws Exception {
        signIn("pvuser", "pv-pass");
        assertShows("[Service window, The monitoring service is updated on Sunday night., OK]", () -> {
            Dialog dialog = dialogWith("Service window");
            return dialog == null ? null : texts(dialog.getWindow().getDecorView()).toString();
        });
        ShadowDialog.reset();
        open(new Intent(BaseApplication.getContext(), MainActivity.class).putExtra("changeLanguage", true));
        settle();
        assertNull(dialogWith("Service window"));
    }

    // ---- the module map ----

    /** Signs in and opens the module map, once today's powers are in. */
    private MainActivity modules() throws Exception {
        MainActivity main = signIn("pvuser", "pv-pass");
        tap(main, R.id.navigation_component);
        assertShows("[90, 85, 80, 70]", () -> cells(main));
        return main;
    }

    /** The value of each cell. */
    private static String cells(Activity main) {
        ComponentView map = main.findViewById(R.id.component_views);
        List<String> values = new ArrayList<>();
        for (int i = 0; i < map.getChildCount(); i++) {
            values.add(((TextView) map.getChildAt(i).findViewById(R.id.text)).getText().toString());
        }
        return values.toString();
    }

    private static String header(Activity main) {
        return ((TextView) main.findViewById(R.id.component_total)).getText().toString();
    }

    /** The header for a slot of the system's day: its time shown in GMT+8. */
    private static String header(String ecu, LocalDate day, String time) {
        return ecu + " " + day + " " + day.atTime(LocalTime.parse(time)).atZone(SYSTEM)
                .withZoneSameInstant(ZoneId.of("GMT+08:00")).toLocalTime();
    }

    /** The first ECU's first view: its three placed modules in a row, the unplaced one in the row below. */
    @Test
    public void moduleMapPlacesTheViewsModules() throws Exception {
        ComponentView map = modules().findViewById(R.id.component_views);
        List<String> places = new ArrayList<>();
        for (int i = 0; i < map.getChildCount(); i++) {
            FrameLayout.LayoutParams cell = (FrameLayout.LayoutParams) map.getChildAt(i).getLayoutParams();
            places.add(cell.leftMargin / cell.width + "," + cell.topMargin / cell.height);
        }
        assertEquals("[0,0, 1,0, 2,0, 0,1]", places.toString());
    }

    /** Today's power of each module at the newest slot (modules()), its time in the header; the slider spans the slots. */
    @Test
    public void dayPowerShowsTheNewestSlot() throws Exception {
        MainActivity main = modules();
        assertEquals(header("216200001001", today, "16:00"), header(main));
        assertEquals(4, ((SeekBar) main.findViewById(R.id.component_seek_bar)).getMax());
    }

    /** Options ▸ 30-day output ▸ OK: each module's energy per day, the newest day in the header. */
    @Test
    public void thirtyDayEnergyShowsTheNewestDay() throws Exception {
        MainActivity main = modules();
        tap(main, R.id.component_options);
        Dialog options = ShadowDialog.getLatestDialog();
        options.findViewById(R.id.component_options_method_out).performClick();
        pick(1);
        options.findViewById(R.id.component_options_ok).performClick();
        assertShows("[1.86, 1.796, 1.69, 1.6]", () -> cells(main));
        assertEquals("216200001001 " + today, header(main));
        assertEquals(1, ((SeekBar) main.findViewById(R.id.component_seek_bar)).getMax());
    }

    /**
     * Play steps through the day's slots each second from the first; a dreaming screen pauses it
     * until unlocked; the slider stops it and moves the map.
     */
    @Test
    public void playStepsThroughTheSlots() throws Exception {
        MainActivity main = modules();
        tap(main, R.id.component_play);
        assertEquals("[40, 38, 35, 30] " + header("216200001001", today, "08:00"), cells(main) + " " + header(main));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("[210, 205, 190, 180] " + header("216200001001", today, "10:00"), cells(main) + " " + header(main));
        main.sendBroadcast(new Intent(Intent.ACTION_DREAMING_STARTED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(header("216200001001", today, "10:00"), header(main));
        main.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(header("216200001001", today, "12:00"), header(main));
        SeekBar slider = main.findViewById(R.id.component_seek_bar);
        shadowOf(slider).getOnSeekBarChangeListener().onStartTrackingTouch(slider);
        slider.setProgress(4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("[90, 85, 80, 70] " + header("216200001001", today, "16:00"), cells(main) + " " + header(main));
    }

    /** Calendar ▸ the date's year, month and day on the wheels ▸ finish. */
    private static void pickDate(Activity main, LocalDate date) {
        tap(main, R.id.component_calendar);
        Dialog picker = ShadowDialog.getLatestDialog();
        List<NumberPicker> wheels = inDialog(NumberPicker.class);
        assertEquals("2010", String.valueOf(wheels.get(0).getMinValue()));
        turn(wheels.get(0), date.getYear());
        turn(wheels.get(1), date.getMonthValue());
        turn(wheels.get(2), date.getDayOfMonth());
        picker.findViewById(R.id.tv_finish).performClick();
    }

    /** The calendar's date wheel (from 2010), turned back a day: that day's powers. */
    @Test
    public void pickedDateLoadsThatDay() throws Exception {
        MainActivity main = modules();
        pickDate(main, today.minusDays(1));
        assertShows("[60, 55, 70, 60]", () -> cells(main));
        assertEquals(header("216200001001", today.minusDays(1), "16:00"), header(main));
    }

    /** A day without readings says so and clears the cells; a day after today can't be picked. */
    @Test
    public void dayWithoutReadingsSaysNoData() throws Exception {
        MainActivity main = modules();
        pickDate(main, today.minusDays(2));
        assertShows("216200001001   " + today.minusDays(2) + "   No data", () -> header(main));
        assertEquals("[0, 0, 0, 0]", cells(main));
        pickDate(main, today.plusDays(1));
        assertShows(header("216200001001", today, "16:00"), () -> header(main));
    }

    /** Options ▸ the second ECU ▸ its only view, an inverter ▸ OK: the inverter's four modules in a row. */
    @Test
    public void optionsShowAnotherEcusInverter() throws Exception {
        MainActivity main = modules();
        tap(main, R.id.component_options);
        Dialog options = ShadowDialog.getLatestDialog();
        options.findViewById(R.id.component_options_ecu_out).performClick();
        pick(1);
        options.findViewById(R.id.component_options_string_out).performClick();
        assertEquals("Inverter 806000002001", inDialog(ListView.class).get(0).getAdapter().getItem(0));
        pick(0);
        assertEquals("[Display, Power of the day, ECU, 216200001002, View, Inverter 806000002001, OK]",
                texts(options.getWindow().getDecorView()).toString());
        options.findViewById(R.id.component_options_ok).performClick();
        assertShows("[60, 65, 0, 0]", () -> cells(main));
        assertEquals(header("216200001002", today, "16:00"), header(main));
    }

    /** A load still pending when the screen closes ends without a crash. */
    @Test
    public void loadPendingAtCloseEndsQuietly() throws Exception {
        pickDate(modules(), today.minusDays(2));
        screens.remove(screens.size() - 1).pause().stop().destroy();
        settle();
    }

    /** A tapped module's details. */
    @Test
    public void tappedModuleShowsItsDetails() throws Exception {
        ComponentView map = modules().findViewById(R.id.component_views);
        assertShows(true, () -> map.getDCTypes() != null); // the module types are a load of their own
        map.getChildAt(2).performClick();
        assertEquals("[ID, 703000001002-1, Type, DS3-D, Row, column, 1,3, Power, 80W]",
                texts(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).toString());
    }

    // ---- the account page and the data tab ----

    /** The account page's texts down to the installer's name. */
    private static final String PROFILE = "Account, User, User name, pvuser, Name, Berg Anna, Email, pv@example.com, Country, Sweden, "
            + "State, Stockholm, City, Stockholm, Address, Solvagen 1, Phone, +46 8 123 456, Installer, User name";

    /** Settings ▸ Account: the account page. */
    private Activity account(MainActivity main) throws Exception {
        tap(main, R.id.navigation_setting);
        tap(main, R.id.screens_account);
        return open(shadowOf(main).getNextStartedActivity());
    }

    /** The profile, the installer's contact and the ECU list, each from the cloud. */
    @Test
    public void accountPageShowsProfileInstallerAndEcus() throws Exception {
        Activity account = account(signIn("pvuser", "pv-pass"));
        assertShows("[" + PROFILE + ", installer, Email, support@installer.example, Phone, +46 8 555 000, "
                + "ECU list, 216200001001, Garage, 216200001002]", () -> texts(account.getWindow().getDecorView()).toString());
    }

    /** With the cloud unreachable the profile is the one kept from the sign-in; the installer and ECUs stay empty. */
    @Test
    public void accountPageFallsBackToTheSignedInUser() throws Exception {
        MainActivity main = signIn("pvuser", "pv-pass");
        cloud.stop();
        Activity account = account(main);
        assertShows("[" + PROFILE + ", Email, Phone, ECU list]", () -> texts(account.getWindow().getDecorView()).toString());
    }

    /** The data tab's page. */
    private static Fragment data(MainActivity main) {
        tap(main, R.id.navigation_data);
        return main.getSupportFragmentManager().findFragmentByTag("f2");
    }

    /** The list button's wheel picks the meter chart: shown under its title; it loads again on each entry to the tab. */
    @Test
    public void switcherShowsTheMeterChart() throws Exception {
        MainActivity main = signIn("meteruser", "meter-pass");
        Fragment page = data(main);
        tap(main, R.id.btn_data_list);
        NumberPicker wheel = inDialog(NumberPicker.class).get(0);
        assertEquals("[ECU history, Meter history]", Arrays.toString(wheel.getDisplayedValues()));
        turn(wheel, 1);
        inDialog(TextView.class).stream().filter(button -> "OK".contentEquals(button.getText())).findFirst().orElseThrow().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment meter = page.getChildFragmentManager().findFragmentByTag("meterFragment");
        assertEquals("Meter history true", ((TextView) main.findViewById(R.id.tv_choose_title)).getText() + " " + meter.isVisible());
        WebView chart = meter.getView().findViewById(R.id.aaChartView_down);
        assertShows(true, () -> shadowOf(chart).getWebViewClient() != null);
        WebViewClient drawn = shadowOf(chart).getWebViewClient();
        tap(main, R.id.navigation_home);
        data(main);
        assertShows(true, () -> shadowOf(chart).getWebViewClient() != drawn);
    }

    /** The chart switcher shows for a meter account only. */
    @Test
    public void chartSwitcherIsForMeterAccounts() throws Exception {
        MainActivity meter = signIn("meteruser", "meter-pass");
        data(meter);
        assertEquals("ECU history", ((TextView) meter.findViewById(R.id.tv_choose_title)).getText().toString());
        assertTrue(meter.findViewById(R.id.linearLayout_choose_title).isShown());
        MainActivity pv = signIn("pvuser", "pv-pass");
        data(pv);
        assertFalse(pv.findViewById(R.id.linearLayout_choose_title).isShown());
    }
}
