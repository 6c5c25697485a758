/*
 * Walks through an app's use of the library. It grants the Bluetooth permission, registers
 * listeners, connects, lets the receiver side send GSV and GGA sentences, reads the receiver's
 * CORS account, then disconnects. Listener callbacks run on the link's reader thread, so the test
 * thread waits on latches that those callbacks release. Each wait gives up after ten seconds
 * without failing, and the run just moves on. Results are printed, not asserted.
 */
package com.velvavio.rtk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The README's example, as an app uses the SDK, with the receiver stand-in on the other end of the
 * link: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        String address = "00:11:22:33:AA:BB";
        // One latch per milestone, each released once by the matching callback.
        CountDownLatch connected = new CountDownLatch(1);
        CountDownLatch located = new CountDownLatch(1);
        CountDownLatch satellites = new CountDownLatch(1);
        CountDownLatch account = new CountDownLatch(1);

        // An app asks for this permission at run time.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        handevice.setLocationListener(new LocationListener() {
            @Override
            public void onLocationChanged() {
                System.out.printf("position: lat %.7f lon %.7f alt %.1f m, fix %d%n", handevice.getLatitude(),
                        handevice.getLongitude(), handevice.getAltitude(), handevice.getFixStatus());
                located.countDown();
            }

            @Override
            public void onRead(String message) {
            }

            @Override
            public void onReceiveSatellite(List<SatelliteInfo> list) {
                for (SatelliteInfo s : list) {
                    System.out.printf("satellite: system %d prn %d elev %d azi %d L1 %d L2 %d L5 %d%n",
                            s.satType, s.prn, s.elev, s.azi, s.L1, s.L2, s.L5);
                }
                // Only a non-empty satellite report releases the wait.
                if (!list.isEmpty()) {
                    satellites.countDown();
                }
            }

            @Override
            public void onBluetoothConnStatusChange(int connStatus) {
                System.out.println("link state: " + connStatus);
                // 2 is BluetoothProfile.STATE_CONNECTED.
                if (connStatus == 2) {
                    connected.countDown();
                }
            }
        });
        handevice.setConfigListener(new ConfigDeviceInfoListener() {
            @Override
            public void onGetCorsParaSuccess(String ip, String port, String user, String password, String source) {
                System.out.println("receiver CORS account: " + ip + ":" + port + "/" + source + " user " + user);
                account.countDown();
            }

            @Override
            public void onSetCorsParaAck(int ack) {
            }

            @Override
            public void onSetPhoneCorsParaAck(int ack) {
            }
        });

        // The receiver side holds a CORS account, which getAccount() later reads back.
        ReceiverStub receiver = new ReceiverStub(address, "0", "caster.example", "2101", "RTCM32", "alice", "secret");
        handevice.connect(address);
        connected.await(10, TimeUnit.SECONDS);

        // In the GSV tests the trailing field picks the band: 1 fills L1 and 8 fills L5 for the
        // same PRN.
        receiver.sendNmea("GPGSV,1,1,02,05,45,120,40,12,30,200,38,1");
        receiver.sendNmea("GPGSV,1,1,01,05,45,120,35,8");
        // In HandeviceTest a burst's satellites are reported only after a later GSV follows a
        // pause; this pause plays that role.
        Thread.sleep(200);
        // Fix quality 4 at 30°15.1234'N, 120°30.6'E, altitude 50.2 m, correction age 1.0.
        receiver.sendNmea("GNGGA,023634.00,3015.1234,N,12030.6000,E,4,20,0.8,50.2,M,8.3,M,1.0,0000");
        receiver.sendNmea("GPGSV,1,1,01,05,45,120,41,1");
        located.await(10, TimeUnit.SECONDS);
        satellites.await(10, TimeUnit.SECONDS);

        // The answer arrives later through onGetCorsParaSuccess.
        handevice.getAccount();
        account.await(10, TimeUnit.SECONDS);

        handevice.disconnect();
        receiver.stop();
    }
}
