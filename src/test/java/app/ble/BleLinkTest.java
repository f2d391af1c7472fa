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

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ble.BleStorageUnit;

@RunWith(RobolectricTestRunner.class)
public class BleLinkTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final BleStorageUnit unit = new BleStorageUnit(context, "216000012345", "00:11:22:33:44:55");
    private final List<Map<String, Object>> results = new ArrayList<>();
    private final List<Map<String, Object>> states = new ArrayList<>();

    @After
    public void release() {
        EcuBluetoothManager.disconnect(true);
        EcuBluetoothManager.setCanReconnect(false);
    }

    private BluetoothDevice scan() {
        List<ScanResult> found = new ArrayList<>();
        BleScanner scanner = new BleScanner();
        scanner.startScan(context, found::addAll);
        scanner.stopScan();
        return found.get(0).getDevice();
    }

    private void connect() {
        EcuBluetoothManager.setConnectResultListener(results::add);
        EcuBluetoothManager.setConnectStateListener(states::add);
        EcuBluetoothManager.setDevice(scan());
        EcuBluetoothManager.connect(context);
    }

    @Test
    public void scanFindsTheUnitBySerialUntilStopped() {
        String name = scan().getName();
        assertEquals("216000012345", name.split("_")[1]);
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void connectReportsSuccessWithTheDevice() {
        connect();
        assertEquals(1, results.size());
        assertEquals(9000, results.get(0).get("msgWhat"));
        assertEquals("success", results.get(0).get("result"));
        assertEquals("STORAGE_216000012345", results.get(0).get("deviceId"));
        assertTrue(EcuBluetoothManager.connected);
    }

    @Test
    public void exchangeReturnsTheUnitsAnswer() {
        assertNull(EcuBluetoothManager.exchange("{}", 100));
        connect();
        String answer = EcuBluetoothManager.exchange("{\"messagetype\":\"get\",\"datatype\":\"login\",\"ecuid\":\"\","
                + "\"messagedata\":{\"T\":\"APS\",\"V\":\"1\",\"note\":\"Größe\"}}", 1000);
        Map<?, ?> reply = new Gson().fromJson(answer, Map.class);
        Map<?, ?> data = (Map<?, ?>) ((List<?>) reply.get("data")).get(0);
        assertEquals("login", reply.get("datatype"));
        assertEquals("216000012345", data.get("deviceId"));
        assertEquals("127.0.0.1", data.get("dcmIP"));
        assertEquals("Größe", data.get("note"));
    }

    @Test
    public void lostLinkIsReportedAndComesBackWhenAllowed() {
        connect();
        unit.dropLink();
        assertEquals("fail", states.get(states.size() - 1).get("result"));
        assertEquals(9007, states.get(states.size() - 1).get("msgWhat"));
        assertFalse(EcuBluetoothManager.connected);

        EcuBluetoothManager.setCanReconnect(true);
        EcuBluetoothManager.connect(context);
        states.clear();
        unit.dropLink();
        assertEquals("fail", states.get(0).get("result"));
        assertEquals("success", states.get(1).get("result"));
        assertTrue(EcuBluetoothManager.connected);

        states.clear();
        EcuBluetoothManager.disconnect(true);
        assertTrue(states.isEmpty());
        assertFalse(EcuBluetoothManager.connected);
    }
}
