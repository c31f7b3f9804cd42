/*
 * Covers two ways the app can start. start() prints the screen from screen() before and after
 * connecting, so a run's output shows the tabs, device rows and program steps. Its assertions
 * check that the selected tab moves from CONNECT to PROGRAM once the device connects. The second
 * test starts with Bluetooth off and checks that the app first asks to enable it, then explains
 * location access and asks for coarse location.
 */
package com.lorratix.comboray;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lorratix.comboray.activity.MainActivity;
import com.lorratix.comboray.fragments.ConnectionFragment;
import com.lorratix.comboray.fragments.ProgramFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches the app, prints what the screen shows, then lets the lighting controller
 * stand-in advertise, connects to it and prints its row and the PROGRAM tab.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void start() {
        MainActivity activity = TestHost.launch().get();
        TabLayout tabs = activity.findViewById(R.id.program_tabs);
        System.out.println(screen(activity));
        assertEquals("PROGRAM", tabs.getTabAt(0).getText());
        // The app opens on CONNECT although PROGRAM is tab 0.
        assertEquals("CONNECT", tabs.getTabAt(tabs.getSelectedTabPosition()).getText());

        LightController device = new LightController("Reef Light", "00:11:22:33:44:55");
        device.advertise(-60);
        TestHost.idle(0);
        RecyclerView devices = TestHost.view(activity, ConnectionFragment.class, R.id.recycler_view);
        devices.getChildAt(0).findViewById(R.id.ll_main).performClick();
        // 600 ms covers the connection and the switch to the PROGRAM tab.
        TestHost.idle(600);
        System.out.println(screen(activity));
        assertEquals("PROGRAM", tabs.getTabAt(tabs.getSelectedTabPosition()).getText());
        assertTrue(device.isConnected());
    }

    @Test
    public void startAsksToEnableBluetoothThenExplainsAndAsksForLocation() {
        // Bluetooth starts disabled here, as setEnabled(true) further down shows; nothing
        // advertises.
        TestHost.prepare();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Intent request = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // No dialog appears until Bluetooth is on.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Pausing and resuming makes the activity check Bluetooth again, now that it is on.
        controller.pause().resume();
        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(explanation).getMessage().toString().contains("allow location access"));
        // Dismissing the explanation must be what triggers the permission request.
        explanation.dismiss();
        TestHost.idle(0);
        assertTrue(Arrays.asList(shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_COARSE_LOCATION));
    }

    /**
     * The selected tab is bracketed, so with CONNECT selected the text starts "Tabs: PROGRAM
     * [CONNECT]".
     */
    private static String screen(MainActivity activity) {
        TabLayout tabs = activity.findViewById(R.id.program_tabs);
        StringBuilder s = new StringBuilder("Tabs:");
        for (int i = 0; i < tabs.getTabCount(); i++)
            s.append(i == tabs.getSelectedTabPosition() ? " [" : " ").append(tabs.getTabAt(i).getText())
                    .append(i == tabs.getSelectedTabPosition() ? "]" : "");
        s.append("\nDevices:");
        RecyclerView devices = TestHost.view(activity, ConnectionFragment.class, R.id.recycler_view);
        for (int i = 0; i < devices.getChildCount(); i++) {
            View row = devices.getChildAt(i);
            // The RSSI column is printed only when the row shows it, as a connected row does.
            s.append("\n  ").append(text(row, R.id.tv_device_name)).append("  ").append(text(row, R.id.device_address))
                    .append(row.findViewById(R.id.device_rssi).getVisibility() == View.VISIBLE ? "  " + text(row, R.id.device_rssi) : "");
        }
        s.append("\nProgram steps (time  A  B  C):");
        // Only rows that are laid out are counted, so steps off screen are not printed.
        RecyclerView steps = TestHost.view(activity, ProgramFragment.class, R.id.recycler_view);
        for (int i = 0; i < steps.getChildCount(); i++) {
            View step = steps.getChildAt(i);
            s.append("\n  ").append(text(step, R.id.tv_time)).append("  ").append(text(step, R.id.tv_channel_a))
                    .append("  ").append(text(step, R.id.tv_channel_b)).append("  ").append(text(step, R.id.tv_channel_c));
        }
        return s.toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
