package com.velvavio.rtk;

/**
 * SatelliteInfo.
 */
public class SatelliteInfo {
    public int L1 = -1;
    public int L2 = -1;
    public int L5 = -1;
    public int satType = 0;
    public int isUsed = 0;
    public int signalid = 0;
    public int prn = 0;
    public int elev = 0;
    public int azi = -1;
    public int snr = -1;

    public SatelliteInfo() {
    }

    public SatelliteInfo(int satType, int isUsed, int signalid, int prn, int elev, int azi, int snr) {
        set(satType, isUsed, signalid, prn, elev, azi, snr);
    }

    /**
     * Only the band selected by satType and signalid is written, so calling this again on the same
     * object keeps band SNRs set by earlier calls. satType values: 1 GPS, 2 GLONASS, 3 Galileo, 4
     * BeiDou, 6 NavIC. A GPS signalid outside 1-8 sets no band.
     */
    public void set(int satType, int isUsed, int signalid, int prn, int elev, int azi, int snr) {
        this.satType = satType;
        this.isUsed = isUsed;
        this.signalid = signalid;
        this.prn = prn;
        this.elev = elev;
        this.azi = azi;
        this.snr = snr;
        if (1 == satType) {//gps
            if ((signalid > 0) && (signalid <= 3))//L1 1-3
            {
                L1 = snr;
            } else if ((signalid > 3) && (signalid <= 6)) {//L2 4-6
                L2 = snr;
            } else if ((signalid > 6) && (signalid <= 8)) {//L5 7-8
                L5 = snr;
            }
        }
        if (2 == satType) {//glonass
            if ((signalid > 0) && (signalid <= 1)) {
                L1 = snr;
            } else {
                L2 = snr;
            }
        }
        if (3 == satType) {//GALILEO
            if ((signalid > 0) && (signalid <= 2)) {
                L5 = snr;
            } else {
                L1 = snr;
            }
        }
        if (4 == satType) {//BD
            if ((1 == signalid) || (9 == signalid)) {
                L1 = snr;
            } else {
                L2 = snr;
            }
        }
        if (6 == satType) {//navicL5
            L5 = snr;
        }
    }
}
