package com.lorsator.emapp.apStorage.WorkSpaceFragment;

import static com.lorsator.emapp.apStorage.WorkSpaceFragment.WorkSpaceDriver.choose;
import static com.lorsator.emapp.apStorage.WorkSpaceFragment.WorkSpaceDriver.dialog;
import static com.lorsator.emapp.apStorage.WorkSpaceFragment.WorkSpaceDriver.press;
import static com.lorsator.emapp.apStorage.WorkSpaceFragment.WorkSpaceDriver.texts;
import static com.lorsator.emapp.apStorage.WorkSpaceFragment.WorkSpaceDriver.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.apStorage.WorkSpaceFragment.ATS.AtsActivityByStorage;
import com.lorsator.emapp.apStorage.WorkSpaceFragment.EcuConnectionNetworkSetting.EcuConnectionActivityByStorage;
import com.lorsator.emapp.apStorage.WorkSpaceFragment.GridParameter.GridParameterActivityByStorage;
import com.lorsator.emapp.apStorage.WorkSpaceFragment.GridProfileStorage.GridProfileActivityByStorage;
import com.lorsator.emapp.apStorage.WorkSpaceFragment.GridType.GridTypeActivityByStorage;
import com.lorsator.emapp.apStorage.WorkSpaceFragment.GroundingMode.GroundingModeActivityByStorage;
import com.lorsator.emapp.apStorage.WorkSpaceFragment.WlanSta.WLANSTAActivityByStorage;
import com.lorsator.emapp.ecuModel.setting.network.WlanNetworkActivityByEcu;
import com.scwang.smart.refresh.layout.api.RefreshLayout;

import java.io.File;
import java.util.List;
import java.util.Map;

import app.ble.EcuBluetoothManager;
import ecu.EcuApi;
import jxl.Sheet;
import jxl.Workbook;
import standin.ble.BleStorageUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.apsystems.ema.R;

/**
 * The storage unit's workspace screens, opened from the local console's
 * workspace tab (the ECU connection page from the online account's about tab), reading the unit's
 * settings and writing them back; online, their reads over MQTT.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkSpaceScreensTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own driver and its
     * own list of opened screens.
     */
    private final WorkSpaceDriver driver = new WorkSpaceDriver();

    @Before
    public void start() throws Exception {
        driver.start();
    }

    @After
    public void stop() throws Exception {
        // Pauses the front screen, then stops and destroys every opened screen and the MQTT
        // service; the finally block still clears the user and stops the cloud and device if that
        // teardown throws.
        driver.stop();
    }

    private static String text(Activity screen, int id) {
        // Casts to TextView, so an id of another widget type throws ClassCastException, and an id
        // the screen lacks throws NullPointerException.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Sets the text directly, with no key events, as if an answer had filled the field in.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static boolean checked(Activity screen, int id) {
        // Only valid for Switch widgets; the cast fails for other view types.
        return ((Switch) screen.findViewById(id)).isChecked();
    }

    private static boolean shown(Activity screen, int id) {
        // isShown is false when the view or any of its ancestors is hidden, unlike checking the
        // view's own visibility.
        return screen.findViewById(id).isShown();
    }

    private static String string(int id) {
        // Resolves through the application context, so expected texts follow the resources the
        // screens use themselves.
        return BaseApplication.getContext().getString(id);
    }

    @Test
    public void networkRowsOpenTheLanPageAndTheWifiWizard() {
        // workspace opens the local console, clicks its settings tab and taps this row, returning
        // the screen that the row started.
        Activity table = driver.workspace(R.id.screens_network);
        // tap waits for the started intent and builds that screen, so its class names the page
        // that opened.
        assertEquals(NetWorkActivityByStorage.class, driver.tap(table, R.id.btn_lan).getClass());
        // Clicked without the driver: the started intent is only inspected below, and the wizard
        // screen is never built.
        table.findViewById(R.id.btn_wlan).performClick();
        Intent wizard = shadowOf(table).getNextStartedActivity();
        assertEquals("/ConfigWifi", wizard.getStringExtra("path"));
        // The default of 0 makes a missing isWorkSpace extra fail this check.
        assertEquals(1, wizard.getIntExtra("isWorkSpace", 0));
    }

    @Test
    public void lanRowGivesAHintOnTypeSevenAndIsHiddenOverBluetooth() {
        // Gives the unit a serial starting with 307 before the table's first read, the case the
        // test name calls type seven.
        driver.device.put("deviceInfo", "EID", "307000000001");
        Activity table = driver.workspace(R.id.screens_network);
        table.findViewById(R.id.btn_lan).performClick();
        // dialog searches shown dialogs from the front one back and returns null when none shows
        // the text.
        assertNotNull(dialog(string(R.string.ecu_disable_lan_hint)));
        BaseApplication.getInstance().setBluFiFlag(true);
        // With the BluFi flag set, a fresh table is opened over the old one, and it is expected to
        // hide the LAN row.
        assertFalse(shown(driver.open(NetworkTableActivityByStorage.class), R.id.btn_lan));
    }

    @Test
    public void lanPageShowsTheUnitsFixedAddress() {
        // The LAN page is opened from the network table, so its first read has already ended when
        // this returns.
        Activity lan = driver.tap(driver.workspace(R.id.screens_network), R.id.btn_lan);
        // Switch off means a fixed address; the fields below hold the values from the unit's first
        // answer.
        assertFalse(checked(lan, R.id.ip_switch));
        assertEquals("192.168.1.60", text(lan, R.id.ip_addr));
        assertEquals("255.255.255.0", text(lan, R.id.mask_addr));
        assertEquals("9.9.9.9", text(lan, R.id.dns_server2));
        assertEquals("02:00:00:00:00:60", text(lan, R.id.textView_mac));
        // The fixed-address rows are expected only while the switch is off.
        assertTrue(shown(lan, R.id.view_address));
    }

    @Test
    public void lanSavesAutomaticOrFixedAddressThenShowsIt() {
        // press marks the switch as pressed during the click, so a listener that ignores
        // code-driven changes still saves; this turns automatic mode on.
        press(driver.tap(driver.workspace(R.id.screens_network), R.id.btn_lan).findViewById(R.id.ip_switch));
        until(() -> !WorkSpaceDriver.loading());
        assertTrue(ShadowToast.showedToast(string(R.string.setting_success)));
        // TY 0 is what the unit holds after the automatic mode is saved.
        assertEquals("0", driver.held("lan", "TY"));
        // read anew: automatic, with the address row
        Activity lan = driver.open(NetWorkActivityByStorage.class);
        // Automatic mode shows linearlayout_ip and hides view_address, the reverse of the fixed
        // case.
        assertTrue(checked(lan, R.id.ip_switch) && shown(lan, R.id.linearlayout_ip) && !shown(lan, R.id.view_address));

        // Back to a fixed address; the fields are filled in below with the IP left empty.
        press(lan.findViewById(R.id.ip_switch));
        type(lan, R.id.mask_addr, "255.255.0.0");
        type(lan, R.id.default_gateway, "10.0.0.1");
        type(lan, R.id.dns_server, "10.0.0.1");
        type(lan, R.id.dns_server2, "10.0.0.2");
        type(lan, R.id.ip_addr, "");
        lan.findViewById(R.id.btn_ok).performClick();
        // choose asserts that a dialog shows the joined text (the two strings with a space
        // between), then taps its button, so the empty IP must be rejected.
        choose(string(R.string.ip_defect) + " " + string(R.string.ip_address));
        type(lan, R.id.ip_addr, "10.0.0.60");
        // The same save with a valid IP goes through to the unit this time.
        lan.findViewById(R.id.btn_ok).performClick();
        until(() -> !WorkSpaceDriver.loading());
        // TY 1 marks the fixed mode the unit now holds.
        assertEquals("1", driver.held("lan", "TY"));
        assertEquals("10.0.0.60", text(driver.open(NetWorkActivityByStorage.class), R.id.ip_addr));
    }

    @Test
    public void lanStaysReadOnlyOnlineWhenItsAddressIsFilledIn() {
        // Sets the local console's flags, then the online flag is set on top of them.
        driver.local();
        BaseApplication.getInstance().setOnlineFlag("online");
        Activity lan = driver.open(NetWorkActivityByStorage.class);
        // as an answer fills the address in
        type(lan, R.id.ip_addr, "10.0.0.60");
        // Once an address is filled in, the save button is expected to stay disabled for the
        // online user.
        assertFalse(lan.findViewById(R.id.btn_ok).isEnabled());
    }

    @Test
    public void atsShowsTheUnitsSwitchAndStatus() {
        Activity ats = driver.workspace(R.id.screens_ats);
        // The unit's stored ATS record has the function on, so the status row is shown.
        assertTrue(checked(ats, R.id.function_switch) && shown(ats, R.id.layout_status));
        // texts gathers shown texts depth first, so the status label can sit in any child of the
        // row.
        assertTrue(texts(ats, R.id.clickInSettingUnitViewByEcu).contains(string(R.string.protection60_CK_1)));
    }

    @Test
    public void atsSavesOffAtOnceOrOnWithTheChosenStatus() {
        Activity ats = driver.workspace(R.id.screens_ats);
        // Switching off saves at once, with no save button tap, as the test name says.
        press(ats.findViewById(R.id.function_switch));
        until(() -> ShadowToast.showedToast(string(R.string.setting_success)));
        // held sends a fresh get, so this reads the unit's record and not the screen.
        assertEquals("0", driver.held("Ats", "enableStatus"));
        press(ats.findViewById(R.id.function_switch));
        // Turning the function back on only changes the screen; the status must be picked and
        // saved first.
        ats.findViewById(R.id.clickInSettingUnitViewByEcu).performClick();
        choose(string(R.string.protection60_CK_0));
        ats.findViewById(R.id.btn_save).performClick();
        // the re-read 10 s after a save
        until(() -> !WorkSpaceDriver.loading());
        assertEquals("1", driver.held("Ats", "enableStatus"));
        assertEquals("0", driver.held("Ats", "switchStatus"));
        // After the re-read the screen shows the values the unit now holds.
        assertTrue(checked(ats, R.id.function_switch) && texts(ats, R.id.clickInSettingUnitViewByEcu).contains(string(R.string.protection60_CK_0)));
    }

    @Test
    public void atsOnlineSaveWithoutMqttEndsWithTheRereadNotATimeout() throws Exception {
        // Signs in the cloud-only account; no MQTT service or broker exists in this test.
        driver.cloudUnit();
        Activity ats = driver.open(AtsActivityByStorage.class);
        press(ats.findViewById(R.id.function_switch));
        until(() -> ShadowToast.showedToast(string(R.string.setting_success)));
        // the clock past the read's 10 s, while the re-read still waits 10 s before it is sent
        WorkSpaceDriver.heldAfter(10, () -> !WorkSpaceDriver.loading());
        assertFalse(WorkSpaceDriver.loading());
        // A null result means no shown dialog carries the timeout text.
        assertTrue(dialog(string(R.string.request_timeout)) == null);
    }

    @Test
    public void gridTypeShowsTheUnitsType() {
        // The unit's stored grid type is type 0 before any change.
        assertTrue(texts(driver.workspace(R.id.screens_grid_type), R.id.cis_grid_type).contains(string(R.string.ess_grid_type_0)));
    }

    @Test
    public void gridTypeSavesTheChosenTypeAndRereadsIt() {
        Activity gridType = driver.workspace(R.id.screens_grid_type);
        gridType.findViewById(R.id.cis_grid_type).performClick();
        // choose also taps list items whose text matches, which is how the dialog's type list is
        // answered.
        choose(string(R.string.ess_grid_type_1));
        // the re-read 10 s after the save ends the loading
        until(() -> !WorkSpaceDriver.loading());
        assertTrue(ShadowToast.showedToast(string(R.string.setting_success)));
        // The unit now holds grid type 1, read by a separate get.
        assertEquals("1", driver.held("GridType", "gridType"));
        assertTrue(texts(gridType, R.id.cis_grid_type).contains(string(R.string.ess_grid_type_1)));
    }

    @Test
    public void groundingShowsTheUnitsMode() {
        assertTrue(checked(driver.workspace(R.id.screens_grounding), R.id.function_switch));
    }

    @Test
    public void groundingSwitchSavesAndRereads() {
        Activity grounding = driver.workspace(R.id.screens_grounding);
        press(grounding.findViewById(R.id.function_switch));
        until(() -> !WorkSpaceDriver.loading());
        assertTrue(ShadowToast.showedToast(string(R.string.setting_success)));
        // Switching off is saved on the unit as status 0.
        assertEquals("0", driver.held("Signalisland", "status"));
        assertFalse(checked(grounding, R.id.function_switch));
    }

    @Test
    public void pcsListsTheUnitsAfterTheSearchOrTellsItFailed() {
        Activity pcs = driver.workspace(R.id.screens_pcs);
        // The list must match exactly and in order: both PCS serials, nothing more.
        until(() -> texts(pcs, R.id.recyclerView).equals(List.of("PCS000000001", "PCS000000002")));
        // After the search the unit's sysmode record holds option 3.
        assertEquals("3", driver.held("sysmode", "option"));
        driver.device.setIdMismatch(true);
        pcs.findViewById(R.id.btn_read).performClick();
        until(() -> ShadowToast.showedToast(string(R.string.getting_fail)));
    }

    @Test
    public void pcsListEmptiesWhileANewSearchWaits() {
        Activity pcs = driver.workspace(R.id.screens_pcs);
        until(() -> texts(pcs, R.id.recyclerView).size() == 2);
        // A new search clears the list, and it stays empty for at least one settle.
        pcs.findViewById(R.id.btn_read).performClick();
        WorkSpaceDriver.settle();
        assertTrue(texts(pcs, R.id.recyclerView).isEmpty());
        // The list fills again once the search answer arrives.
        until(() -> texts(pcs, R.id.recyclerView).size() == 2);
    }

    /**
     * The parameter row's shown name; the export sheet uses it with a unit suffix.
     */
    private static final String OVER_VOLTAGE = "Over-voltage, 10-minute mean";

    /** The value field of the parameter list's row of that name (a row out of view as it would show). */
    private static EditText value(Activity screen, String name) {
        ListView list = screen.findViewById(R.id.protection_listView);
        // The loop has no bound and ends only at a matching row, so the name must be in the
        // adapter's data.
        for (int i = 0; ; i++) {
            // A visible row is the list child at position minus the first visible position; any
            // other index gives null.
            View row = list.getChildAt(i - list.getFirstVisiblePosition());
            // For rows out of view a new row is built from the adapter with no recycled view.
            row = row != null ? row : list.getAdapter().getView(i, null, list);
            // contentEquals compares the shown CharSequence without converting it to a String.
            if (name.contentEquals(((TextView) row.findViewById(R.id.parameter_name)).getText())) {
                return row.findViewById(R.id.parameter_value);
            }
        }
    }

    private static void back(Activity screen) {
        // Sends only a back key-down straight to onKeyDown, with no key-up event.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Lets the screen's leaving dialog come up before the test looks for it.
        WorkSpaceDriver.settle();
    }

    @Test
    public void gridParametersShowTheFileRowsWithTheUnitsValues() {
        Activity parameters = driver.workspace(R.id.screens_grid_parameter);
        // The parameter file yields six rows.
        assertEquals(6, ((ListView) parameters.findViewById(R.id.protection_listView)).getAdapter().getCount());
        // 264.5 is the unit's own value, shown over the file's default of 253.0 that the reset
        // test restores.
        assertEquals("264.5", value(parameters, OVER_VOLTAGE).getText().toString());
        assertEquals("60.0", value(parameters, "Reconnection time").getText().toString());
    }

    @Test
    public void gridParametersResetToTheFileAndAskBeforeLeavingUnsaved() {
        Activity parameters = driver.workspace(R.id.screens_grid_parameter);
        parameters.findViewById(R.id.btn_default).performClick();
        // The reset asks first; ok confirms it.
        choose(string(R.string.ok));
        assertEquals("253.0", value(parameters, OVER_VOLTAGE).getText().toString());
        back(parameters);
        // Leaving with unsaved changes asks; choosing not to save and then ok lets the screen
        // finish.
        choose(string(R.string.not_save_exit));
        choose(string(R.string.ok));
        assertTrue(parameters.isFinishing());
    }

    @Test
    public void gridParametersSendTheEditedValueAndRereadIt() {
        Activity parameters = driver.workspace(R.id.screens_grid_parameter);
        parameters.findViewById(R.id.btn_update).performClick();
        // Update with no edited value is refused with the noselected hint.
        choose(string(R.string.protection60_noselected));
        value(parameters, OVER_VOLTAGE).setText("999");
        parameters.findViewById(R.id.btn_update).performClick();
        // 999 is outside the allowed range and is refused.
        choose(string(R.string.protection60_valuenotallow));
        value(parameters, OVER_VOLTAGE).setText("260");
        parameters.findViewById(R.id.btn_update).performClick();
        // A valid 260 is sent after confirming.
        choose(string(R.string.ok));
        until(() -> !WorkSpaceDriver.loading());
        assertTrue(ShadowToast.showedToast(string(R.string.setting_success)));
        // OV1 is the unit's key for the over-voltage row.
        assertEquals("260", driver.held("GridParam", "OV1"));
        assertEquals("260", value(parameters, OVER_VOLTAGE).getText().toString());
    }

    /** The grid profile page, the ECU reporting profile 1 with one value of its own. */
    private Activity gridProfile() {
        // Puts the ECU's answer in before the page opens: profile 1 with OV1 at 255.0 instead of
        // the file value.
        driver.device.putEcu("gridProfile", Map.of("ty", "1", "params", Map.of("OV1", "255.0")));
        return driver.workspace(R.id.screens_grid_profile);
    }

    private static List<String> profileTexts(Activity profile) {
        // value needs the parameter list filled, so call this only after the first read.
        return List.of(text(profile, R.id.tv_continent), text(profile, R.id.tv_country), text(profile, R.id.tv_profile),
                value(profile, OVER_VOLTAGE).getText().toString());
    }

    @Test
    public void gridProfileShowsTheEcusProfileWithItsValues() {
        Activity profile = gridProfile();
        // Profile 1 shows its names from the file, while the over-voltage value comes from the ECU
        // (255.0, not 253.0).
        assertEquals(List.of("Europe", "Germany", "VDE-AR-N 4105", "255.0"), profileTexts(profile));
        assertEquals(6, ((ListView) profile.findViewById(R.id.protection_listView)).getAdapter().getCount());
    }

    @Test
    public void gridProfilePickedInTheWheelsShowsItsParameters() {
        Activity profile = gridProfile();
        profile.findViewById(R.id.linearLayout_select_profile).performClick();
        // pick sets each visible NumberPicker of the latest dialog in tree order and calls its
        // change listener: 0, 1, 0 leads to the profile asserted below.
        WorkSpaceDriver.pick(0, 1, 0);
        choose(string(R.string.ok));
        // G98's row carries the file value 262.2; the ECU's 255.0 belongs to profile 1 only.
        assertEquals(List.of("Europe", "United Kingdom", "G98", "262.2"), profileTexts(profile));
    }

    @Test
    public void gridProfileResetsToTheFileAndAsksBeforeLeavingUnsaved() {
        Activity profile = gridProfile();
        profile.findViewById(R.id.btn_default).performClick();
        choose(string(R.string.ok));
        // The reset replaces the ECU's 255.0 with the file value.
        assertEquals("253.0", value(profile, OVER_VOLTAGE).getText().toString());
        back(profile);
        // Only checks that the leaving dialog appears; nothing is chosen.
        assertNotNull(dialog(string(R.string.not_save_exit)));
    }

    @Test
    public void gridProfileSendsTheEditedValueToTheEcuAndRereadsIt() {
        Activity profile = gridProfile();
        profile.findViewById(R.id.btn_update).performClick();
        choose(string(R.string.protection60_noselected));
        // 256 is accepted for this profile, unlike 999 on the parameter page.
        value(profile, OVER_VOLTAGE).setText("256");
        // an ECU of another unit answers: the loading ends with the tip
        driver.device.setIdMismatch(true);
        profile.findViewById(R.id.btn_update).performClick();
        choose(string(R.string.ok));
        until(() -> !WorkSpaceDriver.loading());
        // The mismatched ECU answer ends the loading with this tip and stores nothing.
        assertTrue(ShadowToast.showedToast(string(R.string.ecunotcomparedetail)));
        driver.device.setIdMismatch(false);
        profile.findViewById(R.id.btn_update).performClick();
        choose(string(R.string.ok));
        until(() -> !WorkSpaceDriver.loading());
        // A matching answer gives the toast for a change that takes five minutes.
        assertTrue(ShadowToast.showedToast(string(R.string.setting_success_5min)));
        // Asks the ECU directly for its held profile and takes the first record.
        Map<String, Object> held = new EcuApi().requestGridProfile("03", 1, List.of(), "00", "00").get(0);
        assertEquals(List.of("1", "256"), List.of(held.get("ty"), held.get("OV1")));
        // The screen's re-read shows the sent value.
        assertEquals("256", value(profile, OVER_VOLTAGE).getText().toString());
    }

    @Test
    public void gridProfileExportsTheShownParametersToAnExcelFile() throws Exception {
        Activity profile = gridProfile();
        assertTrue(shown(profile, R.id.tv_next));
        // Outside the setup guide tv_next exports and opens a dialog with the path.
        profile.findViewById(R.id.tv_next).performClick();
        Dialog export = dialog(string(R.string.ess_grid_file_export_path));
        // Strips the folder prefix and keeps only the file name.
        String name = ((TextView) export.findViewById(R.id.message)).getText().toString().replace("Download/ExampleSolar/", "");
        // Serial, profile name with its space turned into an underscore, twelve digits and .xls,
        // as in 305000000001_VDE-AR-N_4105_ followed by the digits.
        assertTrue(name, name.matches("305000000001_VDE-AR-N_4105_\\d{12}\\.xls"));
        // The positive button writes the workbook.
        export.findViewById(R.id.positive).performClick();
        assertTrue(ShadowToast.showedToast(string(R.string.ess_grid_file_export_success)));
        // Reads the written file back with jxl from the public Downloads folder.
        Sheet sheet = Workbook.getWorkbook(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "ExampleSolar/" + name)).getSheet(0);
        // One header row plus the six parameter rows gives seven.
        assertEquals(7, sheet.getRows());
        // getCell takes column then row: the header, the first parameter with its V unit, and row
        // 6, the last parameter, with its s unit.
        assertEquals(List.of("Parameter", "Value", OVER_VOLTAGE + " (V)", "255.0", "Reconnection time (s)", "60.0"),
                List.of(sheet.getCell(0, 0).getContents(), sheet.getCell(1, 0).getContents(), sheet.getCell(0, 1).getContents(),
                        sheet.getCell(1, 1).getContents(), sheet.getCell(0, 6).getContents(), sheet.getCell(1, 6).getContents()));
    }

    @Test
    public void gridProfileInTheSetupGuideGoesOnToTheWlanPage() {
        driver.local();
        // Opened straight from local flags with the From extra the setup guide passes.
        Activity profile = driver.open(new Intent(BaseApplication.getContext(), GridProfileActivityByStorage.class).putExtra("From", "setupGuide"));
        assertEquals(string(R.string.ecu_guide_next), text(profile, R.id.tv_next));
        // In the guide, tv_next starts the ECU WLAN page instead of exporting.
        Activity wlan = driver.tap(profile, R.id.tv_next);
        assertEquals(WlanNetworkActivityByEcu.class, wlan.getClass());
        // The From extra is passed on, so the next page stays in the guide.
        assertEquals("setupGuide", wlan.getIntent().getStringExtra("From"));
    }

    @Test
    public void wlanShowsTheConnectedNetworkOverTheOthers() {
        Activity wlan = driver.workspace(R.id.screens_wlan);
        // A lock icon and the switch on mark a connected secured network.
        assertTrue(checked(wlan, R.id.wlan_switch) && shown(wlan, R.id.iv_locked));
        assertEquals("HomeNet", text(wlan, R.id.tv_ssid));
        assertEquals("Garage", texts(wlan, R.id.recyclerView).get(0));
        // The connected network appears in the header, not again in the list.
        assertFalse(texts(wlan, R.id.recyclerView).contains("HomeNet"));
    }

    @Test
    public void wlanShowsTheConnectedNetworkOfADecimalSignalLevel() {
        // A quality of 80.5 must still be recognised as the connected network's level.
        driver.device.put("wifilist", "WL", List.of(Map.of("ifkey", "1", "group", "WPA2", "ssid", "HomeNet", "quality", "80.5", "mac", "02:00:00:00:01:01")));
        assertEquals("HomeNet", text(driver.workspace(R.id.screens_wlan), R.id.tv_ssid));
    }

    /** Taps the network in the list and connects it with the password. */
    private static void connect(Activity wlan, String ssid) {
        // row takes the direct child of the list that shows the SSID and clicks it.
        WorkSpaceDriver.row(wlan.findViewById(R.id.recyclerView), ssid).performClick();
        Dialog password = dialog(string(R.string.please_enter_password));
        ((EditText) password.findViewById(R.id.et_input)).setText("garage-key");
        password.findViewById(R.id.positive).performClick();
        // Lets the connect request and its answer through before the caller checks.
        WorkSpaceDriver.settle();
    }

    @Test
    public void wlanConnectsTheChosenNetworkWithItsPassword() {
        Activity wlan = driver.workspace(R.id.screens_wlan);
        connect(wlan, "Garage");
        until(() -> ShadowToast.showedToast(string(R.string.setting_wlan_password2)));
        // CI holds the connected network's info, so a contains check is enough.
        assertTrue(driver.held("connectedwifi", "CI").contains("Garage"));
        ((RefreshLayout) wlan.findViewById(R.id.smart_refresh_layout)).autoRefresh();
        // A pull-to-refresh reads again, and the header is expected to show Garage.
        until(() -> "Garage".equals(text(wlan, R.id.tv_ssid)));
    }

    @Test
    public void wlanSwitchOffDisconnects() {
        Activity wlan = driver.workspace(R.id.screens_wlan);
        press(wlan.findViewById(R.id.wlan_switch));
        // The disconnect toast shows once the unit has answered.
        until(() -> ShadowToast.showedToast(string(R.string.disconnect_hint2)));
        assertFalse(shown(wlan, R.id.linearLayout_connected));
        // CS 0 is the unit's disconnected state.
        assertEquals("0", driver.held("connectedwifi", "CS"));
    }

    @Test
    public void wlanErrorOverBluetoothClearsTheScreenAndDisconnects() {
        new BleStorageUnit(BaseApplication.getContext(), driver.device, "00:11:22:33:44:55");
        driver.local();
        EcuBluetoothManager.setDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        EcuBluetoothManager.connect(BaseApplication.getContext());
        BaseApplication.getInstance().setBluFiFlag(true);
        // The finally block disconnects even when an assertion fails.
        try {
            Activity wlan = driver.open(WLANSTAActivityByStorage.class);
            // Changes the unit's list after the page's first read, before the connect.
            driver.device.put("wifilist", "WL", List.of(Map.of("ifkey", "1", "ssid", "HomeNet", "quality", "80", "mac", "02:00:00:00:01:01")));
            connect(wlan, "Garage");
            choose(string(R.string.ess_wifi_err_hint1));
            // The error hint is followed by a second dialog confirmed with ok.
            choose(string(R.string.ok));
            // The error must leave the switch off and hide the connected row.
            assertFalse(checked(wlan, R.id.wlan_switch) || shown(wlan, R.id.linearLayout_connected));
            // The unit's own disconnect may follow later, so this waits for it.
            until(() -> "0".equals(driver.held("connectedwifi", "CS")));
        } finally {
            EcuBluetoothManager.disconnect(true);
        }
    }

    /**
     * Pulls the screen to read again, once it listens: a first answer over the in-process broker
     * can come before the screen, reading in onCreate, registers its receiver in onResume.
     */
    private static Activity pull(Activity screen) {
        ((RefreshLayout) screen.findViewById(R.id.smart_refresh_layout)).autoRefresh();
        // Returns the same screen so callers can chain the pull onto open or tap.
        return screen;
    }

    @Test
    public void ecuConnectionOnlineListsTheEcusTheUnitCanJoin() throws Exception {
        // online signs in, starts the broker, opens the home page, joins the unit and waits until
        // the MQTT service reports connected.
        Activity main = driver.online();
        main.findViewById(R.id.navigation_about).performClick();
        // The about tab's rows are only clickable after the tab switch has settled.
        WorkSpaceDriver.settle();
        // Pulled once the screen listens, since its first answer may have come before.
        Activity link = pull(driver.tap(main, R.id.ecu_network_settings));
        // listed once the unit answered over MQTT (its sysmode answer names no ECU)
        until(() -> texts(link, R.id.recyclerView).equals(List.of("216200004001", "216200004002")));
        // Once listed, the page shows the hint to connect an ECU.
        assertEquals(string(R.string.ess_connect_ecu_hint1), text(link, R.id.tv_hint_2));
        // No ECU id row is shown, since the unit names none.
        assertFalse(shown(link, R.id.cs_network_ecu_id));
        assertTrue(link.findViewById(R.id.btn_ok).isClickable());
    }

    @Test
    public void ecuConnectionSwitchedOffIsSavedOnTheUnit() {
        driver.local();
        Activity link = driver.open(EcuConnectionActivityByStorage.class);
        // Waits for the first read to fill in the ECU id.
        until(() -> !texts(link, R.id.cs_network_ecu_id).isEmpty());
        assertEquals("215000012345", texts(link, R.id.cs_network_ecu_id).get(0));
        press(link.findViewById(R.id.network_switch));
        // Switching off leads to the start dialog once the unit has answered.
        until(() -> dialog(string(R.string.ess_connect_ecu_start)) != null);
        // The unit holds the function off while keeping the ECU id.
        assertEquals(List.of("0", "215000012345"), List.of(driver.held("storageFunction", "pvConnectComm"), driver.held("storageFunction", "pvECUID")));
        // A freshly opened page reads the unit again and shows the switch off.
        assertFalse(checked(driver.open(EcuConnectionActivityByStorage.class), R.id.network_switch));
    }

    @Test
    public void onlineScreensShowTheUnitsAnswerOverMqtt() throws Exception {
        // over MQTT these screens ask for sysmode and take its answer: their fields are put there
        for (String[] field : new String[][] {{"enableStatus", "1"}, {"switchStatus", "0"}, {"gridType", "1"}, {"status", "1"}, {"OV1", "270.0"}}) {
            // Puts each field into the unit's sysmode record before signing in, so every online
            // read finds it.
            driver.device.put("sysmode", field[0], field[1]);
        }
        driver.online();
        // Each screen is pulled because its first answer can arrive before it listens.
        Activity ats = pull(driver.open(AtsActivityByStorage.class));
        until(() -> checked(ats, R.id.function_switch));
        assertTrue(texts(ats, R.id.clickInSettingUnitViewByEcu).contains(string(R.string.protection60_CK_0)));
        Activity gridType = pull(driver.open(GridTypeActivityByStorage.class));
        until(() -> texts(gridType, R.id.cis_grid_type).contains(string(R.string.ess_grid_type_1)));
        Activity grounding = pull(driver.open(GroundingModeActivityByStorage.class));
        until(() -> checked(grounding, R.id.function_switch));
        // The parameter page is not pulled; its list fills when the answer arrives.
        Activity parameters = driver.open(GridParameterActivityByStorage.class);
        // The count is checked first so value runs only once rows exist.
        until(() -> parameters.<ListView>findViewById(R.id.protection_listView).getCount() > 0
                && "270.0".equals(value(parameters, OVER_VOLTAGE).getText().toString()));
        // read only for the online user (their reads over MQTT have no receiver)
        assertFalse(driver.open(NetWorkActivityByStorage.class).findViewById(R.id.ip_addr).isEnabled());
        // The WLAN switch is expected to be disabled online, like the LAN address field.
        assertFalse(driver.open(WLANSTAActivityByStorage.class).findViewById(R.id.wlan_switch).isEnabled());
    }
}
