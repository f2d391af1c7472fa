/*
 * Drives the ECU's UID list screen and the DIY UID screen end to end in Robolectric, with the
 * device field answering as the ECU. Each screen is reached either through the console's settings
 * tab (fromSettingsTab) or opened directly by openLocal after it sets the BaseApplication state
 * that path would leave. The small static helpers read rows, selection and the UID counter, and
 * work the latest dialog, so each test is a sequence of taps, looper idles and assertions. The
 * device is started before each test and stopped after it, and the emapp.device.* system
 * properties it sets steer the app's connection during that test.
 */
package com.lorsator.emapp.ecuModel.setting;

import static com.lorsator.emapp.ecuModel.MainActivityByEcuTest.closeScreens;
import static com.lorsator.emapp.ecuModel.MainActivityByEcuTest.next;
import static com.lorsator.emapp.ecuModel.MainActivityByEcuTest.open;
import static com.lorsator.emapp.ecuModel.MainActivityByEcuTest.resume;
import static com.lorsator.emapp.ecuModel.MainActivityByEcuTest.tab;
import static com.lorsator.emapp.ecuModel.MainActivityByEcuTest.tapLocalConnection;
import static com.lorsator.emapp.ecuModel.MainActivityByEcuTest.tapText;
import static com.lorsator.emapp.ecuModel.MainActivityByEcuTest.texts;
import static com.lorsator.emapp.ecuModel.MainActivityByEcuTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.activity.LoginActivity;
import com.lorsator.emapp.apStorage.WorkSpaceFragment.GridProfileStorage.GridProfileActivityByStorage;
import com.lorsator.emapp.ecuModel.MainActivityByEcu;
import com.lorsator.emapp.ecuModel.setting.DIY.DiyIdManagementActivityByEcu;
import com.lorsator.emapp.ecuModel.setting.DIY.DiyUserSubmitActivityByEcu;
import com.lorsator.emapp.ecuModel.setting.idManagement.IdHistoryActivityByEcu;
import com.lorsator.emapp.ecuModel.setting.idManagement.IdManagementActivityByEcu;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.apsystems.ema.R;
import device.DeviceStandIn;
import ecu.EcuApi;

/**
 * The PV ECU's UID management and DIY UID management, opened from the console's settings tab,
 * with the device stand-in as the ECU.
 */
@RunWith(RobolectricTestRunner.class)
public class UidManagementTest {

    /**
     * The Robolectric application, used for extras, strings and the clipboard service.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private DeviceStandIn device;

    @Before
    public void startDevice() throws Exception {
        // A fresh device is built from the JSON stub for each test, so changes made by putEcu or
        // setIdMismatch do not carry into the next test.
        device = new DeviceStandIn("stubs/device/device.json");
        device.start(0, 0, 0);
        device.useFromApp();
        // The device timeout is cleared again in stopDevice so it does not reach other test
        // classes.
        System.setProperty("emapp.device.timeout", "1000");
        // The permissions are granted on the application before any screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.CAMERA);
    }

    @After
    public void stopDevice() throws Exception {
        // Screens are closed before the device is stopped.
        closeScreens();
        device.stop();
        System.clearProperty("emapp.device.timeout");
    }

    /** The page of the console's settings tab, as a local connection to the PV ECU opens it. */
    private <T extends Activity> T fromSettingsTab(int row) throws Exception {
        // The wait is needed because the connection completes off the main thread, and the
        // settings tab is only opened once the dashboard holds the ECU id 215000012345.
        MainActivityByEcu console = next(tapLocalConnection("10.10.100.20"));
        until(() -> "215000012345".equals(BaseApplication.getInstance().getCurrentDeviceId()));
        tab(console, R.id.navigation_setting);
        console.findViewById(row).performClick();
        return next(console);
    }

    /** The same page with the state that path leaves (LoginActivity's flags, the ECU id of the dashboard). */
    private <T extends Activity> T openLocal(Class<T> screen, Intent intent) {
        // Setting these fields directly skips the login and dashboard screens; intent.setClass
        // below overrides any component already set on the intent.
        BaseApplication.getInstance().setLocalIp("10.10.100.254");
        BaseApplication.getInstance().setPvFlag(1);
        BaseApplication.getInstance().setConnectToEcuType("AP");
        BaseApplication.getInstance().setCurrentDeviceId("215000012345");
        return open(screen, intent.setClass(context, screen));
    }

    /**
     * The row texts of the list, in display order, as a List's toString, for example
     * "[701000000001, 701000000002]".
     */
    private static String rows(Activity screen) {
        return texts(screen.findViewById(R.id.recyclerView)).toString();
    }

    /**
     * Each list child must be a CheckedTextView or the cast throws; with nothing ticked the result
     * is "[]".
     */
    private static String checked(Activity screen) {
        List<String> rows = new ArrayList<>();
        ViewGroup list = screen.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckedTextView row = (CheckedTextView) list.getChildAt(i);
            if (row.isChecked()) {
                rows.add(row.getText().toString());
            }
        }
        return rows.toString();
    }

    /**
     * The counter label, in the form "UIDs: 3".
     */
    private static String count(Activity screen) {
        return ((TextView) screen.findViewById(R.id.tv_uid_number)).getText().toString();
    }

    /**
     * Only the most recently shown dialog is reachable, so each dialog helper acts on whatever
     * dialog opened last.
     */
    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static String dialogText() {
        return texts(dialog().getWindow().getDecorView()).toString();
    }

    private static void tapInDialog(String text) {
        tapText(dialog().getWindow().getDecorView(), text);
        // Idling the main looper runs the work the click posts, so the next assertion sees its
        // outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Add ▸ item of the sheet (0 scan, 1 type). */
    private static void add(Activity screen, int item) {
        screen.findViewById(R.id.btn_add).performClick();
        ((ListView) dialog().findViewById(R.id.builder_items)).performItemClick(null, item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Valid only while the type dialog opened by add(screen, 1) is the latest dialog.
     */
    private static void type(String uids) {
        ((EditText) dialog().findViewById(R.id.et_obj)).setText(uids);
        dialog().findViewById(R.id.btn_addok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The first item of the primary clip; if nothing was copied the clip is null and this throws.
     */
    private String clipboard() {
        return context.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void typedUidsJoinTheEcuListAndAreSyncedToTheEcu() throws Exception {
        IdManagementActivityByEcu ids = fromSettingsTab(R.id.screens_id_management);
        until(() -> rows(ids).equals("[701000000001, 701000000002, 401000000003]"));
        assertEquals("UIDs: 3", count(ids));
        assertEquals(rows(ids), checked(ids));
        add(ids, 1);
        // Two 12-digit UIDs written without a separator: 701000000001 is already listed and is
        // skipped, so only 701000000009 is appended and the count reaches 4.
        type("701000000001701000000009");
        assertEquals("UIDs already in the list were skipped", ShadowToast.getTextOfLatestToast());
        assertEquals("[701000000001, 701000000002, 401000000003, 701000000009]", rows(ids));
        tap(ids, R.id.btn_sync);
        assertTrue(dialogText().contains("Send 4 UIDs to the ECU?"));
        tapInDialog("OK");
        until(() -> "Setting saved".equals(ShadowToast.getTextOfLatestToast()));
        // The ECU stores its own id followed by every synced UID, all four concatenated in list
        // order.
        assertEquals("215000012345701000000001701000000002401000000003701000000009", new EcuApi().getInverterUids());
    }

    @Test
    public void uidListDeletesCopiesSelectsAndGuides() throws Exception {
        IdManagementActivityByEcu ids = openLocal(IdManagementActivityByEcu.class, new Intent().putExtra("From", "setupGuide"));
        until(() -> count(ids).equals("UIDs: 3"));
        CheckBox all = ids.findViewById(R.id.checkbox_all);
        View first = ((ViewGroup) ids.findViewById(R.id.recyclerView)).getChildAt(0);
        // All rows start ticked, so unticking one row clears the select-all box and ticking it
        // again sets the box.
        first.performClick();
        assertFalse(all.isChecked());
        first.performClick();
        assertTrue(all.isChecked());
        tap(ids, R.id.checkbox_all);
        assertEquals("[]", checked(ids));
        tap(ids, R.id.btn_copy);
        assertEquals("[No UID selected, OK]", dialogText());
        first.performClick();
        tap(ids, R.id.btn_copy);
        // Each copied UID is followed by a newline, including the last.
        assertEquals("701000000001\n", clipboard());
        assertEquals("Copied to the clipboard", ShadowToast.getTextOfLatestToast());
        tap(ids, R.id.btn_delete);
        assertTrue(dialogText().contains("Delete 1 selected UIDs?"));
        tapInDialog("OK");
        assertEquals("[701000000002, 401000000003]", rows(ids));
        assertEquals("UIDs: 2", count(ids));
        tap(ids, R.id.btn_help);
        assertEquals("[FAQ, OK]", dialogText());
        tap(ids, R.id.btn_history);
        // next consumes the history screen here, so the later next call returns the screen that
        // tv_next starts.
        assertEquals(IdHistoryActivityByEcu.class, next(ids).getClass());
        tap(ids, R.id.tv_next);
        Activity profile = next(ids);
        assertEquals(GridProfileActivityByStorage.class, profile.getClass());
        // The From extra given to the UID list is passed on to the grid profile screen.
        assertEquals("setupGuide", profile.getIntent().getStringExtra("From"));
    }

    @Test
    public void scannedUidsAreStoredForTheNextRead() throws Exception {
        IdManagementActivityByEcu ids = openLocal(IdManagementActivityByEcu.class, new Intent());
        until(() -> count(ids).equals("UIDs: 3"));
        add(ids, 0);
        Activity scan = next(ids);
        // The scan screen receives the UIDs already listed, so it can report duplicates itself.
        assertEquals("[701000000001, 701000000002, 401000000003]", scan.getIntent().getStringArrayListExtra("uidNumber").toString());
        ((EditText) scan.findViewById(R.id.screens_uid_input)).setText("4010000000");
        tap(scan, R.id.screens_uid_ok);
        assertEquals("Each UID has 12 digits", ShadowToast.getTextOfLatestToast());
        ((EditText) scan.findViewById(R.id.screens_uid_input)).setText("401000000003 401000000004");
        tap(scan, R.id.screens_uid_ok);
        assertTrue(scan.isFinishing());
        assertEquals("UIDs already in the list were skipped", ShadowToast.getTextOfLatestToast());
        resume(ids);
        // After resume the scanned UID is listed first, ahead of the three the ECU returns.
        until(() -> rows(ids).equals("[401000000004, 701000000001, 701000000002, 401000000003]"));
    }

    @Test
    public void ecuThatDoesNotAnswerOrIsAnotherOne() throws Exception {
        // Port 0 picks a free loopback port whose socket accepts connections but never answers, so
        // both the read and the sync time out.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            System.setProperty("emapp.device.ecuPort", String.valueOf(silent.getLocalPort()));
            IdManagementActivityByEcu ids = openLocal(IdManagementActivityByEcu.class, new Intent());
            until(() -> "Reading failed".equals(ShadowToast.getTextOfLatestToast()));
            // A read that fails leaves the list empty, yet a typed UID can still be added, and it
            // stays listed after the sync fails.
            assertEquals("UIDs: 0", count(ids));
            add(ids, 1);
            type("701000000005");
            tap(ids, R.id.btn_sync);
            tapInDialog("OK");
            until(() -> "Setting failed".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("[701000000005]", rows(ids));
        }
        // useFromApp is called again once the silent socket is closed, and setIdMismatch makes the
        // next sync fail with the app's ecunotcomparedetail text.
        device.useFromApp();
        device.setIdMismatch(true);
        IdManagementActivityByEcu ids = openLocal(IdManagementActivityByEcu.class, new Intent());
        until(() -> count(ids).equals("UIDs: 3"));
        tap(ids, R.id.btn_sync);
        tapInDialog("OK");
        until(() -> context.getString(R.string.ecunotcomparedetail).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void diyListsTheEcuUidsReadOnlyAndMovesOn() throws Exception {
        DiyIdManagementActivityByEcu diy = fromSettingsTab(R.id.screens_diy_id_management);
        until(() -> rows(diy).equals("[701000000001, 701000000002, 401000000003]"));
        // With UIDs on the ECU the edit buttons are hidden, so the list can only be read.
        assertFalse(diy.findViewById(R.id.linearlayout_button).isShown());
        tap(diy, R.id.tv_next);
        Activity submit = next(diy);
        assertEquals(DiyUserSubmitActivityByEcu.class, submit.getClass());
        // The ECU id travels to the submit screen as the ecuId extra.
        assertEquals("215000012345", submit.getIntent().getStringExtra("ecuId"));
    }

    @Test
    public void diyGuidesOnAnEmptyEcuThenItsListIsEditedAndSynced() throws Exception {
        // An ECU with no inverters is what makes the guide overlay appear.
        device.putEcu("inverters", List.of());
        DiyIdManagementActivityByEcu diy = openLocal(DiyIdManagementActivityByEcu.class, new Intent().putExtra("ecuId", "215000012345"));
        ViewGroup decor = (ViewGroup) diy.getWindow().getDecorView();
        // the guide comes over the screen once the ECU has answered that it holds no UIDs
        until(() -> decor.getChildCount() > 1);
        // The overlay is added to the decor view as its last child.
        View guide = decor.getChildAt(decor.getChildCount() - 1);
        assertEquals("[Tap Next when the list is complete, Add: scan or type the inverter UIDs, Sync: send the listed UIDs to the ECU, "
                + "Tap anywhere to close]", texts(guide).toString());
        guide.performClick();
        assertFalse(guide.isAttachedToWindow());
        tap(diy, R.id.tv_next);
        // Next is refused while nothing has been added and synced.
        assertEquals("[Please add and sync UIDs first, OK]", dialogText());

        add(diy, 1);
        // Three 12-digit UIDs written together are split into three rows.
        type("701000000001701000000002701000000003");
        assertEquals("UIDs: 3", count(diy));
        tap(diy, R.id.btn_copy);
        assertEquals("701000000001\n701000000002\n701000000003\n", clipboard());
        tap(diy, R.id.checkbox_all);
        // Two taps on select-all leave no row ticked; the third row, 701000000003, is then ticked
        // on its own and deleted.
        tap(diy, R.id.checkbox_all);
        assertEquals("[]", checked(diy));
        ((ViewGroup) diy.findViewById(R.id.recyclerView)).getChildAt(2).performClick();
        tap(diy, R.id.btn_delete);
        tapInDialog("OK");
        assertEquals("[701000000001, 701000000002]", rows(diy));

        add(diy, 0);
        Activity scan = next(diy);
        assertEquals("[701000000001, 701000000002]", scan.getIntent().getStringArrayListExtra("uidNumber").toString());
        ((EditText) scan.findViewById(R.id.screens_uid_input)).setText("401000000004");
        tap(scan, R.id.screens_uid_ok);
        // The scan screen's result is handed back by hand, because the test must deliver it to the
        // DIY screen before resume.
        shadowOf(diy).receiveResult(shadowOf(diy).getNextStartedActivityForResult().intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        resume(diy);
        // Unlike the ECU list screen, the DIY list appends the scanned UID at the end.
        until(() -> checked(diy).equals("[701000000001, 701000000002, 401000000004]")); // listed and selected once the ECU has answered
        tap(diy, R.id.btn_sync);
        assertTrue(dialogText().contains("Send 3 UIDs to the ECU?"));
        tapInDialog("OK");
        // After a successful sync the edit buttons are hidden again.
        until(() -> "Setting saved".equals(ShadowToast.getTextOfLatestToast()) && !diy.findViewById(R.id.linearlayout_button).isShown());
        // The ECU now holds its id followed by the three UIDs in list order.
        assertEquals("215000012345701000000001701000000002401000000004", new EcuApi().getInverterUids());
        assertEquals("[701000000001, 701000000002, 401000000004]", rows(diy));
        assertFalse(texts(decor).contains("Tap anywhere to close")); // not again after the scan
    }

    @Test
    public void diyWithoutTheEcuAsksToConnectIt() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            System.setProperty("emapp.device.ecuPort", String.valueOf(silent.getLocalPort()));
            DiyIdManagementActivityByEcu diy = openLocal(DiyIdManagementActivityByEcu.class, new Intent().putExtra("ecuId", "215000012345"));
            // With the ECU silent, the DIY screen first reports that the connected ECU differs
            // from this list, then, after OK, that no ECU is connected.
            until(() -> dialogText().contains("The connected ECU is not the one of this list"));
            tapInDialog("OK");
            assertTrue(dialogText().contains("ECU not connected"));
            tapInDialog("Connect");
            // Connect opens the system Wi-Fi settings.
            assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(diy).getNextStartedActivity().getAction());
            tap(diy, R.id.tv_next);
            tapInDialog("OK");
            dialog().findViewById(R.id.builder_close).performClick();
            // getNextStartedActivity consumes the Wi-Fi intent, so this call sees the login screen
            // started by closing the dialog that follows Next.
            assertEquals(LoginActivity.class.getName(), shadowOf(diy).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
