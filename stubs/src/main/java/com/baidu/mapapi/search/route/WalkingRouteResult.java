// Stand-in for the Baidu map SDK's WalkingRouteResult: the outcome of a walking route search; with no route service
// it carries RESULT_NOT_FOUND and no route lines.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class WalkingRouteResult extends SearchResult {

    public List<WalkingRouteLine> getRouteLines() {
        return null;
    }
}
