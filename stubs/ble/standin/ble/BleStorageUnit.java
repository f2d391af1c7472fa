package standin.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.SystemClock;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

import device.DeviceStandIn;

/**
 * Stand-in for a BLE storage unit (a device), for tests under Robolectric: through Robolectric's
 * Bluetooth shadows it advertises as "STORAGE_" + its serial, accepts a GATT connection, offers
 * service 0000ffe0-… with characteristic 0000ffe1-… (writes in, notifications out; its client
 * configuration descriptor must be set to get them), reads each envelope (UTF-8 JSON text ended
 * by a newline, in pieces) and notifies the answer. It is the device stand-in's storage unit over
 * another link: its serial, state and answers are that stand-in's. It can advertise again to the
 * running scans and drop the link. It runs only inside a Robolectric test, so it has no main().
 */
public final class BleStorageUnit {

    private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int PIECE = 20;

    private final DeviceStandIn unit;
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final ByteArrayOutputStream heard = new ByteArrayOutputStream();
    private BluetoothGatt gatt;

    /**
     * Switches the phone's Bluetooth on and puts this unit, at the given address, in range of its
     * scans.
     */
    public BleStorageUnit(Context context, DeviceStandIn unit, String address) {
        this.unit = unit;
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName("STORAGE_" + unit.serial());
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(advertisement());
    }

    /** Advertises again, as a unit in range keeps doing: the phone's running scans hear it. */
    public void advertise() {
        shadowOf(adapter.getBluetoothLeScanner()).getActiveScans()
                .forEach(scan -> scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement()));
    }

    private ScanResult advertisement() {
        return new ScanResult(device, null, -60, SystemClock.elapsedRealtimeNanos());
    }

    /** The link goes down as when the unit leaves range. */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic link = new BluetoothGattCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        link.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(link);
        ShadowBluetoothGatt radio = shadowOf(newGatt);
        radio.addDiscoverableService(service);
        radio.allowCharacteristicNotification(link);
        BluetoothGattCallback phone = radio.getGattCallback();
        // The unit's side of the air: the phone's callback gets every event, and each write
        // also reaches the unit.
        radio.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                phone.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                phone.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                phone.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                phone.onCharacteristicWrite(g, characteristic, status);
                hear(phone, characteristic);
            }
        });
        radio.notifyConnection(device.getAddress());
    }

    private void hear(BluetoothGattCallback phone, BluetoothGattCharacteristic link) {
        for (byte b : link.getValue()) {
            if (b != '\n') {
                heard.write(b);
                continue;
            }
            byte[] answer = (unit.storageAnswer(JSON.parseObject(heard.toString(StandardCharsets.UTF_8))) + "\n").getBytes(StandardCharsets.UTF_8);
            heard.reset();
            if (!Arrays.equals(link.getDescriptor(CONFIG).getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                continue;
            }
            for (int i = 0; i < answer.length; i += PIECE) {
                phone.onCharacteristicChanged(gatt, link, Arrays.copyOfRange(answer, i, Math.min(answer.length, i + PIECE)));
            }
        }
    }
}
