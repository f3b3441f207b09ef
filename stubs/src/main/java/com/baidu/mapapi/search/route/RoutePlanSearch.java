// Stand-in for the Baidu map SDK's RoutePlanSearch. There is no route service: a walking or driving search is
// answered on the main thread with a result carrying RESULT_NOT_FOUND, given to the listener set at that moment
// (none after destroy()). A search without start or end is refused with IllegalArgumentException.
package com.baidu.mapapi.search.route;

import android.os.Handler;
import android.os.Looper;

public class RoutePlanSearch {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnGetRoutePlanResultListener listener;
    private boolean destroyed;

    private RoutePlanSearch() {
    }

    public static RoutePlanSearch newInstance() {
        return new RoutePlanSearch();
    }

    public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
        this.listener = listener;
    }

    public boolean walkingSearch(WalkingRoutePlanOption option) {
        if (option == null || option.from == null || option.to == null) {
            throw new IllegalArgumentException("option, option.from and option.to can not be null");
        }
        return post(new Runnable() {
            @Override
            public void run() {
                OnGetRoutePlanResultListener l = listener;
                if (l != null && !destroyed) {
                    l.onGetWalkingRouteResult(new WalkingRouteResult());
                }
            }
        });
    }

    public boolean drivingSearch(DrivingRoutePlanOption option) {
        if (option == null || option.from == null || option.to == null) {
            throw new IllegalArgumentException("option, option.from and option.to can not be null");
        }
        return post(new Runnable() {
            @Override
            public void run() {
                OnGetRoutePlanResultListener l = listener;
                if (l != null && !destroyed) {
                    l.onGetDrivingRouteResult(new DrivingRouteResult());
                }
            }
        });
    }

    private boolean post(Runnable delivery) {
        return !destroyed && mainHandler.post(delivery);
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
