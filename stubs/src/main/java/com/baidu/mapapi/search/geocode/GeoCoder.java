// Stand-in for the Baidu map SDK's GeoCoder. The project only declares a field of this type and calls none of
// its members, so it has none.
package com.baidu.mapapi.search.geocode;

public class GeoCoder {
}
