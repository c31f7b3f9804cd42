/*
 * Connects as a GATT client to one BLE device, finds up to six vendor characteristics by UUID, and
 * reports connection, discovery and received data to activities as broadcast intents. Outgoing
 * packages go through a write-completion state machine: UartSend queues the first framed chunk on
 * the Dat0 characteristic, each onCharacteristicWrite queues the next, and after the last chunk a
 * 0x02 byte goes to the Act characteristic. Incoming data starts with a notification whose first
 * byte is 'A', which triggers a Dat0 read that ProcessReceivedDatas parses and broadcasts. Callers
 * must run initialize, then connect, and wait for service discovery before sending.
 */
package com.lorratix.comboray.BLE;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.lorratix.comboray.Im.cImPkg;

import java.util.List;
import java.util.UUID;

/**
 * 서비스에서 GATT 이벤트를 수집하여 액티비티가 UI 디스플레이 할 브로드캐스트 인텐트를 게시한다.
 * 장치와 자동으로 연결을 시도한다.
 * */
public class BluetoothLeService extends Service {
    private final static String TAG = BluetoothLeService.class.getSimpleName();
    /**
     * Package name used to prefix every action and extra string below, so receivers must register
     * for these exact derived strings.
     */
    private static final String INTENT_PREFIX = BluetoothLeService.class.getPackage().getName();


    //ble comm status
    public final static int STATE_DISCONNECTED = 0;
    /**
     * connect() sets CONNECTING, but CONNECTED is set only when service discovery reports back,
     * not when the link comes up; DISCONNECTED comes from the disconnect callback or close().
     */
    public final static int STATE_CONNECTING = 1;
    public final static int STATE_CONNECTED = 2;

    //ble broadcast action
    public final static String ACTION_GATT_CONNECTED = INTENT_PREFIX+".ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = INTENT_PREFIX+".ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = INTENT_PREFIX+".ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = INTENT_PREFIX+".ACTION_DATA_AVAILABLE";
    /**
     * EXTRA_DATA holds a BluetoothDevice for the connection and discovery actions, but an int byte
     * count for ACTION_DATA_AVAILABLE; EXTRA_TEXT holds the payload bytes.
     */
    public final static String EXTRA_DATA = INTENT_PREFIX+".EXTRA_DATA";
    public final static String EXTRA_TEXT = INTENT_PREFIX+".EXTRA_TEXT";

    //ble device uuid
    private static final String ImUartCfgUUID  = "0000fc01-0000-1000-8000-00805f9b34fb";
    /**
     * Matched with a String switch against UUID.toString(), which produces lowercase hex, so these
     * constants must stay lowercase to match.
     */
    private static final String ImUartActUUID  = "0000fc02-0000-1000-8000-00805f9b34fb";
    private static final String ImUartDat0UUID = "0000fc03-0000-1000-8000-00805f9b34fb";
    private static final String ImUartDat1UUID = "0000fc04-0000-1000-8000-00805f9b34fb";
    private static final String ImUartDat2UUID = "0000fc05-0000-1000-8000-00805f9b34fb";
    private static final String ImUartDat3UUID = "0000fc06-0000-1000-8000-00805f9b34fb";
    /**
     * Client Characteristic Configuration descriptor, written with ENABLE_NOTIFICATION_VALUE to
     * make the device send notifications.
     */
    public static final String GATT_CLIENT_CHAR_CONFIG_UUID = "00002902-0000-1000-8000-00805f9b34fb";

    //ble device characteristic
    public BluetoothGattCharacteristic ImUartCfg_GattChar;
    /**
     * Null until onServicesDiscovered finds the matching UUID; each Valid flag is set to true at
     * the same moment.
     */
    public BluetoothGattCharacteristic ImUartAct_GattChar;
    public BluetoothGattCharacteristic ImUartDat0_GattChar;
    public BluetoothGattCharacteristic ImUartDat1_GattChar;
    public BluetoothGattCharacteristic ImUartDat2_GattChar;
    public BluetoothGattCharacteristic ImUartDat3_GattChar;
    public boolean ImUartCfg_GattCharValid;
    public boolean ImUartAct_GattCharValid;
    public boolean ImUartDat0_GattCharValid;
    public boolean ImUartDat1_GattCharValid;
    public boolean ImUartDat2_GattCharValid;
    public boolean ImUartDat3_GattCharValid;

    //Tx Write Status
    private final int TIME_DELAY_FOR_WRITE_TXACT = 150;
    /**
     * Write state machine: TxIdle means nothing in flight, TxDatas means Dat0 chunks are being
     * sent, TxAct means the 0x02 command to Act was written; onCharacteristicWrite picks its next
     * step from this value.
     */
    private final int BT_WRITE_TxIdle = 0;
    private final int BT_WRITE_TxDatas = 1;
    private final int BT_WRITE_TxAct = 2;

    /**
     * Written from both caller threads and GATT callbacks; read back through getConnectionState().
     */
    private int connectionState = STATE_DISCONNECTED;
    private String stringRx;
    private String stringTx;
    /**
     * Kept as a field because each later chunk is produced inside onCharacteristicWrite, not in
     * the original UartSend call.
     */
    cImPkg mPkg;
    /**
     * mTxOffset and mTxM both advance by each chunk's length; mTxOffset is also the offset written
     * into the frame header.
     */
    int mTxPkgSize=0;
    int mTxOffset=0;
    int mTxM=0;
    boolean mTxFlag=false;
    int mWriteState=BT_WRITE_TxIdle;
    /**
     * Set once the final chunk is queued, telling the next successful write callback to send the
     * Act command instead of another chunk.
     */
    boolean mTxLast=false;


    private List<BluetoothGattService> gattServices;

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;
    private BluetoothDevice selectedDevice;



    /**
     * A first character of 'A' starts an asynchronous Dat0 read whose result arrives in
     * onCharacteristicRead; an empty value is ignored and 'N' has no action.
     */
    private void ProcessNotify(char[] Data){
        int len=Data.length;

        if(len == 0){
            return;
        }

        if(Data[0] == 'A'){
            readCharacteristic(ImUartDat0_GattChar);
        }else if(Data[0] == 'N'){

        }

    }
    /**
     * Frame layout is one length byte followed by the payload; the length is clamped to the bytes
     * actually present, e.g. a 5-byte value whose first byte is 10 yields length 4 and copies
     * indices 1 to 4. An empty value broadcasts length 0 with an empty array.
     */
    private void ProcessReceivedDatas(char[] Data){
        int i;

        int rx_item_length = (Data.length > 0) ? CharToInt(Data,0,1) : 0;
        if (rx_item_length > Data.length - 1) {
            rx_item_length = Math.max(Data.length - 1, 0);
        }
        byte[] rx_item_bytes = new byte[rx_item_length];

        // Returns the sender to TxIdle, so a write callback arriving after this read no longer
        // advances any chunk or Act step.
        mWriteState=BT_WRITE_TxIdle;

        for(i = 0 ; i< rx_item_length; i++){
            rx_item_bytes[i] = (byte)Data[(i+1)];
        }

        final Intent intent = new Intent(ACTION_DATA_AVAILABLE);
        intent.putExtra(EXTRA_DATA, rx_item_length);
        intent.putExtra(EXTRA_TEXT, rx_item_bytes);
        sendBroadcast(intent);
    }

    /**
     * Casting a byte to char sign-extends it, so 0xFF becomes 0xFFFF; CharToInt masks with 0xFF
     * and the later (byte) cast truncates, which restores the original 0 to 255 value.
     */
    public char[] ByteToChar(byte[] Data){
        int length=Data.length;
        char[] Data_char=new char[length];
        int i;
        for (i=0; i<length; i++){
            Data_char[i]=(char)Data[i];
        }
        return Data_char;
    }
    /**
     * Len must not exceed Data.length, or the copy throws ArrayIndexOutOfBoundsException.
     */
    public char[] ByteToChar(byte[] Data, int Len){
        char[] Data_char=new char[Len];
        int i;
        for (i=0; i<Len; i++){
            Data_char[i]=(char)Data[i];
        }
        return Data_char;
    }
    /**
     * Walks from the highest byte down, shifting left 8 each step; e.g. {0x34, 0x12} with offset 0
     * and size 2 gives 0x12 then 0x1234. Up to 4 bytes fit an int, and with size 1 the result is 0
     * to 255.
     */
    public int CharToInt(char[] Data, int offset, int size){ // Little-endian CharToInt
        int ret=0;
        int p;
        for (p=size-1;p>=0;p--){
            ret=(ret << 8)|(Data[p+offset]&0x00FF);
        }
        return ret;
    }
    /**
     * With size 1, as dumpRx uses it, the result is the byte as an unsigned 0 to 255 value for
     * %02X formatting.
     */
    public int ByteToInt(byte[] Data, int offset, int size){ // Little-endian ByteToInt
        int ret=0;
        int p;
        for (p=size-1;p>=0;p--){
            ret=(ret << 8) |(Data[p+offset]&0x00FF);
        }
        return ret;
    }
    /**
     * Blocks the calling thread, which is the GATT callback thread when called from
     * onCharacteristicWrite; an interruption ends the sleep early and is only printed.
     */
    public void delay(int ms)
    {
        try {
            Thread.sleep(ms);
        }catch(InterruptedException e){
            e.printStackTrace();
        }
    }
    /**
     * Logs at most 256 bytes as space-separated hex with a line break after every 10th byte; size
     * must not exceed Pkt.length.
     */
    public void dumpRx(int size, byte[] Pkt){
        int i;
        String msg="";
        String fmt;
        if (size>256) size=256;
        for (i=0; i<size;i++){
            fmt = String.format("%02X", ByteToInt(Pkt,i,1));
            msg =msg+fmt+" ";
            if (i%10==9) msg =msg+"\n";
        }
        Log.d(TAG, "ProcessReceivedDatas : "+msg);
    }

    /**
     * Resets the offset and counters and sends the first chunk at once; later chunks are sent from
     * onCharacteristicWrite. ImUartDat0_GattChar must have been discovered, and with pkg_size 0
     * nothing is written, so the state stays TxDatas with no callback to move it.
     */
    public void UartSend(cImPkg Pkg){


        Log.d(TAG, "UartSend-start");

        mPkg=Pkg;
        mTxPkgSize=mPkg.pkg_size;
        mTxOffset=0;
        mTxM=0;
        mWriteState=BT_WRITE_TxDatas;
        mTxLast=false;
        mTxFlag=UartSendContinue();

    }

    // Sends the next chunk (up to 16 bytes) of the package; returns true when it was the last one.
    private boolean UartSendContinue(){
        // A 4-byte header ('U', offset low, offset high, length) plus up to 16 payload bytes; all
        // 20 bytes are written every time, and unused tail bytes stay zero. E.g. pkg_size 40 gives
        // chunks at offsets 0, 16 and 32 with lengths 16, 16 and 8, the last header being 'U',
        // 0x20, 0x00, 0x08.
        byte[] temp = new byte[20];
        int Len;

        int end_flag = 0;
        // Once the whole package has been queued, nothing is written and false is returned.
        if (mTxM<mTxPkgSize){
            temp[0]=(byte)('U');
            // The offset is sent little-endian in two bytes, so offsets above 65535 lose their
            // high bits.
            temp[1]=(byte)((mTxOffset>>0)&0xFF);
            temp[2]=(byte)((mTxOffset>>8)&0xFF);

            for (Len=0;Len<16;Len++){
                if ((mTxOffset+Len)>=mTxPkgSize){
                    break;
                }else{
                    temp[4+Len] = mPkg.dat[mTxOffset+Len];
                }
            }
            temp[3]=(byte)(Len);
            mTxM+=Len;
            mTxOffset+=Len;
            // mTxLast is set when this chunk reaches the end of the package, also when it ends
            // exactly on a 16-byte boundary.
            if (mTxOffset>=mTxPkgSize){
                end_flag=1;
                mTxLast=true;
            }

            // Completion of this write lands in onCharacteristicWrite, which calls this method
            // again for the next chunk.
            ImUartDat0_GattChar.setValue(temp);
            writeCharacteristic(ImUartDat0_GattChar);
        }
        return (end_flag!=0 );
    }
    //GATT client event callback
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // On connect, discovery is started through the bluetoothGatt field, and
            // connectionState stays CONNECTING until onServicesDiscovered. On disconnect, the
            // client is not closed, and the autoConnect flag passed in connect() leaves the stack
            // free to reconnect.
            super.onConnectionStateChange(gatt, status, newState);


            if (newState == BluetoothProfile.STATE_CONNECTED) {

                final Intent intent = new Intent(ACTION_GATT_CONNECTED);
                intent.putExtra(EXTRA_DATA, gatt.getDevice());
                sendBroadcast(intent);


                Log.i(TAG, "Connected to GATT server.");
                Log.i(TAG, "Attempting to start service discovery:" + bluetoothGatt.discoverServices());


            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                connectionState = STATE_DISCONNECTED;

                final Intent intent = new Intent(ACTION_GATT_DISCONNECTED);
                intent.putExtra(EXTRA_DATA, gatt.getDevice());
                sendBroadcast(intent);


                Log.i(TAG, "Disconnected from GATT server.");


            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            // Set and broadcast before status is checked, so a failed discovery still reports
            // CONNECTED and sends ACTION_GATT_SERVICES_DISCOVERED, only without any
            // characteristics filled in.
            connectionState = STATE_CONNECTED;

            final Intent intent = new Intent(ACTION_GATT_SERVICES_DISCOVERED);
            intent.putExtra(EXTRA_DATA, gatt.getDevice());
            sendBroadcast(intent);


            Log.w(TAG, "onServicesDiscovered received: " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {


                int i, j;
                String uuid;

                gattServices = getSupportedGattServices();

                // Loops through available GATT Services.
                for (i = 0; i < gattServices.size(); i++) {

                    final List<BluetoothGattCharacteristic> gattCharacteristics = gattServices.get(i).getCharacteristics();


                    for (j = 0; j < gattCharacteristics.size(); j++) {


                        final BluetoothGattCharacteristic gattCharacteristic = gattCharacteristics.get(j);

                        uuid = gattCharacteristic.getUuid().toString();

                        int uuidchar;
                        // Maps each UUID string to an index first, then a second switch stores the
                        // characteristic for that index; unknown UUIDs map to -1 and are skipped.
                        switch (uuid) {

                            case ImUartCfgUUID:
                                uuidchar = 0;
                                break;
                            case ImUartActUUID:
                                uuidchar = 1;
                                break;
                            case ImUartDat0UUID:
                                uuidchar = 2;
                                break;
                            case ImUartDat1UUID:
                                uuidchar = 3;
                                break;
                            case ImUartDat2UUID:
                                uuidchar = 4;
                                break;
                            case ImUartDat3UUID:
                                uuidchar = 5;
                                break;

                            default:
                                uuidchar = -1;
                                break;
                        }

                        switch (uuidchar) {
                            case -1:
                                break;

                            case 0:                 /* UUID_IMUART_CFG */

                                ImUartCfg_GattChar = gattCharacteristic;
                                ImUartCfg_GattCharValid = true;
                                break;

                            case 1:                 /* UUID_IMUART_ACT */

                                ImUartAct_GattChar = gattCharacteristic;
                                ImUartAct_GattCharValid = true;

                                // Act is the only characteristic whose notifications are enabled
                                // here, and this writes its configuration descriptor during
                                // discovery.
                                setCharacteristicNotification(ImUartAct_GattChar, GATT_CLIENT_CHAR_CONFIG_UUID, true);
                                break;

                            case 2:                 /* UUID_IMUART_DAT0 */

                                ImUartDat0_GattChar = gattCharacteristic;
                                ImUartDat0_GattCharValid = true;
                                break;

                            case 3:                 /* UUID_IMUART_DAT1 */

                                ImUartDat1_GattChar = gattCharacteristic;
                                ImUartDat1_GattCharValid = true;
                                break;

                            case 4:                 /* UUID_IMUART_DAT2 */

                                ImUartDat2_GattChar = gattCharacteristic;
                                ImUartDat2_GattCharValid = true;
                                break;

                            case 5:                 /* UUID_IMUART_DAT3 */

                                ImUartDat3_GattChar = gattCharacteristic;
                                ImUartDat3_GattCharValid = true;
                                break;
                            default:
                                break;
                        }

                    }
                }

            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Every notification value goes to ProcessNotify without checking which characteristic
            // sent it.
            ProcessNotify(ByteToChar(characteristic.getValue()));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            Log.i(TAG, "onCharacteristicRead");
            // A failed read is only logged on entry and produces no broadcast.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                ProcessReceivedDatas(ByteToChar(characteristic.getValue()));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Driven by mWriteState rather than by which characteristic finished, so Dat0 and Act
            // completions share this path. A failed write leaves the state unchanged and stops the
            // transfer.
            super.onCharacteristicWrite(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {

                byte[] temp = new byte[1];
                temp[0]=0;


                // Keep sending chunks until mTxLast, then send 0x02 to Act and wait for that write
                // to complete in state TxAct.
                if (mWriteState == BT_WRITE_TxDatas) {
                    if (mTxLast == false) {
                        mTxFlag = UartSendContinue();
                    } else {
                        temp[0] = (byte) (0x02);
                        ImUartAct_GattChar.setValue(temp);
                        writeCharacteristic(ImUartAct_GattChar);

                        mWriteState = BT_WRITE_TxAct;

                    }
                } else if (mWriteState == BT_WRITE_TxAct) {

                    // Sleeps 150 ms on the callback thread after the Act write. If getTxPg()
                    // returns zero or more, it waits 50 ms more and sends mPkg again from offset
                    // 0, re-reading pkg_size. Otherwise it writes 0x01 to Act and goes idle, so
                    // that write's completion does nothing more.
                    delay(TIME_DELAY_FOR_WRITE_TXACT);

                    if (mPkg.getTxPg() >= 0) {

                        delay(50);

                        UartSend(mPkg);

                    } else {
                        temp[0] = (byte) (0x01);

                        ImUartAct_GattChar.setValue(temp);
                        writeCharacteristic(ImUartAct_GattChar);

                        mWriteState = BT_WRITE_TxIdle;
                        Log.d(TAG, "UartSend-end");

                    }
                }

            }

        }

    };

    /**
     * For in-process binding: the caller gets the service instance and calls its methods directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    public final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        //언바인드 시 연결을 닫는다.
        close();

        // Unbinding closes the GATT client, so a rebound caller must call connect again; the
        // result of super.onUnbind is returned.
        return super.onUnbind(intent);
    }

    //GATT 서비스 initialize
    public boolean initialize() {
        // Get a reference to BluetoothAdapter through BluetoothManager.
        bluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Must succeed before connect or any GATT helper, since each of them checks
        // bluetoothAdapter.
        if (bluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    //ble 연결 시작
    public boolean connect(String address) {

        // Fails without an adapter from initialize() or without an address.
        if (bluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Close the previous GATT client, whether it is connected, still connecting or disconnected.
        if (bluetoothGatt != null) {
            Log.w(TAG, "Closing connection to previous device");

            // Releases the old client and resets connectionState and selectedDevice before the new
            // device is looked up.
            close();

        }

        selectedDevice = bluetoothAdapter.getRemoteDevice(address);

        if (selectedDevice == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }

        // connect with selected device.
        bluetoothGatt = selectedDevice.connectGatt(this, true, gattCallback);
        // connectGatt is called with autoConnect true, so the link forms whenever the device
        // becomes available. Progress is reported only through gattCallback.
        connectionState = STATE_CONNECTING;
        Log.d(TAG, "Trying to create a new connection.");

        return true;
    }

    /**
     * Only requests the disconnect; the client stays open so the disconnect callback still
     * arrives, and close() must be called to release it.
     */
    public void disconnect() {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        bluetoothGatt.disconnect();
    }

    public int getConnectionState() {
        return connectionState;
    }

    public BluetoothDevice getSelectedDevice() {
        return selectedDevice;
    }

    /**
     * Releases the client and clears state without sending any broadcast; the characteristic
     * fields and Valid flags keep their values.
     */
    public void close() {
        if (bluetoothGatt == null) {
            return;
        }
        bluetoothGatt.close();
        bluetoothGatt = null;
        connectionState = STATE_DISCONNECTED;
        selectedDevice = null;
    }

    /**
     * Asynchronous; the value arrives in onCharacteristicRead and from there goes to
     * ProcessReceivedDatas.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        bluetoothGatt.readCharacteristic(characteristic);


    }

    /**
     * Asynchronous; the value must already be set on the characteristic, and completion arrives in
     * onCharacteristicWrite, which drives the send state machine.
     */
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        bluetoothGatt.writeCharacteristic(characteristic);

    }

    /**
     * Enables local delivery of notifications, then writes the given descriptor so the device
     * starts sending them; the characteristic must carry that descriptor.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, String descriptorUUID, boolean enabled) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(descriptorUUID));
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        bluetoothGatt.writeDescriptor(descriptor);

    }



    //연결된 장치의 GATT 서비스 목록을 반환한다.
    public List<BluetoothGattService> getSupportedGattServices() {
        // Null before connect or after close; the list is filled only once service discovery has
        // finished.
        if (bluetoothGatt == null) return null;
        return bluetoothGatt.getServices();
    }



}
