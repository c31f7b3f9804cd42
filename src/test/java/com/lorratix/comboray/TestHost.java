package com.lorratix.comboray;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.lorratix.comboray.BLE.BluetoothLeService;
import com.lorratix.comboray.activity.MainActivity;
import com.lorratix.comboray.utils.UserSession;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Does for the tests what Android does for the app: the Bluetooth service can be bound, the
 * adapter is on, and MainActivity is launched.
 */
final class TestHost {
    private TestHost() {
    }

    /** Fresh preferences and a Bluetooth service that bindService can hand out. */
    static void prepare() {
        try {
            // UserSession keeps the first test's preferences in a static field.
            Field session = UserSession.class.getDeclaredField("userSession");
            session.setAccessible(true);
            session.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), BluetoothLeService.class), service.onBind(null));
    }

    /** Launches MainActivity with Bluetooth on. */
    static ActivityController<MainActivity> launch() {
        prepare();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(0);
        return controller;
    }

    /** Runs the main looper for the given time of the app's clock. */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the condition holds, as a user waits on the command loop. */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            idle(10);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static Fragment page(MainActivity activity, Class<? extends Fragment> page) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (page.isInstance(f))
                return f;
        throw new AssertionError("no page " + page);
    }

    static <T extends View> T view(MainActivity activity, Class<? extends Fragment> page, int id) {
        return page(activity, page).getView().findViewById(id);
    }
}
