/*
 * Receives upgrade progress as a percentage, then a success or failure notice.
 */
package com.velvavio.rtk;

/**
 * ota Upgrade Listener
 */
public interface otaUpgradeListener {
    void onOtaUpgradeAck(int percent);

    void onOtaUpgradeSuccess();

    void onOtaUpgradeFail();
}
