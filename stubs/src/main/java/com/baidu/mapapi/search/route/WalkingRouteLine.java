// Stand-in for the Baidu map SDK's WalkingRouteLine: a found walking route (its steps, distance in metres, duration in
// seconds). No search here finds one, so none is ever made.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class WalkingRouteLine {
    private final List<WalkingStep> steps = new ArrayList<>();
    private int distance;
    private int duration;

    WalkingRouteLine() {
    }

    public List<WalkingStep> getAllStep() {
        return steps;
    }

    public int getDistance() {
        return distance;
    }

    public int getDuration() {
        return duration;
    }

    public static class WalkingStep {
        private final List<LatLng> wayPoints = new ArrayList<>();

        WalkingStep() {
        }

        public List<LatLng> getWayPoints() {
            return wayPoints;
        }
    }
}
