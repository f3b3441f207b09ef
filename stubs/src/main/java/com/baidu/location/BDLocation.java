// Stand-in for the Baidu location SDK's BDLocation: one location fix as a LocationClient delivers it. Latitude and
// longitude are in the fix's coordinate type (for "bd09", Mercator y and x in metres); radius is the accuracy in
// metres, speed in km/h, direction in degrees, time as "yyyy-MM-dd HH:mm:ss"; an unknown altitude, latitude or
// longitude reads Double.MIN_VALUE. Fixes here come from the platform location service, which gives no address.
package com.baidu.location;

public class BDLocation {
    double latitude = Double.MIN_VALUE;
    double longitude = Double.MIN_VALUE;
    double altitude = Double.MIN_VALUE;
    float radius;
    float speed;
    float direction;
    int locType;
    String coorType;
    String time;
    String country;
    String province;
    String city;
    String district;
    String street;
    String streetNumber;

    BDLocation() {
    }

    public BDLocation(BDLocation other) {
        latitude = other.latitude;
        longitude = other.longitude;
        altitude = other.altitude;
        radius = other.radius;
        speed = other.speed;
        direction = other.direction;
        locType = other.locType;
        coorType = other.coorType;
        time = other.time;
        country = other.country;
        province = other.province;
        city = other.city;
        district = other.district;
        street = other.street;
        streetNumber = other.streetNumber;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public float getRadius() {
        return radius;
    }

    public float getSpeed() {
        return speed;
    }

    public float getDirection() {
        return direction;
    }

    public int getLocType() {
        return locType;
    }

    public String getCoorType() {
        return coorType;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public String getTime() {
        return time;
    }

    public boolean hasAddr() {
        return country != null || province != null || city != null || district != null || street != null;
    }

    public String getCountry() {
        return country;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getStreet() {
        return street;
    }

    public String getStreetNumber() {
        return streetNumber;
    }
}
