/*
 * Saves and loads the app's color sets and programs as a sectioned text file under external
 * storage. SaveSetting writes a [COLOR-SET] section: the current index, then six rows of four
 * values. It then writes a [PROGRAM-SET] section: the current index, then NUM_OF_PROGRAMS blocks
 * of PROGRAM_SIZE five-value rows. LoadSetting feeds file lines to a StrParser through
 * onStrParserInput. It reads values back in exactly the order SaveSetting wrote them, so both
 * methods must change together.
 */
package com.lorratix.comboray.Config;

import android.os.Environment;

import com.lorratix.comboray.ComborayApp;
import com.lorratix.comboray.Im.cImDef;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;

public class cImCfgFile {
	private BufferedWriter bufWriter;
	private BufferedReader bufReader;
	private FileInputStream inStream;

	/**
	 * Returns the line length, or -1 at end of file or on a read error. StrParser treats -1 as end
	 * of input.
	 */
	private StrParserInputListener onStrParserInput = new StrParserInputListener(){
		@Override
		public int OnFetchLine(char[] buf) {
			String s;
			try {
				s = bufReader.readLine();
				if (s == null) return -1;
				int len = s.length();
				for (int i = 0 ; i < len ; i++) buf[i] = s.charAt(i);
				return len;
			} catch(Exception e){
				e.printStackTrace();
			}
			return -1;
		}
	};

	private boolean OpenWrFile(String FileName) {
		try {
			// FileName is appended directly to the storage directory path, so it needs its own
			// leading separator. Passing false overwrites any existing file.
			bufWriter = new BufferedWriter(new FileWriter(Environment.getExternalStorageDirectory() + FileName, false));
			if (bufWriter != null)
				return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private void CloseWrFile() {
		try {
			if (bufWriter != null) {
				bufWriter.close();
				bufWriter = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean OpenRdFile(String FileName) {
		try {
			inStream = new FileInputStream(Environment.getExternalStorageDirectory() + FileName);
			if (inStream != null) {
				InputStreamReader inputStreamReader = new InputStreamReader(inStream);
				bufReader = new BufferedReader(inputStreamReader);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private void CloseRdFile() {
		try {
			if (inStream != null) {
				inStream.close();
				inStream = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void SaveSetting(String FileName, ComborayApp app) {
		if (!OpenWrFile(FileName)) return;
		try {
			bufWriter.write("[COLOR-SET]\r\n");
			// The text after ';' is a label that StrParser.getInt skips on reload.
			bufWriter.write(String.format("    %3d,                  ; Current-Color-Set\r\n", app.mCurColorSet));
			// Masking with 0xff prints bytes as 0 to 255, so a stored -56 is written as 200 and
			// the (byte) cast in LoadSetting turns it back into -56.
			for (int i = 0 ; i < 6 ; i++)
				bufWriter.write(String.format("    %3d,%3d,%3d,%3d,\r\n", app.mColorSet[i].cha & 0xff, app.mColorSet[i].chb & 0xff, app.mColorSet[i].chc & 0xff, app.mColorSet[i].reserved & 0xff));

			bufWriter.write("[PROGRAM-SET]\r\n");
			bufWriter.write(String.format("    %3d,                  ; Current-Program-Set\r\n", app.mCurProgramSet));
			for (int i = 0 ; i < cImDef.NUM_OF_PROGRAMS ; i++) {
				for (int j = 0 ; j < cImDef.PROGRAM_SIZE ; j++) {
					// pset_mode is split into high and low nibbles. For example 0x21 is written as
					// 2 and 1, and LoadSetting rebuilds it as (2 << 4) + 1.
					bufWriter.write(String.format("    %3d,%3d,%3d,%3d,%3d,\r\n",
							app.mProgramSet[i].time[j].hour & 0xff,
							app.mProgramSet[i].time[j].min & 0xff,
							app.mProgramSet[i].time[j].sec & 0xff,
							(app.mProgramSet[i].time[j].pset_mode >> 4) & 0xf,
							(app.mProgramSet[i].time[j].pset_mode >> 0) & 0xf ));
				}
				// The blank line between programs is skipped by StrParser.fetch_line on load.
				bufWriter.write(String.format("\r\n"));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			bufWriter.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
		CloseWrFile();
	}

	/**
	 * Returns false only when the file cannot be opened. Missing sections leave app fields
	 * unchanged. If a section is cut short, getInt returns 0 at end of input, so the remaining
	 * fields become 0.
	 */
	public boolean LoadSetting(String FileName, ComborayApp app) {
		int i, j;
		if (!OpenRdFile(FileName)) return false;

		StrParser strParser = new StrParser();
		strParser.setInputListener(onStrParserInput);
		String token;
		byte h, l;
		for (;;) {
			token = strParser.getTokenSE();
			// getTokenSE returns "" both at end of input and for an empty bracket, so mEof is what
			// ends the loop.
			if (strParser.mEof) break;

			if (token.equals("COLOR-SET")) {
				app.mCurColorSet = (byte)strParser.getInt();
				for (i = 0 ; i < 6 ; i++) {
					app.mColorSet[i].cha = (byte)strParser.getInt();
					app.mColorSet[i].chb = (byte)strParser.getInt();
					app.mColorSet[i].chc = (byte)strParser.getInt();
					app.mColorSet[i].reserved = (byte)strParser.getInt();
				}
			}
			if (token.equals("PROGRAM-SET")) {
				app.mCurProgramSet = (byte)strParser.getInt();
				for (i = 0 ; i < cImDef.NUM_OF_PROGRAMS ; i++) {
					for (j = 0 ; j < cImDef.PROGRAM_SIZE ; j++) {
						app.mProgramSet[i].time[j].hour = (byte)strParser.getInt();
						app.mProgramSet[i].time[j].min = (byte)strParser.getInt();
						app.mProgramSet[i].time[j].sec = (byte)strParser.getInt();
						h = (byte)strParser.getInt();
						l = (byte)strParser.getInt();
						app.mProgramSet[i].time[j].pset_mode = (byte)((h << 4) + l);
					}
				}
			}
		}
		CloseRdFile();
		return true;
	}
}
