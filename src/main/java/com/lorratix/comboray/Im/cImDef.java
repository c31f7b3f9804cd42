/*
 * Protocol constants for the device: packet addresses, command codes and program dimensions. Each
 * command code is a group base plus an offset. For example IMLCMD_RF2_SETTING_APP2DEV is 0x0600 +
 * 0x005 = 0x0605, and cImPkg writes this into the header as 0x05, 0x06.
 */
package com.lorratix.comboray.Im;

public class cImDef {
    static final int IMLIGHT_PKG_ADDR_BT = 0x01;
    static final int IMLIGHT_PKG_ADDR_REMOTE = 0x02;

    private static final int IMLCMD_REMOTE = 0x0300;
    private static final int IMLCMD_RF = 0x0400;
    private static final int IMLCMD_RF2 = 0x0600;

    public static final int IMLCMD_REMOTE_GET_CONNECT_INFO_BT = IMLCMD_REMOTE+0x012;

    public static final int IMLCMD_RF_INSTANT_SHOW = (IMLCMD_RF+0x007);

    public static final int IMLCMD_RF2_PLAY = (IMLCMD_RF2+0x000);
    public static final int IMLCMD_RF2_AUTO_START = (IMLCMD_RF2+0x001);
    public static final int IMLCMD_RF2_INSTANT_SHOW = (IMLCMD_RF2+0x002);
    public static final int IMLCMD_RF2_DT_APP2DEV = (IMLCMD_RF2+0x003);
    public static final int IMLCMD_RF2_SETTING_APP2DEV = (IMLCMD_RF2+0x005);
    public static final int IMLCMD_RF2_AUTO_STOP = (IMLCMD_RF2+0x007);
    public static final int IMLCMD_RF2_GET_DEV_INFO = (IMLCMD_RF2+0x008);
    public static final int IMLCMD_RF2_CHANGE_SSID = (IMLCMD_RF2+0x009);

    /**
     * These counts set the loop bounds in cImCfgFile and cImPkg. PROGRAM_SIZE must stay equal to
     * cImProgramSet's NUM_SET of 6, since those loops index time[j] up to PROGRAM_SIZE.
     */
    public static final int NUM_OF_PROGRAMS = 3;
    public static final int PROGRAM_SIZE = 6;
    public static final int IM_GX_PROG_TIME_MAX	= PROGRAM_SIZE;

    /**
     * There are three programs, each with six rows of five strings. Each row holds a clock time
     * text, three numeric strings, and a mode word of RAMP or STEP.
     */
    public static final String PRESET_PROGRAMS[][][] = {
            { {"12:00:00", "10", "20", "10", "RAMP"},
                {"13:00:00", "15", "30", "15", "RAMP"},
                {"15:00:00", "30", "60", "30", "RAMP"},
                {"18:00:00", "10", "60", "20", "RAMP"},
                {"22:00:00", "0", "20", "10", "RAMP"},
                {"22:30:00", "0", "0", "0", "STEP"} },

            { {"11:00:00", "10", "20", "15", "RAMP"},
                {"12:00:00", "30", "60", "40", "RAMP"},
                {"13:00:00", "50", "100", "70", "RAMP"},
                {"16:00:00", "30", "100", "50", "RAMP"},
                {"20:00:00", "10", "140", "40", "RAMP"},
                {"23:00:00", "0", "0", "0", "STEP"} },

            { {"11:00:00", "10", "30", "20", "RAMP"},
                {"12:00:00", "50", "100",   "65", "RAMP"},
                {"13:00:00", "60", "100",   "80", "RAMP"},
                {"18:00:00", "80", "100", "100", "RAMP"},
                {"20:00:00", "10", "140",   "50", "RAMP"},
                {"23:00:00", "0",  "0",     "0",   "STEP"} }
    };

}
