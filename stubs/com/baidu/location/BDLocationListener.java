// Stand-in for the Baidu Location SDK's BDLocationListener, not the real SDK: written from this
// app's calls only.
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
