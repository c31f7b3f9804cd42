/*
 * Checks the rules the device features rest on, under Robolectric. These are how cImPkg splits a
 * command frame into slots, the byte layout of the settings upload, a save-and-load round trip
 * through cImCfgFile, and UserSession's version check wiping stored programs. The settings fixture
 * feeds both the payload and the file tests.
 */
package com.lorratix.comboray;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lorratix.comboray.Config.cImCfgFile;
import com.lorratix.comboray.Im.cImPkg;
import com.lorratix.comboray.utils.UserSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The frame format, the settings file and the preferences wipe that the device features rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Puts distinct values in the current indices, colour sets and program steps so that each one
     * can be found at its own byte position.
     */
    private static ComborayApp settings() {
        ComborayApp app = new ComborayApp();
        app.mCurColorSet = 2;
        app.mCurProgramSet = 1;
        app.mColorSet[0].cha = (byte) 200;
        app.mColorSet[5].chc = 7;
        app.mColorSet[3].reserved = (byte) 255;
        app.mProgramSet[1].time[2].hour = 23;
        app.mProgramSet[1].time[2].min = 59;
        app.mProgramSet[2].time[5].pset_mode = 0x51;
        return app;
    }

    @Test
    public void framesHaveHeaderChecksumAndSlotsOf128() {
        byte[] name = new byte[200];
        Arrays.fill(name, (byte) 'a');
        cImPkg pkg = new cImPkg();
        // A 200-byte name plus the 10-byte header makes 210 bytes, so it needs two 128-byte slots
        // and the call returns 2.
        assertEquals(2, pkg.Build_IMLCMD_RF2_CHANGE_SSID(name));
        assertEquals(132, pkg.getTxPg());
        // The first slot is 4 header bytes (0x55, index 0 little-endian, length 128) and then the
        // frame: 0x55 0xAA, command 0x0609 low byte first, payload length 200, and a checksum byte
        // that is the payload sum truncated to a byte.
        assertArrayEquals(new byte[]{0x55, 0, 0, (byte) 128, 0x55, (byte) 0xAA, 1, 2, 0x09, 0x06, (byte) 200, 0,
                (byte) (200 * 'a'), 0, 'a'}, Arrays.copyOf(pkg.dat, 15));
        assertEquals(86, pkg.getTxPg());
        // The second slot carries the remaining 210 - 128 = 82 bytes, so getTxPg gives 4 + 82 =
        // 86.
        assertArrayEquals(new byte[]{0x55, 1, 0, 82, 'a'}, Arrays.copyOf(pkg.dat, 5));
        // Once all slots have been taken, getTxPg reports -1.
        assertEquals(-1, pkg.getTxPg());

        cImPkg reply = new cImPkg(new byte[]{0x55, (byte) 0xAA, 2, 1, 0x05, 0x06, 0, 0, 0, 0});
        // The command of a reply is read little-endian from bytes 4 and 5.
        assertEquals(0x0605, reply.cmd);
    }

    @Test
    public void settingsPayloadHolds108Bytes() {
        ComborayApp app = settings();
        app.use_debug_time = true;
        app.debug_time.hour = 6;
        app.debug_time.min = 30;
        cImPkg pkg = new cImPkg();
        assertEquals(1, pkg.Build_IMLCMD_RF2_SETTING_APP2DEV(app));
        // One slot of 4 + 10 + 108 = 122 bytes.
        assertEquals(122, pkg.getTxPg());
        // Drops the 4-byte slot header, so that payload byte k is at frame[10 + k].
        byte[] frame = Arrays.copyOfRange(pkg.dat, 4, 122);
        assertEquals(108, frame[6]);
        assertEquals(30, frame[10 + 1]);
        assertEquals(6, frame[10 + 2]);
        assertEquals(2, frame[10 + 8]);
        assertEquals((byte) 200, frame[10 + 9]);
        // The test expects byte 3 of colour set 3 to go out as 0, although 255 was stored there.
        assertEquals(0, frame[10 + 9 + 4 * 3 + 3]);
        assertEquals(1, frame[10 + 33]);
        // Program sets start at payload byte 34 with 24 bytes each (six 4-byte steps). So the hour
        // of program 1, step 2 is at 34 + 24 + 8.
        assertEquals(23, frame[10 + 34 + 24 + 8]);
        assertEquals(0x51, frame[10 + 34 + 48 + 20 + 3]);
    }

    @Test
    public void settingsFileGivesBackTheColourAndProgramSets() {
        ComborayApp saved = settings();
        new cImCfgFile().SaveSetting("/comboray.cfg", saved);
        ComborayApp loaded = new ComborayApp();
        assertTrue(new cImCfgFile().LoadSetting("/comboray.cfg", loaded));
        assertEquals(2, loaded.mCurColorSet);
        assertEquals(1, loaded.mCurProgramSet);
        for (int i = 0; i < 6; i++) {
            assertArrayEquals(new byte[]{saved.mColorSet[i].cha, saved.mColorSet[i].chb, saved.mColorSet[i].chc, saved.mColorSet[i].reserved},
                    new byte[]{loaded.mColorSet[i].cha, loaded.mColorSet[i].chb, loaded.mColorSet[i].chc, loaded.mColorSet[i].reserved});
        }
        for (int p = 0; p < 3; p++)
            for (int j = 0; j < 6; j++) {
                byte[] a = new byte[4], b = new byte[4];
                saved.mProgramSet[p].time[j].Build(0, a);
                loaded.mProgramSet[p].time[j].Build(0, b);
                // Build turns each step into its 4 bytes, so the steps are compared as they would
                // be sent.
                assertArrayEquals(a, b);
            }
        assertFalse(new cImCfgFile().LoadSetting("/missing.cfg", loaded));
    }

    @Test
    public void versionCheckWipesPreferencesUntilVersion40IsRecorded() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // launch resets the UserSession singleton and runs MainActivity, which records version 40.
        TestHost.launch();
        UserSession session = UserSession.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(40, prefs.getInt("last_version", -1));
        session.setProgram(0, "[]");
        session.versionCheck();
        assertNotNull(session.getProgram(0));

        prefs.edit().putInt("last_version", 39).apply();
        // A recorded version below 40 clears the stored programs and records 40 again.
        session.versionCheck();
        assertNull(session.getProgram(0));
        assertEquals(40, prefs.getInt("last_version", -1));
    }
}
