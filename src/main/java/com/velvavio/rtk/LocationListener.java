/*
 * Callbacks for position changes, text read from the device, satellite lists and Bluetooth
 * connection status.
 */
package com.velvavio.rtk;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * LocationListener
 */
public interface LocationListener {
    void onLocationChanged();

    void onRead(@NonNull String message);

    void onReceiveSatellite(List<SatelliteInfo> satelliteInfo);

    void onBluetoothConnStatusChange(int connStatus);
}
