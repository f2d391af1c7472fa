/*
 * Starts an unfiltered Android BLE scan and hands each result to the consumer. Single results are
 * passed as one-element lists, so the consumer always receives lists. The scanner and callback are
 * kept so stopScan can end the same scan.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import java.util.Collections;
import java.util.List;

/**
 * A BLE scan for nearby devices on Android's scanner; it runs until {@link #stopScan()}. With
 * Bluetooth off or absent nothing is reported.
 */
public class BleScanner {

    private BluetoothLeScanner scanner;
    private ScanCallback callback;

    public void startScan(Context context, ScanResultsConsumer<List<ScanResult>> consumer) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // getAdapter is null on a device without Bluetooth, and getBluetoothLeScanner is null
        // while Bluetooth is off. In either case the method returns without scanning.
        scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // Wrapping the result lets one consumer type serve both single and batched
                // reports.
                consumer.accept(Collections.singletonList(result));
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                consumer.accept(results);
            }
        };
        scanner.startScan(callback);
    }

    public void stopScan() {
        // Without a scanner there is no running scan to stop.
        if (scanner != null) {
            scanner.stopScan(callback);
        }
    }
}
