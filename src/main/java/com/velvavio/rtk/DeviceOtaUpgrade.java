/*
 * Sends a firmware image to a device over Bluetooth in 500-byte packets framed as AT+OTA commands
 * with an XOR checksum. start() runs a sender thread that sends the packet numbered by the shared
 * packetcnt and waits up to a second for an ack. readBtInputStream(), fed with text read from the
 * device, parses each ack, moves packetcnt on and sets revOtaState so the sender stops waiting
 * early. All state is static and shared between the two threads.
 */
package com.velvavio.rtk;

import java.util.Arrays;

/**
 * ota Upgrade
 */
public class DeviceOtaUpgrade {
    private static final String TAG = "DeviceOtaUpgrade";
    private static volatile DeviceOtaUpgrade instance;
    // The reader thread sets these while the sender thread polls them.
    private static volatile Thread nThread = null;
    private static volatile boolean isOta = false;
    private static volatile int revOtaState = 0;
    private static int binsize = 0;
    /**
     * Index of the next packet to send: 0 is a header with no payload, and 1 to totalcnt carry
     * data.
     */
    private static volatile int packetcnt = 0;
    private static volatile int totalcnt = 0;

    public static DeviceOtaUpgrade getInstance() {
        if (instance == null) {
            synchronized (DeviceOtaUpgrade.class) {
                if (instance == null) {
                    instance = new DeviceOtaUpgrade();
                }
            }
        }
        return instance;
    }

    /**
     * Interrupts any earlier sender, then starts a new one on the given image.
     */
    public static void start(byte[] data) {
        stop();
        nThread = new Thread(new DeviceOtaUpgrade.otaDown(data));
        nThread.start();
    }

    /**
     * An interrupt that lands outside Thread.sleep stays pending, so the sender's next sleep
     * throws at once and the loop still ends.
     */
    public static void stop() {
        if (nThread != null) {
            Thread moribund = nThread;
            nThread = null;
            moribund.interrupt();
        }
    }

    /**
     * otaDown.
     */
    public static class otaDown implements Runnable {
        byte[] otaBin;
        int PACKET_LEN = 500;
        int lastPacketLen = PACKET_LEN;

        /**
         * Resets the shared counters for a new image. For example, 1234 bytes gives totalcnt 2
         * plus 1 for the 234-byte remainder, so 3. 1000 bytes gives totalcnt 2 and leaves
         * lastPacketLen at 500.
         */
        public otaDown(byte[] data) {
            binsize = data.length;
            // The sender works on a copy, so later changes to the caller's array don't alter
            // packets.
            otaBin = Arrays.copyOf(data, binsize);
            packetcnt = 0;
            totalcnt = binsize / PACKET_LEN;
            if (binsize % PACKET_LEN > 0) {
                lastPacketLen = binsize % PACKET_LEN;
                totalcnt++;
            }
            isOta = true;
            Logger.d(TAG, "binsize: " + binsize + ",packetcnt: " + packetcnt + ",totalcnt: " + totalcnt
                    + ",otaBin: " + otaBin.length);
        }

        @Override
        public void run() {
            String packHead = "";
            String packEnd = "";

            byte[] sendBuff;
            // The loop resends the current packet until an ack moves packetcnt on; it ends only by
            // interruption, so stop() must be called once the device reports OK or ERROR.
            while (true) {
                // The packet is framed from one reading of packetcnt, which an ack may move at any
                // time, and the ack state is cleared before the send, so an ack that comes back
                // before the wait begins still ends it.
                int sendcnt = packetcnt;
                revOtaState = 0;
                //First packet to notify ota-upgrade
                if (0 == sendcnt) {
                    // The header packet announces the total count with zero length, a zero
                    // checksum and no payload.
                    packHead = "AT+OTA=" + sendcnt + "," + totalcnt + "," + 0 + "," + 0 + ",\r\n";
                    BluetoothService.getInstance().write(packHead.getBytes());
                } else if (sendcnt == totalcnt) {
                    //Last packet
                    sendBuff = Arrays.copyOfRange(otaBin, (sendcnt - 1) * PACKET_LEN, otaBin.length);
                    Logger.d(TAG, "===sendBuff: " + sendBuff.length + ",lastPacketLen: " + lastPacketLen);
                    // The frame is "AT+OTA=<index>,<total>,<length>,<xor>," then the raw bytes,
                    // then CRLF. The checksum byte is written as signed decimal, so 0xFF appears
                    // as -1.
                    packHead = "AT+OTA=" + sendcnt + "," + totalcnt + "," + sendBuff.length + ","
                            + getXor(sendBuff) + ",";
                    packEnd = "\r\n";
                    sendBuff = byteConcat(packHead.getBytes(), sendBuff, packEnd.getBytes());
                    BluetoothService.getInstance().write(sendBuff);
                    Logger.d(TAG, "sendBuff: " + sendBuff.length);
                    isOta = false;
                } else if (sendcnt < totalcnt) {
                    sendBuff = Arrays.copyOfRange(otaBin, (sendcnt - 1) * PACKET_LEN, sendcnt * PACKET_LEN);
                    packHead = "AT+OTA=" + sendcnt + "," + totalcnt + "," + sendBuff.length + ","
                            + getXor(sendBuff) + ",";
                    packEnd = "\r\n";
                    sendBuff = byteConcat(packHead.getBytes(), sendBuff, packEnd.getBytes());
                    BluetoothService.getInstance().write(sendBuff);
                    Logger.d(TAG, "sendBuff: " + sendBuff.length + ",isOta: " + isOta);
                }
                // An ack of the last packet sets packetcnt to totalcnt + 1, which matches no
                // branch, so the loop only idles in one-second waits until it is interrupted.
                int waitCount = 0;
                try {
                    // Waits at most 20 x 50 ms = 1 s for an ack, then the same packet is sent
                    // again because packetcnt is unchanged.
                    while (waitCount++ < 20) {//wait 1 second,if not rev ack,then reSend
                        if (revOtaState > 0) {
                            break;
                        } else {
                            Thread.sleep(50);
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    isOta = false;
                    break;
                }
            }
        }
    }

    /**
     * The terminal OK and ERROR replies are checked before per-packet acks. An ack such as
     * "AT+OTA=5\r\nOK" with totalcnt 10 sets packetcnt to 6 and reports 5 * 100 / 10 = 50 percent.
     * A non-numeric index makes parseInt throw NumberFormatException to the caller.
     */
    public static void readBtInputStream(final String message) {
        int index = 0, okIndex = 0, errorIndex = 0;
        String cmdStr = "AT+OTA=";
        String CMD_END_OK = "AT+OTA=OK\r\n";
        String CMD_END_ERROR = "AT+OTA=ERROR\r\n";
        String[] ary;
        index = message.indexOf(CMD_END_OK);
        if (index >= 0) {
            Logger.d("readBtInputStream", "END OK rev:" + message);
            handevice.callbackOta.onOtaUpgradeAck(100);
            handevice.callbackOta.onOtaUpgradeSuccess();
            isOta = false;
            stop();
            return;
        }
        index = message.indexOf(CMD_END_ERROR);
        if (index >= 0) {
            Logger.d("readBtInputStream", "END ERROR rev:" + message);
            handevice.callbackOta.onOtaUpgradeFail();
            isOta = false;
            stop();
            return;
        }
        index = message.indexOf(cmdStr);
        if (index < 0) {
            return;
        } else {
            Logger.d("readBtInputStream", "rev:" + message);
        }
        // Parsing starts at the first "AT+OTA=" in the message, so text before it is ignored.
        String reply = message.substring(index);
        okIndex = reply.indexOf("OK");
        errorIndex = reply.indexOf("ERROR");
        int packetNumber = 0;
        int percent = 0;
        if (okIndex >= 0) {
            String packStr = reply.substring(cmdStr.length());
            ary = packStr.split("\r");
            if (ary.length > 0) {
                packetNumber = Integer.parseInt(ary[0]);
                revOtaState = 1;
                // The next packet follows the acked number, so an ack can move the sender forward
                // or back.
                packetcnt = packetNumber + 1;
                percent = packetNumber * 100 / totalcnt;
                handevice.callbackOta.onOtaUpgradeAck(percent);
                if (0 == packetNumber) {
                    isOta = true;
                }
            }
            Logger.d("readBtInputStream", "packetNumber:" + packetNumber);
        }
        if (errorIndex >= 0) {
            // An ERROR ack leaves packetcnt unchanged and ends the wait at once, so the same
            // packet is resent without the one-second delay.
            revOtaState = 2;
        }
    }

    public static boolean isOtaing() {
        return isOta;
    }

    /**
     * XOR of all bytes, so {0x01, 0x03} gives 0x02 and an empty array gives 0.
     */
    public static byte getXor(byte[] inputbyte) {
        byte binXor = 0;
        for (int i = 0; i < inputbyte.length; i++) {
            binXor ^= inputbyte[i];
        }
        return binXor;
    }

    /**
     * Returns a new array holding bt1, bt2 and bt3 in that order.
     */
    public static byte[] byteConcat(byte[] bt1, byte[] bt2, byte[] bt3) {
        byte[] bt4 = new byte[bt1.length + bt2.length + bt3.length];
        int len = 0;
        System.arraycopy(bt1, 0, bt4, 0, bt1.length);
        len += bt1.length;
        System.arraycopy(bt2, 0, bt4, len, bt2.length);
        len += bt2.length;
        System.arraycopy(bt3, 0, bt4, len, bt3.length);
        return bt4;
    }
}
