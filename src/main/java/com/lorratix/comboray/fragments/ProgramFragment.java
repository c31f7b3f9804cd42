/*
 * Drives a screen that edits and previews timed lighting programs with three brightness channels
 * (A, B, C) and uploads them to the connected device through the application object. Each program
 * is a list of TimeSegmentModel entries. The list is loaded from UserSession as JSON or from
 * cImDef presets, sorted by time and shown through ProgramAdapter, and selectedIndex points at the
 * segment being edited. Seek bars and text fields mirror each other, and the isProgrammaticChange
 * flag stops their listeners from echoing changes back and forth. Finished edits write the list
 * back to the session and send the current brightness to the device. A preview mode steps through
 * the segments on a Handler timer, sending each to the device and locking edits until it stops.
 */
package com.lorratix.comboray.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorratix.comboray.ComborayApp;
import com.lorratix.comboray.Im.cImDef;
import com.lorratix.comboray.R;
import com.lorratix.comboray.activity.MainActivity;
import com.lorratix.comboray.adapters.ProgramAdapter;
import com.lorratix.comboray.models.TimeSegmentModel;
import com.lorratix.comboray.utils.UserSession;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class ProgramFragment extends Fragment {

    private static final String TAG = ProgramFragment.class.getSimpleName();
    /**
     * Host activity, cast in onAttach; the callbacks here call MainActivity methods on it, so the
     * host must be MainActivity.
     */
    private MainActivity activity;
    /**
     * Application object that holds the connection state, the colour and program sets, and the
     * command entry point exe_Cmd.
     */
    private ComborayApp mBle;
    /**
     * selectedIndex is the position, in the sorted timeSegmentList, of the segment shown in the
     * editors. selectedProgram is the session slot being edited and the program set filled on
     * upload.
     */
    private int selectedIndex = 0, selectedProgram = 0;
    private RecyclerView recyclerView;
    private TextView tvHours, tvMin, tvSec;
    private TimePicker timePicker;
    private EditText edChannelA, edChannelB, edChannelC;
    private ImageView ivChannelMotion, ivQuestion, ivProgram, ivSaveUpload, ivPlayMotion, ivRename;
    private SeekBar[] mSBar = new SeekBar[3];
    /**
     * isProgramPreviewStart is the user's play or pause choice. isProgramPreviewRunning stays true
     * from the first preview step until a tick finds the start flag cleared, so edits stay blocked
     * until the preview has really stopped.
     */
    private boolean isProgramPreviewStart = false, isProgramPreviewRunning = false;
    private ArrayList<TimeSegmentModel> timeSegmentList;
    private ProgramAdapter programAdapter;
    /**
     * Snapshot of the three bar values taken when a preview starts; while the preview runs, any
     * bar movement is set back to these values.
     */
    private int[] seekBarValues;
    private BluetoothDevice selectedDevice = null;
    /**
     * Set while code, not the user, changes a bar or text field, so the paired listener does not
     * echo the change back or schedule another save.
     */
    private boolean isProgrammaticChange = false;
    /**
     * Delays the save and device update that follow typing in a channel field.
     */
    private Handler debounceHandler = new Handler();
    private Runnable debounceRunner;
    /**
     * Runs the preview ticks; all its callbacks are removed whenever the preview must end at once.
     */
    private Handler previewHandler = new Handler();

/**
 * Fragments need a public no-argument constructor so the framework can recreate them.
 */
public ProgramFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is attached to any other activity.
        activity = (MainActivity) context;
        if (activity != null) {
            mBle = (ComborayApp) activity.getApplication();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming visible sends the current bar values to the device, so it shows the segment
        // being edited.
        if (isVisibleToUser) {
            if (mBle.isConnected()) {
                previewBrightness(false);
            } else {
                Toast.makeText(activity, R.string.program_connect_device, Toast.LENGTH_LONG).show();
            }
        } else {
            // Leaving the page ends a running preview at once, so no later tick overrides the
            // resumed program.
            if (isProgramPreviewRunning) {
                previewHandler.removeCallbacksAndMessages(null);
                isProgramPreviewStart = false;
                ivPlayMotion.setImageResource(R.drawable.quick_display_icon);
                edChannelA.setEnabled(true);
                edChannelB.setEnabled(true);
                edChannelC.setEnabled(true);
                // With the start flag already cleared, this call takes the stop branch of
                // programPreview at once. It puts the highlight back on selectedIndex, clears the
                // running flag and sends the edited values, instead of waiting for a tick that was
                // just removed.
                programPreview(selectedIndex, 3);
            }
            if(activity != null){
                activity.resumeProgram();
            }

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order matters: views are found first, then bar listeners and text watchers are
        // attached, then the adapter is created. Only then is program 0 loaded, because loading
        // fills the editors and the adapter list.
        View v = inflater.inflate(R.layout.fragment_program, container, false);
        ids(v);
        clicks();
        textWatcher();
        setAdapter();
        loadProgramFromSession(0);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A preview ends with its view.
        previewHandler.removeCallbacksAndMessages(null);
        // Both flags are cleared, so a rebuilt view starts with editing enabled and no preview
        // state.
        isProgramPreviewStart = false;
        isProgramPreviewRunning = false;
    }

    /**
     * Used only to fill the device info and rename dialogs.
     */
    public void selectDevice(BluetoothDevice device) {
        selectedDevice = device;
    }

    public void deselectDevice() {
        selectedDevice = null;
    }


    private void ids(View v) {
        if (activity == null) {
            activity = (MainActivity) getActivity();
        }

        // The arrays are recreated with each view, so a rebuilt view gets fresh bars and an empty
        // snapshot.
        mSBar = new SeekBar[3];
        seekBarValues = new int[3];

        mSBar[0] = v.findViewById(R.id.seekBar1);
        mSBar[1] = v.findViewById(R.id.seekBar2);
        mSBar[2] = v.findViewById(R.id.seekBar3);

        changeThumbSize(mSBar[0], R.drawable.channel_a);
        changeThumbSize(mSBar[1], R.drawable.channel_b);
        changeThumbSize(mSBar[2], R.drawable.channel_c);

        //set layout manager for RecyclerView
        recyclerView = v.findViewById(R.id.recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(linearLayoutManager);

        tvHours = v.findViewById(R.id.tv_hours);
        tvMin = v.findViewById(R.id.tv_min);
        tvSec = v.findViewById(R.id.tv_sec);
        edChannelA = v.findViewById(R.id.ed_channel_a);
        edChannelB = v.findViewById(R.id.ed_channel_b);
        edChannelC = v.findViewById(R.id.ed_channel_c);
        ivChannelMotion = v.findViewById(R.id.iv_channel_motion);
        ivQuestion = v.findViewById(R.id.iv_question);
        ivProgram = v.findViewById(R.id.iv_program_no);
        ivSaveUpload = v.findViewById(R.id.iv_save_update);
        ivPlayMotion = v.findViewById(R.id.iv_motion);
        ivRename = v.findViewById(R.id.iv_rename);

    }

    private void changeThumbSize(SeekBar seekBar, int thumbDrawable) {

        Resources res = getResources();
        // The cast requires each thumb resource to be a bitmap drawable.
        Bitmap bitmap = ((BitmapDrawable) res.getDrawable(thumbDrawable)).getBitmap();

        // Scale it to 32sdp x 32sdp
        int scaleSize = (int) res.getDimension(R.dimen._32sdp);
        Bitmap smallMarker = Bitmap.createScaledBitmap(bitmap, scaleSize, scaleSize, false);
        // Giving the bitmap and the drawable the display density keeps the thumb at the pixel size
        // computed from the dimension, instead of scaling it a second time.
        smallMarker.setDensity(res.getDisplayMetrics().densityDpi);

        // Create drawable
        BitmapDrawable result = new BitmapDrawable(res, smallMarker);
        result.setTargetDensity(res.getDisplayMetrics());
        result.setBounds(0, 0, result.getIntrinsicWidth(), result.getIntrinsicHeight());
        seekBar.setThumb(result);
        seekBar.setThumbOffset(25);
    }

    /**
     * Serialises the whole segment list, including selection and dim type, to JSON. It stores the
     * result in the session slot of selectedProgram, replacing what was there.
     */
    private void saveProgram() {
        Gson gson = new Gson();

        UserSession.getInstance(activity).setProgram(selectedProgram,gson.toJson(timeSegmentList));

    }

    /**
     * Shared end step of edits: it refreshes the segment list and saves it when asked. It then
     * sends the bar values to the device, unless a preview owns the output or no device is
     * connected.
     */
    private void previewBrightness(boolean forSave) {
        programAdapter.notifyDataSetChanged();
        if (forSave) {
            saveProgram();
        }
        if (!isProgramPreviewRunning && mBle.isConnected()) {
            changeBrightness();
        }
    }

    private void clicks() {
        /*
          SeekBar change listeners.
          If preview is running then there is mismatch of seekbar value and highlighted program segment.
         */
        mSBar[0].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // All three bar listeners follow the same scheme; only the channel and the order of
            // the other two bars passed to validateSeekBarValues differ.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Reverting to the snapshot keeps the bars showing the segment being edited, while
                // the preview highlights other segments.
                if (isProgramPreviewRunning) {
                    mSBar[0].setProgress(seekBarValues[0]);
                } else {
                    // Validation may change this bar or another one, so the value is read back
                    // from the bar below rather than taken from progress.
                    validateSeekBarValues(progress, mSBar[0], mSBar[1], mSBar[2]);
                    // The flag is set around setText so the text watcher does not set the bar
                    // again or schedule a save. When the text field itself drove this change, the
                    // flag is already set and the field is left alone.
                    if (!isProgrammaticChange) {
                        isProgrammaticChange = true;
                        edChannelA.setText(String.valueOf(mSBar[0].getProgress()));
                        isProgrammaticChange = false;
                    }
                    // Channels are stored in the model as decimal strings.
                    timeSegmentList.get(selectedIndex).setChannelA(String.valueOf(mSBar[0].getProgress()));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saving and sending happen once, when the finger leaves the bar, not on every
                // step of the drag.
                previewBrightness(true);
            }
        });

        mSBar[1].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (isProgramPreviewRunning) {
                    mSBar[1].setProgress(seekBarValues[1]);
                } else {
                    validateSeekBarValues(progress, mSBar[1], mSBar[0], mSBar[2]);

                    if (!isProgrammaticChange) {
                        isProgrammaticChange = true;
                        edChannelB.setText(String.valueOf(mSBar[1].getProgress()));
                        isProgrammaticChange = false;
                    }
                    timeSegmentList.get(selectedIndex).setChannelB(String.valueOf(mSBar[1].getProgress()));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                previewBrightness(true);
            }
        });


        mSBar[2].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (isProgramPreviewRunning) {
                    mSBar[2].setProgress(seekBarValues[2]);
                } else {
                    validateSeekBarValues(progress, mSBar[2], mSBar[1], mSBar[0]);

                    if (!isProgrammaticChange) {
                        isProgrammaticChange = true;
                        edChannelC.setText(String.valueOf(mSBar[2].getProgress()));
                        isProgrammaticChange = false;
                    }
                    timeSegmentList.get(selectedIndex).setChannelC(String.valueOf(mSBar[2].getProgress()));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                previewBrightness(true);
            }
        });


        tvHours.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three time fields open the same picker, which edits the hour and minute of
                // the selected segment together.
                if (!isProgramPreviewRunning) {
                    timePickerDialog();
                }
            }
        });
        tvMin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isProgramPreviewRunning) {
                    timePickerDialog();
                }
            }
        });
        tvSec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isProgramPreviewRunning) {
                    timePickerDialog();
                }
            }
        });


        ivChannelMotion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isProgramPreviewRunning) {
                    // Toggles the selected segment between RAMP and STEP and shows the matching
                    // icon; the change reaches the session only with the next save.
                    TimeSegmentModel model = timeSegmentList.get(selectedIndex);
                    if (!model.isRamping()) {
                        ivChannelMotion.setImageResource(R.drawable.dim_ramp);
                        model.setDimType(TimeSegmentModel.DimType.RAMP);
                    } else {
                        ivChannelMotion.setImageResource(R.drawable.dim_step);
                        model.setDimType(TimeSegmentModel.DimType.STEP);
                    }
                    programAdapter.notifyDataSetChanged();
                }
            }
        });


        ivQuestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // selectedDevice may be null; the dialog then shows the not-connected title.
                deviceInfoDialog(activity, selectedDevice);
            }
        });

        ivProgram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isProgramPreviewRunning) {
                    //hide keyboard here
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hiding the keyboard and clearing focus end any typing before the program is
                    // switched.
                    imm.hideSoftInputFromWindow(edChannelA.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(edChannelB.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(edChannelC.getWindowToken(), 0);

                    edChannelA.clearFocus();
                    edChannelB.clearFocus();
                    edChannelC.clearFocus();

                    // Saving before selectedProgram changes writes pending edits to the slot they
                    // belong to.
                    saveProgram();
                    // Cycles through the program slots and wraps to 0 after the last one; only
                    // indices 0 to 2 have an icon here, so any other index keeps the previous
                    // icon.
                    selectedProgram = (selectedProgram + 1) % cImDef.NUM_OF_PROGRAMS;
                    if(selectedProgram == 0){
                        ivProgram.setImageResource(R.drawable.program_p1);
                    }else  if(selectedProgram == 1){
                        ivProgram.setImageResource(R.drawable.program_p2);
                    }else  if(selectedProgram == 2){
                        ivProgram.setImageResource(R.drawable.program_p3);
                    }
                    // Loading resets the selection to the first segment, and previewBrightness
                    // then sends that segment's values.
                    loadProgramFromSession(selectedProgram);
                    previewBrightness(false);
                } else {
                    Toast.makeText(activity, R.string.program_stop_preview, Toast.LENGTH_SHORT).show();
                }


            }
        });

        ivSaveUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isProgramPreviewRunning) {
                    if (mBle.isConnected()) {
                        Toast.makeText(activity, R.string.program_uploading, Toast.LENGTH_SHORT).show();
                        // The sets are filled first because the upload command itself is given no
                        // payload.
                        prepareTransmission();
                        mBle.exe_Cmd(cImDef.IMLCMD_RF2_SETTING_APP2DEV, null);
                    } else {
                        Toast.makeText(activity, R.string.error_not_connected, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(activity, R.string.program_stop_preview, Toast.LENGTH_SHORT).show();
                }

            }
        });

        ivPlayMotion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mBle.isConnected()) {
                    // Pausing only clears the start flag. The running flag and the edit lock
                    // remain until the next preview tick finds the flag cleared and stops the
                    // preview.
                    if (isProgramPreviewStart) {//Pause program preview
                        isProgramPreviewStart = false;
                        ivPlayMotion.setImageResource(R.drawable.quick_display_icon);
                        //enable edit text
                        edChannelA.setEnabled(true);
                        edChannelB.setEnabled(true);
                        edChannelC.setEnabled(true);
                    } else {//Start Program Preview
                        // A new start is ignored while a paused preview is still winding down.
                        if (!isProgramPreviewRunning) {
                            // Snapshot used by the bar listeners to undo any bar movement during
                            // the preview.
                            seekBarValues[0] = mSBar[0].getProgress();
                            seekBarValues[1] = mSBar[1].getProgress();
                            seekBarValues[2] = mSBar[2].getProgress();

                            //disable edit text
                            edChannelA.setEnabled(false);
                            edChannelB.setEnabled(false);
                            edChannelC.setEnabled(false);

                            isProgramPreviewStart = true;
                            ivPlayMotion.setImageResource(R.drawable.quick_display_pause);
                            // The preview begins from the segment currently being edited.
                            startProgramPreview(selectedIndex);
                        }
                    }
                } else {
                    Toast.makeText(activity, R.string.error_not_connected, Toast.LENGTH_SHORT).show();
                }

            }
        });

        ivRename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Renaming is handled by the static dialog, which hands the new name to
                // MainActivity.
                renameDeviceDialog(activity, selectedDevice);
            }
        });
    }


    /**
     * Validate Channel Values whether one of the Channels goes beyond threshold limit
     *
     * @param intProgress
     * @param seekBarCurrent
     * @param seekBarOne
     * @param seekBarTwo
     */
    final int seekBarLowThreshold = 20;
    final int seekBarHighThreshold = 100;
    /**
     * Nothing is clamped if either other bar is below the low threshold. Otherwise, when both
     * others are within the high threshold or this bar is below the low one, only this bar is
     * capped at 100. In the remaining case, any other bar above 100 is capped instead. Example:
     * moving A to 130 with B at 30 and C at 50 sets A to 100; moving A to 50 with B at 120 and C
     * at 30 sets B to 100.
     */
    private void validateSeekBarValues(int intProgress, SeekBar seekBarCurrent, SeekBar seekBarOne, SeekBar seekBarTwo) {
        if (seekBarOne.getProgress() >= seekBarLowThreshold && seekBarTwo.getProgress() >= seekBarLowThreshold) {
            if (seekBarOne.getProgress() <= seekBarHighThreshold && seekBarTwo.getProgress() <= seekBarHighThreshold || intProgress < seekBarLowThreshold) {
                if (intProgress > seekBarHighThreshold) {
                    // Clearing the flag lets the listener fired by this setProgress write the
                    // capped value into its text field and model.
                    isProgrammaticChange = false;
                    seekBarCurrent.setProgress(seekBarHighThreshold);
                }
            } else {
                // Changing another bar fires that bar's listener, which validates again and
                // updates its own field and model.
                if (seekBarOne.getProgress() > seekBarHighThreshold) {
                    isProgrammaticChange = false;
                    seekBarOne.setProgress(seekBarHighThreshold);
                }
                if (seekBarTwo.getProgress() > seekBarHighThreshold) {
                    isProgrammaticChange = false;
                    seekBarTwo.setProgress(seekBarHighThreshold);
                }
            }
        }
    }


    /**
     * Copy the time segment values into the device colour and program sets before uploading
     */
    private void prepareTransmission() {
        TimeSegmentModel model;
        // Segment i fills colour set i and time entry i of the selected program, so both arrays
        // must hold at least as many entries as the list.
        for (int i = 0; i < timeSegmentList.size(); i++) {
            model = timeSegmentList.get(i);

            // Channel strings are parsed as integers, so each must hold a plain decimal number.
            mBle.mColorSet[i].cha = convertBrightnessToByte(Integer.valueOf(model.getChannelA()));
            mBle.mColorSet[i].chb = convertBrightnessToByte(Integer.valueOf(model.getChannelB()));
            mBle.mColorSet[i].chc = convertBrightnessToByte(Integer.valueOf(model.getChannelC()));

            String[] temp = model.getTime().split(":");
            // Hour and minute are taken from the HH:mm:ss string; seconds are always sent as 0.
            mBle.mProgramSet[selectedProgram].time[i].hour = Integer.valueOf(temp[0]).byteValue();
            mBle.mProgramSet[selectedProgram].time[i].min = Integer.valueOf(temp[1]).byteValue();
            mBle.mProgramSet[selectedProgram].time[i].sec = 0;

            // upper nibble: segment index, lower nibble: 1 when ramping
            int ramping = model.isRamping()?1:0;
            // Example: the third segment (i = 2) with ramping gives (2 << 4) + 1 = 0x21.
            mBle.mProgramSet[selectedProgram].time[i].pset_mode = (byte) ((i << 4) + ramping);

        }
        // Records which sets this upload fills: colour set 0 and the edited program.
        mBle.mCurColorSet = 0;
        mBle.mCurProgramSet = selectedProgram;
    }


    /**
     * Sends the three bar values as one instant show command, each scaled to 0 to 255 by
     * convertBrightnessToByte.
     */
    private void changeBrightness() {
        byte[] color = new byte[3];
        color[0] = convertBrightnessToByte(mSBar[0].getProgress());
        color[1] = convertBrightnessToByte(mSBar[1].getProgress());
        color[2] = convertBrightnessToByte(mSBar[2].getProgress());
        mBle.exe_Cmd(cImDef.IMLCMD_RF2_INSTANT_SHOW, color);
    }


    /**
     * Scales the 0 to 140 brightness range to 0 to 255 and rounds. Example: 70 gives 127.5,
     * rounded to 128, which as a Java byte is -128 (0x80); 140 gives 255, stored as -1 (0xFF).
     * Inputs above 140 exceed 255 and keep only their low eight bits.
     */
    private byte convertBrightnessToByte(int brightnessValue) {

        double maxBR = 140.0;
        return (byte) Math.round((brightnessValue / maxBR) * 255);
    }

    /** TextWatcher
     *  attaches a watcher to each channel input, identified by its channel index
     */
    private void textWatcher() {
        edChannelA.addTextChangedListener(new TextWatcher(0));
        edChannelB.addTextChangedListener(new TextWatcher(1));
        edChannelC.addTextChangedListener(new TextWatcher(2));
    }

    /**
     * Keeps one channel's text field and seek bar in step, limits input to 0 to 140 and schedules
     * the delayed save. channelIndex 0, 1 or 2 selects field A, B or C and bar
     * mSBar[channelIndex].
     */
    private class TextWatcher implements android.text.TextWatcher {
        private int channelIndex;

        private TextWatcher(int channelIndex) {
            this.channelIndex = channelIndex;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Skipped when code set the text, so only user typing drives the bar.
            if (!isProgrammaticChange) {
                isProgrammaticChange = true;

                if (charSequence != null && !charSequence.toString().equals("")) {
                    //validate input value. Value should not go beyond 140
                    int inputBrightness = Integer.parseInt(String.valueOf(charSequence));
                    // Input out of range sets the bar to 140 and runs validation, which may cap it
                    // at 100 when both other channels are at least 20; afterTextChanged then
                    // corrects the text.
                    if (inputBrightness < 0 || inputBrightness > 140) {
                        mSBar[channelIndex].setProgress(140);
                        validateSeekBarValues(140, mSBar[channelIndex], mSBar[(channelIndex + 1) % 3], mSBar[(channelIndex + 2) % 3]);
                    } else {
                        mSBar[channelIndex].setProgress(inputBrightness);
                    }
                } else {
                    // An empty field counts as 0.
                    mSBar[channelIndex].setProgress(0);
                }
                isProgrammaticChange = false;

                //keep cursor position constant
                int cursorPosition = before == 0 ? start + count : start;
                // Setting the bar can rewrite this field, so the cursor goes back to where the
                // user typed. Example: typing 5 after 12 gives start 2, before 0 and count 1, so
                // position 3. Taking the remainder by the text length plus one keeps the position
                // within the text.
                if (channelIndex == 0) {
                    edChannelA.setSelection(cursorPosition % (edChannelA.getText().length() + 1));
                } else if (channelIndex == 1) {
                    edChannelB.setSelection(cursorPosition % (edChannelB.getText().length() + 1));
                } else {
                    edChannelC.setSelection(cursorPosition % (edChannelC.getText().length() + 1));
                }

                // Each change cancels the pending save, so previewBrightness(true) runs once, 500
                // ms after the last keystroke.
                debounceHandler.removeCallbacks(debounceRunner);
                debounceRunner = new Runnable() {
                    @Override
                    public void run() {
                        previewBrightness(true);
                    }
                };
                debounceHandler.postDelayed(debounceRunner, 500);
            }
        }

        /**
         * Normalises the text after each edit: values above 140 become the allowed maximum,
         * leading zeros are dropped (007 becomes 7) and an empty field becomes 0. The flag is set
         * around each rewrite so onTextChanged ignores it, because the bar was already set when
         * the typed text arrived.
         */
        @Override
        public void afterTextChanged(Editable editable) {

            if (editable != null && !editable.toString().equals("")) {
                if (Integer.parseInt(editable.toString()) > 140) {
                    isProgrammaticChange = true;
                    setMaxValue();
                    isProgrammaticChange = false;
                } else if (editable.length() > 1 && editable.charAt(0) == '0') {
                    isProgrammaticChange = true;
                    int value = Integer.valueOf(editable.toString());
                    setText(String.valueOf(value));
                    isProgrammaticChange = false;
                }

            } else {
                isProgrammaticChange = true;
                setText("0");
                isProgrammaticChange = false;
            }

        }

        /**
         * Chooses the cap from the other two fields: 100 when both are at least 20, otherwise 140,
         * matching the rule in validateSeekBarValues. Example: with B at 30 and C at 10, the field
         * becomes 140.
         */
        private void setMaxValue() {
            Integer[] priorityArray = {Integer.valueOf(edChannelA.getText().toString()), Integer.valueOf(edChannelB.getText().toString()), Integer.valueOf(edChannelC.getText().toString())};
            setText(priorityArray[(channelIndex + 1) % 3] >= seekBarLowThreshold && priorityArray[(channelIndex + 2) % 3] >= seekBarLowThreshold ? String.valueOf(seekBarHighThreshold) : "140");
        }

        /**
         * Writes the field of this watcher's channel and moves the cursor to its end.
         */
        private void setText(String valueText) {
            if (channelIndex == 0) {
                edChannelA.setText(valueText);
                edChannelA.setSelection(edChannelA.getText().length());
            } else if (channelIndex == 1) {
                edChannelB.setText(valueText);
                edChannelB.setSelection(edChannelB.getText().length());
            } else if (channelIndex == 2) {
                edChannelC.setText(valueText);
                edChannelC.setSelection(edChannelC.getText().length());
            }
        }
    }

    // set Recycler Adapter
    private void setAdapter() {
        // The adapter starts with this empty list; loadProgramFromSession may swap in a new list
        // object and passes it on with updateList.
        timeSegmentList = new ArrayList<>();
        programAdapter = new ProgramAdapter(timeSegmentList, activity);
        programAdapter.setTimeSegmentClick(timeSegmentClick);
        recyclerView.setAdapter(programAdapter);

        // This flexbox manager replaces the linear one set in ids.
        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(activity);
        flexboxLayoutManager.setFlexDirection(2);
        flexboxLayoutManager.setJustifyContent(4);
        recyclerView.setLayoutManager(flexboxLayoutManager);
    }

    // set preset programs
    private void loadPresetProgram(int programIndex){
        // Builds the segments from the cImDef preset table for this index. Column 0 is the time,
        // columns 1 to 3 are channels A to C, and column 4 is the dim type name; only the first
        // segment is selected.
        TimeSegmentModel model;
        String[][] programArray = cImDef.PRESET_PROGRAMS[programIndex];
        // Each preset must have at least PROGRAM_SIZE rows. Column 4 must name a DimType constant
        // exactly, or valueOf throws.
        for (int i = 0; i < cImDef.PROGRAM_SIZE; i++) {
            model = new TimeSegmentModel();
            model.setTime(programArray[i][0]);
            model.setChannelA(programArray[i][1]);
            model.setChannelB(programArray[i][2]);
            model.setChannelC(programArray[i][3]);
            model.setDimType(TimeSegmentModel.DimType.valueOf(programArray[i][4]));
            if (i == 0) {
                model.setSelected(true);
            } else {
                model.setSelected(false);
            }
            timeSegmentList.add(model);
        }
    }

    // set program
    private void loadProgramFromSession(int programIndex) {
        // Clearing matters for the preset path, which appends to the current list; the JSON path
        // replaces the list object.
        timeSegmentList.clear();
        String programJson = UserSession.getInstance(activity).getProgram(programIndex);

        // A slot with nothing saved falls back to the preset of the same index.
        if (programJson == null) {
            loadPresetProgram(programIndex);
        } else {
            Gson gson = new Gson();
            java.lang.reflect.Type type = new TypeToken<ArrayList<TimeSegmentModel>>() {}.getType();
            timeSegmentList = gson.fromJson(programJson, type);
        }

        // Sorting sets selectedIndex from the stored flags, but the selection is then reset to the
        // first segment; the list must hold at least one segment.
        sortTimeSegments();
        selectedIndex = 0;
        TimeSegmentModel model;
        for (int i = 0; i < timeSegmentList.size(); i++) {
            model = timeSegmentList.get(i);
            if (i == 0) {
                model.setSelected(true);
            } else {
                model.setSelected(false);
            }
        }
        setTimeSegmentEdit(timeSegmentList.get(selectedIndex));
        // The adapter may still hold the old list object, so it is given the current one before
        // the refresh.
        programAdapter.updateList(timeSegmentList);
        programAdapter.notifyDataSetChanged();
    }

    // set program edits
    private void setTimeSegmentEdit(TimeSegmentModel model) {
        // Fills the time fields, text fields, bars and dim icon from one segment; a time without a
        // colon shows 00 for both hour and minute.
        String time = model.getTime();
        if (time != null && !time.equals("")) {
            String[] tempTime = time.split(":");
            if(tempTime.length < 2){
                Log.d(TAG, "Invalid time segment: " + time);
                tempTime = new String[]{"00", "00"};
            }
            tvHours.setText(tempTime[0]);
            try {
                tvMin.setText(tempTime[1]);
            } catch (Exception e) {
                tvMin.setText("00");
                e.printStackTrace();
            }
        }
        // The flag stops the text watchers from setting the bars and scheduling a save. The bar
        // listeners still run, so they write the bar values back into the segment at selectedIndex
        // and apply validateSeekBarValues.
        isProgrammaticChange = true;
        //set color value
        edChannelA.setText(model.getChannelA());
        edChannelB.setText(model.getChannelB());
        edChannelC.setText(model.getChannelC());

        // The channel strings must be decimal integers, or parseInt throws.
        mSBar[0].setProgress(Integer.parseInt(model.getChannelA()));
        mSBar[1].setProgress(Integer.parseInt(model.getChannelB()));
        mSBar[2].setProgress(Integer.parseInt(model.getChannelC()));
        isProgrammaticChange = false;

        //set channel motion
        switch (model.getDimType()) {
            case RAMP:
                ivChannelMotion.setImageResource(R.drawable.dim_ramp);
                break;
            case STEP:
                ivChannelMotion.setImageResource(R.drawable.dim_step);
                break;
        }


    }

    //Time Picker
    private void timePicker() {
        // Preloads the picker with the selected segment's hour and minute and shows it in 24 hour
        // form; a time without a colon starts at 00:00.
        TimeSegmentModel model = timeSegmentList.get(selectedIndex);
        String time = model.getTime();
        String[] tempTime = time.split(":");
        int iHour = 0, iMin = 0;
        if (tempTime.length > 1) {
            iHour = Integer.valueOf(tempTime[0]);
            iMin = Integer.valueOf(tempTime[1]);
        }

        timePicker.setCurrentHour(iHour);
        timePicker.setCurrentMinute(iMin);
        timePicker.setIs24HourView(true);
    }


    /**
     * Opens a non-cancelable picker; the only dismiss path wired here is OK with a time that no
     * other segment uses.
     */
    private void timePickerDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        LayoutInflater li = LayoutInflater.from(activity);
        View promptsView = li.inflate(R.layout.custom_picker_layout, null);
        builder.setView(promptsView);
        builder.setCancelable(false);

        timePicker = promptsView.findViewById(R.id.time_picker);
        final TextView tvOk = promptsView.findViewById(R.id.tv_picker_ok);

        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // timePicker must already point at the new dialog's picker before this call loads the
        // selected segment into it.
        timePicker();

        tvOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int iHour = timePicker.getCurrentHour();
                int iMin = timePicker.getCurrentMinute();

                if (noDuplicateTimeSegments(iHour, iMin)) {

                    // Hour and minute are zero padded to two digits, so 7:05 shows as 07 and 05
                    // and is stored as 07:05:00.
                    if (iHour < 10) {
                        tvHours.setText(String.format("0%d", iHour));
                    } else {
                        tvHours.setText(String.valueOf(iHour));
                    }
                    if (iMin < 10) {
                        tvMin.setText(String.format("0%d", iMin));
                    } else {
                        tvMin.setText(String.valueOf(iMin));
                    }

                    timeSegmentList.get(selectedIndex).setTime(tvHours.getText() + ":" + tvMin.getText() + ":00");

                    // Sorting may move the edited segment; sortTimeSegments moves selectedIndex
                    // with it before the list is saved.
                    sortTimeSegments();
                    saveProgram();
                    timePicker.clearFocus();
                    programAdapter.notifyDataSetChanged();
                    alertDialog.dismiss();

                } else {
                    Toast.makeText(activity, R.string.program_duplicate_segment, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Returns false if any other segment already has this hour and minute. The selected segment is
     * skipped, so keeping its own time is allowed; seconds are not compared.
     */
    private boolean noDuplicateTimeSegments(int iHour, int iMin) {
        String[] temp;
        for (int i = 0; i < timeSegmentList.size(); i++) {
            if (i != selectedIndex) {
                temp = timeSegmentList.get(i).getTime().split(":");
                if (Integer.valueOf(temp[0]) == iHour && Integer.valueOf(temp[1]) == iMin) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Orders segments by their HH:mm:ss time, and a time that does not parse compares as equal to
     * any other. Afterwards selectedIndex points at the first selected segment in its new
     * position. Example: a selected 12:00 segment that moves from position 0 to 3 sets
     * selectedIndex to 3.
     */
    private void sortTimeSegments() {
        Collections.sort(timeSegmentList, new Comparator<TimeSegmentModel>() {
            @Override
            public int compare(TimeSegmentModel model1, TimeSegmentModel model2) {
                Date date1 = null;
                try {
                    date1 = new SimpleDateFormat("HH:mm:ss").parse(model1.getTime());
                    return date1.compareTo(new SimpleDateFormat("HH:mm:ss").parse(model2.getTime()));

                } catch (ParseException e) {
                    return 0;
                }
            }
        });

        for (int i = 0; i < timeSegmentList.size(); i++) {
            if (timeSegmentList.get(i).isSelected()) {
                selectedIndex = i;
                break;
            }
        }
    }



    /**
     * Tapping a segment outside a preview makes it the only selected one, loads it into the
     * editors and sends its values to the device.
     */
    ProgramAdapter.TimeSegmentClick timeSegmentClick = new ProgramAdapter.TimeSegmentClick() {
        @Override
        public void selectTimeSegment(TimeSegmentModel model, int position) {
            if (!isProgramPreviewRunning) {
                for (int i = 0; i < timeSegmentList.size(); i++) {
                    timeSegmentList.get(i).setSelected(false);
                }
                selectedIndex = position;
                setTimeSegmentEdit(model);
                model.setSelected(true);
                previewBrightness(false);
            }

        }
    };

    /**
     *  Program Preview
     */
    private void startProgramPreview(int initSelectedIndex) {
        // Each segment plays for 3 seconds. The first step is sent at once, and later steps follow
        // every 3.3 seconds.
        int timeUnit = 3;
        int nextSelectedIndex = programPreview(initSelectedIndex, timeUnit);
        // From here on, bar changes, time edits and program switches are blocked until a tick
        // stops the preview.
        isProgramPreviewRunning = true;
        programPreviewRunner(nextSelectedIndex, timeUnit);
    }

    /**
     * Each tick plays the segment it was given and schedules the next tick with the following
     * index, wrapping after the last. Once the start flag is cleared, the tick that sees it runs
     * the stop branch and schedules nothing more.
     */
    private void programPreviewRunner(final int nextSelectedIndex, final int timeUnit) {
        previewHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int nextNextSelectedIndex = programPreview(nextSelectedIndex, timeUnit);
                if (isProgramPreviewStart) {
                    programPreviewRunner(nextNextSelectedIndex, timeUnit);
                }
            }
        }, (timeUnit * 1000) + 300);
    }

    /**
     * Highlights one segment and returns the index after currentIndex, wrapping to 0. While the
     * start flag is set, it highlights currentIndex and sends a play command with this segment and
     * the next. Otherwise it puts the highlight back on selectedIndex, ends the running state and
     * sends the edited bar values.
     */
    private int programPreview(int currentIndex, int timeUnit) {
        int nextSelectedIndex = (currentIndex + 1) % timeSegmentList.size();
        TimeSegmentModel model;
        for (int i = 0; i < timeSegmentList.size(); i++) {
            model = timeSegmentList.get(i);
            model.setSelectedMotion(isProgramPreviewStart);
            if ((isProgramPreviewStart && currentIndex == i) || (!isProgramPreviewStart && selectedIndex == i)) {
                model.setSelected(true);
            } else {
                model.setSelected(false);
            }
        }
        programAdapter.notifyDataSetChanged();
        if (isProgramPreviewStart) {
            TimeSegmentModel currentModel = timeSegmentList.get(currentIndex);
            TimeSegmentModel nextModel = timeSegmentList.get(nextSelectedIndex);

            // Bytes 1 to 9 carry the duration, the current segment's channels, its ramp flag and
            // the next segment's channels; the remaining bytes stay 0.
            byte[] color = new byte[32];
            color[0] = 1;
            color[1] = (byte) timeUnit;     // segment duration (unit : sec)
            color[2] = convertBrightnessToByte(Integer.valueOf(currentModel.getChannelA()));
            color[3] = convertBrightnessToByte(Integer.valueOf(currentModel.getChannelB()));
            color[4] = convertBrightnessToByte(Integer.valueOf(currentModel.getChannelC()));
            color[5] = (byte) (currentModel.isRamping() ? 1 : 0);
            color[6] = convertBrightnessToByte(Integer.valueOf(nextModel.getChannelA()));
            color[7] = convertBrightnessToByte(Integer.valueOf(nextModel.getChannelB()));
            color[8] = convertBrightnessToByte(Integer.valueOf(nextModel.getChannelC()));
            color[9] = 0x00;

            mBle.exe_Cmd(cImDef.IMLCMD_RF2_PLAY, color);
        } else {
            isProgramPreviewRunning = false;
            previewBrightness(false);
        }

        return nextSelectedIndex;
    }


    /**
     * Dialog showing the connected device and help text.
     */
    public static void deviceInfoDialog(final Activity activity, BluetoothDevice device) {
        // The title names the device by name and address, or by address alone when it has no name.
        String title = "Not connected to a device";
        if (device != null) {
            String deviceName = device.getName() != null ? device.getName() + " (" + device.getAddress() + ")" : device.getAddress();
            title = "Connected to " + deviceName;
        }
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
        alertBuilder.setTitle(title);
        alertBuilder.setMessage(R.string.help_alert);
        alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertBuilder.show();
    }

    /**
     * The positive button gets its click handler only once the dialog is shown, so a failed check
     * can return without closing the dialog. The name is capped at 15 characters by the input
     * filter.
     */
    public static void renameDeviceDialog(final Activity activity, final BluetoothDevice device) {
        if (device == null) {
            Toast.makeText(activity, R.string.error_not_connected, Toast.LENGTH_SHORT).show();
            return;
        }
        final String deviceName = device.getName() == null ? "" : device.getName();
        final EditText editText = new EditText(activity);
        editText.setText(deviceName);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
        editText.setSingleLine();
        editText.setSelection(deviceName.length());
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.rename_title)
                .setView(editText)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("OK", null)
                .create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        final String newName = editText.getText().toString().trim();
                        // Names must be non-empty after trimming and may contain only letters,
                        // digits and spaces.
                        if (newName.matches("^.*[^a-zA-Z0-9 ].*$") || newName.length() == 0) {
                            Toast.makeText(activity, R.string.rename_validation_failed, Toast.LENGTH_SHORT).show();
                            return;
                        } else if (!newName.equals(deviceName)) {
                            //let edit name logic in Activity class
                            new Handler().postDelayed(new Runnable() {
                                // The new name is handed to MainActivity 500 ms later, after this
                                // dialog has been dismissed; the cast requires the activity to be
                                // MainActivity.
                                @Override
                                public void run() {
                                    ((MainActivity) activity).editDeviceName(newName);
                                }
                            }, 500);
                        } else {
                            // An unchanged name only shows a notice before the dialog closes.
                            Toast.makeText(activity, R.string.rename_no_change, Toast.LENGTH_SHORT).show();
                        }
                        dialog.dismiss();
                    }
                });
            }
        });
        dialog.show();
    }

}
