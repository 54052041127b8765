// Stand-in for the Baidu location SDK's BDLocation (a location result, not rebuilt): a plain
// holder; the stand-in client hands on the one the host gives it.
package com.baidu.location;

public class BDLocation {
    private int locType;
    private String city;
    private String locationDescribe;

    public int getLocType() {
        return locType;
    }

    public void setLocType(int locType) {
        this.locType = locType;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getLocationDescribe() {
        return locationDescribe;
    }

    public void setLocationDescribe(String locationDescribe) {
        this.locationDescribe = locationDescribe;
    }
}
