/*
 * Robolectric tests that drive the storage system-mode screens against a simulated unit held by a
 * WorkSpaceDriver, which is started before each test and stopped after it. Most tests seed the
 * unit with driver.device.put, go local through selector() and modePage(), act on the page, then
 * read back what the page wrote with driver.held. Values must be put before the page reads them,
 * either when it opens or when a pull or an unchecked mode makes it read again. The period tests
 * open the period page on its own with the extras the list would pass and read its result through
 * returned(). The last test goes online and opens the AI mode page from a bundle built by hand.
 */
package com.lorsator.emapp.apStorage.WorkSpaceFragment.SystemMode;

import static com.lorsator.emapp.apStorage.WorkSpaceFragment.WorkSpaceDriver.choose;
import static com.lorsator.emapp.apStorage.WorkSpaceFragment.WorkSpaceDriver.dialog;
import static com.lorsator.emapp.apStorage.WorkSpaceFragment.WorkSpaceDriver.press;
import static com.lorsator.emapp.apStorage.WorkSpaceFragment.WorkSpaceDriver.texts;
import static com.lorsator.emapp.apStorage.WorkSpaceFragment.WorkSpaceDriver.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.apStorage.WorkSpaceFragment.WorkSpaceDriver;
import com.lorsator.emapp.apStorage.bean.StorageBaseInfo;
import com.scwang.smart.refresh.layout.api.RefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.apsystems.ema.R;
import json.JsonParser;

/**
 * The system mode selector, the mode page and its peak/valley periods, over the local
 * link (the page reached from the online account's about tab reads and writes through the same
 * client) and, for the price areas, online.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemModeScreensTest {
    /**
     * The index of each panel is the mode number the tests assert against: peak shaving sends mode
     * 5, mixed 3, manual control 2, peak/valley 0. Reordering the array changes what panels()
     * reports.
     */
    private static final int[] PANELS = {R.id.layout_peak_valley, R.id.layout_redundant_energy_control, R.id.manual_control_standby,
        R.id.layout_mixed, R.id.layout_backup_battery, R.id.layout_peak_shaving, R.id.view_layout_priceFollows};
    /**
     * JUnit makes a new instance for each test method, so every test gets its own driver and its
     * own unit data.
     */
    private final WorkSpaceDriver driver = new WorkSpaceDriver();

    @Before
    public void start() throws Exception {
        driver.start();
    }

    @After
    public void stop() throws Exception {
        driver.stop();
    }

    private static String string(int id) {
        // Resolved through the app's own resources, so the expected texts follow whatever strings
        // the build ships rather than fixed literals.
        return BaseApplication.getContext().getString(id);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The value a setting row shows. */
    private static String value(Activity screen, int row) {
        // A setting row is a compound view, and its value sits in the child uilib_value, not in
        // the row itself.
        return ((TextView) screen.findViewById(row).findViewById(R.id.uilib_value)).getText().toString();
    }

    /** The selector over the local console, once its home page has read the unit's data. */
    private Activity selector() {
        driver.local();
        // socMin stays "0" until the home page has read the unit, so the selector opens only after
        // the unit's data is in.
        until(() -> !"0".equals(BaseApplication.getInstance().getSocMin()));
        Activity selector = driver.open(SystemModeSelectorActivity.class);
        // Either card being marked means the unit's mode has arrived, whichever mode it is.
        until(() -> selector.findViewById(R.id.ivCommonSelected).isShown() || selector.findViewById(R.id.ivAISelected).isShown()); // the unit's mode is in
        return selector;
    }

    /** The common mode page the selector opens. */
    private Activity modePage() {
        // tap returns the activity the click started, here the mode page with the unit's current
        // settings.
        return driver.tap(selector(), R.id.viewCommon);
    }

    /** The modes whose panel the page shows. */
    private static List<Integer> panels(Activity page) {
        List<Integer> modes = new ArrayList<>();
        // For example, if only layout_mixed is shown, the loop adds index 3 and returns [3].
        for (int mode = 0; mode < PANELS.length; mode++) {
            if (page.findViewById(PANELS[mode]).isShown()) {
                modes.add(mode);
            }
        }
        return modes;
    }

    /** OK, then OK in the confirmation naming the mode: the page sends it and reads it back. */
    private static void send(Activity page, int modeName) {
        // OK opens a confirmation whose option reads "system_ctl_mode_on" plus a space plus the
        // mode's name, and OK on the next dialog sends it. The mode must already be picked on the
        // page.
        page.findViewById(R.id.btn_ok).performClick();
        choose(string(R.string.system_ctl_mode_on) + " " + string(modeName));
        choose(string(R.string.ok));
        // Waits for the send and the read-back to finish before checking the success toast.
        until(() -> !WorkSpaceDriver.loading());
        assertTrue(ShadowToast.showedToast(string(R.string.setting_success)));
    }

    @Test
    public void selectorMarksTheCardOfTheUnitsMode() {
        Activity common = selector();
        assertTrue(common.findViewById(R.id.ivCommonSelected).isShown() && !common.findViewById(R.id.ivAISelected).isShown());
        // After the unit switches to mode 6, a newly opened selector marks the AI card instead of
        // the common one.
        driver.device.put("sysmode", "mode", "6");
        Activity ai = driver.open(SystemModeSelectorActivity.class);
        until(() -> ai.findViewById(R.id.ivAISelected).isShown());
        assertTrue(ai.findViewById(R.id.ivAISelected).isShown() && !ai.findViewById(R.id.ivCommonSelected).isShown());
    }

    @Test
    public void commonCardOpensTheModePageWithTheUnitsMode() {
        Activity page = modePage();
        // The common card hands over type 1 and the unit's data as a JSON string, with the unit's
        // mode "1".
        Bundle handed = page.getIntent().getBundleExtra("data");
        assertEquals(1, handed.getInt("type"));
        assertTrue(handed.getString("data").contains("\"mode\":\"1\""));
        assertTrue(texts(page, R.id.action_bar).contains(string(R.string.system_ctl_mode)));
        assertEquals(List.of(1), panels(page));
        // With mode 1, only the redundant-energy panel is shown, with the unit's backup SOC of
        // 30%.
        assertEquals("30%", text(page, R.id.tv_redundant_value));
    }

    @Test
    public void modePageRereadsOnPullAndWhenTheModeIsUnchecked() {
        Activity page = modePage();
        driver.device.put("sysmode", "mode", "3");
        ((RefreshLayout) page.findViewById(R.id.smart_refresh_layout)).autoRefresh();
        // After the pull, mode 3 puts the mixed checkbox on and only panel 3 is shown.
        until(() -> panels(page).equals(List.of(3)));
        driver.device.put("sysmode", "mode", "2");
        // Mixed is already checked, so pressing it unchecks it, and the page reads the unit again,
        // picking up mode 2.
        press(page.findViewById(R.id.checkbox_mixed));
        until(() -> panels(page).equals(List.of(2)));
    }

    @Test
    public void pickingAModeShowsOnlyItsPanel() {
        Activity page = modePage();
        press(page.findViewById(R.id.checkbox_peak_valley));
        assertEquals(List.of(0), panels(page));
    }

    @Test
    public void socArrowsStepByTenAndStopAtTheMinimum() {
        Activity page = modePage();
        // Steps of ten from 30%: right gives 40%, two lefts give 20%. A third left at the minimum
        // shows a dialog naming it, and the value stays at 20%.
        page.findViewById(R.id.iv_redundant_right).performClick();
        assertEquals("40%", text(page, R.id.tv_redundant_value));
        page.findViewById(R.id.iv_redundant_left).performClick();
        page.findViewById(R.id.iv_redundant_left).performClick();
        assertEquals("20%", text(page, R.id.tv_redundant_value));
        page.findViewById(R.id.iv_redundant_left).performClick();
        assertNotNull(dialog(string(R.string.ess_soc_min) + " 20%"));
        assertEquals("20%", text(page, R.id.tv_redundant_value));
    }

    @Test
    public void manualBatteryStateIsSentAtOnce() {
        Activity page = modePage();
        press(page.findViewById(R.id.checkbox_manual_control));
        // The standby row opens a choice, and picking a battery state sends it at once, with no OK
        // and no confirmation.
        page.findViewById(R.id.manual_control_standby).performClick();
        choose(string(R.string.battery_on_charge));
        until(() -> !WorkSpaceDriver.loading());
        assertTrue(ShadowToast.showedToast(string(R.string.setting_success)));
        // Manual control is held as mode 2, and charging as essStatus 1.
        assertEquals(List.of("2", "1"), List.of(driver.held("sysmode", "mode"), driver.held("sysmode", "essStatus")));
        assertEquals(string(R.string.battery_on_charge), texts(page, R.id.manual_control_standby).get(0));
    }

    @Test
    public void valleyChargeAndPeakShavingPowerAreSentWithTheMode() {
        Activity page = modePage();
        press(page.findViewById(R.id.checkbox_mixed));
        // Turning on PV charge in the valley makes the unit hold valleycharge "1" along with mode
        // 3.
        press(page.findViewById(R.id.mix_pv_charge_switch));
        send(page, R.string.mixed_mode);
        assertEquals(List.of("3", "1"), List.of(driver.held("sysmode", "mode"), driver.held("sysmode", "valleycharge")));

        press(page.findViewById(R.id.checkbox_peak_shaving));
        EditText power = page.findViewById(R.id.et_peak_shaving_power_value);
        // OK is disabled while the power is out of range and enabled again once it is valid; the
        // value sent is the text as typed.
        power.setText("60000");
        assertFalse(page.findViewById(R.id.btn_ok).isEnabled());
        power.setText("6000");
        assertTrue(page.findViewById(R.id.btn_ok).isEnabled());
        send(page, R.string.ess_peak_shaving_mode);
        assertEquals(List.of("5", "6000"), List.of(driver.held("sysmode", "mode"), driver.held("sysmode", "peakPower")));
    }

    @Test
    public void sendingTheModeConfirmsItOrTellsWhatIsWrong() {
        // Seeded before the page opens: a valley of 07:00-09:00 overlaps the peak 08:00-22:00, and
        // a peak power of 50 is out of range. Each send below is refused with its warning.
        driver.device.put("sysmode", "valleyTime", List.of("070000090000"));
        driver.device.put("sysmode", "peakPower", "50");
        Activity page = modePage();
        press(page.findViewById(R.id.checkbox_mixed));
        page.findViewById(R.id.btn_ok).performClick();
        // Choosing the warning dismisses it; the mode stays unsent.
        choose(string(R.string.ess_peak_valley_time_overlap));
        press(page.findViewById(R.id.checkbox_peak_shaving));
        page.findViewById(R.id.btn_ok).performClick();
        choose(string(R.string.ess_peak_shaving_power_out_range));
        // mode 0 is a mode
        press(page.findViewById(R.id.checkbox_peak_valley));
        send(page, R.string.ess_peak_valley_time_mode);
        assertEquals("0", driver.held("sysmode", "mode"));
        // The page reads the mode back after sending, so only panel 0 is shown afterwards.
        assertEquals(List.of(0), panels(page));
    }

    @Test
    public void periodsEditedInTheListAreSentWithTheMode() {
        Activity page = modePage();
        press(page.findViewById(R.id.checkbox_peak_valley));
        // Periods are shown as HH:mm, and an end earlier than its start gets the next-day prefix,
        // as 22:00 to 08:00 does here.
        Activity list = driver.tap(page, R.id.peak_valley_peak_time);
        assertEquals(List.of("08:00 - 22:00"), texts(list, R.id.screens_peak_list));
        assertEquals(List.of("22:00 - " + string(R.string.ess_time_next_day) + "08:00"), texts(list, R.id.screens_valley_list));
        String valley = texts(list, R.id.screens_valley_list).get(0);
        // The list row is found by its shown text and tapped to open that period's page.
        Activity period = driver.tap(list, WorkSpaceDriver.row(list.findViewById(R.id.screens_valley_list), valley));
        period.findViewById(R.id.cs_start_time).performClick();
        WorkSpaceDriver.pick(23, 0);
        choose(string(R.string.ok));
        period.findViewById(R.id.btn_save).performClick();
        // Hands the period page's result back to the list, which replaces the edited period, so
        // the valley becomes 23:00 to next day 08:00.
        WorkSpaceDriver.returnResult(list, period);
        assertEquals(List.of("23:00 - " + string(R.string.ess_time_next_day) + "08:00"), texts(list, R.id.screens_valley_list));
        list.findViewById(R.id.screens_save).performClick();
        WorkSpaceDriver.returnResult(page, list);
        send(page, R.string.ess_peak_valley_time_mode);
        // The unit holds the periods as a JSON array of HHmmssHHmmss strings: 23:00:00 to
        // 08:00:00.
        assertEquals("[\"230000080000\"]", driver.held("sysmode", "valleyTime"));
    }

    /** The period page as the list opens it for one period of the type. */
    private Activity periodPage(String timeType, String selected, String periods, String others, String clickType) {
        driver.local();
        // Same extras the list passes: the period type, the selected period, every period of that
        // type, the other type's periods, and whether this is an edit or an add.
        return driver.open(new Intent(BaseApplication.getContext(), SystemModeTimeActivityByStorage.class).putExtra("timeType", timeType)
                .putExtra("selectTime", selected).putExtra("period", periods).putExtra("otherPeriod", others).putExtra("clickType", clickType));
    }

    private static String returned(Activity page) {
        // The page must have finished with RESULT_OK; the result joins timeType and the period
        // array, as in "peak[\"080000063000\"]".
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        return shadowOf(page).getResultIntent().getStringExtra("timeType") + shadowOf(page).getResultIntent().getStringExtra("period");
    }

    @Test
    public void periodPickerSetsStartAndEndMarkingTheNextDay() {
        Activity page = periodPage("peak", "080000220000", "[\"080000220000\"]", "[]", "edit");
        assertEquals(List.of("08:00", "22:00"), List.of(value(page, R.id.cs_start_time), value(page, R.id.cs_end_time)));
        page.findViewById(R.id.cs_end_time).performClick();
        // 06:30 is earlier than the 08:00 start, so the end is shown as the next day and saved as
        // 080000063000.
        WorkSpaceDriver.pick(6, 30);
        choose(string(R.string.ok));
        assertEquals(string(R.string.ess_time_next_day) + "06:30", value(page, R.id.cs_end_time));
        page.findViewById(R.id.btn_save).performClick();
        assertEquals("peak[\"080000063000\"]", returned(page));
    }

    @Test
    public void deletingAPeriodReturnsTheOthersUnlessTheyOverlap() {
        String periods = "[\"080000120000\",\"140000200000\"]";
        // Deleting 14:00-20:00 leaves 08:00-12:00, which overlaps the other type's 10:00-11:00, so
        // the page warns and stays open.
        Activity overlapping = periodPage("peak", "140000200000", periods, "[\"100000110000\"]", "edit");
        overlapping.findViewById(R.id.tv_next).performClick();
        choose(string(R.string.ess_peak_valley_time_overlap));
        assertFalse(overlapping.isFinishing());
        // Same intent, but the other type's period is 22:00-06:00, which leaves 08:00-12:00 clear,
        // so the deletion returns it.
        Activity page = driver.open(new Intent(overlapping.getIntent()).putExtra("otherPeriod", "[\"220000060000\"]"));
        assertEquals(string(R.string.ecu_delete), text(page, R.id.tv_next));
        page.findViewById(R.id.tv_next).performClick();
        assertEquals("peak[\"080000120000\"]", returned(page));
    }

    @Test
    public void savingANewPeriodChecksItAgainstTheOtherType() {
        // A new period starts empty. 07:00 as its start overlaps the valley 22:00 to next day
        // 08:00 and is refused. With 09:00 it saves with the 22:00 end shown in the result.
        Activity page = periodPage("peak", "", "[]", "[\"220000080000\"]", "add");
        page.findViewById(R.id.cs_start_time).performClick();
        WorkSpaceDriver.pick(7, 0);
        choose(string(R.string.ok));
        page.findViewById(R.id.btn_save).performClick();
        choose(string(R.string.ess_peak_valley_time_overlap));
        page.findViewById(R.id.cs_start_time).performClick();
        WorkSpaceDriver.pick(9, 0);
        choose(string(R.string.ok));
        page.findViewById(R.id.btn_save).performClick();
        assertEquals("peak[\"090000220000\"]", returned(page));
    }

    @Test
    public void onlineAiCardDisclaimerAndPriceAreas() throws Exception {
        // Seeded before going online: the price function flag and the unit's area SE2.
        driver.device.put("storageConfigInfo", "function", "{\"electricityPrice\":1}");
        driver.device.put("sysmode", "area", "SE2");
        Activity main = driver.online();
        // what the home page keeps of the unit's configuration (read through the online relay)
        StorageBaseInfo config = new StorageBaseInfo();
        config.setFunction(JsonParser.fromJson(driver.held("storageConfigInfo", "function"), StorageBaseInfo.FunctionDTO.class));
        // The home page's configuration is set directly, so the selector can see the price
        // function.
        BaseApplication.getInstance().setStorageBaseInfo(config);
        main.findViewById(R.id.navigation_about).performClick();
        // Lets the about tab and its relay reads finish before the system mode entry is tapped.
        WorkSpaceDriver.settle();
        // a price area exists for the account's country: the AI card is offered
        assertTrue(driver.tap(main, R.id.system_mode).findViewById(R.id.viewAI).isShown());

        Bundle aiCard = new Bundle();
        // Type 0 with mode 6 is what the AI card hands over, as the common card hands type 1.
        aiCard.putInt("type", 0);
        aiCard.putString("data", "[{\"mode\":\"6\",\"backupSOC\":\"30\",\"area\":\"SE2\"}]");
        Activity page = driver.open(new Intent(BaseApplication.getContext(), SystemModeActivityByStorage.class).putExtra("data", aiCard));
        assertTrue(texts(page, R.id.action_bar).contains(string(R.string.ai_mode)));
        // The disclaimer is shown on first opening and has to be agreed to.
        choose(string(R.string.uilib_agree));
        // Waits until the price areas have loaded and the unit's area SE2 is shown with its
        // country name.
        until(() -> text(page, R.id.tv_price_area).equals("Sweden(SE2)"));
        page.findViewById(R.id.view_setting_priceArea).performClick();
        choose("Sweden(SE4)");
        assertEquals("Sweden(SE4)", text(page, R.id.tv_price_area));
        // agreed once: asked no more, shown again on request
        Activity again = driver.open(page.getIntent());
        // dialog returns null when no dialog with that text is open, so the disclaimer is not
        // asked again.
        assertNull(dialog(string(R.string.uilib_agree)));
        again.findViewById(R.id.disclaimer).performClick();
        // The disclaimer link shows it again, this time only to read, with a close button.
        assertNotNull(dialog(string(R.string.uilib_close)));
    }
}
