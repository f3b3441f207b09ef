/*
 * Tests that the overlay managers' views turn into map overlays when added as children of a
 * BMapView. They also check that the overlays follow later prop changes and leave the map when
 * removed, and that marker and polyline options reflect props set after the first drawing. The
 * map's overlay list is read by reflection through overlays, and views are built through make,
 * using props from MapViewsTest's helpers. MapTestHost lays out views, runs the looper for a given
 * time and records the events sent to JS. Each test lays out and idles the map before it adds any
 * child.
 */
package com.obdetro.react.views.baidumapview;

import static com.obdetro.react.views.baidumapview.MapViewsTest.at;
import static com.obdetro.react.views.baidumapview.MapViewsTest.props;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.util.LruCache;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.ViewManager;
import com.obdetro.react.views.baidumapview.overlays.mapoverlays.MapAnnotation;
import com.obdetro.react.views.baidumapview.overlays.mapoverlays.MapAnnotationManager;
import com.obdetro.react.views.baidumapview.overlays.mapoverlays.MapArcManager;
import com.obdetro.react.views.baidumapview.overlays.mapoverlays.MapCircleManager;
import com.obdetro.react.views.baidumapview.overlays.mapoverlays.MapCustomAnnotationManager;
import com.obdetro.react.views.baidumapview.overlays.mapoverlays.MapPolygonManager;
import com.obdetro.react.views.baidumapview.overlays.mapoverlays.MapPolylineManager;
import com.obdetro.react.views.baidumapview.overlays.mapoverlays.PolygonOverlayView;
import com.obdetro.react.views.baidumapview.utils.TypeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Job 2: the overlay managers' views go onto the map as its React children, follow their props and come off. */
@RunWith(RobolectricTestRunner.class)
public class MapOverlaysTest {

    /** The kinds of overlay the map holds, in the order added. */
    static List<String> overlays(MapView mapView) throws Exception {
        // Reads the map's private overlays list directly; getSimpleName gives kinds such as Marker
        // and Overlay, so assertions compare lists of kind names in add order.
        Field f = BaiduMap.class.getDeclaredField("overlays");
        f.setAccessible(true);
        List<String> kinds = new ArrayList<>();
        for (Object o : (List<?>) f.get(mapView.getMap())) {
            kinds.add(o.getClass().getSimpleName());
        }
        return kinds;
    }

    @SuppressWarnings("unchecked")
    static <V extends View> V make(ViewManager<V, ?> manager, MapTestHost host, Object... props) {
        // The host creates the view and the props go on at once; props takes alternating keys and
        // values.
        V view = host.create(manager);
        manager.updateProperties(view, props(props));
        return view;
    }

    @Test
    public void overlaysAreAddedUpdatedAndRemoved() throws Exception {
        MapTestHost host = new MapTestHost();
        BMapViewManager mapManager = new BMapViewManager(host.appContext);
        BMapView map = host.create(mapManager);
        MapView mapView = (MapView) map.getChildAt(0);
        // Props go on before layout; the 400x800 layout and a 100 ms idle let the map load before
        // children are added.
        mapManager.updateProperties(map, props("zoomLevel", 16.0, "location", at(30.0, 120.0)));
        MapTestHost.layout(map, 400, 800);
        host.idle(100);

        MapAnnotationManager annotations = new MapAnnotationManager();
        View annotation = make(annotations, host, "coordinate", at(30.0, 120.0), "id", "p1", "title", "P");
        // Three corners; the same array serves the arc, the polygon and the polyline.
        JavaOnlyArray square = JavaOnlyArray.of(at(30.0, 120.0), at(30.0, 120.01), at(30.01, 120.01));
        View circle = make(new MapCircleManager(), host, "center", at(30.0, 120.0), "radius", 300, "strokeColor", "#f00");
        View arc = make(new MapArcManager(), host, "coordinates", square, "strokeColor", "#00f");
        View polygon = make(new MapPolygonManager(), host, "coordinates", square, "fillColor", "#0f0");
        View polyline = make(new MapPolylineManager(), host, "coordinates", square, "strokeColor", "#000");
        ViewGroupManager customs = new MapCustomAnnotationManager();
        View custom = make(customs, host, "coordinate", at(30.005, 120.005), "id", "c1", "type", "shop");
        TextView label = new TextView(host.context);
        label.setText("C");
        // The label becomes the custom annotation's content, added through its manager as React
        // would add a child.
        customs.addView((android.view.ViewGroup) custom, label, 0);

        View[] children = {annotation, circle, arc, polygon, polyline, custom};
        for (int i = 0; i < children.length; i++) {
            // Added in index order, which is the order the overlay list is expected in.
            mapManager.addView(map, children[i], i);
        }
        // The custom annotation gets its 60x30 size after being added; the 600 ms idle then lets
        // the overlays be drawn.
        MapTestHost.layout(custom, 60, 30);
        host.idle(600);
        // Both kinds of annotation become markers, and the circle, arc, polygon and polyline each
        // show as the Overlay kind.
        assertEquals("[Marker, Overlay, Overlay, Overlay, Overlay, Marker]", overlays(mapView).toString());
        // The last add event carries the custom annotation's latitude, 30.005, since it was added
        // last.
        assertEquals(30.005, host.last("topOnMapViewDidAddAnnotationViews").getDouble("latitude"), 1e-9);

        // a prop change redraws the annotation in place; a tap on it is its press event
        annotations.updateProperties((com.obdetro.react.views.baidumapview.overlays.mapoverlays.MapAnnotation) annotation,
                props("coordinate", at(30.001, 120.0)));
        // Still six: the moved annotation is redrawn in place, not added a second time.
        assertEquals(6, overlays(mapView).size());
        // The map is recentred on the annotation's new position, so a tap at (200, 395), 5 px
        // above the centre (200, 400) of the 400x800 view, lands on its marker.
        mapManager.updateProperties(map, props("location", at(30.001, 120.0)));
        MapTestHost.tap(mapView, 200, 395);
        host.idle(400);
        assertEquals("p1", host.last("topSelectionChange").getString("id"));

        // Removed from the highest index down, so each remaining index stays valid as children
        // leave.
        for (int i = children.length - 1; i >= 0; i--) {
            mapManager.removeViewAt(map, i);
        }
        assertEquals("[]", overlays(mapView).toString());
    }

    @Test
    public void eachJsAnnotationIsDrawnAndOneIsRemovedByItsObject() throws Exception {
        MapTestHost host = new MapTestHost();
        BMapViewManager mapManager = new BMapViewManager(host.appContext);
        BMapView map = host.create(mapManager);
        MapView mapView = (MapView) map.getChildAt(0);
        MapTestHost.layout(map, 400, 800);
        host.idle(100);

        JsMap first = JsMap.of("latitude", 30.0, "longitude", 120.0, "id", "a", "title", "A");
        // The annotations prop draws one marker for each entry.
        mapManager.updateProperties(map, props("annotations", JavaOnlyArray.of(first,
                JsMap.of("latitude", 30.01, "longitude", 120.01, "id", "b", "title", "B"))));
        assertEquals("[Marker, Marker]", overlays(mapView).toString());
        // removeAnnotation gets the same map object that was in the prop and takes off only that
        // marker.
        mapManager.receiveCommand(map, mapManager.getCommandsMap().get("removeAnnotation"), JavaOnlyArray.of(first));
        assertEquals("[Marker]", overlays(mapView).toString());
    }

    @Test
    public void removedPropsAndAPolygonWithNoCoordinatesLeaveTheMapAsItWas() throws Exception {
        MapTestHost host = new MapTestHost();
        BMapViewManager mapManager = new BMapViewManager(host.appContext);
        BMapView map = host.create(mapManager);
        MapView mapView = (MapView) map.getChildAt(0);
        MapTestHost.layout(map, 400, 800);
        host.idle(100);

        MapAnnotationManager annotations = new MapAnnotationManager();
        MapAnnotation annotation = make(annotations, host, "coordinate", at(30.0, 120.0), "id", "p1",
                "anchor", JsMap.of("x", 0.5, "y", 1.0), "imageSize", JsMap.of("width", 20, "height", 20));
        ViewGroupManager customs = new MapCustomAnnotationManager();
        View custom = make(customs, host, "coordinate", at(30.005, 120.005), "id", "c1", "anchor", JsMap.of("x", 0.5, "y", 1.0));
        MapPolygonManager polygons = new MapPolygonManager();
        // A polygon with no coordinates; once it is added, the map holds only the annotation's
        // marker, and the custom annotation is never added.
        PolygonOverlayView polygon = make(polygons, host, "fillColor", "#0f0");
        mapManager.addView(map, annotation, 0);
        mapManager.addView(map, polygon, 1);
        assertEquals("[Marker]", overlays(mapView).toString());

        // JS removes the props: the setters get null and the overlays stay as they were
        annotations.updateProperties(annotation, props("anchor", null, "imageSize", null, "centerOffset", null));
        customs.updateProperties(custom, props("anchor", null));
        polygons.updateProperties(polygon, props("coordinates", null));
        // Unchanged after the null props: one marker and still no overlay for the empty polygon.
        assertEquals("[Marker]", overlays(mapView).toString());
    }

    /**
     * Reads the private icon field of the marker options built by the code under test.
     */
    private static Bitmap icon(Object markerOptions) throws Exception {
        return ((BitmapDescriptor) MapViewsTest.field(markerOptions, "icon")).getBitmap();
    }

    /**
     * An 8x8 bitmap of one colour, so its centre pixel or its width shows which image was used.
     */
    private static Bitmap solid(int color) {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void markersShowWhatALaterPropChangesAndAPolylineItsFillOpacity() throws Exception {
        MapTestHost host = new MapTestHost();
        // The map manager is constructed before the markers are built; the instance itself is not
        // kept.
        new BMapViewManager(host.appContext);
        // a marker of the map's annotations prop, and one of the older marker class: disabled and given
        // a title after their icons were drawn
        MapAnnotation marker = TypeUtils.toAnnotation(JsMap.of("latitude", 30.0, "longitude", 120.0, "id", "a"), host.context);
        // Icon captured before the change and compared pixel by pixel with sameAs after
        // setDisable.
        Bitmap enabled = icon(marker.createMarkerOptions());
        marker.setDisable(true);
        assertFalse(enabled.sameAs(icon(marker.createMarkerOptions())));
        marker.setShowTitle(true);
        // Showing the title moves the icon's vertical anchor to the value read from the rebuilt
        // options.
        assertEquals(0.69863015f, (float) MapViewsTest.field(marker.createMarkerOptions(), "anchorY"), 1e-6f);
        // The older annotation class of the parent package goes through the same disable and title
        // checks through its options method.
        com.obdetro.react.views.baidumapview.MapAnnotation pin = new com.obdetro.react.views.baidumapview.MapAnnotation(host.context);
        pin.setCoordinate(new LatLng(30.0, 120.0));
        enabled = icon(pin.options());
        pin.setDisable(true);
        assertFalse(enabled.sameAs(icon(pin.options())));
        pin.setShowTitle(true);
        assertEquals(0.69863015f, (float) MapViewsTest.field(pin.options(), "anchorY"), 1e-6f);
        // a polyline object's fractional fill opacity, as a number or a string
        JavaOnlyArray line = JavaOnlyArray.of(JavaOnlyArray.of(at(30.0, 120.0), at(30.01, 120.0)));
        // A number and a numeric string both give a fractional fill opacity, read from the built
        // polyline's field.
        assertEquals(0.5, (double) MapViewsTest.field(TypeUtils.toPolyline(
                JsMap.of("coordinates", line, "fillOpacity", 0.5), host.context), "fillOpacity"), 1e-9);
        assertEquals(0.25, (double) MapViewsTest.field(TypeUtils.toPolyline(
                JsMap.of("coordinates", line, "fillOpacity", "0.25"), host.context), "fillOpacity"), 1e-9);

        // an RNXMapAnnotation whose image changes after the first one was drawn (both images loaded before)
        Field loaded = MapAnnotation.class.getDeclaredField("bitmapCache");
        loaded.setAccessible(true);
        LruCache<String, Bitmap> images = (LruCache<String, Bitmap>) loaded.get(null);
        images.put("file:///red.png", solid(Color.RED));
        images.put("file:///blue.png", solid(Color.BLUE));
        MapAnnotationManager annotations = new MapAnnotationManager();
        MapAnnotation annotation = make(annotations, host, "coordinate", at(30.0, 120.0), "id", "p1",
                "imageSrc", JsMap.of("uri", "file:///red.png"));
        // The centre pixel (4, 4) is red, so the first image was drawn.
        assertEquals(Color.RED, icon(annotation.createMarkerOptions()).getPixel(4, 4));
        // with no size or offset given, the image is anchored by the default ones (30x41 px, -20 px up)
        assertEquals(40.5f / 41, (float) MapViewsTest.field(annotation.createMarkerOptions(), "anchorY"), 1e-6f);
        annotations.updateProperties(annotation, props("imageSrc", JsMap.of("uri", "file:///blue.png")));
        // Blue after the imageSrc change, so the later prop replaced the image already drawn.
        assertEquals(Color.BLUE, icon(annotation.createMarkerOptions()).getPixel(4, 4));
        // a size with one dimension zero keeps the image's own size on that axis
        annotations.updateProperties(annotation, props("imageSize", JsMap.of("width", 0, "height", 16)));
        // Width 0 keeps the bitmap's own 8 px width, and only the height is set to 16.
        assertEquals(8, icon(annotation.createMarkerOptions()).getWidth());
        pin.setShowTitle(false);
        pin.setImageSrc(JsMap.of("uri", "asset:///pin.png"));
        // The older pin, with its title off and an image set, gets the same default anchorY, read
        // from its own field, not from its options.
        assertEquals(40.5f / 41, (float) MapViewsTest.field(pin, "anchorY"), 1e-6f);
    }
}
