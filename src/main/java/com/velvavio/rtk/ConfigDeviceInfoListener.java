/*
 * Callbacks for a receiver CORS account that was read, and for acks to setting one.
 */
package com.velvavio.rtk;

/**
 * Config Device Info Listener
 */
public interface ConfigDeviceInfoListener {
    void onGetCorsParaSuccess(String ip, String port, String user, String password, String source);

    void onSetCorsParaAck(int ack);

    void onSetPhoneCorsParaAck(int ack);
}
