/*
 * Turns the NMEA-style text stream from a Bluetooth GNSS receiver into static fields, and builds
 * the AT command strings that go back through BluetoothService. ParseNMEAStream buffers partial
 * lines, checks each sentence's XOR checksum and hands it, by its five-letter tag, to a sentence
 * parser; where several sentences set the same field, such as Hdop or FixType, the last one parsed
 * wins. Satellite records collect in list and go to the location listener in time-based bursts,
 * and each batch that holds a valid GGA fires onLocationChanged. NTRIP account reads and writes
 * are request/reply pairs: getAccount or setAccount sets a pending flag, and ParseGetCorsParm or
 * ParseSetCorsParmAck then scans later reads for the echoed command followed by OK or ERROR. The
 * location and config listeners must be registered before their data arrives, because the parsers
 * call them without null checks.
 */
package com.velvavio.rtk;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class handevice {
    private static final String TAG = "handevice";

    /**
     * The last valid GGA sentence as received, from its '$' through the checksum; it is also
     * copied into BluetoothService.GGA and stays empty until the first GGA with a fix.
     */
    public static String MostRecentGGA = "";
    /**
     * Unfinished tail of the previous chunk; ParseNMEAStream puts it in front of the next chunk,
     * so a sentence split across two reads is still parsed.
     */
    private static String lastRemainNmeastr = "";

    /**
     * callbackLoc and callbackConfig are called by the parsers without null checks, so each must
     * be set through its setter before data of that kind arrives.
     */
    public static LocationListener callbackLoc;
    public static ConfigDeviceInfoListener callbackConfig;
    public static otaUpgradeListener  callbackOta;

    /**
     * These command echoes are searched for in replies; getAccount and setAccount also start their
     * outgoing commands with them.
     */
    private static String CMD_STR_GET_NTRIP = "AT+ROVER_PARM=GET";
    private static String CMD_STR_SET_NTRIP = "AT+ROVER_PARM=SET";

    /**
     * Raw text of the previous read for each reply parser; it is joined with the current read so
     * that an echo and its OK can span two consecutive reads.
     */
    private static String lastGetCorsChunk = "";
    private static String lastSetCorsChunk = "";

    /**
     * 纬度
     */
    public static double Latitude = 0.0;
    /**
     * 经度
     */
    public static double Longitude = 0.0;
    /**
     * 海拔
     */
    public static double Altitude = 0.0;
    /**
     * 高程异常
     */
    public static double AltitudeCorr = 0.0;
    /**
     * 定位状态
     */
    public static int FixType = 10;
    /**
     * PDOP值
     */
    public static double Pdop = 0.00;
    /**
     * HDOP值
     */
    public static double Hdop = 0.00;
    /**
     * VDOP值
     */
    public static double Vdop = 0.00;
    /**
     * TDOP值
     */
    public static double Tdop = 0.00;
    /**
     * 主平面RMS
     */
    public static double hRMS = 0.0;
    /**
     * 垂直平面RMS
     */
    public static double vRMS = 0.0;
    /**
     * 可见卫星数目
     */
    public static int nSatsInView = 0;
    /**
     * 参与定位卫星数目
     */
    public static int nSatsInUse = 0;
    /**
     * 速度，km/h
     */
    public static double Speed = 0.00;
    /**
     * 角度
     */
    public static double Direction = 0.0;
    /**
     * 电池电压
     */
    public static double BattVol = 0.0;
    /**
     * 电池电量
     */
    public static int BattPower = 0;
    /**
     * 差分状态
     */
    public static int CorsSta = 0;
    /**
     * RTCM数据长度
     */
    public static int CorsRevDatSize = 0;
    /**
     * 手机上传的RTCM数据长度
     */
    public static int CorsPhoneRevDatSize = 0;
    /**
     * 差分延迟
     */
    public static double CorsAge = 0.0;
    /**
     * 时间戳(秒级别)
     */
    public static long time = 0;
    /**
     * 时间戳(毫秒级别)
     */
    public static long time1ms = 0;
    /**
     * 斜坐标夹角
     */
    public static double XZAng = 0.0;
    /**
     * 卫星系统
     */
    public static int GnssSys = 0;
    /**
     * 是否支持GPS
     */
    public static boolean isSupportGps = true;
    /**
     * 是否支持BDS
     */
    public static boolean isSupportBds = true;
    /**
     * 是否支持Galileo
     */
    public static boolean isSupportGal = true;
    /**
     * 是否支持GLONASS
     */
    public static boolean isSupportGlo = true;
    /**
     * 是否支持QZSS
     */
    public static boolean isSupportQzss = true;
    /**
     * 信号强度
     */
    public static int csq = 0;
    /**
     * 芯片温度
     */
    public static double temperature = 0.0;

    /**
     * SN
     */
    public static String UniqueSN = "";
    /**
     * 硬件版本
     */
    public static String HardVer = "";
    /**
     * 软件版本
     */
    public static String SoftVer = "";

    /**
     * Imei
     */
    public static String Imei = "";
    /**
     * Imsi
     */
    public static String Imsi = "";
    /**
     * Iccid
     */
    public static String Iccid = "";

    /**
     * Set from field 7 of a GNDEV sentence.
     */
    public static String Dsk = "";

    /**
     * qx sdk 网络可选坐标系 0,WGS84; 1,CGCS2000;
     */
    public static int qxSdkCoordSys = 1;
    /**
     * 设备标签
     */
    public static String DotDt = "";
    /**
     * 玩家后缀
     */
    public static String DotDsk = "";
    /**
     * 短串昵称
     */
    public static String DotDss = "";
    /**
     * 实名认证等级
     */
    public static int DotMemInt = 0;
    /**
     * 实名到期时间
     */
    public static long DotMemLong = 0;

    /**
     * Filled from the reply to getAccount by ParseGetCorsParm; a CorsType reported as 0xFF is
     * stored as 2.
     */
    public static int CorsType = 0;
    public static String CorsIP = "";
    public static String CorsPort  = "";
    public static String CorsSource = "";
    public static String CorsUser = "";
    public static String CorsPassword = "";

    /**
     * Satellites gathered from the GSV sentences of the current burst; ParseGPGSV hands this same
     * object to the location listener and then clears it.
     */
    public static List<SatelliteInfo> list = new ArrayList<SatelliteInfo>();

    /**
     * Altitude plus AltitudeCorr, recomputed by GGA and GNPOS parsing; a GGA with fewer than 12
     * fields sets it back to 0.
     */
    public static double Elevation = 0.0;

    /**
     * All state is static, so an instance carries nothing, and constructing one only writes a log
     * line.
     */
    public handevice() {
        Logger.d(TAG, "handevice>>>enter init");
    }

    /**
     * Adds newdata to the carried-over tail, splits the result on LF or CRLF and parses each
     * complete sentence. It returns true, and notifies the location listener once, when at least
     * one GGA in this batch gave a fix. Only GGA counts toward that callback; GNPOS and the other
     * sentences update fields without it. If the split gives no lines, as when the buffer holds
     * only line breaks, the buffer is left as it is.
     */
    public static boolean ParseNMEAStream(String newdata)
    {
        String[] lines;
        int i = 0;
        String linedata = "";
        String checksum = "";
        int isvalidGga = 0;
        int isvalidGst = 0;
        boolean completeline = false;

        Logger.d("ParseNMEAStream", "lastRemainNmeastr>>>"+lastRemainNmeastr);
        Logger.d("ParseNMEAStream", "newdata>>>"+newdata);

        lastRemainNmeastr += newdata;

        // String.split drops trailing empty strings, so when the chunk ends with a line break, the
        // last element is the last full sentence and nothing is carried over.
        lines = lastRemainNmeastr.split("\\r?\\n");

        if(lines.length > 0)
        {
            for(i=0;i<lines.length;i++)
            {
                completeline = false;
                // A line counts as complete when it is longer than 8 characters and its last '*'
                // is followed by exactly two characters, the checksum; a line ending in '*' and
                // one character is still waiting for data.
                if(lines[i].length() > 8 && (lines[i].lastIndexOf("*")+3==lines[i].length()))
                {
                    completeline = true;
                    checksum = lines[i].substring(lines[i].lastIndexOf("*")+1);
                    linedata = lines[i].substring(0, lines[i].lastIndexOf("*"));
                    // Anything before the last '$' is dropped, so noise or a broken sentence
                    // earlier on the same line is ignored; the checksum covers only the text
                    // between '$' and '*'.
                    if(linedata.lastIndexOf("$") > -1)
                    {
                        linedata = linedata.substring(linedata.lastIndexOf("$")+1);
                        // This length test makes the five-character tag comparisons below safe.
                        if(linedata.length() > 5){
                            Logger.d("linedata20",  "checksum:"+checksum+"LINE:"+CalculateChecksum(linedata)+">>>"+lines[i]);
                            // The comparison is plain text against the upper-case, zero-padded hex
                            // from CalculateChecksum, so a sentence carrying a lower-case checksum
                            // fails here and is only logged.
                            if(CalculateChecksum(linedata).equals(checksum))
                            {
                                Logger.d("linedata21", linedata + "   checksum:" + checksum);
                                if(linedata.substring(0, 5).equals("GPGGA") ||
                                        linedata.substring(0, 5).equals("GNGGA") ||
                                        linedata.substring(0, 5).equals("GLGGA") ||
                                        linedata.substring(0, 5).equals("GBGGA") ||
                                        linedata.substring(0, 5).equals("BDGGA")
                                )
                                {
                                    Logger.d("", linedata);
                                    if(ParseGPGGA(linedata))
                                    {
                                        // Counts valid GGA sentences in this batch; any count
                                        // above zero triggers the single callback after the loop.
                                        isvalidGga++;
                                        // Keeps the full sentence, '$' and checksum included, not
                                        // the stripped linedata.
                                        MostRecentGGA = lines[i].substring(lines[i].lastIndexOf("$"));

                                        BluetoothService.GGA = MostRecentGGA;
                                    }
                                }
                                else if(linedata.substring(0, 5).equals("GNRMC"))
                                {
                                    // RMC 语句不解析
                                }
                                else if(linedata.substring(0, 5).equals("GNGST") ||
                                        linedata.substring(0, 5).equals("GPGST") ||
                                        linedata.substring(0, 5).equals("BDGST")
                                )
                                {
                                    Logger.d("ParseGNGST", linedata);
                                    if(ParseGNGST(linedata))
                                    {
                                        isvalidGst++;
                                    }
                                }
                                else if(linedata.substring(0, 5).equals("GNGSA") ||
                                        linedata.substring(0, 5).equals("GPGSA") ||
                                        linedata.substring(0, 5).equals("BDGSA") ||
                                        linedata.substring(0, 5).equals("GAGSA") ||
                                        linedata.substring(0, 5).equals("GLGSA")
                                )
                                {
                                    ParseXXGSA(linedata);
                                    Logger.d("ParseNMEA", "GNGSA：" + linedata);
                                }
                                else if(linedata.substring(0, 5).equals("GPGSV") ||
                                        linedata.substring(0, 5).equals("BDGSV") ||
                                        linedata.substring(0, 5).equals("GAGSV") ||
                                        linedata.substring(0, 5).equals("GLGSV"))
                                {
                                    ParseGPGSV(linedata);
                                    Logger.d("ParseNMEA", "GSV：" + linedata);
                                }
                                else if(linedata.substring(0, 5).equals("GPVTG"))
                                {
                                    ParseGPVTG(linedata);
                                    Logger.d("ParseNMEA", "GPVTG：" + linedata);
                                }
                                else if(linedata.substring(0, 5).equals("GNPOS"))
                                {
                                    ParseGNPOS(linedata);
                                    Logger.d("GNPOS", "GNPOS：" + linedata);
                                }
                                else if(linedata.substring(0, 5).equals("GNDEV"))
                                {
                                    ParseGNDEV(linedata);
                                    Logger.d("GNDEV", "GNDEV：" + linedata);
                                }
                            }
                            else {
                                Logger.d("linedata22", linedata + "   checksum:" + checksum);
                            }
                        }
                    }
                }
            }

            // The carry-over is cleared, then refilled only from the last line, because
            // completeline now holds the test result for that line. An incomplete final line under
            // 1000 characters waits for the next chunk, while incomplete earlier lines are
            // dropped. A final line of 1000 characters or more is discarded as well, which keeps a
            // stream without line breaks from growing the buffer.
            lastRemainNmeastr = "";

            if(!completeline && lines[lines.length - 1].length() < 1000) {
                lastRemainNmeastr= lines[lines.length - 1];
            }
        }

        if(isvalidGga > 0){
            // callbackLoc is used without a null check, so setLocationListener must run before the
            // first GGA with a fix arrives.
            callbackLoc.onLocationChanged();
            return true;
        }else {
            return false;
        }
    }

    /**
     * Parses a GGA body without '$' and checksum: latitude in field 2 as ddmm.mmmm, longitude in
     * field 4 as dddmm.mmmm, hemisphere letters in 3 and 5, fix quality in 6, HDOP in 8, altitude
     * in 9, AltitudeCorr in 11 and differential age in 13. It returns true only when FixType ends
     * up above zero.
     */
    public static Boolean ParseGPGGA(String line)
    {

        Boolean isvalidline = false;
        Logger.d("ParseGPGGA", line);
        String[] ary = line.split(",");

        // With fewer than 12 fields ary[11] would be out of range, so such a sentence clears
        // FixType and Elevation instead.
        if(ary.length > 11)
        {//数据域必须大于等于12个
            String strlat = "";
            String strlatns = "";
            String strlon = "";
            String strlonew = "";
            int latdeg = 0;
            double latmin = 0.0;
            int londeg = 0;
            double lonmin = 0.0;

            // A sentence that reports no fix resets the fix status, even when it has no position.
            if(ary[6].equals("0")) FixType = 0;
            // These minimum lengths make the substrings below safe: latitude needs at least 3
            // characters for its two degree digits, longitude at least 4 for its three.
            if(ary[2].length() < 3) return false;
            if(ary[3].length() == 0) return false;
            if(ary[4].length() < 4) return false;
            if(ary[5].length() == 0) return false;
            if(ary[6].length() == 0) return false;
            if(ary[7].length() == 0) return false;
            if(ary[9].length() == 0) return false;

            strlat = ary[2];
            strlatns = ary[3];
            strlon = ary[4];
            strlonew = ary[5];
            try {
                // Degrees and minutes become decimal degrees; "3958.1234" gives 39 + 58.1234/60 =
                // 39.968723, and "S" or "W" then flips the sign.
                latdeg = Integer.parseInt(strlat.substring(0, 2));
                latmin = Double.parseDouble(strlat.substring(2));
                londeg = Integer.parseInt(strlon.substring(0, 3));
                lonmin = Double.parseDouble(strlon.substring(3));

                Latitude = latdeg + latmin / 60;
                Longitude = londeg + lonmin / 60;
                if (strlatns.contains("S")) {
                    Latitude = Latitude * (-1.0);
                }
                if (strlonew.contains("W")) {
                    Longitude = Longitude * (-1.0);
                }
                FixType = Integer.parseInt(ary[6]);
                // A parse error stops at the failing field: fields assigned before it keep their
                // new values and later ones keep their old values. An empty field 11 is one such
                // case, since Double.valueOf throws on an empty string.
                Altitude = Double.valueOf(ary[9].trim());
                AltitudeCorr = Double.valueOf(ary[11].trim());
                Elevation = Altitude + AltitudeCorr;
                Hdop = Double.valueOf(ary[8].trim());

                // String.split drops trailing empty fields, so when both the age and the station
                // field are empty the array ends at 13 entries and CorsAge becomes 0.0.
                if (ary.length > 13) {
                    CorsAge = Double.valueOf(ary[13].trim());
                } else {
                    CorsAge = 0.0;
                }
            }catch (NumberFormatException e) {
            }
            // Validity is judged from FixType as it stands after the try block, whether or not
            // this sentence reached its assignment.
            if(FixType>0) isvalidline = true;
        }
        else
        {
            FixType = 0;
            Elevation = 0.0;
        }
        return isvalidline;
    }



    /**
     * Reads the latitude and longitude error estimates from fields 6 and 7 and the altitude error
     * from field 8; hRMS combines the first two, so 0.3 and 0.4 give sqrt(0.09 + 0.16) = 0.5. With
     * fewer than 9 fields, an empty field or a parse error it returns false and leaves both hRMS
     * and vRMS unchanged.
     */
    public static Boolean ParseGNGST(String line)
    {
        String[] ary = line.split(",");
        double inLat = 0.0, inLong= 0.0;
        Boolean isvalidline = false;

        Logger.d("ParseGST", String.valueOf(ary.length));
        if(ary.length > 8)
        {//数据域必须大于等于9个
            if(ary[6].length() == 0) return isvalidline;
            if(ary[7].length() == 0) return isvalidline;
            if(ary[8].length() == 0) return isvalidline;
            try {
                inLat = Double.valueOf(ary[6].trim());
                inLong = Double.valueOf(ary[7].trim());
                vRMS = Double.valueOf(ary[8].trim());
                hRMS = Math.sqrt(inLat * inLat + inLong * inLong);
                isvalidline = true;
            }catch (NumberFormatException e) {
            }
        }

        return isvalidline;
    }

    /**
     * Takes only field 7 of the VTG body, the speed that Speed documents as km/h; an empty or
     * malformed field 7 leaves Speed unchanged.
     */
    public static Boolean ParseGPVTG(String line)
    {
        Boolean isvalidline = false;
        String[] ary = line.split(",");

        if(ary.length > 7)
        {//数据域必须大于等于8个
            if(ary[7].length() == 0) return isvalidline;
            try {
                Speed = Double.valueOf(ary[7].trim());
                isvalidline = true;
            }catch (NumberFormatException e) {
            }
        }

        return isvalidline;
    }

    /**
     * Adds up to four satellites from one GSV sentence to list, grouping sentences by arrival
     * time. When more than 100 ms have passed since the last flush, the list built so far goes to
     * onReceiveSatellite and is cleared before this sentence is added, so each burst is delivered
     * when the next one starts. The listener gets the shared list object, which is cleared right
     * after the call, so it must copy anything it keeps. Always returns true.
     */
    public static Boolean ParseGPGSV(String line)
    {
        int msgs = 0, msg = 0, signalid = 0,prn = 0, elev = 0, azi = -1, snr = -1;

        String[] ary = line.split(",");
        int satType = 0;
        if (System.currentTimeMillis() - gsvRevTimeIn1ms > 100){
            callbackLoc.onReceiveSatellite(list);
            list.clear();
            gsvRevTimeIn1ms = System.currentTimeMillis();
        }

        // The tag's letters map to the satType codes that AddSatelliteToList turns into system
        // names; QZSS is 6.
        if(line.substring(0, 5).equals("GPGSV")){
            satType = 1;
        }else if(line.substring(0, 5).equals("GLGSV")){
            satType = 2;
        }else if(line.substring(0, 5).equals("GAGSV")){
            satType = 3;
        }else if(line.substring(0, 5).equals("BDGSV")){
            satType = 4;
        }else {
            satType = 6;
        }

        try {
            // Without a signal ID the field count is 4 plus 4 per satellite, a multiple of 4. One
            // extra trailing field leaves a remainder of 1 and is read as the signal ID, as with 9
            // fields for one satellite. Without that field, signalid stays 0.
            if (ary.length % 4 > 0) {
                signalid = Integer.parseInt(ary[ary.length - 1]);
            }
            // Each satellite block holds PRN, elevation, azimuth and SNR, starting at field 4, 8,
            // 12 or 16. An empty SNR gives -1, for a satellite that is not tracked; any other empty
            // field keeps whatever value the previous block left in that variable. Azimuth starts
            // at -1.
            if (ary.length >= 8) {
                if (!ary[1].isEmpty())
                    msgs = Integer.parseInt(ary[1]);
                if (!ary[2].isEmpty())
                    msg = Integer.parseInt(ary[2]);
                if (!ary[4].isEmpty())
                    prn = Integer.parseInt(ary[4]);
                if (!ary[5].isEmpty())
                    elev = Integer.parseInt(ary[5]);
                if (!ary[6].isEmpty())
                    azi = Integer.parseInt(ary[6]);
                if (!ary[7].isEmpty())
                    snr = Integer.parseInt(ary[7]);
                // A zero SNR skips the satellite, while -1 is still added.
                if(snr!=0) {
                    AddSatelliteToList(list, satType, 1, signalid, prn, elev, azi, snr);
                }
            }
            if (ary.length >= 12) {
                if (!ary[8].isEmpty())
                    prn = Integer.parseInt(ary[8]);
                if (!ary[9].isEmpty())
                    elev = Integer.parseInt(ary[9]);
                if (!ary[10].isEmpty())
                    azi = Integer.parseInt(ary[10]);
                if (!ary[11].isEmpty())
                    snr = Integer.parseInt(ary[11]);
                else
                    snr = -1;
                if(snr!=0) {
                    AddSatelliteToList(list, satType, 1, signalid, prn, elev, azi, snr);
                }
            }
            if (ary.length >= 16) {
                if (!ary[12].isEmpty())
                    prn = Integer.parseInt(ary[12]);
                if (!ary[13].isEmpty())
                    elev = Integer.parseInt(ary[13]);
                if (!ary[14].isEmpty())
                    azi = Integer.parseInt(ary[14]);
                if (!ary[15].isEmpty())
                    snr = Integer.parseInt(ary[15]);
                else
                    snr = -1;
                if(snr!=0) {
                    AddSatelliteToList(list, satType, 1, signalid, prn, elev, azi, snr);
                }
            }
            if (ary.length >= 20) {
                if (!ary[16].isEmpty())
                    prn = Integer.parseInt(ary[16]);
                if (!ary[17].isEmpty())
                    elev = Integer.parseInt(ary[17]);
                if (!ary[18].isEmpty())
                    azi = Integer.parseInt(ary[18]);
                if (!ary[19].isEmpty())
                    snr = Integer.parseInt(ary[19]);
                else
                    snr = -1;
                if(snr!=0) {
                    AddSatelliteToList(list, satType, 1, signalid, prn, elev, azi, snr);
                }
            }
        }catch (NumberFormatException e) {

        }

        Logger.d("ParseGPGSV", "Len:" + line);
        return true;
    }

    /**
     * Reads PDOP, HDOP and VDOP from fields 15 to 17 of a GSA sentence with at least 19 fields and
     * derives Tdop from PDOP² − HDOP² − VDOP². For 2.5, 1.2 and 1.6 that is 6.25 − 1.44 − 2.56 =
     * 2.25, so Tdop = 1.5.
     */
    public static Boolean ParseXXGSA(String line)
    {
        Boolean isvalidline = false;
        String[] ary = line.split(",");
        double value = 0.0;

        Logger.d("ParseXXGSA","len:"+ary.length+",line:"+line);
        if(ary.length > 18)
        {//数据域必须大于等于19个

            try {
                Pdop = Double.valueOf(ary[15].trim());
                // Hdop is also written by GGA and GNPOS, so it holds the value from whichever of
                // them came last.
                Hdop = Double.valueOf(ary[16].trim());
                Vdop = Double.valueOf(ary[17].trim());
                isvalidline = true;
            }catch (NumberFormatException e) {
            }
            // If parsing failed partway, this mixes new and earlier values. A negative difference
            // leaves Tdop unchanged, since Math.sqrt of a negative number would give NaN.
            value = Pdop * Pdop - Hdop * Hdop - Vdop * Vdop;

            if(value >= 0.0){
                Tdop = Math.sqrt(value);
            }
            Logger.d("ParseXXGSA","value:"+value);
            Logger.d("ParseXXGSA","Pdop:"+Pdop+",Hdop:"+Hdop+",Vdop:"+Vdop+",Tdop:"+Tdop);
        }
        return isvalidline;
    }

    /**
     * Reads the GNPOS body in a fixed order through field 17: decimal-degree latitude and
     * longitude in fields 1 and 2 (no hemisphere letters, unlike GGA), then altitude,
     * AltitudeCorr, fix type, HDOP, hRMS, vRMS, satellite counts, speed, direction, battery,
     * differential status, RTCM size and age. Fields 18 to 22 are optional and are read only when
     * present. A parse error stops at the failing field, keeps the values already assigned and
     * returns false.
     */
    public static Boolean ParseGNPOS(String line)
    {
        String[]ary = line.split(",");
        Boolean isvalidline = false;
        Logger.d("ParseGNPOS", "Len:"+ary.length+":"+line);
        if(ary.length >= 18)
        {//数据域大于等于18个
            try {
                Latitude = Double.valueOf(ary[1].trim());
                Longitude = Double.valueOf(ary[2].trim());
                Altitude = Double.valueOf(ary[3].trim());
                AltitudeCorr = Double.valueOf(ary[4].trim());
                FixType = Integer.parseInt(ary[5]);
                Hdop = Double.valueOf(ary[6].trim());
                hRMS = Double.valueOf(ary[7].trim());
                vRMS = Double.valueOf(ary[8].trim());
                nSatsInView = Integer.parseInt(ary[9]);
                nSatsInUse = Integer.parseInt(ary[10]);
                Speed = Double.valueOf(ary[11].trim());
                Direction = Double.valueOf(ary[12].trim());
                BattVol = Double.valueOf(ary[13].trim());
                BattPower = Integer.parseInt(ary[14]);
                CorsSta = Integer.parseInt(ary[15]);
                CorsRevDatSize = Integer.parseInt(ary[16]);
                CorsAge = Double.valueOf(ary[17].trim());
                if (ary.length > 18) {
                    time1ms = Long.parseLong(ary[18]);
                    // A receiver time more than 24 hours (86,400,000 ms) behind the phone clock, 0
                    // included, is replaced by the phone's current time; time then holds the same
                    // instant in whole seconds.
                    if (time1ms < System.currentTimeMillis() - (24 * 60 * 60 * 1000)) {
                        time1ms = System.currentTimeMillis();
                    }
                } else {
                    time1ms = System.currentTimeMillis();
                }
                time = time1ms/1000;
                if (ary.length > 19) {
                    XZAng = Double.valueOf(ary[19].trim());
                }
                if (ary.length > 20) {
                    GnssSys = Integer.parseInt(ary[20]);
                    // Each bit of GnssSys stands for one system: 0x01 GPS, 0x02 BDS, 0x04 Galileo,
                    // 0x08 GLONASS and 0x20 QZSS. A value of 47 (0x2F) sets all five flags, and
                    // bit 0x10 is not decoded.
                    isSupportGps = (0 != (GnssSys & 0x0001));
                    isSupportBds = (0 != (GnssSys & 0x0002));
                    isSupportGal = (0 != (GnssSys & 0x0004));
                    isSupportGlo = (0 != (GnssSys & 0x0008));
                    isSupportQzss = (0 != (GnssSys & 0x0020));
                }
                if (ary.length > 21) {
                    csq = Integer.parseInt(ary[21]);
                }
                if (ary.length > 22) {
                    temperature = Double.valueOf(ary[22].trim());
                }

                // Elevation is set only after every field has been read successfully.
                Elevation = Altitude + AltitudeCorr;
                isvalidline = true;

                Logger.d("ParseGNPOS123", "[POS]Latitude:"+Latitude+",Longitude:"+Longitude+",Altitude:"+Altitude);
                Logger.d("ParseGNPOS123", "[POS]Elevation:"+Elevation+",AltitudeCorr:"+AltitudeCorr+",Altitude:"+Altitude);
                Logger.d("ParseGNPOS", "FixType:"+FixType+",Hdop:"+Hdop+",hRMS:"+hRMS);
                Logger.d("ParseGNPOS", "vRMS:"+vRMS+",nSatsInView:"+nSatsInView+",nSatsInUse:"+nSatsInUse);
                Logger.d("ParseGNPOS", "Speed:"+Speed+",Direction:"+Direction+",BattVol:"+BattVol);
                Logger.d("ParseGNPOS", "BattPower:"+BattPower+",CorsSta:"+CorsSta+",CorsRevDatSize:"+CorsRevDatSize);
                Logger.d("ParseGNPOS", "CorsAge:"+CorsAge);
                Logger.d("ParseGNPOS", "time1ms:"+time1ms);
                Logger.d("ParseGNPOS", "GnssSys:"+GnssSys+",isSupportGps:"+isSupportGps+",isSupportBds:"+isSupportBds+",isSupportGal:"+isSupportGal+",isSupportGlo:"+isSupportGlo+",isSupportQzss:"+isSupportQzss);
                Logger.d("ParseGNPOS", "csq:"+csq+",temperature:"+temperature);
            }catch (NumberFormatException nfe) {
                Logger.d("ParseGNPOS", "NumberFormatException error==========================");
            }
        }

        return isvalidline;
    }


    /**
     * Copies identity fields by position: UniqueSN in 1, hardware and software versions in 2 and
     * 3, IMEI, IMSI and ICCID in 4 to 6, Dsk in 7, PosFreq in 8, the Dot fields in 9 to 13 and
     * qxSdkCoordSys in 14. It needs at least 5 fields; later ones are taken only when present. A
     * bad number in field 8 or in fields 12 to 14 stops the copy there and returns false, keeping
     * what was copied before.
     */
    public static Boolean ParseGNDEV(String line)
    {
        String[]ary = line.split(",");
        Boolean isvalidline = false;
        Logger.d("ParseGNDEV", "Len:"+ary.length+":"+line);
        if(ary.length >= 5)
        {
            //数据域大于等于5个
            try {
                if (ary.length > 1) {
                    UniqueSN = ary[1];
                }
                if (ary.length > 2) {
                    HardVer = ary[2];
                }
                if (ary.length > 3) {

                    SoftVer = ary[3];
                }
                if (ary.length > 4) {

                    Imei = ary[4];
                }
                if (ary.length > 5) {
                    Imsi = ary[5];
                }
                if (ary.length > 6) {
                    Iccid = ary[6];
                }
                if (ary.length > 7) {
                    Dsk = ary[7];
                }
                if (ary.length > 8) {
                    PosFreq = Integer.parseInt(ary[8]);
                }
                //DotDt, DotDsk, DotDss, DotMemInt, DotMemLong
                if (ary.length > 9) {
                    DotDt = ary[9];
                }
                if (ary.length > 10) {
                    DotDsk = ary[10];
                }
                if (ary.length > 11) {
                    DotDss = ary[11];
                }
                if (ary.length > 12) {
                    DotMemInt = Integer.parseInt(ary[12]);
                }
                if (ary.length > 13) {
                    DotMemLong = Long.parseLong(ary[13]);
                }
                if (ary.length > 14) {
                    qxSdkCoordSys = Integer.parseInt(ary[14]);
                }
                isvalidline = true;
                Logger.d("ParseGNDEV", "UniqueSN:"+UniqueSN+",HardVer:"+HardVer+",SoftVer:"+SoftVer);
                Logger.d("ParseGNDEV", "Imei:"+Imei+",Imsi:"+Imsi+",Iccid:"+Iccid+",PosFreq:"+PosFreq);
                Logger.d("ParseGNDEV", "SN:"+UniqueSN+",DotDt:"+DotDt+",DotDsk:"+DotDsk+",DotDss:"+DotDss);
                Logger.d("ParseGNDEV", "DotMemInt:"+DotMemInt+",DotMemLong:"+DotMemLong+",qxSdkCoordSys:"+qxSdkCoordSys);
            }catch (NumberFormatException e) {

            }
        }
        return isvalidline;
    }

    /**
     * Merges one GSV satellite into list, keyed by satType and prn. A new key adds a SatelliteInfo
     * built from all the arguments. An existing key only gets one band's SNR updated, chosen by
     * signalid, while its elevation and azimuth stay as first recorded. The calls in this class
     * always pass the static list.
     */
    private static void AddSatelliteToList(List<SatelliteInfo> list, int satType, int isUsed, int signalid, int prn, int elev, int azi, int snr) {
        int i = 0, matches = 0;

        String satSys = "";
        SatelliteInfo info;
        if(satType==1) satSys = "GPS";
        else if(satType==2) satSys = "GLONASS";
        else if(satType==3) satSys = "Galileo";
        else if(satType==4) satSys = "BDS";
        else if(satType==6) satSys = "QZSS";
        else satSys = "OTHER";

        Logger.d(TAG, satSys+"，频点:"+signalid+"，编号:"+prn+"，高度角:"+elev+"°，方位角:"+azi+"°，信噪比:"+snr+"dB");

        for (i = 0; i < list.size(); i++) {

            if (list.get(i).satType == satType && list.get(i).prn == prn) {
                info = list.get(i);
                matches++;
                // Band per system: GPS 1–3 → L1, 4–6 → L2, 7–8 → L5, other ids change nothing;
                // GLONASS 1 → L1, any other → L2; Galileo 1–2 → L5, any other → L1; BDS 1 or 9 →
                // L1, any other → L2; QZSS always L5. A GPS PRN 5 seen first with signal 1 and
                // then with signal 7 at SNR 35 ends up with L5 = 35 on the same entry.
                if (1 == satType) {
                    if (signalid > 0 && signalid <= 3) {
                        info.L1 = snr;
                    } else if (signalid > 3 && signalid <= 6) {
                        info.L2 = snr;
                    } else if (signalid > 6 && signalid <= 8) {
                        info.L5 = snr;
                    }
                }

                if (2 == satType) {
                    if (signalid > 0 && signalid <= 1) {
                        info.L1 = snr;
                    } else {
                        info.L2 = snr;
                    }
                }

                if (3 == satType) {
                    if (signalid > 0 && signalid <= 2) {
                        info.L5 = snr;
                    } else {
                        info.L1 = snr;
                    }
                }
                if (4 == satType) {
                    if (signalid == 1 || signalid == 9) {
                        info.L1 = snr;
                    } else {
                        info.L2 = snr;
                    }
                }

                if (6 == satType) {
                    info.L5 = snr;
                }

                // set writes back the same object it read, so the list's size and order stay
                // unchanged.
                list.set(i, info);
            }
        }

        if (matches == 0) {
            info = new SatelliteInfo(satType, 1, signalid, prn, elev, azi, snr);
            list.add(info);
        }
    }



    /**
     * 计算校验和
     * @param line 语句
     *             checksum check
     * @return chk_s 返回校验和
     */
    private static String CalculateChecksum(String line)
    {
        // XORs every character between '$' and '*', then formats the result as upper-case hex
        // padded to two digits; "AB" gives 0x41 ^ 0x42 = 0x03, printed as "3" and padded to "03".
        int chk = 0;
        String chk_s = "";
        int i = 0;

        for(i=0;i<line.length();i++){
            chk ^= line.charAt(i);
        }
        chk_s = Integer.toHexString(chk).toUpperCase(Locale.ENGLISH);

        while(chk_s.length() < 2) chk_s = "0" + chk_s;

        return chk_s;
    }


    /**
     * Pending-request flags, set by getAccount and setAccount just before their command is written
     * and cleared by the matching reply parser; while a flag is false its parser ignores the
     * stream.
     */
    private static boolean isGetAccount = false;
    private static boolean isSetAccount = false;

    /**
     * Looks in the previous read plus this one for the echoed get command followed by "OK", splits
     * the text between them on commas and stores the account fields, then reports them to the
     * config listener and clears the pending flag. It returns false while no request is pending or
     * while the echo or the OK has not yet arrived.
     */
    public static boolean ParseGetCorsParm(String readTxt)
    {
        int echoIndex = 0, okIndex=0;
        String corsParm = "", message = "", reply = "";
        String[] fields;


        message = lastGetCorsChunk+readTxt;
        // The read is remembered even when no request is pending, so the join always uses the read
        // that truly came before.
        lastGetCorsChunk = readTxt;
        if(!isGetAccount) return false;
        Logger.d("ParseGetCorsParm", "rev:"+readTxt);

        echoIndex = message.indexOf(CMD_STR_GET_NTRIP);
        if(echoIndex < 0) {
            return false;
        }
        reply = message.substring(echoIndex);
        okIndex = reply.indexOf("OK");
        if(okIndex < 0) {
            return false;
        }

        corsParm = reply.substring(0, okIndex);
        Logger.d("ParseGetCorsParm","CORS_PARM:"+corsParm);

        // The first field begins with the echoed command itself, so the account values start at
        // index 1: type, host, port, source, user, password.
        fields = corsParm.split(",");
        int nCount = fields.length;
        if (nCount >= 2){
            // A non-numeric type field throws NumberFormatException out of this method and leaves
            // the request pending.
            CorsType = Integer.parseInt(fields[1]);
            if(0xFF==CorsType) {
                CorsType = 2;
            }
            Logger.d("ParseGetCorsParm","CORS_PARM:CorsType="+CorsType);
        }
        if (nCount >= 3){
            CorsIP = fields[2];
        }
        if (nCount >= 4){
            CorsPort = fields[3];
        }
        if (nCount >= 5){
            CorsSource = fields[4];
        }
        if (nCount >= 6){
            CorsUser = fields[5];
        }
        if (nCount >= 7){
            // The password is the last field before OK, so it carries the reply's line breaks,
            // which are removed here.
            CorsPassword = fields[6].replaceAll("[\r\n]+", "");
        }

        // The listener takes host, port, user, password, source, which is not the order the fields
        // have in the reply.
        callbackConfig.onGetCorsParaSuccess(CorsIP, CorsPort, CorsUser,CorsPassword,CorsSource);
        isGetAccount = false;

        return true;
    }

    /**
     * Handles the reply to setAccount. It reports 1 when "OK" appears and 0 when "ERROR" appears.
     * If both appear in the buffered text, both calls are made. The pending flag is cleared once
     * either appears.
     */
    public static boolean ParseSetCorsParmAck(String readTxt)
    {
        int echoIndex = 0, okIndex=0, errorIndex = 0;
        String message = "", reply = "";


        // Uses the same two-read join as ParseGetCorsParm; it returns true as soon as the echo is
        // found, even when the result arrives in a later read.
        message = lastSetCorsChunk+readTxt;
        lastSetCorsChunk = readTxt;
        if(!isSetAccount) return false;
        Logger.d("ParseGetCorsParm", "rev:"+readTxt);

        echoIndex = message.indexOf(CMD_STR_SET_NTRIP);
        if(echoIndex < 0) {
            return false;
        }
        reply = message.substring(echoIndex);
        okIndex = reply.indexOf("OK");
        errorIndex = reply.indexOf("ERROR");
        if(okIndex >= 0) {
            callbackConfig.onSetCorsParaAck(1);
        }
        if(errorIndex >= 0) {
            callbackConfig.onSetCorsParaAck(0);
        }


        // An echo whose OK or ERROR comes in a later read keeps the request pending.
        if(okIndex >= 0 || errorIndex >= 0) isSetAccount = false;

        return true;
    }


    /**
     * Time of the last satellite-list flush in ParseGPGSV, in ms from System.currentTimeMillis;
     * because it starts at 0, the first GSV sentence flushes an empty list.
     */
    private static long gsvRevTimeIn1ms = 0;

    /**
     * Output rate code as reported in field 8 of GNDEV.
     */
    public static int PosFreq = 0;
    /**
     * 连接
     */
    public static void connect(String address){
        BluetoothService.getInstance().connect(address);
    }

    /**
     * 断开连接
     */
    public static void disconnect() {
        BluetoothService.getInstance().stop();
    }

    /**
     * 获取连接状态
     */
    public static int getConnectState(){
        return BluetoothService.getInstance().getState();
    }

    /**
     * 位置回调监听接口
     * @param mCallback 位置回调
     */
    public static void setLocationListener(LocationListener mCallback){
       callbackLoc = mCallback;
    }

    /**
     * 配置回调监听接口
     * @param mCallback 配置回调
     */
    public static void setConfigListener(ConfigDeviceInfoListener mCallback){
        callbackConfig = mCallback;
    }

    /**
     * OTA升级回调监听接口
     * @param mCallback OTA升级回调
     */
    public static void setOtaListener(otaUpgradeListener mCallback){
       callbackOta = mCallback;
    }

    /**
     * 获取当前接收机cors账户
     */
    public static void getAccount() {
        // The flag is set before the command goes out, so the reply parser is already listening
        // when the answer comes back.
        isGetAccount = true;
        BluetoothService.getInstance().write((CMD_STR_GET_NTRIP + "\r\n").getBytes());
    }

    /**
     * 设置外接模块cors账户
     */
    public static void setAccount(String ip, String port, String user, String password, String source) {
        // The command puts source before user and password, unlike the parameter order, and sends
        // a fixed 0 as the type field. The values are joined unescaped, so none may contain a
        // comma or a line break.
        String cmdStr = CMD_STR_SET_NTRIP+",0,"+ip+","+port+","+source+","+user+","+password+"\r\n";
        isSetAccount = true;
        BluetoothService.getInstance().write(cmdStr.getBytes());
    }

    /**
     * 设置手机类型接收机cors账户
     */
    public static void setPhoneAccount(String ip, String port, String user, String password, String source) {
        // Passes the account to ntripService rather than to the receiver; nothing is written over
        // Bluetooth here.
        ntripService.getInstance();
        ntripService.start(ip, port, user, password, source);
    }




    private static boolean isSetDot = false;
    /**
     * 设置sn，设备标签，玩家后缀，短串昵称
     */
    public static void setDotParm(String sn, String dt, String dsk, String dss) {
        // Values are joined unescaped into one comma-separated command; isSetDot records that it
        // was sent.
        String cmdStr = "AT+DOT=SET,"+sn+","+dt+","+dsk+","+dss+"\r\n";
        BluetoothService.getInstance().write(cmdStr.getBytes());
        isSetDot = true;
    }

    /**
     * 注入rtcm数据
     * @param buffer RTCM数据
     */
    public static void injectRtcmData(byte[] buffer) {
        // The bytes go to the receiver unchanged, with no framing or line ending added.
        BluetoothService.getInstance().write(buffer);
    }

    /**
     * 设置蓝牙RF功率级别
     * @param level 功率级别
     */
    public static void setBtRfLevel(int level) {
        String cmdStr = "AT+BTPOWER=SET,"+level+"\r\n";
        BluetoothService.getInstance().write(cmdStr.getBytes());
    }


    /**
     * 获取接收机电池电量
     * @return  BattPower
     */
    public static int getBattPower() {
        return BattPower;
    }

    /**
     * 获取接收机电池电压
     * @return  BattVol
     */
    public static double getBattVol() {
        return BattVol;
    }

    /**
     * 获取接收机定位状态
     * @return  FixType
     */
    public static int getFixStatus() {
        return FixType;
    }

    /**
     * 获取接收机纬度
     * @return  Latitude
     */
    public static double getLatitude() {
        return Latitude;
    }

    /**
     * 获取接收机经度
     * @return  Longitude
     */
    public static double getLongitude() {
        return Longitude;
    }

    /**
     * 获取接收机海拔高度
     * @return  Altitude
     */
    public static double getAltitude() {
        return Altitude;
    }

    /**
     * 获取接收机高程异常
     * @return  AltitudeCorr
     */
    public static double getAltitudeCorr() {
        return AltitudeCorr;
    }

    /**
     * 获取接收机可视卫星数量
     * @return  nSatsInView
     */
    public static int getnSatsInView() {
        return nSatsInView;
    }

    /**
     * 获取接收机使用卫星数量
     * @return  nSatsInUse
     */
    public static int getnSatsInUse() {
        return nSatsInUse;
    }

    /**
     * 获取接收机速度
     * @return  Speed
     */
    public static double getSpeed() {
        return Speed;
    }

    /**
     * 获取接收机角度
     * @return  Direction
     */
    public static double getDirection() {
        return Direction;
    }

    /**
     * 获取接收机经纬度精度
     * @return   hRMS
     */
    public static double gethRMS() {
        return hRMS;
    }

    /**
     * 获取接收机高程精度
     * @return   vRms
     */
    public static double getvRms() {
        return vRMS;
    }

    /**
     * 获取接收机PDOP
     * @return   Pdop
     */
    public static double getPdop() {
        return Pdop;
    }

    /**
     * 获取接收机HDOP
     * @return   Hdop
     */
    public static double getHdop() {
        return Hdop;
    }

    /**
     * 获取接收机VDOP
     * @return   Vdop
     */
    public static double getVdop() {
        return Vdop;
    }

    /**
     * 获取接收机TDOP
     * @return   Tdop
     */
    public static double getTdop() {
        return Tdop;
    }

    /**
     * 获取接收机RTK差分延迟
     * @return   CorsAge
     */
    public static double getAge() {
        return CorsAge;
    }

    /**
     * 获取接收机RTK差分数据长度
     * @return   CorsRevDatSize
     */
    public static int getCorsRevDatSize() {
        return CorsRevDatSize;
    }



    /**
     * 获取接收机UniqueSN
     * @return   UniqueSN
     */
    public static String getUniqueSN() {
        return UniqueSN;
    }

    /**
     * 获取接收机HardVer
     * @return   HardVer
     */
    public static String getHardVer() {
        return HardVer;
    }

    /**
     * 获取接收机SoftVer
     * @return   SoftVer
     */
    public static String getSoftVer() {
        return SoftVer;
    }

    /**
     * 获取接收机Imei
     * @return   Imei
     */
    public static String getImei() {
        return Imei;
    }

    /**
     * 获取接收机Imsi
     * @return   Imsi
     */
    public static String getImsi() {
        return Imsi;
    }

    /**
     * 获取接收机Iccid
     * @return   Iccid
     */
    public static String getIccid() {
        return Iccid;
    }

    /**
     * 获取接收机Dsk
     * @return   Dsk
     */
    public static String getDsk() {
        return Dsk;
    }

    /**
     * 获取接收机qxSdkCoordSys
     * @return   qxSdkCoordSys(0,WGS84; 1,CGCS2000)
     */
    public static int getQxSdkCoordSys() {
        return qxSdkCoordSys;
    }

    /**
     * 获取接收机DotDt
     * @return   DotDt(设备标签)
     */
    public static String getDotDt() {
        return DotDt;
    }

    /**
     * 获取接收机DotDsk
     * @return   DotDsk(玩家后缀)
     */
    public static String getDotDsk() {
        return DotDsk;
    }

    /**
     * 获取接收机DotDss
     * @return   DotDss(短串昵称)
     */
    public static String getDotDss() {
        return DotDss;
    }

    /**
     * 获取接收机DotMemInt
     * @return int   DotMemInt(实名认证等级)
     */
    public static int getDotMemInt() {
        return DotMemInt;
    }

    /**
     * 获取接收机DotMemLong
     * @return long  DotMemLong(实名到期时间)
     */
    public static long getDotMemLong() {
        return DotMemLong;
    }

    /**
     * 获取接收机Time1ms
     * @return long
     */
    public static Long getTime1ms() {
        return time1ms;
    }

    /**
     * 获取接收机Time
     * @return long
     */
    public static Long getTime() {
        return time;
    }

    /**
     * 获取接收机定位频率
     * @return int
     */
    public static int getPosFreq() {
        return PosFreq;
    }

    /**
     * 获取接收机XZAng
     * @return double
     */
    public static double getXZAng() {
        return XZAng;
    }

    /**
     * 获取接收机isSupportGps
     * @return boolean
     */
    public static boolean isSupportGps() {
        return isSupportGps;
    }

    /**
     * 获取接收机isSupportBds
     * @return boolean
     */
    public static boolean isSupportBds() {
        return isSupportBds;
    }

    /**
     * 获取接收机isSupportGal
     * @return boolean
     */
    public static boolean isSupportGal() {
        return isSupportGal;
    }

    /**
     * 获取接收机isSupportGlo
     * @return boolean
     */
    public static boolean isSupportGlo() {
        return isSupportGlo;
    }

    /**
     * 获取接收机isSupportQzss
     * @return boolean
     */
    public static boolean isSupportQzss() {
        return isSupportQzss;
    }

    /**
     * 获取接收机csq
     * @return int
     */
    public static int getcsq() {
        return csq;
    }

    /**
     * 获取接收机temperature
     * @return double
     */
    public static double gettemperature() {
        return temperature;
    }

    /**
     * 设置接收机支持GPS
     * @param bVal true 支持；false 不支持
     */
    public static void setSupportGps(boolean bVal) {
        String cmdStr = "";
        // Starts from the system mask last reported by GNPOS and changes only the GPS bit. GnssSys
        // itself is not updated here, so the next GNPOS shows what the receiver applied. The 0xFE
        // mask also drops any bits above the low byte; 47 with bVal false sends 46.
        int value = GnssSys;
        if (bVal) {
            value |= 0x0001;
        } else {
            value &= 0xFE;
        }

        cmdStr = "AT+GNSS_SYS=SET,"+value+"\r\n";
        BluetoothService.getInstance().write(cmdStr.getBytes());
    }

    /**
     * 设置接收机支持BDS
     * @param bVal true 支持；false 不支持
     */
    public static void setSupportBds(boolean bVal) {
        String cmdStr = "";
        // Sets or clears the BDS bit 0x02; false on 47 sends 47 & 0xFD = 45. Before any GNPOS,
        // GnssSys is 0, so true sends just this bit, 2.
        int value = GnssSys;
        if (bVal) {
            value |= 0x0002;
        } else {
            value &= 0xFD;
        }

        cmdStr = "AT+GNSS_SYS=SET,"+value+"\r\n";
        BluetoothService.getInstance().write(cmdStr.getBytes());
    }

    /**
     * 设置接收机支持Gal
     * @param bVal true 支持；false 不支持
     */
    public static void setSupportGal(boolean bVal) {
        String cmdStr = "";
        int value = GnssSys;
        // Sets or clears the Galileo bit 0x04; false on 47 sends 43.
        if (bVal) {
            value |= 0x0004;
        } else {
            value &= 0xFB;
        }

        cmdStr = "AT+GNSS_SYS=SET,"+value+"\r\n";
        BluetoothService.getInstance().write(cmdStr.getBytes());
    }

    /**
     * 设置接收机支持Glo
     * @param bVal true 支持；false 不支持
     */
    public static void setSupportGlo(boolean bVal) {
        String cmdStr = "";
        int value = GnssSys;
        // Sets or clears the GLONASS bit 0x08; false on 47 sends 39.
        if (bVal) {
            value |= 0x0008;
        } else {
            value &= 0xF7;
        }

        cmdStr = "AT+GNSS_SYS=SET,"+value+"\r\n";
        BluetoothService.getInstance().write(cmdStr.getBytes());
    }

    /**
     * 设置接收机支持Qzss
     * @param bVal true 支持；false 不支持
     */
    public static void setSupportQzss(boolean bVal) {
        String cmdStr = "";
        int value = GnssSys;
        // Sets or clears the QZSS bit 0x20; false on 47 sends 15.
        if (bVal) {
            value |= 0x0020;
        } else {
            value &= 0xDF;
        }

        cmdStr = "AT+GNSS_SYS=SET,"+value+"\r\n";
        BluetoothService.getInstance().write(cmdStr.getBytes());
    }

    /**
     * 设置接收机支持所有卫星系统
     */
    public static void setSupportAllGnss() {
        String cmdStr = "";
        // 0x2F sets exactly the five bits that GNPOS decodes and is sent as decimal 47.
        int value = 0x002F;

        cmdStr = "AT+GNSS_SYS=SET,"+value+"\r\n";
        BluetoothService.getInstance().write(cmdStr.getBytes());
    }

    /**
     * 设置接收机定位频率
     * @param  freq  freq频率Hz，0Hz--》1Hz，1Hz--》2Hz，2Hz--》5Hz，5Hz--》10Hz，10Hz--》20Hz
     * @return boolean 设置结果
     */
    public static boolean setPosFreq(int freq) {

        String cmdStr = "";
        int index = 0;
        // Only 1, 2, 5, 10 and 20 Hz are accepted, and each maps to index 0–4 in the command; 10
        // Hz sends "AT+NEMATIME=SET,GGA,3". Any other rate returns false and sends nothing.
        if ((freq == 1) || (freq == 2) || (freq == 5) || (freq == 10) || (freq == 20)) {
            switch (freq) {
                case 1:
                    index = 0;
                    break;
                case 2:
                    index = 1;
                    break;
                case 5:
                    index = 2;
                    break;
                case 10:
                    index = 3;
                    break;
                case 20:
                    index = 4;
                    break;
                default:
                    index = 0;
                    break;
            }
            cmdStr = "AT+NEMATIME=SET,GGA,"+index+"\r\n";
            BluetoothService.getInstance().write(cmdStr.getBytes());
            return true;
        }

        return false;
    }

    /**
     * 设置接收机qxSdkCoordSys
     * @param coordSys (0,WGS84; 1,CGCS2000)
     */
    public static void setQxSdkCoordSys(int coordSys) {
        // Only sends the command; the local qxSdkCoordSys changes only when a later GNDEV reports
        // it.
        String cmdStr = "AT+QXSDK_COORDSYS=SET,"+coordSys+"\r\n";
        BluetoothService.getInstance().write(cmdStr.getBytes());
    }

    /**
     * 设置接收机DotMemInt(实名认证等级)
     * @param dotMemInt 实名认证等级
     */
    public static void setDotMemInt(int dotMemInt) {
        // Only sends the command; the local DotMemInt and DotMemLong are refreshed only by a later
        // GNDEV sentence.
        String cmdStr = "AT+DOT_INT=SET,"+dotMemInt+"\r\n";
        BluetoothService.getInstance().write(cmdStr.getBytes());
    }

    /**
     * 设置接收机DotMemLong(实名到期时间)
     * @param dotMemLong 实名到期时间
     */
    public static void setDotMemLong(long dotMemLong) {
        String cmdStr = "AT+DOT_LONG=SET,"+dotMemLong+"\r\n";
        BluetoothService.getInstance().write(cmdStr.getBytes());
    }

    /**
     * 获取接收机RSSI强度
     * @return  RSSI
     */
    public static int getRssi() {
        return BluetoothService.getInstance().getRssi();
    }

    /**
     * 获取接收机RSSI并计算距离
     * @return  distance
     */
    public static double getDistance() {
        double A_Value = 15.0,n_Value = 2.5;
        //distance = 10^((abs(RSSI)-A)/(10*n))
        //A = RSSI值,在距离终端1米时的绝对值（此值因终端而异）此处假设为15
        //n = 传播指数，此值视传播环境而定，室外硬地面为2.2，在树林中可达3~5。
        double power = (Math.abs(getRssi()) - A_Value) / (10 * n_Value);
        // With an RSSI of −65: (65 − 15) / 25 = 2, giving a distance of 10² = 100.
        return  Math.pow(10,power);
    }

    /**
     * 开始ota升级
     * @param binBytes 固件数据
     */
    public static void otaUpgradeStart(byte[] binBytes) {
        DeviceOtaUpgrade.start(binBytes);
    }

    /**
     * 重启
     */
    public static void reboot() {
        // Sent as an AT command; the Bluetooth link itself is not closed here.
        String cmdStr = "AT+DEVICE=SW_RESET\r\n";
        BluetoothService.getInstance().write(cmdStr.getBytes());
    }
}
