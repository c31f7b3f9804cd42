/*
 * Holds six cImTimeSet entries. Build writes them back to back from idx and returns SIZE, which is
 * 24 bytes (6 × 4).
 */
package com.lorratix.comboray.Im;

public class cImProgramSet {
    private static final int NUM_SET = 6;
    public cImTimeSet time[];
    public static final int SIZE = NUM_SET * cImTimeSet.SIZE;
    public cImProgramSet(){
        int i;
        time = new cImTimeSet[NUM_SET];
        for(i = 0; i < NUM_SET; i++) time[i] = new cImTimeSet();
    }
    public int Build(int idx, byte[] buf){
        int len = 0;
        int i;
        for(i = 0; i < NUM_SET; i++){
            len = time[i].Build(idx, buf);
            idx += len;
        }
        return SIZE;
    }
}
