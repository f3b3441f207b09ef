// Stand-in for the Baidu map SDK's OverlayOptions: the description of an overlay; BaiduMap.addOverlay turns it
// into an Overlay and refuses (IllegalArgumentException) options that lack what the overlay needs.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {

    abstract Overlay newOverlay();
}
