// Stand-in for the Baidu location SDK's BDAbstractLocationListener (location callback, not
// rebuilt): the stand-in calls it only with a fix the host handed in.
package com.baidu.location;

public abstract class BDAbstractLocationListener {
    public abstract void onReceiveLocation(BDLocation location);
}
