/*
 * Stand-in for the RTK receiver, a device that is not rebuilt here. It takes the receiver's end of
 * Robolectric's Bluetooth SPP socket, sends the text its caller hands it (NMEA sentences), keeps
 * every command and every non-command byte (RTCM) that the phone sends, and answers the commands
 * the library waits on: AT+ROVER_PARM=GET and SET from the CORS account it holds, and AT+OTA=
 * frames.
 */
package com.velvavio.rtk;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ReceiverStub {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final String GET = "AT+ROVER_PARM=GET";
    private static final String SET = "AT+ROVER_PARM=SET";
    private static final String OTA = "AT+OTA=";

    private final ShadowBluetoothSocket link;
    private final BlockingQueue<byte[]> outgoing = new LinkedBlockingQueue<>();
    private final List<String> commands = Collections.synchronizedList(new ArrayList<>());
    private final List<Integer> otaPayloads = Collections.synchronizedList(new ArrayList<>());
    private final ByteArrayOutputStream rtcm = new ByteArrayOutputStream();
    private byte[] pending = new byte[0];
    /** type, ip, port, source, user, password */
    private volatile String[] account;
    private volatile boolean refuseImage = false;
    private final Thread writer = new Thread(this::writeLoop, "receiver-writer");
    private final Thread reader = new Thread(this::readLoop, "receiver-reader");

    /** Takes the other end of the link to the receiver at this address, holding this account. */
    public ReceiverStub(String address, String type, String ip, String port, String source, String user,
                        String password) throws IOException {
        link = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                .createRfcommSocketToServiceRecord(SPP_UUID));
        account = new String[]{type, ip, port, source, user, password};
        writer.start();
        reader.start();
    }

    /** Sends raw text to the phone. */
    public void send(String text) {
        outgoing.add(text.getBytes(StandardCharsets.US_ASCII));
    }

    /** Sends one NMEA sentence, framed as {@link #nmea} does. */
    public void sendNmea(String body) {
        send(nmea(body));
    }

    /** One NMEA sentence: '$', the body, '*', its checksum and CRLF. */
    public static String nmea(String body) {
        int chk = 0;
        for (char c : body.toCharArray()) {
            chk ^= c;
        }
        return "$" + body + "*" + String.format(Locale.ENGLISH, "%02X", chk) + "\r\n";
    }

    /** Answers the last firmware packet with AT+OTA=ERROR. */
    public void refuseImage() {
        refuseImage = true;
    }

    /** Every command received, without its line end (an OTA frame without its payload). */
    public List<String> commands() {
        synchronized (commands) {
            return new ArrayList<>(commands);
        }
    }

    /** The payload length of every firmware packet accepted. */
    public List<Integer> otaPayloads() {
        synchronized (otaPayloads) {
            return new ArrayList<>(otaPayloads);
        }
    }

    public byte[] rtcm() {
        synchronized (rtcm) {
            return rtcm.toByteArray();
        }
    }

    public String[] account() {
        return account.clone();
    }

    /** Ends the link from the receiver's side. */
    public void hangUp() throws IOException {
        link.getInputStreamFeeder().close();
    }

    public void stop() {
        writer.interrupt();
        reader.interrupt();
    }

    // One thread writes everything, so the phone's reader never sees the write end die.
    private void writeLoop() {
        while (true) {
            try {
                byte[] data = outgoing.take();
                link.getInputStreamFeeder().write(data);
                link.getInputStreamFeeder().flush();
            } catch (InterruptedException | InterruptedIOException e) {
                return;
            } catch (IOException e) {
                System.out.println("receiver: send failed: " + e.getMessage());
            }
        }
    }

    private void readLoop() {
        byte[] buffer = new byte[2048];
        while (!Thread.currentThread().isInterrupted()) {
            int n;
            try {
                n = link.getOutputStreamSink().read(buffer);
            } catch (InterruptedIOException e) {
                return;
            } catch (IOException e) {
                // The phone thread that last wrote has ended; a live one writing makes the pipe work again.
                try {
                    Thread.sleep(20);
                } catch (InterruptedException ie) {
                    return;
                }
                continue;
            }
            if (n < 0) {
                return;
            }
            byte[] joined = Arrays.copyOf(pending, pending.length + n);
            System.arraycopy(buffer, 0, joined, pending.length, n);
            pending = joined;
            while (pending.length > 0 && take()) {
                // each pass takes one command or one run of RTCM bytes
            }
        }
    }

    /** Takes one whole command or run of RTCM from the front of pending; false when more is needed. */
    private boolean take() {
        String text = new String(pending, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("AT+")) {
            int next = text.indexOf("AT+");
            int end = next >= 0 ? next : text.endsWith("AT") ? text.length() - 2
                    : text.endsWith("A") ? text.length() - 1 : text.length();
            if (end == 0) {
                return false;
            }
            synchronized (rtcm) {
                rtcm.write(pending, 0, end);
            }
            return consume(end);
        }
        if (text.startsWith(OTA)) {
            String[] head = text.split(",", 5);
            if (head.length < 5) {
                return false;
            }
            int len = Integer.parseInt(head[2]);
            int start = text.length() - head[4].length();
            if (pending.length < start + len + 2) {
                return false;
            }
            String header = text.substring(0, start - 1);
            commands.add(header);
            ota(header, Arrays.copyOfRange(pending, start, start + len), text.startsWith("\r\n", start + len));
            return consume(start + len + 2);
        }
        int end = text.indexOf("\r\n");
        if (end < 0) {
            return false;
        }
        String command = text.substring(0, end);
        commands.add(command);
        if (command.equals(GET)) {
            send(GET + "," + String.join(",", account) + "\r\nOK\r\n");
        }
        if (command.startsWith(SET + ",")) {
            String[] fields = command.substring(SET.length() + 1).split(",", -1);
            boolean complete = fields.length == 6 && !Arrays.asList(fields).contains("");
            if (complete) {
                account = fields;
            }
            // The echo and the result come in two reads, as a receiver that is slow to answer sends them.
            send(SET + "\r\n");
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            send((complete ? "OK" : "ERROR") + "\r\n");
        }
        return consume(end + 2);
    }

    /** AT+OTA=<n>,<total>,<len>,<xor>,<payload>CRLF: acks a packet whose length and xor match. */
    private void ota(String header, byte[] payload, boolean crlf) {
        String[] f = header.substring(OTA.length()).split(",");
        int n = Integer.parseInt(f[0]);
        int total = Integer.parseInt(f[1]);
        byte xor = 0;
        for (byte b : payload) {
            xor ^= b;
        }
        boolean ok = crlf && xor == Byte.parseByte(f[3]);
        String reply = OTA + n + "\r\n" + (ok ? "OK" : "ERROR") + "\r\n";
        if (ok && n > 0) {
            otaPayloads.add(payload.length);
            if (n == total) {
                reply += OTA + (refuseImage ? "ERROR" : "OK") + "\r\n";
            }
        }
        send(reply);
    }

    private boolean consume(int count) {
        pending = Arrays.copyOfRange(pending, count, pending.length);
        return true;
    }
}
