// Stand-in for the Baidu map SDK's BaiduMapOptions: construction options for a MapView; the project sets none.
package com.baidu.mapapi.map;

public final class BaiduMapOptions {
}
