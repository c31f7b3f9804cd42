/*
 * Four bytes for hour, minute, second and pset_mode, which Build writes in that order.
 */
package com.lorratix.comboray.Im;

public class cImTimeSet {
    public static final int SIZE = 4;
    public byte hour;
    public byte min;
    public byte sec;
    public byte pset_mode;
    
    public int Build(int idx, byte[] buf){
        buf[idx + 0] = hour;
        buf[idx + 1] = min;
        buf[idx + 2] = sec;
        buf[idx + 3] = pset_mode;
        return SIZE;
    }
}
