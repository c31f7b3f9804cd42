/*
 * Holds three channel bytes and a reserved byte. Build writes the three channels at idx and puts 0
 * in the fourth byte in place of reserved.
 */
package com.lorratix.comboray.Im;

public class cImColorSet {
    static final int SIZE = 4;
    public byte cha;
    public byte chb;
    public byte chc;
    public byte reserved;
    int Build(int idx, byte[] buf){
        buf[idx + 0] = cha;
        buf[idx + 1] = chb;
        buf[idx + 2] = chc;
        buf[idx + 3] = 0;
        return SIZE;
    }

}
