/*
 * Each test launches MainActivity through TestHost, makes a LightController advertise, and drives
 * the screens with clicks, typed text and seek bars. It then checks what the LightController
 * recorded, such as command codes, channel levels, uploaded settings, its name and how many
 * connections were made, together with the toasts and dialogs shown. Results that depend on the
 * app's background command loop are awaited with waitUntil rather than checked right after idle.
 * Levels on the device are on a 0..255 scale, while the screens use 0..140.
 */
package com.lorratix.comboray;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorratix.comboray.activity.MainActivity;
import com.lorratix.comboray.fragments.ConnectionFragment;
import com.lorratix.comboray.fragments.ProgramFragment;
import com.lorratix.comboray.utils.UserSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Scanning, connecting, previews, uploads and renames, run from MainActivity as a user runs them,
 * against the lighting controller stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private LightController device;

    @Before
    public void setUp() {
        controller = TestHost.launch();
        activity = controller.get();
        // Every test starts from this one device; its name is what the rows and toasts are checked
        // against.
        device = new LightController("Reef Light", "00:11:22:33:44:55");
    }

    private RecyclerView deviceList() {
        return TestHost.view(activity, ConnectionFragment.class, R.id.recycler_view);
    }

    private String rowText(int row, int id) {
        return ((TextView) deviceList().getChildAt(row).findViewById(id)).getText().toString();
    }

    /**
     * Advertises at RSSI -60, taps the first row and waits until command 0x0602 has been recorded,
     * then gives posted UI work 500 ms.
     */
    private void connect() {
        device.advertise(-60);
        TestHost.idle(0);
        deviceList().getChildAt(0).findViewById(R.id.ll_main).performClick();
        TestHost.waitUntil(() -> device.commands.contains(0x0602));
        TestHost.idle(500);
    }

    private void click(int id) {
        TestHost.view(activity, ProgramFragment.class, id).performClick();
    }

    /**
     * Counts how often a command code appears in the device's recorded commands.
     */
    private int count(int command) {
        int n = 0;
        for (int c : device.commands)
            if (c == command)
                n++;
        return n;
    }

    /**
     * The idle lets the dialog appear before its EditText is filled and the positive button is
     * pressed.
     */
    private void rename(String name) {
        click(R.id.iv_rename);
        TestHost.idle(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void scanListsNamedDevicesSortedAndStopsAfterTenSeconds() {
        // Lets any scan begun at launch run out its ten seconds, so the click below starts a fresh
        // one.
        TestHost.idle(10000);
        TextView scan = TestHost.view(activity, ConnectionFragment.class, R.id.tv_scan);
        View help = TestHost.view(activity, ConnectionFragment.class, R.id.ll_scan_help);
        scan.performClick();
        assertEquals("Stop", scan.getText().toString());

        new LightController("Zeta", "00:11:22:33:44:66").advertise(-70);
        device.advertise(-60);
        BluetoothDevice unnamed = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77");
        // An unnamed device at the strongest RSSI, -50, goes straight to the first LE scan
        // callback; it must not get a row.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().iterator().next().onLeScan(unnamed, -50, new byte[0]);
        TestHost.idle(0);
        assertEquals(2, deviceList().getChildCount());
        // Reef Light is ahead of Zeta by name and also by RSSI (-60 against -70), so this does not
        // tell which order is used.
        assertEquals("Reef Light", rowText(0, R.id.tv_device_name));
        assertEquals("Zeta", rowText(1, R.id.tv_device_name));

        TestHost.idle(10000);
        assertEquals("Scan", scan.getText().toString());
        // Ten seconds later the scan has ended by itself and no LE callback is left registered.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        assertEquals(View.GONE, help.getVisibility());
        // Starting a scan shows the help panel; the next click stops the scan and the label
        // returns to Scan.
        scan.performClick();
        assertEquals(View.VISIBLE, help.getVisibility());
        scan.performClick();
        assertEquals("Scan", scan.getText().toString());
    }

    @Test
    public void connectShowsTheDeviceAndSendsTheLiveColourThenReportsTheDisconnect() {
        connect();
        assertEquals("Connected to Reef Light", ShadowToast.getTextOfLatestToast());
        // A connected row shows "Connected" in place of its RSSI.
        assertEquals("Connected", rowText(0, R.id.device_rssi));
        // The page's view is destroyed and made again while the page itself stays.
        Fragment page = TestHost.page(activity, ConnectionFragment.class);
        activity.getSupportFragmentManager().beginTransaction().detach(page).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(page).commitNow();
        TestHost.idle(0);
        assertEquals("Connected", rowText(0, R.id.device_rssi));
        // Page 0 is the PROGRAM tab, so connecting leaves the pager there.
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
        // Step 1 of P1 is 10, 20, 10 on the 0..140 scale.
        assertArrayEquals(new int[]{18, 36, 18}, device.level);

        // Dropping the link must raise a toast and hide the row's RSSI field.
        device.dropConnection();
        TestHost.idle(0);
        assertEquals("Disconnected from Reef Light", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, deviceList().getChildAt(0).findViewById(R.id.device_rssi).getVisibility());

        // Connecting again closes the earlier GATT client.
        deviceList().getChildAt(0).findViewById(R.id.ll_main).performClick();
        TestHost.waitUntil(() -> device.connections == 2);
        // Index 0 is the GATT client from the first connection, which must be closed by the time
        // of the second.
        assertTrue(shadowOf(shadowOf(device.device).getBluetoothGatts().get(0)).isClosed());
    }

    @Test
    public void rowClicksAreIgnoredWhileConnecting() {
        LightController other = new LightController("Zeta", "00:11:22:33:44:66");
        device.advertise(-60);
        other.advertise(-70);
        TestHost.idle(0);
        // The second tap comes while the first connection is still pending, since only idle(0)
        // runs before the counts are checked.
        deviceList().getChildAt(0).findViewById(R.id.ll_main).performClick();
        deviceList().getChildAt(1).findViewById(R.id.ll_main).performClick();
        TestHost.idle(0);
        assertEquals(1, device.connections);
        assertEquals(0, other.connections);
    }

    @Test
    public void connectThatCannotStartIsReported() {
        ((ComborayApp) activity.getApplication()).unbindBluetoothService();
        device.advertise(-60);
        TestHost.idle(0);
        deviceList().getChildAt(0).findViewById(R.id.ll_main).performClick();
        TestHost.idle(0);
        assertEquals("Unable to connect to device. Please try again.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, device.connections);
    }

    @Test
    public void typedValueAndSliderSendTheLiveColour() {
        connect();
        ((EditText) TestHost.view(activity, ProgramFragment.class, R.id.ed_channel_a)).setText("70");
        TestHost.idle(500);
        TestHost.waitUntil(() -> device.level[0] == 128);

        SeekBar c = TestHost.view(activity, ProgramFragment.class, R.id.seekBar3);
        c.setProgress(140);
        // setProgress does not call onStopTrackingTouch, so the test calls it as the end of a drag
        // would.
        shadowOf(c).getOnSeekBarChangeListener().onStopTrackingTouch(c);
        // A and B are at least 20, so the 20/100 rule holds C at 100.
        TestHost.waitUntil(() -> device.level[2] == 182);
        // C held at 100 gives 100*255/140 = 182.1, so 182; B keeps step 1's 36.
        assertArrayEquals(new int[]{128, 36, 182}, device.level);
    }

    @Test
    public void uploadSendsTheEditedProgramThenResumes() {
        connect();
        // The first click on this icon switches step 1 from ramp to step, as rampStepToggles in
        // ProgramEditTest shows.
        click(R.id.iv_channel_motion);
        ((EditText) TestHost.view(activity, ProgramFragment.class, R.id.ed_channel_b)).setText("140");
        TestHost.idle(500);
        click(R.id.iv_save_update);
        // The save is confirmed once the device holds uploaded settings.
        TestHost.waitUntil(() -> device.settings != null);
        TestHost.idle(0);
        assertEquals("Program uploaded to device", ShadowToast.getTextOfLatestToast());
        // Colour set 0 is step 1 after the edit: 10, 140, 10 scale to 18, 255, 18; set 5 is all
        // zero.
        assertArrayEquals(new int[]{18, 255, 18}, device.uploadedColor(0));
        assertArrayEquals(new int[]{0, 0, 0}, device.uploadedColor(5));
        // Step 1 now steps (mode 0x00); step 2, 13:00, still ramps (mode 0x11).
        assertArrayEquals(new int[]{12, 0, 0, 0x00}, device.uploadedStep(0, 0));
        assertArrayEquals(new int[]{13, 0, 0, 0x11}, device.uploadedStep(0, 1));
        // Each step is hour, minute, second and mode; the sixth step, index 5, is 22:30:00.
        assertArrayEquals(new int[]{22, 30, 0, 0x50}, device.uploadedStep(0, 5));

        TestHost.idle(500);
        // The device is running again within a short wait after the upload.
        TestHost.waitUntil(() -> device.running);
    }

    @Test
    public void previewPlaysEachStepInTurnUntilPaused() {
        connect();
        click(R.id.iv_motion);
        // The first click sends one 0x0600 carrying step 1's levels.
        TestHost.waitUntil(() -> count(0x0600) == 1);
        assertArrayEquals(new int[]{18, 36, 18}, device.level);
        TestHost.idle(3300);
        TestHost.waitUntil(() -> count(0x0600) == 2);
        // After 3.3 s the second step follows: 15, 30, 15 scale to 27, 55, 27.
        assertArrayEquals(new int[]{27, 55, 27}, device.level);

        click(R.id.iv_motion);
        TestHost.idle(3300);
        TestHost.idle(3300);
        TestHost.waitUntil(() -> device.commands.get(device.commands.size() - 1) == 0x0602);
        // After the second click two more intervals pass with no further 0x0600, and 0x0602 is the
        // last command.
        assertEquals(2, count(0x0600));
    }

    @Test
    public void renameReachesTheDeviceThenDisconnectsAndRescans() {
        connect();
        rename("Tank 2");
        TestHost.waitUntil(() -> "Tank 2".equals(device.getName()));
        TestHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().equals("Device renamed"));
        // A successful rename ends with a "Device renamed" dialog and the link closed.
        assertFalse(device.isConnected());

        TestHost.idle(7000);
        device.advertise(-60);
        TestHost.idle(0);
        // Once the device advertises again after the 7 s wait, its row shows the new name.
        assertEquals("Tank 2", rowText(0, R.id.tv_device_name));
    }

    @Test
    public void renameToTwoLettersFillsOneChunkExactlyAndStillEnds() {
        connect();
        // The test only waits for the name to arrive, so it fails by timing out if the rename
        // never completes.
        rename("AB");
        TestHost.waitUntil(() -> "AB".equals(device.getName()));
    }

    @Test
    public void leavingTheProgramTabOrStoppingSendsResume() {
        connect();
        click(R.id.iv_motion);
        TestHost.waitUntil(() -> count(0x0600) == 1);
        // Leaving the tab also ends the preview, so nothing overrides the resumed program.
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(1);
        TestHost.waitUntil(() -> count(0x0601) == 1);
        TestHost.idle(3300);
        TestHost.idle(3300);
        // Two more intervals go by with still one 0x0600, and 0x0601 stays the last command.
        assertEquals(1, count(0x0600));
        assertEquals(0x0601, (int) device.commands.get(device.commands.size() - 1));
        controller.pause().stop();
        // Pausing and stopping the activity sends 0x0601 a second time.
        TestHost.waitUntil(() -> count(0x0601) == 2);
    }

    @Test
    public void notConnectedUploadPreviewAndLostCommandsShowErrors() {
        // Without a connection the upload and preview icons show the not-connected toast at once,
        // with no idle needed.
        click(R.id.iv_save_update);
        assertEquals(activity.getString(R.string.error_not_connected), ShadowToast.getTextOfLatestToast());
        click(R.id.iv_motion);
        assertEquals(activity.getString(R.string.error_not_connected), ShadowToast.getTextOfLatestToast());

        // The connection drops between the rename dialog and the command being sent.
        connect();
        rename("Tank 2");
        device.dropConnection();
        // The rename is expected to fail with this toast once the link is gone.
        TestHost.waitUntil(() -> "Unable to rename the device. Please check your connection and try again."
                .equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void connectedDeviceIsRememberedAcrossStartsAndTakesItsNewName() {
        connect();
        controller.pause().stop().destroy();
        // A new activity, built after the old one was destroyed, lists the device from UserSession
        // before anything advertises.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.idle(0);
        assertEquals("Reef Light", rowText(0, R.id.tv_device_name));

        shadowOf(device.device).setName("Tank 2");
        device.advertise(-60);
        TestHost.idle(0);
        assertEquals("Tank 2", rowText(0, R.id.tv_device_name));
        // The new name from the advertisement reaches both the row and the device list stored in
        // UserSession.
        assertTrue(UserSession.getInstance(activity).getDeviceList().contains("Tank 2"));
    }

    @Test
    public void bondingDeviceIsConnectedAgain() {
        connect();
        Intent bonded = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED);
        activity.sendBroadcast(bonded);
        TestHost.idle(0);
        // A BOND_BONDED broadcast for the connected device starts a second connection.
        assertEquals(2, device.connections);
    }
}
