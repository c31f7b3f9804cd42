/*
 * Exercises the program editor with no device connected. Views are looked up inside
 * ProgramFragment, and saved() reads a program back from UserSession as JSON. That checks that
 * edits are stored, not just shown. The tests depend on the built-in presets: in P1, step 1 is
 * 12:00 with levels 10, 20, 10, step 2 is 13:00, and step 3 is 15:00 with A at 30 and B at 60.
 */
package com.lorratix.comboray;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorratix.comboray.activity.MainActivity;
import com.lorratix.comboray.fragments.ProgramFragment;
import com.lorratix.comboray.models.TimeSegmentModel;
import com.lorratix.comboray.utils.UserSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The program editor without a device: editing steps, switching programs, and the device info
 * and rename dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgramEditTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = TestHost.launch().get();
    }

    private <T extends android.view.View> T view(int id) {
        return TestHost.view(activity, ProgramFragment.class, id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Row is a laid-out child index, which matches the step index only while every row is on
     * screen.
     */
    private void selectStep(int row) {
        ((RecyclerView) view(R.id.recycler_view)).getChildAt(row).performClick();
    }

    private String stepTime(int row) {
        // The idle lets the list rebind after an edit before the time is read.
        TestHost.idle(0);
        return ((TextView) ((RecyclerView) view(R.id.recycler_view)).getChildAt(row).findViewById(R.id.tv_time)).getText().toString();
    }

    private void type(int id, String value) {
        ((EditText) view(id)).setText(value);
    }

    private int progress(int id) {
        return ((SeekBar) view(id)).getProgress();
    }

    /**
     * The program is kept as a JSON string; the TypeToken gives Gson the list's element type.
     */
    private List<TimeSegmentModel> saved(int program) {
        return new Gson().fromJson(UserSession.getInstance(activity).getProgram(program),
                new TypeToken<ArrayList<TimeSegmentModel>>() {}.getType());
    }

    private String dialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void selectingAStepFillsTheFieldsAndATypedValueIsSaved() {
        // Row 2 is the third step, at 15:00.
        selectStep(2);
        assertEquals("15", text(R.id.tv_hours));
        assertEquals("00", text(R.id.tv_min));
        assertEquals("30", text(R.id.ed_channel_a));
        assertEquals(60, progress(R.id.seekBar2));

        type(R.id.ed_channel_a, "50");
        // The slider follows typed text at once, while the save is checked only after a 500 ms
        // idle.
        assertEquals(50, progress(R.id.seekBar1));
        TestHost.idle(500);
        assertEquals("50", saved(0).get(2).getChannelA());
        // The row shows the raw value with a percent sign, not a 0..255 level.
        assertEquals("50%", ((TextView) ((RecyclerView) view(R.id.recycler_view)).getChildAt(2)
                .findViewById(R.id.tv_channel_a)).getText().toString());
    }

    @Test
    public void channelRuleHoldsAChannelAt100OnlyWhenTheOthersAreAtLeast20() {
        SeekBar a = view(R.id.seekBar1);
        SeekBar c = view(R.id.seekBar3);
        // Step 1 is 10, 20, 10: C is below 20, so A may go to 140.
        a.setProgress(120);
        assertEquals(120, a.getProgress());
        // Dragging C to 130 makes all three at least 20: A and C are both pulled to 100.
        c.setProgress(130);
        assertEquals(100, a.getProgress());
        assertEquals(100, c.getProgress());
        assertEquals("100", text(R.id.ed_channel_c));

        // In the third step A's partners are already at least 20, so A stops at 100 at once.
        selectStep(2);
        a.setProgress(120);
        assertEquals(100, a.getProgress());
    }

    @Test
    public void typedValuesAreCorrected() {
        type(R.id.ed_channel_a, "150");
        // Typed values are clamped, so 150 becomes 140 and the slider follows.
        assertEquals("140", text(R.id.ed_channel_a));
        assertEquals(140, progress(R.id.seekBar1));
        type(R.id.ed_channel_b, "07");
        // A leading zero is dropped and an empty field becomes 0.
        assertEquals("7", text(R.id.ed_channel_b));
        type(R.id.ed_channel_b, "");
        assertEquals("0", text(R.id.ed_channel_b));
        assertEquals(0, progress(R.id.seekBar2));

        selectStep(2);
        type(R.id.ed_channel_a, "150");
        // Under the 20/100 rule the same 150 is held to 100 in the third step.
        assertEquals("100", text(R.id.ed_channel_a));
    }

    @Test
    public void timePickerSortsTheStepsAndRefusesATimeInUse() {
        view(R.id.tv_hours).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        TimePicker timePicker = picker.findViewById(R.id.time_picker);
        timePicker.setCurrentHour(14);
        timePicker.setCurrentMinute(5);
        picker.findViewById(R.id.tv_picker_ok).performClick();
        TestHost.idle(0);
        // Step 1 moves to 14:05, so the list is re-sorted and 13:00 now comes first.
        assertEquals("13:00:00", stepTime(0));
        assertEquals("14:05:00", stepTime(1));
        // The moved step stays selected, and its fields show the new time.
        assertEquals("14", text(R.id.tv_hours));
        assertEquals("05", text(R.id.tv_min));

        view(R.id.tv_hours).performClick();
        picker = ShadowAlertDialog.getLatestAlertDialog();
        timePicker = picker.findViewById(R.id.time_picker);
        timePicker.setCurrentHour(15);
        timePicker.setCurrentMinute(0);
        picker.findViewById(R.id.tv_picker_ok).performClick();
        // 15:00 belongs to another step, so the change is refused, the picker stays open and the
        // order is unchanged.
        assertEquals(activity.getString(R.string.program_duplicate_segment), ShadowToast.getTextOfLatestToast());
        assertTrue(picker.isShowing());
        assertEquals("14:05:00", stepTime(1));
    }

    @Test
    public void rampStepToggles() {
        ImageView motion = view(R.id.iv_channel_motion);
        motion.performClick();
        // Steps start as ramps, so the first click shows the step icon in both the editor and the
        // row.
        assertEquals(R.drawable.dim_step, shadowOf(motion.getDrawable()).getCreatedFromResId());
        TestHost.idle(0);
        ImageView rowIcon = ((RecyclerView) view(R.id.recycler_view)).getChildAt(0).findViewById(R.id.iv_motion);
        assertEquals(R.drawable.dim_step, shadowOf(rowIcon.getDrawable()).getCreatedFromResId());
        motion.performClick();
        assertEquals(R.drawable.dim_ramp, shadowOf(motion.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void programsCycleThroughPresetsAndKeepTheirEdits() {
        type(R.id.ed_channel_a, "50");
        view(R.id.iv_program_no).performClick();
        // The program button cycles P1, P2, P3: P2 starts at 11:00 and P3 has B at 30.
        assertEquals("11:00:00", stepTime(0));
        assertEquals("15", text(R.id.ed_channel_c));
        view(R.id.iv_program_no).performClick();
        assertEquals("30", text(R.id.ed_channel_b));
        view(R.id.iv_program_no).performClick();
        assertEquals("12:00:00", stepTime(0));
        // Back on P1 after three presses, the earlier typed 50 has been kept.
        assertEquals("50", text(R.id.ed_channel_a));
        assertEquals(R.drawable.program_p1, shadowOf(((ImageView) view(R.id.iv_program_no)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void deviceInfoNamesTheConnectedDeviceOrNone() {
        view(R.id.iv_question).performClick();
        // The title names the device by address alone when it has no name, and as name with the
        // address in brackets when it has one.
        assertEquals("Not connected to a device", dialogTitle());
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        ProgramFragment.deviceInfoDialog(activity, device);
        assertEquals("Connected to 00:11:22:33:44:55", dialogTitle());
        shadowOf(device).setName("Reef Light");
        ProgramFragment.deviceInfoDialog(activity, device);
        assertEquals("Connected to Reef Light (00:11:22:33:44:55)", dialogTitle());
    }

    @Test
    public void renameDialogRefusesBadAndUnchangedNames() {
        view(R.id.iv_rename).performClick();
        // Without a connection the rename icon gives only the not-connected toast.
        assertEquals(activity.getString(R.string.error_not_connected), ShadowToast.getTextOfLatestToast());

        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Reef Light");
        ProgramFragment.renameDeviceDialog(activity, device);
        TestHost.idle(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = (EditText) shadowOf(dialog).getView();
        // Empty names and names with a hyphen are refused, and the dialog stays open after each.
        String[] refused = {"", "Tank-1"};
        for (String bad : refused) {
            name.setText(bad);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals(activity.getString(R.string.rename_validation_failed), ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
        }
        // Keeping the current name is refused with its own toast.
        name.setText("Reef Light");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.rename_no_change), ShadowToast.getTextOfLatestToast());
    }
}
