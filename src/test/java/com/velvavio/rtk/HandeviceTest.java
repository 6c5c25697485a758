package com.velvavio.rtk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Each job as an app drives it through handevice, with the receiver stand-in on the link.
 */
@RunWith(RobolectricTestRunner.class)
public class HandeviceTest {
    static final String ADDRESS = "00:11:22:33:AA:BB";
    static final String GGA = "GNGGA,023634.00,3015.1234,N,12030.6000,E,4,20,0.8,50.2,M,8.3,M,1.0,0000";

    final Recorder rec = new Recorder();
    ReceiverStub receiver;

    @Before
    public void connect() throws IOException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        handevice.setLocationListener(rec);
        handevice.setConfigListener(rec);
        handevice.setOtaListener(rec);
        receiver = new ReceiverStub(ADDRESS, "0", "caster.example", "2101", "RTCM32", "alice", "secret");
        handevice.connect(ADDRESS);
        await(() -> handevice.getConnectState() == BluetoothProfile.STATE_CONNECTED);
    }

    @After
    public void disconnect() {
        handevice.disconnect();
        receiver.stop();
    }

    @Test
    public void connectReportsConnectingThenConnectedAndDisconnectReportsDisconnected() {
        assertEquals(List.of(1, 2), rec.states);
        handevice.disconnect();
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, handevice.getConnectState());
        assertEquals(List.of(1, 2, 0), rec.states);
    }

    @Test
    public void linkEndedByReceiverReportsDisconnected() throws IOException {
        receiver.hangUp();
        await(() -> handevice.getConnectState() == BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(List.of(1, 2, 0), rec.states);
    }

    @Test
    public void nmeaStreamGivesPositionAndDropsBadChecksum() {
        String gga = nmea(GGA);
        receiver.send(gga.substring(0, 30));
        await(() -> rec.reads.size() == 1);
        receiver.send(gga.substring(30));
        await(() -> rec.locationChanged == 1);
        assertEquals(gga.substring(0, 30), rec.reads.get(0));
        assertEquals(30 + 15.1234 / 60, handevice.getLatitude(), 1e-9);
        assertEquals(120.51, handevice.getLongitude(), 1e-9);
        assertEquals(50.2, handevice.getAltitude(), 1e-9);
        assertEquals(4, handevice.getFixStatus());
        assertEquals(1.0, handevice.getAge(), 1e-9);

        handevice.hRMS = -1;
        receiver.send("$GNGGA,023635.00,1000.0000,S,01000.0000,W,1,20,0.8,50.2,M,8.3,M,,*00\r\n");
        receiver.sendNmea("GNGST,023635.00,1.0,0.5,0.4,30.0,0.03,0.04,0.06");
        receiver.sendNmea("GNGSA,A,3,01,02,03,04,05,06,,,,,,,3.0,2.0,2.0,1");
        receiver.sendNmea("GPVTG,90.0,T,,M,6.75,N,12.5,K,A");
        await(() -> handevice.getSpeed() == 12.5);
        assertEquals(1, rec.locationChanged);
        assertEquals(30 + 15.1234 / 60, handevice.getLatitude(), 1e-9);
        assertEquals(0.05, handevice.gethRMS(), 1e-9);
        assertEquals(0.06, handevice.getvRms(), 1e-9);
        assertEquals(3.0, handevice.getPdop(), 1e-9);
        assertEquals(2.0, handevice.getHdop(), 1e-9);
        assertEquals(2.0, handevice.getVdop(), 1e-9);
        assertEquals(1.0, handevice.getTdop(), 1e-9);
    }

    static String nmea(String body) {
        int chk = 0;
        for (char c : body.toCharArray()) {
            chk ^= c;
        }
        return String.format("$%s*%02X\r\n", body, chk);
    }

    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Records every callback the library makes. */
    static class Recorder implements LocationListener, ConfigDeviceInfoListener, otaUpgradeListener {
        final List<Integer> states = new CopyOnWriteArrayList<>();
        final List<String> reads = new CopyOnWriteArrayList<>();
        volatile int locationChanged;
        volatile List<SatelliteInfo> satellites;
        volatile String[] cors;
        final List<Integer> setCorsAcks = new CopyOnWriteArrayList<>();
        final List<Integer> phoneAcks = new CopyOnWriteArrayList<>();
        final List<Integer> otaAcks = new CopyOnWriteArrayList<>();
        volatile boolean otaSuccess;
        volatile boolean otaFail;

        @Override
        public void onLocationChanged() {
            locationChanged++;
        }

        @Override
        public void onRead(String message) {
            reads.add(message);
        }

        @Override
        public void onReceiveSatellite(List<SatelliteInfo> satelliteInfo) {
            satellites = List.copyOf(satelliteInfo);
        }

        @Override
        public void onBluetoothConnStatusChange(int connStatus) {
            states.add(connStatus);
        }

        @Override
        public void onGetCorsParaSuccess(String ip, String port, String user, String password, String source) {
            cors = new String[]{ip, port, user, password, source};
        }

        @Override
        public void onSetCorsParaAck(int ack) {
            setCorsAcks.add(ack);
        }

        @Override
        public void onSetPhoneCorsParaAck(int ack) {
            phoneAcks.add(ack);
        }

        @Override
        public void onOtaUpgradeAck(int percent) {
            otaAcks.add(percent);
        }

        @Override
        public void onOtaUpgradeSuccess() {
            otaSuccess = true;
        }

        @Override
        public void onOtaUpgradeFail() {
            otaFail = true;
        }
    }
}
