/*
 * Tests each library job end to end through the static handevice API, with ReceiverStub holding
 * the receiver's side of the link. @Before connects and waits for CONNECTED, and @After
 * disconnects and stops the receiver threads, so each test starts on a fresh link. Recorder stores
 * every callback in thread-safe fields, because callbacks come on the reader thread. await() polls
 * a condition for up to ten seconds. handevice state is static and outlives tests, so some tests
 * first set a field to a known value that the awaited sentence must change.
 */
package com.velvavio.rtk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Each job as an app drives it through handevice, with the receiver stand-in on the link.
 */
@RunWith(RobolectricTestRunner.class)
public class HandeviceTest {
    static final String ADDRESS = "00:11:22:33:AA:BB";
    /**
     * A sentence body without '$' or checksum, which ReceiverStub.nmea() frames. It gives latitude
     * 30 + 15.1234/60 ≈ 30.2520567, longitude 120 + 30.6/60 = 120.51, fix 4, altitude 50.2 and age
     * 1.0.
     */
    static final String GGA = "GNGGA,023634.00,3015.1234,N,12030.6000,E,4,20,0.8,50.2,M,8.3,M,1.0,0000";

    /**
     * JUnit makes a new test object per test, so each test records from empty.
     */
    final Recorder rec = new Recorder();
    ReceiverStub receiver;

    @Before
    public void connect() throws IOException {
        // Without this grant the reader's connection fails with a SecurityException.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        handevice.setLocationListener(rec);
        handevice.setConfigListener(rec);
        handevice.setOtaListener(rec);
        receiver = new ReceiverStub(ADDRESS, "0", "caster.example", "2101", "RTCM32", "alice", "secret");
        handevice.connect(ADDRESS);
        // connect() returns before the reader thread has connected.
        await(() -> handevice.getConnectState() == BluetoothProfile.STATE_CONNECTED);
    }

    @After
    public void disconnect() {
        handevice.disconnect();
        receiver.stop();
    }

    @Test
    public void connectReportsConnectingThenConnectedAndDisconnectReportsDisconnected() {
        // 1 is connecting and 2 is connected; disconnect() reports 0 on the calling thread, so the
        // next check needs no wait.
        assertEquals(List.of(1, 2), rec.states);
        handevice.disconnect();
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, handevice.getConnectState());
        assertEquals(List.of(1, 2, 0), rec.states);
    }

    @Test
    public void linkEndedByReceiverReportsDisconnected() throws IOException {
        // Ending the receiver's side ends the phone's read, and the reader's own exit path reports
        // 0.
        receiver.hangUp();
        await(() -> handevice.getConnectState() == BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(List.of(1, 2, 0), rec.states);
    }

    @Test
    public void nmeaStreamGivesPositionAndDropsBadChecksum() {
        String gga = ReceiverStub.nmea(GGA);
        // The sentence is split over two reads: onRead sees the first 30 characters alone, and a
        // position comes only once the rest arrives.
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

        // Set to -1 so that 0.05 below can only come from the GST sentence.
        handevice.hRMS = -1;
        // The checksum *00 does not match, so this southern position must be dropped: latitude
        // stays north and locationChanged stays 1.
        receiver.send("$GNGGA,023635.00,1000.0000,S,01000.0000,W,1,20,0.8,50.2,M,8.3,M,,*00\r\n");
        // hRMS is sqrt(0.03² + 0.04²) = 0.05 from the latitude and longitude errors; vRms is the
        // altitude error, 0.06.
        receiver.sendNmea("GNGST,023635.00,1.0,0.5,0.4,30.0,0.03,0.04,0.06");
        receiver.sendNmea("GNGSA,A,3,01,02,03,04,05,06,,,,,,,3.0,2.0,2.0,1");
        // A GGA without a fix sets fix status 0 but keeps the last position and makes no location
        // callback.
        receiver.sendNmea("GNGGA,023636.00,,,,,0,00,99.9,,M,,M,,");
        // All sentences travel in order over one link, so once the VTG speed of 12.5 km/h shows,
        // the earlier ones have been handled.
        receiver.sendNmea("GPVTG,90.0,T,,M,6.75,N,12.5,K,A");
        await(() -> handevice.getSpeed() == 12.5);
        assertEquals(1, rec.locationChanged);
        assertEquals("a GGA without a fix", 0, handevice.getFixStatus());
        assertEquals(30 + 15.1234 / 60, handevice.getLatitude(), 1e-9);
        assertEquals(0.05, handevice.gethRMS(), 1e-9);
        assertEquals(0.06, handevice.getvRms(), 1e-9);
        assertEquals(3.0, handevice.getPdop(), 1e-9);
        assertEquals(2.0, handevice.getHdop(), 1e-9);
        assertEquals(2.0, handevice.getVdop(), 1e-9);
        assertEquals(1.0, handevice.getTdop(), 1e-9);
    }

    @Test
    public void gnposGivesReceiverStatus() {
        long before = System.currentTimeMillis();
        // Reset so that waiting for 41.5 proves this GNPOS was parsed.
        handevice.temperature = 0;
        // The fields in order are position, fix, DOPs, accuracy, satellites, motion, battery, CORS
        // state, data size, age, timestamp 1000 ms, angle, system mask 37, signal 22 and
        // temperature. Mask 37 = 1 + 4 + 32 sets GPS, Galileo and QZSS.
        receiver.sendNmea("GNPOS,30.1,120.2,50.5,8.5,4,0.9,0.012,0.025,30,25,1.5,270.0,7.9,85,1,2048,1.2,1000,12.5,37,22,41.5");
        await(() -> handevice.gettemperature() == 41.5);
        assertEquals(30.1, handevice.getLatitude(), 1e-9);
        assertEquals(120.2, handevice.getLongitude(), 1e-9);
        assertEquals(50.5, handevice.getAltitude(), 1e-9);
        assertEquals(8.5, handevice.getAltitudeCorr(), 1e-9);
        assertEquals(4, handevice.getFixStatus());
        assertEquals(0.9, handevice.getHdop(), 1e-9);
        assertEquals(0.012, handevice.gethRMS(), 1e-9);
        assertEquals(0.025, handevice.getvRms(), 1e-9);
        assertEquals(30, handevice.getnSatsInView());
        assertEquals(25, handevice.getnSatsInUse());
        assertEquals(1.5, handevice.getSpeed(), 1e-9);
        assertEquals(270.0, handevice.getDirection(), 1e-9);
        assertEquals(7.9, handevice.getBattVol(), 1e-9);
        assertEquals(85, handevice.getBattPower());
        assertEquals(1, handevice.CorsSta);
        assertEquals(2048, handevice.getCorsRevDatSize());
        assertEquals(1.2, handevice.getAge(), 1e-9);
        // A timestamp of 1000 ms is far in the past, so the phone's clock is used instead.
        assertTrue("an old timestamp gives the phone's time", handevice.getTime1ms() >= before);
        // getTime() is the same instant in whole seconds.
        assertEquals(handevice.getTime1ms() / 1000, (long) handevice.getTime());
        assertEquals(12.5, handevice.getXZAng(), 1e-9);
        assertEquals(22, handevice.getcsq());
        assertTrue(handevice.isSupportGps());
        assertFalse(handevice.isSupportBds());
        assertTrue(handevice.isSupportGal());
        assertFalse(handevice.isSupportGlo());
        assertTrue(handevice.isSupportQzss());

        // A timestamp one minute old is kept as sent. Mask 10 = 2 + 8 sets only BeiDou and
        // GLONASS.
        long recent = System.currentTimeMillis() - 60000;
        receiver.sendNmea("GNPOS,30.1,120.2,50.5,8.5,4,0.9,0.012,0.025,30,25,1.5,270.0,7.9,85,1,2048,1.2," + recent
                + ",12.5,10,22,40.0");
        await(() -> handevice.gettemperature() == 40.0);
        assertEquals(recent, (long) handevice.getTime1ms());
        assertFalse(handevice.isSupportGps());
        assertTrue(handevice.isSupportBds());
        assertTrue(handevice.isSupportGlo());
        assertFalse(handevice.isSupportQzss());
    }

    @Test
    public void gndevGivesReceiverIdentity() {
        // Set to 1 so that the sentence's final 0 proves it was parsed.
        handevice.qxSdkCoordSys = 1;
        receiver.sendNmea("GNDEV,SN123,HW1.2,SW3.4,861234567890123,460001234567890,89860012345678901234,DSK9,5,"
                + "tag,suffix,nick,3,1798761600000,0");
        await(() -> handevice.getQxSdkCoordSys() == 0);
        assertEquals("SN123", handevice.getUniqueSN());
        assertEquals("HW1.2", handevice.getHardVer());
        assertEquals("SW3.4", handevice.getSoftVer());
        assertEquals("861234567890123", handevice.getImei());
        assertEquals("460001234567890", handevice.getImsi());
        assertEquals("89860012345678901234", handevice.getIccid());
        assertEquals("DSK9", handevice.getDsk());
        assertEquals(5, handevice.getPosFreq());
        assertEquals("tag", handevice.getDotDt());
        assertEquals("suffix", handevice.getDotDsk());
        assertEquals("nick", handevice.getDotDss());
        assertEquals(3, handevice.getDotMemInt());
        assertEquals(1798761600000L, handevice.getDotMemLong());
    }

    @Test
    public void gsvBurstsGiveSatellitesInView() throws InterruptedException {
        // Two sentences in one write. PRN 07 reports SNR 00 and is left out, PRN 14 has no SNR and
        // gets L1 -1, and the second sentence, with band field 8, gives PRN 05 an L5 of 35.
        receiver.send(ReceiverStub.nmea("GPGSV,1,1,04,05,45,120,40,07,30,200,00,12,10,300,33,14,15,60,,1")
                + ReceiverStub.nmea("GPGSV,1,1,01,05,45,120,35,8"));
        // The pause closes the burst; the next sentence starts a new one, and that releases the
        // previous burst's list of three satellites.
        Thread.sleep(300);
        receiver.sendNmea("GPGSV,1,1,01,20,60,10,44,1");
        await(() -> rec.satellites != null && rec.satellites.stream().anyMatch(s -> s.prn == 12));
        assertEquals(3, rec.satellites.size());
        SatelliteInfo five = rec.satellites.get(0);
        assertEquals(5, five.prn);
        assertEquals(45, five.elev);
        assertEquals(120, five.azi);
        assertEquals(40, five.L1);
        assertEquals(35, five.L5);
        assertEquals(33, rec.satellites.get(1).L1);
        assertEquals("PRN 14 is not tracked", -1, rec.satellites.get(2).L1);
    }

    @Test
    public void getAccountReadsTheReceiversAccount() {
        // The receiver stores its account as type, ip, port, source, user, password; the callback
        // delivers ip, port, user, password, source.
        handevice.getAccount();
        await(() -> rec.cors != null);
        assertArrayEquals(new String[]{"caster.example", "2101", "alice", "secret", "RTCM32"}, rec.cors);
    }

    @Test
    public void setAccountIsAckedAndKeptByTheReceiver() {
        // The receiver answers OK, which gives ack 1, and stores the account behind type "0".
        handevice.setAccount("caster2.example", "2102", "bob", "pw2", "RTCM33");
        await(() -> rec.setCorsAcks.size() == 1);
        assertEquals(List.of(1), rec.setCorsAcks);
        assertArrayEquals(new String[]{"0", "caster2.example", "2102", "RTCM33", "bob", "pw2"}, receiver.account());

        // The receiver streams NMEA between the two replies, as it does.
        for (int i = 0; i < 2; i++) {
            // Each GGA is awaited, so it reaches the library before the next setAccount.
            int reads = rec.reads.size();
            receiver.sendNmea(GGA);
            await(() -> rec.reads.size() > reads);
        }
        // An empty user makes the receiver answer ERROR, which gives ack 0 and leaves its stored
        // account unchanged.
        handevice.setAccount("caster3.example", "2103", "", "pw3", "RTCM33");
        await(() -> rec.setCorsAcks.size() == 2);
        assertEquals(List.of(1, 0), rec.setCorsAcks);
        assertEquals("caster2.example", receiver.account()[1]);
    }

    @Test
    public void phoneNtripClientForwardsCasterRtcmToTheReceiver() throws Exception {
        // Free ports: one for raw input to the caster and one for its NTRIP service.
        int input = freePort();
        int port = freePort();
        // An external str2str process relays bytes written to the input port to NTRIP clients of
        // mount MOUNT that log in as user with password pass.
        Process caster = new ProcessBuilder("str2str", "-in", "tcpsvr://:" + input,
                "-out", "ntripc://user:pass@:" + port + "/MOUNT")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            // The library has a position before the phone's NTRIP client starts.
            receiver.sendNmea(GGA);
            await(() -> rec.locationChanged == 1);
            // A wrong password makes the caster refuse the login, which gives ack 1. The check
            // after the pause shows that ack is not repeated.
            handevice.setPhoneAccount("127.0.0.1", String.valueOf(port), "user", "wrong", "MOUNT");
            await(() -> rec.phoneAcks.contains(1));
            Thread.sleep(1000);
            assertEquals("a refused client does not try again", 1, Collections.frequency(rec.phoneAcks, 1));
            // Correct credentials give ack 0.
            handevice.setPhoneAccount("127.0.0.1", String.valueOf(port), "user", "pass", "MOUNT");
            await(() -> rec.phoneAcks.contains(0));

            // Bytes written to the caster must reach the receiver unchanged, as bytes outside any
            // AT command.
            byte[] rtcm = {(byte) 0xD3, 0x00, 0x04, 0x4C, (byte) 0xE0, 0x00, (byte) 0x80, 0x12, 0x34, 0x56};
            try (Socket source = new Socket("127.0.0.1", input)) {
                source.getOutputStream().write(rtcm);
                await(() -> receiver.rtcm().length >= rtcm.length);
            }
            assertArrayEquals(rtcm, receiver.rtcm());
            // After stop() the client must not log in again, so ack 0 stays at one count.
            ntripService.stop();
            Thread.sleep(1000);
            assertEquals("a stopped client does not connect again", 1, Collections.frequency(rec.phoneAcks, 0));
        } finally {
            // The caster process is ended whether the test passes or fails.
            caster.destroy();
            caster.waitFor();
        }
    }

    @Test
    public void injectedRtcmReachesTheReceiver() {
        // Injected bytes go straight onto the link, and the receiver collects them as RTCM.
        byte[] rtcm = {(byte) 0xD3, 0x00, 0x13, 0x3E, (byte) 0xD0, 0x00, 0x03, (byte) 0x8A};
        handevice.injectRtcmData(rtcm);
        await(() -> receiver.rtcm().length >= rtcm.length);
        assertArrayEquals(rtcm, receiver.rtcm());
    }

    @Test
    public void otaUpgradeSendsTheImageInPacketsOf500() {
        // Varied bytes, so each packet's xor check means something.
        byte[] image = new byte[1234];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 7);
        }
        handevice.otaUpgradeStart(image);
        await(() -> rec.otaSuccess);
        // 1234 bytes = 500 + 500 + 234. Acks are 0 at the start and then 1/3, 2/3 and 3/3 of the
        // packets as 33, 66 and 100 percent.
        assertEquals(List.of(500, 500, 234), receiver.otaPayloads());
        assertEquals(List.of(0, 33, 66, 100), rec.otaAcks);
    }

    @Test
    public void otaUpgradeOfARefusedImageFails() {
        // The receiver answers the last packet with ERROR, so only the fail callback fires.
        receiver.refuseImage();
        handevice.otaUpgradeStart(new byte[1234]);
        await(() -> rec.otaFail);
        assertFalse(rec.otaSuccess);
    }

    @Test
    public void settingsReachTheReceiver() {
        // Reset to 0, then a shorter GNPOS reports mask 47 = 1 + 2 + 4 + 8 + 32 with every system
        // on.
        handevice.GnssSys = 0;
        receiver.sendNmea("GNPOS,30.1,120.2,50.5,8.5,4,0.9,0.012,0.025,30,25,1.5,270.0,7.9,85,1,2048,1.2,0,12.5,47");
        await(() -> handevice.GnssSys == 47);
        handevice.setDotParm("SN1", "tag", "suffix", "nick");
        handevice.setBtRfLevel(3);
        handevice.setSupportGps(false);
        handevice.setSupportBds(true);
        handevice.setSupportGal(false);
        handevice.setSupportGlo(false);
        handevice.setSupportQzss(false);
        handevice.setSupportAllGnss();
        assertTrue(handevice.setPosFreq(10));
        assertFalse(handevice.setPosFreq(3));
        handevice.setQxSdkCoordSys(0);
        handevice.setDotMemInt(2);
        handevice.setDotMemLong(1798761600000L);
        handevice.reboot();
        // Each system setter sends one bit changed from the last reported mask 47 and does not
        // store the result: GPS off gives 46, BeiDou on 47, Galileo off 43, GLONASS off 39, QZSS
        // off 15, all on 47. Only one NEMATIME command appears, so the rejected setPosFreq(3)
        // sends nothing.
        List<String> expected = List.of("AT+DOT=SET,SN1,tag,suffix,nick", "AT+BTPOWER=SET,3", "AT+GNSS_SYS=SET,46",
                "AT+GNSS_SYS=SET,47", "AT+GNSS_SYS=SET,43", "AT+GNSS_SYS=SET,39", "AT+GNSS_SYS=SET,15",
                "AT+GNSS_SYS=SET,47", "AT+NEMATIME=SET,GGA,3", "AT+QXSDK_COORDSYS=SET,0", "AT+DOT_INT=SET,2",
                "AT+DOT_LONG=SET,1798761600000", "AT+DEVICE=SW_RESET");
        // Waiting for the count and then comparing the whole list also catches extra or reordered
        // commands.
        await(() -> receiver.commands().size() >= expected.size());
        assertEquals(expected, receiver.commands());
    }

    @Test
    public void rssiIsReadFromTheLinksGattClient() {
        // The most recently created GATT client on the device is the one this test's connect()
        // opened.
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS))
                .getBluetoothGatts();
        shadowOf(gatts.get(gatts.size() - 1)).setRssi(-60);
        // The immediate assertion relies on the RSSI callback having already run under
        // Robolectric.
        assertEquals(-60, handevice.getRssi());
        // For -60 the distance is 10^((60 - 15) / 25) = 10^1.8 ≈ 63.1.
        assertEquals(Math.pow(10, (60 - 15) / 25.0), handevice.getDistance(), 1e-9);
    }

    /**
     * Binding port 0 lets the system pick a free port, which is released before it is returned.
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Polls every 10 ms and fails with "timed out" after ten seconds. An interrupt becomes an
     * AssertionError.
     */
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
            // Copied, so later changes to the library's list do not alter what was recorded.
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
