// Stand-in for the Baidu map SDK's Overlay: something added to a BaiduMap by addOverlay; remove() takes it off.
package com.baidu.mapapi.map;

public class Overlay {
    BaiduMap map;
    int zIndex;

    public void remove() {
        if (map != null) {
            map.removeOverlay(this);
        }
    }
}
