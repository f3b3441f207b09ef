/*
 * Builds the React map view from a layout holding a Baidu MapView, a my-location button and a
 * mask, and shows the map only after an 800 ms delay. Props set the map type, center, zoom limits,
 * gestures and markers; the markers and the last seen zoom are kept in the shared MapState, so
 * crossing zoom 18 can redraw markers with or without titles. A LocationClient asking for a fix
 * every second feeds LocationReceiver, which moves the location dot and recenters the map while
 * following is on. Any map move turns following off and the button turns it back on. Marker taps
 * and finished map moves go to JS as events, and the onActived and onDeactived commands resume or
 * pause the map behind the mask.
 */
package com.obdetro.react.views.baidumapview;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.facebook.react.R;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.obdetro.react.devsupport.log.Lg;
import com.obdetro.react.packages.BaiduMapInitializer;
import com.obdetro.react.views.baidumapview.events.MapStatusChangeEvent;
import com.obdetro.react.views.baidumapview.events.MarkerSelectEvent;
import com.evsafen.sdk.location.LocationExceptionLogger;
import com.evsafen.sdk.uelog.LocationFetcher;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class BaiduMapViewManager extends SimpleViewManager<View> {


    public static final String REACT_CLASS = "RNXBaiduMapView";
    public static final int COMMAND_ON_ACTIVED = 1;
    public static final int COMMAND_ON_DEACTIVED = 2;
    /**
     * State of the most recently created view only: each createViewInstance replaces it, and
     * onDropViewInstance or LocationReceiver sets it back to null, so every reader checks for null
     * first.
     */
    private MapState instance = null;
    private static final String TAG = "BaiduMapViewManager";
    /**
     * Context of the last created view; updateAnnotations inflates marker layouts with it and the
     * listeners reach the event dispatcher through it.
     */
    private ThemedReactContext mReactContext;

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    private static final String customConfigFileName = "custom_config";
    private View container;

    @Override
    public View createViewInstance(final ThemedReactContext reactContext) {
        BaiduMapInitializer.initBaiduMap(ApplicationUtil.getApplication());

        mReactContext = reactContext;

        // Creates and starts a client only when none exists; locationClient is a manager field, so
        // every view from this manager shares one client.
        initLocationService(reactContext.getApplicationContext());

        // Inflates with the activity the React root view lives in (the themed context's base).
        View view = LayoutInflater.from(reactContext.getBaseContext()).inflate(R.layout.baidu_mapview, null, false);
        final MapView mapView = (MapView) view.findViewById(R.id.map_view);
        // Starts hidden; the delayed runnable below makes it visible and hides the mask after 800
        // ms.
        mapView.setVisibility(View.INVISIBLE);

        setListeners(mapView, view);

        mapView.getMap().setMyLocationEnabled(false);
        mapView.getMap().getUiSettings().setOverlookingGesturesEnabled(false);

        ImageButton buttonMyLocation = (ImageButton) view.findViewById(R.id.button_my_location);
        final View maskView = view.findViewById(R.id.view_mask);

        //显示mapview
        new Handler().postDelayed(new Runnable() {
            public void run() {
                mapView.setVisibility(View.VISIBLE);
                maskView.setVisibility(View.INVISIBLE);
            }
        }, 800);


        buttonMyLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turns following back on, so the next fix that is more than 50 m from the last
                // recentering point moves the map again.
                if (instance != null) {
                    instance.followLocation = true;
                }

                // Stays null until LocationReceiver has set a first fix, so a tap before then only
                // turns following on.
                MyLocationData myLocationData = mapView.getMap().getLocationData();
                if (myLocationData == null) {
                    return;
                }

                LatLng point = new LatLng(myLocationData.latitude, myLocationData.longitude);
                MapStatus.Builder builder = new MapStatus.Builder();
                builder.target(point);
                MapStatusUpdate tlu = MapStatusUpdateFactory.newMapStatus(builder.build());
                mapView.getMap().setMapStatus(tlu);
            }
        });
        // Keeps the view weakly, so LocationReceiver can tell when the view has been collected.
        instance = new MapState(view, mapView.getMap());

        return view;
    }

    @Override
    public void onDropViewInstance(View view) {
        MapView mapView = (MapView) view.findViewById(R.id.map_view);
        mapView.onDestroy();
        stopLocationService();
        instance = null;
    }

    @ReactProp(name = "mapType")
    public void setMapType(View view, int type) {
        MapView mapView = (MapView) view.findViewById(R.id.map_view);

        mapView.getMap().setMapType(type);
    }

    @ReactProp(name = "location")
    public void setLocation(View view, ReadableMap location) {
        MapView mapView = (MapView) view.findViewById(R.id.map_view);

        // A map that lacks either key leaves the center where it is.
        if (location.hasKey("latitude") && location.hasKey("longitude")) {
            double latitude = location.getDouble("latitude");
            double longitude = location.getDouble("longitude");
            LatLng point = new LatLng(latitude, longitude);

            MapStatusUpdate tlu = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(point).build());
            mapView.getMap().setMapStatus(tlu);
        }
    }

    @ReactProp(name = "zoomEnabled")
    public void setZoomEnabled(View view, boolean zoomEnabled) {
        MapView mapView = (MapView) view.findViewById(R.id.map_view);
        mapView.getMap().getUiSettings().setZoomGesturesEnabled(zoomEnabled);
    }

    @ReactProp(name = "zoomLevel")
    public void setZoomLevel(View view, float zoomLevel) {
        MapView mapView = (MapView) view.findViewById(R.id.map_view);

        MapStatusUpdate tlu = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().zoom(zoomLevel).build());
        mapView.getMap().setMapStatus(tlu);

        if (instance != null) {
            // Markers are redrawn only when the zoom crosses 18 in either direction, because
            // updateAnnotations hides titles below 18. For example, 17 to 18.5 redraws and 18.5 to
            // 19 does not. instance.zoom starts at 0, so a first level of 18 or more always
            // redraws.
            if (zoomLevel >= 18 && instance.zoom < 18) {
                updateAnnotations(mapView.getMap(), instance.annotations);
            } else if (zoomLevel < 18 && instance.zoom >= 18) {
                updateAnnotations(mapView.getMap(), instance.annotations);
            }

            // Saved so the next change, from a prop or a gesture, is compared with this value.
            instance.zoom = zoomLevel;
        }
    }

    @ReactProp(name = "maxZoomLevel")
    public void setMaxZoomLevel(View view, float maxZoomLevel) {
        MapView mapView = (MapView) view.findViewById(R.id.map_view);

        // Only the maximum changes: the current minimum is read back and passed along unchanged.
        float minZoomLevel = mapView.getMap().getMinZoomLevel();
        mapView.getMap().setMaxAndMinZoomLevel(maxZoomLevel, minZoomLevel);
    }

    @ReactProp(name = "minZoomLevel")
    public void setMinZoomLevel(View view, float minZoomLevel) {
        MapView mapView = (MapView) view.findViewById(R.id.map_view);

        // The mirror of setMaxZoomLevel: the current maximum is kept and only the minimum is
        // replaced.
        float maxZoomLevel = mapView.getMap().getMaxZoomLevel();
        mapView.getMap().setMaxAndMinZoomLevel(maxZoomLevel, minZoomLevel);
    }

    @ReactProp(name = "scrollEnabled")
    public void setScrollEnabled(View view, boolean scrollEnabled) {
        MapView mapView = (MapView) view.findViewById(R.id.map_view);
        mapView.getMap().getUiSettings().setScrollGesturesEnabled(scrollEnabled);
    }

    @ReactProp(name = "rotateEnabled")
    public void setRetateEnabled(View view, boolean rotateEnabled) {
        MapView mapView = (MapView) view.findViewById(R.id.map_view);
        mapView.getMap().getUiSettings().setRotateGesturesEnabled(rotateEnabled);
    }

    @ReactProp(name = "annotations")
    public void setAnnotations(View view, ReadableArray annotations) {
        MapView mapView = (MapView) view.findViewById(R.id.map_view);

        // A null array leaves the markers already on the map untouched.
        if (annotations != null) {

            List<MarkerInfo> markerInfos = new ArrayList<>();

            for (int i = 0; i < annotations.size(); i++) {
                ReadableMap annotation = annotations.getMap(i);

                // Entries that lack either coordinate are skipped and do not appear in the stored
                // list.
                if (!annotation.hasKey("latitude") || !annotation.hasKey("longitude")) {
                    continue;
                }

                LatLng point = new LatLng(annotation.getDouble("latitude"), annotation.getDouble("longitude"));
                String title = annotation.getString("title");

                String id = null;

                // Numeric ids are written in plain decimal form, without grouping or rounding.
                if (annotation.hasKey("id") && annotation.getType("id") == ReadableType.String) {
                    id = annotation.getString("id");
                } else if (annotation.hasKey("id") && annotation.getType("id") == ReadableType.Number) {
                    id = BigDecimal.valueOf(annotation.getDouble("id")).stripTrailingZeros().toPlainString();
                }

                Bundle extraInfo = new Bundle();
                if (id != null) {
                    extraInfo.putString("id", id);
                }

                MarkerInfo markerInfo = new MarkerInfo();
                markerInfo.id = id;
                markerInfo.title = title;
                markerInfo.position = point;

                markerInfos.add(markerInfo);
            }

            // Stored so a later zoom crossing can redraw the same markers with titles shown or
            // hidden.
            if (instance != null) {
                instance.annotations = markerInfos;
            }

            updateAnnotations(mapView.getMap(), markerInfos);
        }
    }

    @Override
    @Nullable
    public Map<String, Integer> getCommandsMap() {
        // Maps the command names JS sends to the ids that receiveCommand switches on.
        return MapBuilder.of("onActived", COMMAND_ON_ACTIVED, "onDeactived", COMMAND_ON_DEACTIVED);
    }

    @Override
    public void receiveCommand(View root, int commandId, @Nullable ReadableArray args) {
        View view = root.findViewById(R.id.view_mask);
        MapView mapView = (MapView) root.findViewById(R.id.map_view);
        switch (commandId) {
            // Activation shows and resumes the map and hides the mask; deactivation pauses the map
            // and covers it with the mask again.
            case COMMAND_ON_ACTIVED:
                mapView.setVisibility(View.VISIBLE);
                mapView.onResume();
                view.setVisibility(View.INVISIBLE);
                break;
            case COMMAND_ON_DEACTIVED:
                mapView.setVisibility(View.INVISIBLE);
                mapView.onPause();
                view.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Renders each marker from the annotation layout into a bitmap, then replaces every overlay on
     * the map with the new set in one call. The title visibility depends on the map's zoom at the
     * time of the call, not on the zoom stored in MapState.
     */
    private void updateAnnotations(BaiduMap map, List<MarkerInfo> markerInfos) {
        List<OverlayOptions> options = new ArrayList<>();

        for (int i = 0; i < markerInfos.size(); i++) {
            MarkerInfo markerInfo = markerInfos.get(i);

            Bundle extraInfo = new Bundle();
            if (markerInfo.id != null) {
                // The id travels in the marker's extra info, so a tapped Marker handed to
                // MarkerSelectEvent still carries it.
                extraInfo.putString("id", markerInfo.id);
            }

            View markerView = LayoutInflater.from(mReactContext.getApplicationContext()).inflate(R.layout.baidu_map_annotation, null, false);
            TextView tvTitle = (TextView) markerView.findViewById(R.id.tv_title);
            tvTitle.setText(markerInfo.title);

            if (map.getMapStatus().zoom < 18) {
                // INVISIBLE rather than GONE keeps the title's space, so the bitmap keeps the same
                // size, and the anchor stays on the same point, at every zoom.
                tvTitle.setVisibility(View.INVISIBLE);
            }

            BitmapDescriptor markerIconDesp = BitmapDescriptorFactory.fromView(markerView);

            // Centered horizontally, and anchored vertically at that fraction of the bitmap height
            // from the top.
            OverlayOptions option = new MarkerOptions().position(markerInfo.position).icon(markerIconDesp).title(markerInfo.title).anchor(0.5F, 0.23170732F).extraInfo(extraInfo);

            options.add(option);
        }

        // clear drops every overlay on this map before the new markers are added; if addOverlays
        // throws, the error is logged and the map is left empty.
        map.clear();
        try {
            map.addOverlays(options);
        } catch (Throwable t) {
            Lg.e(TAG, t.getMessage(), t);
        }
    }

    private void setListeners(MapView mapView, View root) {
        final BaiduMap map = mapView.getMap();
        map.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            public boolean onMarkerClick(Marker marker) {
                // root.getId() is the React tag of the view, so the event reaches the component
                // that owns this map.
                MarkerSelectEvent markerSelectEvent = new MarkerSelectEvent(root.getId(), marker);

                mReactContext.getNativeModule(UIManagerModule.class).getEventDispatcher().dispatchEvent(
                        markerSelectEvent);

                // Returning true marks the click as handled by this listener.
                return true;
            }
        });

        map.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            // When any status change starts, following turns off, so location fixes stop
            // recentering the map until the button is tapped.
            public void onMapStatusChangeStart(MapStatus mapStatus) {
                if (instance != null) {
                    instance.followLocation = false;
                }
            }

            public void onMapStatusChangeStart(MapStatus mapStatus, int i) {
            }

            public void onMapStatusChange(MapStatus mapStatus) {
            }

            public void onMapStatusChangeFinish(MapStatus mapStatus) {
                if (instance != null) {
                    // The same rule as setZoomLevel: markers are redrawn only when the finished
                    // zoom and the stored zoom sit on opposite sides of 18.
                    if (mapStatus.zoom >= 18 && instance.zoom < 18) {
                        updateAnnotations(map, instance.annotations);
                    } else if (mapStatus.zoom < 18 && instance.zoom >= 18) {
                        updateAnnotations(map, instance.annotations);
                    }

                    instance.zoom = map.getMapStatus().zoom;

                    // Sent only while instance is non-null, so moves made after the view was
                    // dropped produce no event.
                    MapStatusChangeEvent mapStatusChangeEvent = new MapStatusChangeEvent(root.getId(), mapStatus);

                    mReactContext.getNativeModule(UIManagerModule.class).getEventDispatcher().dispatchEvent(
                            mapStatusChangeEvent);
                }
            }
        });
    }

    private LocationClient locationClient;

    private void initLocationService(Context context) {
        if (locationClient == null) {
            locationClient = new LocationClient(context);
            locationClient.registerLocationListener(new LocationReceiver());

            LocationClientOption option = new LocationClientOption();
            // GPS is turned on, coordinates come in bd09ll, and a new fix is requested every 1000
            // ms.
            option.setOpenGps(true);
            option.setCoorType("bd09ll");
            option.setScanSpan(1000);

            locationClient.setLocOption(option);

            locationClient.start();
        }
    }

    private void stopLocationService() {
        if (locationClient != null) {
            locationClient.registerLocationListener(new LocationReceiver());
            locationClient.stop();
            // Cleared so the next createViewInstance builds and starts a new client.
            locationClient = null;
        }
    }

    private class LocationReceiver implements BDLocationListener {
        public void onReceiveLocation(BDLocation location) {

            // Every fix is logged and handed to LocationFetcher before the null check, so those
            // two calls also get null fixes.
            LocationExceptionLogger.logLocationException(TAG, location);
            LocationFetcher.getInstance(mReactContext).setLocation(location);

            if (location != null) {
                // When the state is gone or its view has been collected, the shared client is
                // stopped, so polling ends without any view to drop.
                if (instance == null || !instance.isViewAttached()) {
                    stopLocationService();
                    instance = null;
                    return;
                }
                MyLocationData myLocationData = new MyLocationData.Builder().accuracy(location.getRadius()).latitude(location.getLatitude()).longitude(location.getLongitude()).build();

                instance.map.setMyLocationData(myLocationData);

                if (instance.followLocation) {
                    // Recenters on the first fix, or when the fix is more than 50 m from
                    // lastLocation. lastLocation changes only when the map recenters, so small
                    // moves add up: with fixes 20 m apart in a straight line, the third (60 m
                    // away) recenters.
                    if (instance.lastLocation == null || DistanceUtil.getDistance(new LatLng(instance.lastLocation.getLatitude(), instance.lastLocation.getLongitude()), new LatLng(location.getLatitude(), location.getLongitude())) > 50) {
                        instance.lastLocation = location;
                        LatLng point = new LatLng(location.getLatitude(), location.getLongitude());
                        MapStatus.Builder builder = new MapStatus.Builder();
                        builder.target(point);
                        MapStatusUpdate tlu = MapStatusUpdateFactory.newMapStatus(builder.build());
                        instance.map.setMapStatus(tlu);
                    }
                }
            }
        }
    }

    /**
     * Per-view state that the prop setters, the map listeners and LocationReceiver all read and
     * write through the instance field.
     */
    private class MapState {
        boolean followLocation;
        BDLocation lastLocation;
        /**
         * Starts at 0, below the 18 threshold, so the first zoom of 18 or more is treated as a
         * crossing.
         */
        float zoom;
        public WeakReference<View> viewRef;
        public BaiduMap map;
        /**
         * Null until the annotations prop has been set; replaced by each setAnnotations call.
         */
        List<MarkerInfo> annotations;

        MapState(View view, BaiduMap map) {
            this.viewRef = new WeakReference<View>(view);
            this.map = map;
            this.followLocation = true;
            this.zoom = 0;
        }

        /**
         * Checks only that the view has not been garbage collected, not that it is in a window.
         */
        boolean isViewAttached() {
            return viewRef.get() != null;
        }

    }

    /**
     * One marker to draw: the id put in its extra info, its title and position.
     */
    private static class MarkerInfo {
        String id;
        String title;
        LatLng position;
    }

    /**
     * Copies the style file out of the assets only when no file is at the target path yet, then
     * points MapView at that path; errors from setting the path are printed and do not propagate.
     */
    private static void setupCustomConfig(Context context) {
        File file = new File(pathToCustomConfig(context));
        if (!file.exists()) {
            writeCustomConfigToSDCard(context);
        }

        try {
            MapView.setCustomMapStylePath(pathToCustomConfig(context));
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }


    private static String pathToCustomConfig(Context context) {
        // Uses the app's external "baidu" files folder when external storage is mounted, otherwise
        // the app's internal files folder.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? context.getExternalFilesDir("baidu") + File.separator + customConfigFileName : context.getFilesDir() + File.separator + customConfigFileName;
    }

    /**
     * copy值sd卡中
     */
    private static void writeCustomConfigToSDCard(Context context) {
        // Copies the asset to the path from pathToCustomConfig in 1024-byte chunks, creating
        // parent folders first; if mkdirs fails it logs and returns before writing.
        InputStream configInputStream;
        try {
            //获得assets中的数据流
            configInputStream = context.getResources().getAssets().open(customConfigFileName);
            File file = new File(pathToCustomConfig(context));
            File dir = file.getParentFile();
            if (!dir.exists()) {
                boolean state = dir.mkdirs();
                if (!state) {
                    Logger.info("map_view", "mkdir " + dir.getAbsolutePath() + " fails!!!");
                    return;
                }
            }
            FileOutputStream configOutputStream = null;
            //获得输出流
            configOutputStream = new FileOutputStream(pathToCustomConfig(context));
            byte[] buffer = new byte[1024];
            // read returns -1 at end of stream, so the loop stops on any count that is not
            // positive.
            int length = configInputStream.read(buffer);
            //将数据输出到文件中
            while (length > 0) {
                configOutputStream.write(buffer, 0, length);
                length = configInputStream.read(buffer);
            }
            configOutputStream.flush();
            //关闭访问
            configOutputStream.close();
            configInputStream.close();
        } catch (IOException e) {
            Lg.e(TAG, e.getMessage(), e);
        }
    }

}
