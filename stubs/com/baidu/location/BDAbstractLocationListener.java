// Stand-in for the Baidu location SDK's BDAbstractLocationListener (location callback, not
// rebuilt): the stand-in never calls it.
package com.baidu.location;

public abstract class BDAbstractLocationListener {
    public abstract void onReceiveLocation(BDLocation location);
}
