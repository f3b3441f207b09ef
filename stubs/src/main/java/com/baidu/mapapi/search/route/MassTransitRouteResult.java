// Stand-in for the Baidu map SDK's MassTransitRouteResult: a route search outcome (no search here delivers one).
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

public class MassTransitRouteResult extends SearchResult {
}
