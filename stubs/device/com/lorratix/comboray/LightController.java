package com.lorratix.comboray;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the Bluetooth LE lighting controller, on top of Robolectric's Bluetooth shadows;
 * the device itself is not rebuilt. It advertises its name, accepts the app's GATT connection
 * with the six UART characteristics, puts together the frames the app writes (16-byte 'U' chunks
 * on Dat0, 0x02 on Act after each slot, 0x01 at the end), acts on each good frame and answers it
 * with a reply frame of the same command: Dat0 holds [length, frame] and Act notifies 'A', once
 * the app has enabled notifications through Act's client configuration descriptor (0x2902).
 * A bad frame is answered with 'N'.
 */
public class LightController {
    private static final UUID SERVICE = uuid("fc00");
    private static final UUID ACT = uuid("fc02");
    private static final UUID DAT0 = uuid("fc03");
    private static final UUID CLIENT_CONFIG = uuid("2902");
    private static final int SLOT_SIZE = 128;
    private static final int HEADER = 10;

    public final BluetoothDevice device;
    private String name;
    /** Channel levels A, B, C (0..255) of the last instant show or play. */
    public final int[] level = new int[3];
    /** The payload of the last settings upload (0x0605), or null. */
    public byte[] settings;
    public boolean running = false;
    /** Every good command received, in order. */
    public final List<Integer> commands = new CopyOnWriteArrayList<>();
    /** How many GATT connections the app has opened. */
    public int connections = 0;

    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private final ExecutorService stack = Executors.newSingleThreadExecutor();
    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final byte[] slot = new byte[SLOT_SIZE + 4];
    private final byte[] frame = new byte[16 * SLOT_SIZE];
    private int frameLength = 0;
    private boolean notifying = false;

    public LightController(String name, String address) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        setName(name);
        for (int i = 1; i <= 6; i++) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid("fc0" + i),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            if (ACT.equals(c.getUuid()))
                c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                        BluetoothGattDescriptor.PERMISSION_WRITE));
            c.setValue(new byte[1]);
            service.addCharacteristic(c);
        }
        // connectGatt stores its gatt only after returning, so the connection is accepted later.
        shadowOf(device).setGattConnectionInterceptor(newGatt -> post(() -> accept(newGatt)));
    }

    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    public String getName() {
        return name;
    }

    private void setName(String name) {
        this.name = name;
        shadowOf(device).setName(name);
    }

    /** Reports this device to every scan the adapter is running. */
    public void advertise(int rssi) {
        for (BluetoothAdapter.LeScanCallback callback
                : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()))
            callback.onLeScan(device, rssi, new byte[0]);
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** Drops the connection, as a device that is switched off does. */
    public void dropConnection() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        notifying = false;
        connections++;
        app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new Delegate());
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(device.getAddress());
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private synchronized void written(UUID uuid, byte[] v) {
        if (DAT0.equals(uuid) && v[0] == 'U') {
            int offset = (v[1] & 0xff) | (v[2] & 0xff) << 8;
            System.arraycopy(v, 4, slot, offset, v[3]);
        } else if (ACT.equals(uuid) && v[0] == 0x02 && slot[0] == 0x55) {
            int index = (slot[1] & 0xff) | (slot[2] & 0xff) << 8;
            int length = slot[3] & 0xff;
            System.arraycopy(slot, 4, frame, index * SLOT_SIZE, length);
            frameLength = index * SLOT_SIZE + length;
            Arrays.fill(slot, (byte) 0);
        } else if (ACT.equals(uuid) && v[0] == 0x01) {
            byte[] received = Arrays.copyOf(frame, frameLength);
            frameLength = 0;
            answer(received);
        }
    }

    private void answer(byte[] f) {
        final byte[] reply;
        if (f.length < HEADER || (f[0] & 0xff) != 0x55 || (f[1] & 0xff) != 0xaa
                || f.length != HEADER + ((f[6] & 0xff) | (f[7] & 0xff) << 8)) {
            reply = new byte[]{'N'};
        } else {
            byte[] payload = Arrays.copyOfRange(f, HEADER, f.length);
            int sum = 0;
            for (byte b : payload)
                sum += b;
            if ((byte) sum != f[8]) {
                reply = new byte[]{'N'};
            } else {
                act((f[4] & 0xff) | (f[5] & 0xff) << 8, payload);
                reply = new byte[HEADER + 1];
                reply[0] = HEADER;
                System.arraycopy(f, 0, reply, 1, HEADER);
                reply[3] = f[3];
                reply[4] = f[2];
                reply[7] = reply[8] = reply[9] = 0;
            }
        }
        post(() -> {
            BluetoothGattCharacteristic act = service.getCharacteristic(ACT);
            if (reply.length > 1)
                service.getCharacteristic(DAT0).setValue(reply);
            act.setValue(new byte[]{(byte) (reply.length > 1 ? 'A' : 'N')});
            if (notifying)
                app.onCharacteristicChanged(gatt, act);
        });
    }

    private void act(int command, byte[] payload) {
        commands.add(command);
        switch (command) {
            case 0x0602:
                for (int i = 0; i < 3; i++)
                    level[i] = payload[i] & 0xff;
                break;
            case 0x0600:
                for (int i = 0; i < 3; i++)
                    level[i] = payload[2 + i] & 0xff;
                break;
            case 0x0601:
                running = true;
                break;
            case 0x0605:
                settings = payload;
                running = false;
                break;
            case 0x0609:
                setName(new String(payload));
                break;
        }
    }

    /** Colour set i of the last upload: channels A, B, C (0..255). */
    public int[] uploadedColor(int i) {
        int at = 8 + 1 + 4 * i;
        return new int[]{settings[at] & 0xff, settings[at + 1] & 0xff, settings[at + 2] & 0xff};
    }

    /** Step j of program p of the last upload: hour, minute, second, mode (step index << 4 | ramp). */
    public int[] uploadedStep(int p, int j) {
        int at = 8 + 1 + 24 + 1 + 24 * p + 4 * j;
        return new int[]{settings[at], settings[at + 1], settings[at + 2], settings[at + 3] & 0xff};
    }

    /** Passes every event on to the app's callback; the device sees each write first. */
    private class Delegate extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            written(c.getUuid(), c.getValue().clone());
            // A Bluetooth stack reports the write later, on a thread of its own.
            stack.execute(() -> app.onCharacteristicWrite(g, c, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (CLIENT_CONFIG.equals(d.getUuid()))
                notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            app.onDescriptorWrite(g, d, status);
        }
    }
}
