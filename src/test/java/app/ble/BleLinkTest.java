/*
 * Runs the Bluetooth path under Robolectric. A BleStorageUnit serves a DeviceStandIn under a fixed
 * address, BleScanner finds it, and EcuBluetoothManager connects to it, so CommunicationClient
 * requests travel over that link once the BluFi flag is set. EcuBluetoothManager keeps its link
 * and listeners in static state, so every test ends with a disconnect and reconnection turned off.
 * The connect-result and connect-state listeners append to two lists, which the tests read in
 * order.
 */
package app.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import app.communication.CommunicationClient;
import app.communication.DeviceResponse;

import com.lorsator.emapp.BaseApplication;

import device.DeviceStandIn;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import protocol.ApsProtocol.ApsCommand;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.ble.BleStorageUnit;

@RunWith(RobolectricTestRunner.class)
public class BleLinkTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final DeviceStandIn device = new DeviceStandIn("stubs/device/device.json");
    /**
     * The unit answers from the same DeviceStandIn state that the device's local link serves,
     * which bleAnswersFromTheStateTheLocalLinkSet relies on.
     */
    private final BleStorageUnit unit = new BleStorageUnit(context, device, "00:11:22:33:44:55");
    private final CommunicationClient client = new CommunicationClient();
    private final List<Map<String, Object>> results = new ArrayList<>();
    private final List<Map<String, Object>> states = new ArrayList<>();

    /**
     * Declared to throw IOException because the field initializers run inside the constructor, and
     * DeviceStandIn's constructor can throw it.
     */
    public BleLinkTest() throws IOException {
    }

    @After
    public void release() {
        EcuBluetoothManager.disconnect(true);
        // Without this, a later test could see a reconnect left switched on by
        // lostLinkIsReportedAndComesBackWhenAllowed.
        EcuBluetoothManager.setCanReconnect(false);
    }

    private BluetoothDevice scan() {
        List<ScanResult> found = new ArrayList<>();
        BleScanner scanner = new BleScanner();
        // The callback hands over batches of results, which addAll collects.
        scanner.startScan(context, found::addAll);
        scanner.stopScan();
        // Stopping first leaves no active scan behind, which scanFindsTheUnitBySerialUntilStopped
        // checks; get(0) throws when nothing was found.
        return found.get(0).getDevice();
    }

    private void connect() {
        EcuBluetoothManager.setConnectResultListener(results::add);
        EcuBluetoothManager.setConnectStateListener(states::add);
        // The listeners are set before connecting, so the first result and state reports are
        // caught.
        EcuBluetoothManager.setDevice(scan());
        EcuBluetoothManager.connect(context);
        // The flag is set only after connecting, because that is when the client should send
        // requests over Bluetooth.
        BaseApplication.getInstance().setBluFiFlag(true);
    }

    private static Object result(DeviceResponse response) {
        // buildResult needs a context. false is the showToast argument, so a failing answer shows
        // no toast, as bleErrorCodesReachTheResult asserts.
        response.setContext(BaseApplication.getContext());
        return response.buildResult(false).get("result");
    }

    @Test
    public void scanFindsTheUnitBySerialUntilStopped() {
        String name = scan().getName();
        // The advertised name carries the unit's serial after the underscore.
        assertEquals("305000000001", name.split("_")[1]);
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void connectReportsSuccessWithTheDevice() {
        connect();
        assertEquals(1, results.size());
        assertEquals(9000, results.get(0).get("msgWhat"));
        assertEquals("success", results.get(0).get("result"));
        assertEquals("STORAGE_305000000001", results.get(0).get("deviceId"));
        assertTrue(EcuBluetoothManager.connected);
    }

    @Test
    public void loginOverBleGivesTheUnitsIdAndAddress() {
        BaseApplication.getInstance().setBluFiFlag(true);
        // With the flag set but no link, login gets no answer, and its code prints as "null".
        assertEquals("null", client.loginDevice().getCode());
        connect();
        DeviceResponse login = client.loginDevice();
        assertEquals(true, result(login));
        assertEquals("305000000001", login.getDataList().get(0).get("deviceId"));
        assertEquals("192.168.1.60", login.getDataList().get(0).get("dcmIP"));
    }

    @Test
    public void bleAnswersFromTheStateTheLocalLinkSet() throws Exception {
        // The first half saves the LAN address over the device's local link and stops that link;
        // the Bluetooth read afterwards must see the saved address.
        device.start(0, 0, 0);
        device.useFromApp();
        BaseApplication.getInstance().setCurrentDeviceId("305000000001");
        try {
            assertEquals(true, result(client.setLan(new HashMap<>(), Map.of("TY", "0", "IA", "192.168.1.77"))));
        } finally {
            device.stop();
        }
        connect();
        assertEquals("192.168.1.77", client.getLan(new HashMap<>(), new HashMap<>()).getDataList().get(0).get("IA"));
    }

    @Test
    public void bleErrorCodesReachTheResult() {
        connect();
        BaseApplication.getInstance().setCurrentDeviceId("305000000001");
        DeviceResponse started = client.sendQuery(Map.of("status", "1"),
                Map.of("messagetype", "set", "datatype", "pcsUpdate", "ecuid", "305000000001"), ApsCommand.SetPcsUpdate);
        // Code "1005" for a started PCS update still counts as a successful result.
        assertEquals("1005", started.getCode());
        assertEquals(true, result(started));

        // A reply for another unit's id gives code "1002" and a failed result, but no toast,
        // because result() passes showToast false.
        device.setIdMismatch(true);
        DeviceResponse otherUnit = client.getAts(new HashMap<>());
        assertEquals("1002", otherUnit.getCode());
        assertEquals(false, result(otherUnit));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void lostLinkIsReportedAndComesBackWhenAllowed() {
        connect();
        unit.dropLink();
        // With reconnection off, a dropped link ends with a "fail" state and the manager marked
        // disconnected.
        assertEquals("fail", states.get(states.size() - 1).get("result"));
        assertEquals(9007, states.get(states.size() - 1).get("msgWhat"));
        assertFalse(EcuBluetoothManager.connected);

        EcuBluetoothManager.setCanReconnect(true);
        EcuBluetoothManager.connect(context);
        states.clear();
        // With reconnection on, one drop yields a "fail" state and then a "success" state, in that
        // order.
        unit.dropLink();
        assertEquals("fail", states.get(0).get("result"));
        assertEquals("success", states.get(1).get("result"));
        assertTrue(EcuBluetoothManager.connected);

        states.clear();
        // A deliberate disconnect reports no state at all.
        EcuBluetoothManager.disconnect(true);
        assertTrue(states.isEmpty());
        assertFalse(EcuBluetoothManager.connected);
    }
}
