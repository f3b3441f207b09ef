// Stand-in for the Baidu map SDK's DrivingRouteLine: a found driving route (its steps, distance in metres, duration in
// seconds). No search here finds one, so none is ever made.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class DrivingRouteLine {
    private final List<DrivingStep> steps = new ArrayList<>();
    private int distance;
    private int duration;

    DrivingRouteLine() {
    }

    public List<DrivingStep> getAllStep() {
        return steps;
    }

    public int getDistance() {
        return distance;
    }

    public int getDuration() {
        return duration;
    }

    public static class DrivingStep {
        private final List<LatLng> wayPoints = new ArrayList<>();

        DrivingStep() {
        }

        public List<LatLng> getWayPoints() {
            return wayPoints;
        }
    }
}
