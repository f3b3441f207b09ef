// Stand-in for the Baidu location SDK's LocationClientOption: what a LocationClient is asked for. The coordinate
// type ("gcj02", the default; "bd09ll"; "bd09" for Baidu Mercator metres), whether GPS may be used (not in
// Battery_Saving mode), whether altitude is wanted, the scan span in ms and the device-direction wish.
package com.baidu.location;

public final class LocationClientOption {
    String coorType = "gcj02";
    boolean openGps;
    int scanSpan;
    boolean needAltitude;
    boolean needDeviceDirect;
    LocationMode locationMode;

    public enum LocationMode {
        /**
         * Only Battery_Saving exists here; the Baidu SDK's LocationMode also has Hight_Accuracy
         * and Device_Sensors.
         */
        Battery_Saving
    }

    public void setCoorType(String coorType) {
        if (coorType != null) {
            this.coorType = coorType;
        }
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setIsNeedAltitude(boolean needAltitude) {
        this.needAltitude = needAltitude;
    }

    public void setNeedDeviceDirect(boolean needDeviceDirect) {
        this.needDeviceDirect = needDeviceDirect;
    }

    public void setLocationMode(LocationMode locationMode) {
        this.locationMode = locationMode;
    }
}
