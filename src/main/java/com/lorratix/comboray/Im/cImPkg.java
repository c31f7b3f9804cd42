/*
 * Builds device command packets and splits them into transmit chunks; it can also parse a received
 * packet. Each Build method writes a 10-byte header into datS via addHead, then places the payload
 * at DATA_OFFSET. utCalCheckSum8 then sets size_total and the header checksum, and generatePkgs
 * computes the chunk count. The caller then calls getTxPg repeatedly, sending dat and pkg_size
 * each time until it returns -1. size_total is set only by the checksum step, so that step must
 * run before generatePkgs.
 */
package com.lorratix.comboray.Im;

import com.lorratix.comboray.ComborayApp;

import java.util.Calendar;

public class cImPkg {
    public int cmd;
    private int len;
    private byte cs;
    private byte reserved;

    private static final int PKG_SIZE_MAX = 128;
    private int size_total; // header + data
    private int pkg_slot; // number of packet slots
    private int pkg_slot_cur;
    public int pkg_size;
    public byte[] dat = new byte[1024 + 32];
    private byte[] datS = new byte[1024 + 32];
    public static final int DATA_OFFSET = 10;
    private byte headerAA;
    // 0x55, 0xAA, SRC, DST, (HEADER - 4)
    private byte src;
    private byte dst;
    private byte header55;

    public cImPkg(){
    }

    /**
     * cmd and len are little-endian, so bytes 0x05, 0x06 at offsets 4 and 5 give cmd 0x0605. At
     * most len bytes are copied, limited by datS and by the input length.
     */
    public cImPkg(byte[] dat_in){
        int i;

        header55 = dat_in[0];
        headerAA = dat_in[1];
        src = dat_in[2];
        dst = dat_in[3];
        cmd = ((dat_in[5] & 0xFF) << 8) + (dat_in[4] & 0xFF);
        len = ((dat_in[7] & 0xFF) << 8) + (dat_in[6] & 0xFF);
        cs = dat_in[8];
        reserved = dat_in[9];
        int count = Math.min(len, Math.min(datS.length, dat_in.length - DATA_OFFSET));
        for (i = 0 ; i < count ; i++) {
            datS[i] = dat_in[i + DATA_OFFSET];
        }
    }

    private void addHead(int cm, int ln) {
        header55 = (byte)0x55;
        headerAA = (byte)0xaa;
        src = (byte)cImDef.IMLIGHT_PKG_ADDR_BT;
        dst = (byte)cImDef.IMLIGHT_PKG_ADDR_REMOTE;
        cmd = cm;
        len = ln;

        this.datS[0] = header55;
        this.datS[1] = headerAA;
        this.datS[2] = src;
        this.datS[3] = dst;
        this.datS[4] = (byte)(cmd >> 0 & 0xff);      //CMD
        this.datS[5] = (byte)(cmd >> 8 & 0xff);
        this.datS[6] = (byte)(len >> 0 & 0xff);      //LEN
        this.datS[7] = (byte)(len >> 8 & 0xff);
        this.datS[8] = 0;                             //CS-0
        this.datS[9] = 0;                             //Reserved
    }

    private void addCS(byte cs) {
        this.cs = cs;
        this.datS[8] = cs;
    }

    /**
     * Adds the payload bytes as signed values and keeps the low 8 bits of the total; the header
     * bytes are not included. It also records size_total as header plus payload.
     */
    private byte utCalCheckSum8(int len){
        size_total = len + DATA_OFFSET;
        int chv = 0;
        for(int i = 0; i < len; i++){
            chv += datS[i+ DATA_OFFSET];
        }
        return (byte)(chv & 0xff);
    }

    private void buildCS(int len){
        byte cs = this.utCalCheckSum8(len);
        addCS(cs);
    }

    /**
     * Rounds up. For example size_total 150 gives (150 + 127) / 128 = 2 slots.
     */
    public int generatePkgs() {
        pkg_slot = (size_total + PKG_SIZE_MAX - 1) / PKG_SIZE_MAX;
        pkg_slot_cur = 0;
        return pkg_slot;
    }

    /**
     * Each chunk is 0x55, the slot index as 16 bits low byte first, a length byte, then the data.
     * The last slot carries the remainder: for 150 bytes the chunks hold 128 then 22 bytes, and
     * the method returns 132 then 26.
     */
    public int getTxPg(){
        int i;
        if(pkg_slot_cur >= pkg_slot) return -1;

        int len;
        if(pkg_slot_cur == (pkg_slot - 1)){
            len = size_total - pkg_slot_cur * PKG_SIZE_MAX;
        }else{
            len = PKG_SIZE_MAX;
        }
        dat[0] = (byte)0x55;
        dat[1] = (byte)(pkg_slot_cur >> 0 & 0xff);
        dat[2] = (byte)(pkg_slot_cur >> 8 & 0xff);
        dat[3] = (byte)(len & 0xff);
        for(i = 0; i < len; i++){
            dat[i+4] = datS[pkg_slot_cur * PKG_SIZE_MAX + i];
        }
        pkg_slot_cur++;
        len += 4;
        pkg_size = len;
        return len;
    }

    /**
     * len must fit both input and datS past DATA_OFFSET, or System.arraycopy throws
     * IndexOutOfBoundsException.
     */
    public int buildPkg(int cm, byte[] input, int len){
        addHead(cm, len);
        System.arraycopy(input, 0, this.datS, DATA_OFFSET, len);
        buildCS(len);
        return generatePkgs();
    }

    public int Build_IMLCMD_RF2_INSTANT_SHOW(cImColorSet color){
        addHead(cImDef.IMLCMD_RF2_INSTANT_SHOW, cImColorSet.SIZE);
        int lenx = color.Build(DATA_OFFSET, datS);
        buildCS(lenx);
        return generatePkgs();
    }

    public int Build_IMLCMD_RF2_DT_APP2DEV(cImDateTime dt){
        addHead(cImDef.IMLCMD_RF2_DT_APP2DEV, cImDateTime.SIZE);
        int lenx = dt.Build(DATA_OFFSET, datS);
        buildCS(lenx);
        return generatePkgs();
    }

    public int Build_IMLCMD_PLAY(byte[] wav){
        // Always sends the first 10 bytes of wav, so wav needs at least that many.
        return buildPkg(cImDef.IMLCMD_RF2_PLAY, wav, 10);
    }
    public int Build_IMLCMD_RF2_AUTO_START(){
        byte wav[] = new byte[4];
        wav[0] = 0; // Reserved
        // The payload is a single zero byte, as in the next two builders.
        return buildPkg(cImDef.IMLCMD_RF2_AUTO_START, wav, 1);
    }
    public int Build_IMLCMD_RF2_AUTO_STOP(){
        byte wav[] = new byte[4];
        wav[0] = 0; // Reserved
        return buildPkg(cImDef.IMLCMD_RF2_AUTO_STOP, wav, 1);
    }
    public int Build_IMLCMD_RF2_GET_DEV_INFO(){
        byte wav[] = new byte[4];
        wav[0] = 0; // Reserved
        return buildPkg(cImDef.IMLCMD_RF2_GET_DEV_INFO, wav, 1);
    }
    public int Build_IMLCMD_RF2_CHANGE_SSID(byte wav[]){
        return buildPkg(cImDef.IMLCMD_RF2_CHANGE_SSID, wav, wav.length);
    }

    /**
     * The payload is 8 date-time bytes, 1 current color set index, 6 × 4 color bytes, 1 current
     * program index, 3 × 6 × 4 program bytes and 2 trailing zeros. That makes 108 bytes, or 118
     * with the header, which fits one 128-byte slot.
     */
    public int Build_IMLCMD_RF2_SETTING_APP2DEV(ComborayApp app){
        byte[] data = new byte[256];
        cImDateTime dt = new cImDateTime();
        Calendar c = Calendar.getInstance();

        int lenx;
        int i, j;
        lenx = 0;
        c.setTimeInMillis(System.currentTimeMillis());
        dt.set(c);

        // Use local device's current time
        if (!app.use_debug_time) {
            dt.hour = (byte)c.get(Calendar.HOUR_OF_DAY);
            dt.min =  (byte)c.get(Calendar.MINUTE);
            dt.sec =  (byte)c.get(Calendar.SECOND);
        } else {
            // Use the debug time
            dt.hour = app.debug_time.hour;
            dt.min  = app.debug_time.min;
            dt.sec  = app.debug_time.sec;
        }
        lenx += dt.Build(lenx, data);
        data[lenx++] = (byte)app.mCurColorSet;
        for(i = 0; i < 6; i++){
            lenx += app.mColorSet[i].Build(lenx, data);
        }
        data[lenx++] = (byte) app.mCurProgramSet;
        for(i = 0; i < cImDef.NUM_OF_PROGRAMS; i++){
            for(j = 0; j < cImDef.PROGRAM_SIZE; j++){
                lenx += app.mProgramSet[i].time[j].Build(lenx, data);
            }
        }

        data[lenx++] = 0;
        data[lenx++] = 0;
        return buildPkg(cImDef.IMLCMD_RF2_SETTING_APP2DEV, data, lenx);
    }
}
