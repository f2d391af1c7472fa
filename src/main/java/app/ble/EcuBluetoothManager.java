package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The app's one BLE link to a storage unit, over GATT. The unit offers the service
 * 0000ffe0-0000-1000-8000-00805f9b34fb with one characteristic 0000ffe1-0000-1000-8000-00805f9b34fb:
 * the app writes to it and the unit answers by notifications on it. A message either way is UTF-8
 * JSON text ended by a newline, sent in pieces of at most 20 bytes (the payload of the default MTU).
 * Listeners hear msgWhat 9000 once per {@link #connect(Context)} and 9007 on every change of the
 * link, with result "success" or "fail" and the device name as deviceId, on the Bluetooth thread.
 */
public class EcuBluetoothManager {

    private static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int PIECE = 20;

    public static volatile boolean connected;
    private static boolean canReconnect;
    private static boolean connecting;
    private static BluetoothDevice device;
    private static volatile BluetoothGatt gatt;
    private static volatile BluetoothGattCharacteristic channel;
    private static Listener connectResultListener;
    private static Listener connectStateListener;
    private static final Semaphore written = new Semaphore(0);
    private static final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
    private static final ByteArrayOutputStream incoming = new ByteArrayOutputStream();

    public interface Listener {
        void onMessage(Map<String, Object> message);
    }

    public static void setConnectResultListener(Listener listener) {
        connectResultListener = listener;
    }

    public static void setConnectStateListener(Listener listener) {
        connectStateListener = listener;
    }

    /**
     * Whether a lost link is connected again (when the device is back in range).
     */
    public static void setCanReconnect(boolean reconnect) {
        canReconnect = reconnect;
    }

    public static void setDevice(BluetoothDevice bluetoothDevice) {
        device = bluetoothDevice;
    }

    /**
     * Connects to the device set last, after releasing any earlier link.
     */
    public static void connect(Context context) {
        disconnect(true);
        connecting = true;
        gatt = device.connectGatt(context, false, CALLBACK);
    }

    /**
     * With close the link is released and nothing is reported; without, it is dropped as if lost.
     */
    public static void disconnect(boolean close) {
        BluetoothGatt link = gatt;
        if (link == null) {
            return;
        }
        if (close) {
            gatt = null;
            connected = false;
            link.close();
        } else {
            link.disconnect();
        }
    }

    /**
     * Writes one envelope and returns the answer, or null without a link or when a piece or the
     * answer does not come within timeoutMs.
     */
    public static synchronized String exchange(String request, int timeoutMs) {
        BluetoothGatt link = gatt;
        BluetoothGattCharacteristic target = channel;
        if (!connected || link == null) {
            return null;
        }
        synchronized (incoming) {
            incoming.reset();
        }
        answers.clear();
        written.drainPermits();
        byte[] bytes = (request + "\n").getBytes(StandardCharsets.UTF_8);
        try {
            for (int i = 0; i < bytes.length; i += PIECE) {
                target.setValue(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + PIECE)));
                if (!link.writeCharacteristic(target) || !written.tryAcquire(timeoutMs, TimeUnit.MILLISECONDS)) {
                    return null;
                }
            }
            return answers.poll(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return null;
        }
    }

    private static final BluetoothGattCallback CALLBACK = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt = g;
                g.discoverServices();
            } else {
                linkChanged(g, false);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(SERVICE);
            channel = service == null ? null : service.getCharacteristic(CHARACTERISTIC);
            if (channel == null) {
                linkChanged(g, false);
                return;
            }
            g.setCharacteristicNotification(channel, true);
            BluetoothGattDescriptor config = channel.getDescriptor(NOTIFY_CONFIG);
            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            g.writeDescriptor(config);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            linkChanged(g, status == BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                written.release();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            receive(characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            receive(value);
        }
    };

    private static void linkChanged(BluetoothGatt g, boolean up) {
        boolean wasUp = connected;
        connected = up;
        if (wasUp != up) {
            report(connectStateListener, 9007, up, g);
        }
        if (connecting) {
            connecting = false;
            report(connectResultListener, 9000, up, g);
        }
        if (wasUp && !up && canReconnect) {
            g.connect();
        }
    }

    private static void report(Listener listener, int msgWhat, boolean success, BluetoothGatt g) {
        if (listener == null) {
            return;
        }
        Map<String, Object> message = new HashMap<>();
        message.put("msgWhat", msgWhat);
        message.put("result", success ? "success" : "fail");
        message.put("deviceId", g.getDevice().getName());
        listener.onMessage(message);
    }

    /**
     * Gathers notified pieces; each newline ends one answer.
     */
    private static void receive(byte[] piece) {
        synchronized (incoming) {
            for (byte b : piece) {
                if (b == '\n') {
                    answers.offer(new String(incoming.toByteArray(), StandardCharsets.UTF_8));
                    incoming.reset();
                } else {
                    incoming.write(b);
                }
            }
        }
    }
}
