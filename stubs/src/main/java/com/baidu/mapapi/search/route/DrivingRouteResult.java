// Stand-in for the Baidu map SDK's DrivingRouteResult: the outcome of a driving route search; with no route service
// it carries RESULT_NOT_FOUND and no route lines.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class DrivingRouteResult extends SearchResult {

    public List<DrivingRouteLine> getRouteLines() {
        return null;
    }
}
