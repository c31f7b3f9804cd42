/*
 * Captures the current date and time from a Calendar and writes it as eight bytes. The order is
 * sec, min, hour, weekday, day, month, then the year as two bytes, low byte first. set converts
 * Calendar's zero-based month to 1 to 12 and its one-based DAY_OF_WEEK to 0 to 6.
 */
package com.lorratix.comboray.Im;

import java.util.Calendar;

public class cImDateTime {
    static final int SIZE = 8;
    private int year;
    private byte month;
    private byte day;
    private byte week; // 0(Sun) ~ 6(Sat)
    public byte hour; // 0 ~ 23
    public byte min;  // 0 ~ 59
    public byte sec;  // 0~ 59

    public void set(Calendar c){
        year = c.get(Calendar.YEAR);
        month = (byte)(c.get(Calendar.MONTH) + 1);
        day = (byte)c.get(Calendar.DAY_OF_MONTH);
        week = (byte)(c.get(Calendar.DAY_OF_WEEK) - 1);
        hour = (byte)c.get(Calendar.HOUR_OF_DAY);
        min = (byte)c.get(Calendar.MINUTE);
        sec = (byte)c.get(Calendar.SECOND);
    }

    int Build(int idx, byte[] buf){
        buf[idx+0] = sec;
        buf[idx+1] = min;
        buf[idx+2] = hour;
        buf[idx+3] = week;
        buf[idx+4] = day;
        buf[idx+5] = month;
        // A year that does not fit in 16 bits loses its upper bits here.
        buf[idx+6] = (byte)(year & 0xff);
        buf[idx+7] = (byte)((year >> 8) & 0xff);
        return SIZE;
    }

}
