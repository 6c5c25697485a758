package com.velvavio.rtk;

import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * ntrip Service
 */
public class ntripService {
    private static final String TAG = "ntripService";
    private static volatile ntripService instance;
    private static int NetworkDataMode = 0;
    private static String NTRIPResponse = "";
    private static volatile Thread nThread;
    private static Socket nsocket;
    private static InputStream nis = null;
    private static OutputStream nos = null;
    private static Timer ntripTimer = new Timer();

    public static ntripService getInstance() {
        if (instance == null) {
            synchronized (ntripService.class) {
                if (instance == null) {
                    instance = new ntripService();
                    // The timer starts 2 s after first use and ticks every 400 ms, so the GGA send
                    // on every 10th tick happens every 4 s.
                    ntripTimer.schedule(ntripOntime, 2000, 400);
                }
            }
        }
        return instance;
    }

    /**
     * Only records settings and sets the connect flag; the timer task creates the thread. A
     * non-numeric port throws here.
     */
    public static void start(String pServer, String pPort, String pUsername, String pPassword, String pMountpoint) {
        g_pServer = pServer;
        g_pPort = Integer.parseInt(pPort);
        g_pUsername = pUsername;
        g_pPassword = pPassword;
        g_pMountpoint = pMountpoint;
        g_bNtripNeedConnect = true;
    }

    public static void stop() {
        if (nThread != null) {
            // The client is let go first, so one that has not made its socket yet sees that it was
            // stopped once it has connected.
            Thread moribund = nThread;
            nThread = null;
            moribund.interrupt();
            try {
                // Closing the socket unblocks the client's connect or blocking read; an interrupt
                // alone would not. It goes first, as the streams do not exist while connecting.
                nsocket.close();
                nis.close();
                nos.close();
            } catch (Exception e) {
            }
        }
        g_bNtripNeedConnect = false;
    }

    public static class ntripClient implements Runnable {
        String nServer = "", nMountpoint = "", nUsername = "", nPassword = "";
        int nPort = 2102;

        public ntripClient(String pServer, int pPort, String pMountpoint, String pUsername, String pPassword) {
            nServer = pServer;
            nPort = pPort;
            nMountpoint = pMountpoint;
            nUsername = pUsername;
            nPassword = pPassword;

            Logger.d(TAG, nServer + "/" + nPort + "/" + nMountpoint + "/" + nUsername + "/***\r\n");
        }

        /**
         * 将string转为Base64
         */
        private String ToBase64(String in) {
            return Base64.encodeToString(in.getBytes(), Base64.CRLF);
        }

        @Override
        public void run() {
            Socket socket = null;
            try {
                Logger.d(TAG, "Creating socket");
                NetworkDataMode = 0;
                NTRIPResponse = "";
                SocketAddress sockaddr = new InetSocketAddress(nServer, nPort);
                // The client works on its own socket and stream: the shared ones, which stop() and
                // SendDataToNetwork use, may be a newer client's once stop() has let this one go.
                nsocket = socket = new Socket();
                socket.connect(sockaddr, 10000);//十秒的超时时间
                if (socket.isConnected() && nThread == Thread.currentThread()) {
                    socket.setSoTimeout(20000);    //20second  wait
                    InputStream in = nis = socket.getInputStream();
                    nos = socket.getOutputStream();
                    Logger.d(TAG, "This is a NTRIP connection");
                    String requestmsg = "GET /" + nMountpoint + " HTTP/1.0\r\n";
                    requestmsg += "User-Agent: NTRIP GNSSInternetRadio/2\r\n";
                    requestmsg += "Accept: */*\r\n";
                    requestmsg += "Connection: close\r\n";
                    if (nUsername.length() > 0) {
                        // Base64 CRLF mode ends the output with CRLF, which terminates this header
                        // line.
                        requestmsg += "Authorization: Basic " + ToBase64(nUsername + ":" + nPassword);
                    }
                    // Adds a blank line to end the headers, along with the CRLF that ends the
                    // previous line.
                    requestmsg += "\r\n\r\n";
                    nos.write(requestmsg.getBytes());
                    // Credentials are masked in the log by replacing their encoded form.
                    Logger.d(TAG, requestmsg.replace(ToBase64(nUsername + ":" + nPassword), "***"));
                    int bytecount;
                    byte[] buffer = new byte[4096];
                    bytecount = in.read(buffer, 0, buffer.length);  //Read from socket
                    while (bytecount != -1) {
                        byte[] tempdata = new byte[bytecount];
                        System.arraycopy(buffer, 0, tempdata, 0, bytecount);
                        ntripDataStream_Analysis(tempdata);
                        Logger.d(TAG, "Get RTCM data length: " + tempdata.length + "/" + handevice.CorsPhoneRevDatSize);
                        bytecount = in.read(buffer, 0, buffer.length);  //Read from socket
                    }
                }
            } catch (SocketTimeoutException ex) {
                Logger.d(TAG, "Network connection timed out.");
                // A timeout reconnects, unless stop() ended this client first: then the flag and
                // the thread are the user's or a newer client's.
                if (nThread == Thread.currentThread()) {
                    stop();
                    g_bNtripNeedConnect = true;
                }
                handevice.callbackConfig.onSetPhoneCorsParaAck(3);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // A client closes only its own socket: the shared one may be a newer client's.
                boolean current = nThread == Thread.currentThread();
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A client that ended on its own, as when the caster closes the link, clears the
                // thread and re-arms the connect flag so the timer reconnects. One that stop() has
                // ended leaves the mode and the flag as they are: stopped by the user or after a 401,
                // re-armed after a timeout or an unknown reply, or taken by a newer client.
                if (current) {
                    NetworkDataMode = 0;
                    stop();
                    g_bNtripNeedConnect = true;
                }
                handevice.callbackConfig.onSetPhoneCorsParaAck(2);
                Logger.d(TAG, "MSG_NETWORK_FINISHED，Network connection dropped.");
            }
        }
    }

    /**
     * 解析并发送原始数据
     */
    private static void ntripDataStream_Analysis(byte[] buffer) {
        // Mode 0 collects the caster's reply until it is recognised; mode 99 forwards every later
        // chunk as RTCM data to Bluetooth.
        if (NetworkDataMode == 0) {
            NTRIPResponse += new String(buffer);
            // Caster replies start with "ICY 200 OK". The GGA sent at once gives the caster the
            // rover's position.
            if (NTRIPResponse.startsWith("ICY 200 OK")) {
                if (handevice.MostRecentGGA.length() > 0) {
                    SendDataToNetwork(handevice.MostRecentGGA + "\r\n");
                    Logger.d(TAG, "MostRecentGGA: " + handevice.MostRecentGGA);
                    handevice.callbackConfig.onSetPhoneCorsParaAck(0);
                }
                NetworkDataMode = 99;
                Logger.d(TAG, "NTRIP: Connected to caster");
            } else if (NTRIPResponse.indexOf("401 Unauthorized") > 1) {
                Logger.d(TAG, "NTRIP: Bad username or password.");
                handevice.callbackConfig.onSetPhoneCorsParaAck(1);
                stop();
            } else if (NTRIPResponse.length() > 1024) {
                Logger.d(TAG, "NTRIP: Unrecognized server response:");
                Logger.d(TAG, NTRIPResponse);
                handevice.callbackConfig.onSetPhoneCorsParaAck(3);
                stop();
                g_bNtripNeedConnect = true;
            }
        } else {
            handevice.CorsPhoneRevDatSize += buffer.length;
            BluetoothService.getInstance().write(buffer);
            Logger.d(TAG, "post rtcm " + buffer.length + "bytes");
        }
    }

    /**
     * 发送
     */
    public static void SendDataToNetwork(String cmd) {
        try {
            // Skips sending when there is no socket, or it is unconnected or closed; write errors
            // are logged and dropped.
            if ((nsocket != null) && (nsocket.isConnected()) && !nsocket.isClosed()) {
                nos.write(cmd.getBytes());
            }
        } catch (Exception e) {
            Logger.d(TAG, "SendDataToNetwork: Message send failed. Caught an exception");
        }
    }

    /**
     * 定时器
     */
    private static TimerTask ntripOntime = new TimerTask() {
        @Override
        public void run() {
            timerCounter++;
            // Every 10 ticks of 400 ms (4 s) the latest GGA is resent while streaming.
            if (0 == timerCounter % 10) {
                Log.e(TAG, "timerCounter: " + timerCounter);
            }
            if ((g_bNtripNeedConnect) && (nThread == null)) {
                nThread = new Thread(new ntripClient(g_pServer, g_pPort, g_pMountpoint, g_pUsername, g_pPassword));
                nThread.start();
            }
            //发送GGA
            if ((0 == timerCounter % 10) && (NetworkDataMode == 99)) {
                if (handevice.MostRecentGGA.length() > 0) {
                    SendDataToNetwork(handevice.MostRecentGGA + "\r\n");
                    Logger.d(TAG, "MostRecentGGA: " + handevice.MostRecentGGA);
                }
            }
        }
    };
    /**
     * Declared after ntripOntime, but static fields are all set before the timer first runs.
     */
    private static int timerCounter = 0;
    private static boolean g_bNtripNeedConnect = false;
    private static String g_pServer;
    private static int g_pPort;
    private static String g_pUsername;
    private static String g_pPassword;
    private static String g_pMountpoint;
}
