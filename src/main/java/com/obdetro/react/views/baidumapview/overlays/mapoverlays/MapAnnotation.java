/*
 * A map marker view whose icon comes from one of three sources: an inflated layout with a title, a
 * built-in store drawable, or an image loaded from a URI through Fresco. The setters store
 * position, size, offset and flags, and clear the built icon and recompute the anchor wherever the
 * look changes. createMarkerOptions gets the icon through getIcon. getIcon first uses the instance
 * icon, then a static LRU cache keyed by getBitmapDescKey, and builds a new icon only when both
 * miss. A remote image loads on the UI thread, is copied into a static bitmap cache and triggers
 * redrawOverlay. Both static caches are cleared when the live-instance count kept by initialize
 * and finalize drops to zero.
 */
package com.obdetro.react.views.baidumapview.overlays.mapoverlays;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.DraweeHolder;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.react.R;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.UiThreadUtil;
import com.obdetro.react.views.baidumapview.overlays.BaseViewOverlay;
import com.evsafen.sdk.utils.Logger;

import java.util.concurrent.atomic.AtomicInteger;

public class MapAnnotation extends BaseViewOverlay {

    private static String TAG = "MapAnnotation";

    /**
     * Shared by all instances and holds at most 15 descriptors. Annotations whose keys match reuse
     * one descriptor, for example the same title and disable flag, or the same uri and size.
     */
    private static final LruCache<String, BitmapDescriptor> iconCache = new LruCache<>(15);
    /**
     * Holds at most 10 decoded bitmaps keyed by uri. setImageSrc checks it before starting a load.
     */
    private static final LruCache<String, Bitmap> bitmapCache = new LruCache<>(10);

    /**
     * Incremented in initialize and decremented in finalize. Reaching zero clears both static
     * caches.
     */
    private static final AtomicInteger instanceCount = new AtomicInteger(0);

    private LatLng coordinate;
    private String title;
    private boolean disable;

    public boolean useDefaultIcon;
    /**
     * The built descriptor for this instance. Null means getIcon must use the cache or build a new
     * one.
     */
    private BitmapDescriptor icon;
    /**
     * The decoded image for imageUri. It is null while a load is pending, and in that case no
     * custom icon can be built.
     */
    private Bitmap bitmap;

    private String imageUri;
    /**
     * These are pixels once setImageSize has run. The initial 30x41 and the 0/-20 offset are
     * stored without dpToPx.
     */
    private int imageWidth;
    private int imageHeight;
    private int offsetX;
    private int offsetY;

    private float anchorX;
    private float anchorY;

    private int zIndex;
    private boolean showTitle;

    private String animationType;

    @Override
    public OverlayOptions buildOverlayOptions() {
        return createMarkerOptions();
    }

    /**
     * The parts are concatenated with no separators. Example: coordinate (31.2, 121.5), id "a" and
     * zIndex 3 give "LAT31.2LNG121.5aZ3". A zIndex of 1 or less adds nothing, so those values hash
     * the same. The result is empty when nothing is set.
     */
    public String getHash() {
        String hashCode = "";
        if (coordinate != null) {
            hashCode = "LAT" + coordinate.latitude + "LNG" + coordinate.longitude;
        }

        if (!TextUtils.isEmpty(getOverlayId())) {
            hashCode += getOverlayId();
        }

        if (!TextUtils.isEmpty(imageUri)) {
            hashCode += "IMG" + imageUri;
        }

        if (zIndex > 1) {
            hashCode += "Z" + zIndex;
        }

        return hashCode;
    }


    public MapAnnotation(Context context) {
        super(context);
        initialize(context);
    }

    public MapAnnotation(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public MapAnnotation(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    private void initialize(Context context) {
        instanceCount.incrementAndGet();

        this.useDefaultIcon = true;

        this.imageWidth = 30;
        this.imageHeight = 41;
        this.offsetX = 0;
        this.offsetY = -20;

        // useDefaultIcon is true at this point, so the anchor becomes (0.5, 1.0). Size and offset
        // affect the anchor only after setImageSrc turns the default icon off.
        updateAnchor();

        this.zIndex = 1;
    }

    @Override
    protected void finalize() throws Throwable {

        // Runs when the garbage collector finalizes an instance. The caches are static, so the
        // last counted instance clears them for every later instance.
        if (instanceCount.decrementAndGet() == 0) {
            Logger.info(TAG, "Recycle all bitmap cache");
            iconCache.evictAll();
            bitmapCache.evictAll();
        }

        super.finalize();
    }

    /**
     * Fit-center scaling with no fade. It is used only for the DraweeHolder that drives a load in
     * loadImage.
     */
    private GenericDraweeHierarchy buildHierarchy() {
        Resources res = getResources();
        return new GenericDraweeHierarchyBuilder(res)
                .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                .setFadeDuration(0)
                .build();
    }

    public MarkerOptions createMarkerOptions() {

        // The overlay id is stored under the key "id" when it is set. Otherwise the bundle is
        // empty.
        Bundle extraInfo = new Bundle();
        if (this.getOverlayId() != null) {
            extraInfo.putString("id", this.getOverlayId());
        }

        MarkerOptions markerOptions = null;
        BitmapDescriptor iconBd = getIcon();
        // No options are built while no icon source is ready (for example, a custom image still
        // loading) or while no coordinate is set. The method then returns null.
        if (iconBd != null && coordinate != null) {
            markerOptions = new MarkerOptions()
                    .position(coordinate)
                    .extraInfo(extraInfo)
                    .zIndex(zIndex)
                    .icon(iconBd)
                    .anchor(anchorX, anchorY);
            // Any non-empty animationType selects the grow animation. The string's value is not
            // inspected.
            if (!TextUtils.isEmpty(animationType)) {
                markerOptions.animateType(MarkerOptions.MarkerAnimateType.grow);
            }

            Logger.debug(TAG, coordinate.latitude + "," + coordinate.longitude + " z:" + zIndex + " anchor:" + anchorX + ","+anchorY);
        }

        return markerOptions;
    }


    // getters and setters

    public LatLng getCoordinate() {
        return coordinate;
    }

    public void setCoordinate(LatLng coordinate) {
        this.coordinate = coordinate;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        // Clearing the icon makes the next getIcon consult the cache or rebuild with the new
        // title.
        icon = null;
    }

    public boolean isDisable() {
        return disable;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
        icon = null;
    }

    /**
     * The default icon is switched off even when there is no string "uri", which leaves no icon
     * source. The anchor is recomputed from the size and offset set so far.
     */
    public void setImageSrc(ReadableMap imageSrc) {
        useDefaultIcon = false;
        icon = null;
        updateAnchor();

        // Only a string "uri" is used. With any other shape, imageUri and bitmap keep their
        // earlier values.
        if (imageSrc.hasKey("uri") && ReadableType.String.equals(imageSrc.getType("uri"))) {
            final String uri = imageSrc.getString("uri");
            imageUri = uri;

            // On a cache hit the bitmap is ready at once, and the icon is rebuilt on the next
            // createMarkerOptions.
            Bitmap cache = bitmapCache.get(uri);
            if (cache != null) {
                bitmap = cache;
            } else {
                // the previous image's bitmap would be built and cached under this uri's key
                bitmap = null;
                // The load is started on the UI thread. The bitmap arrives later through the
                // controller listener.
                UiThreadUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadImage(uri);
                    }
                });
            }
        }
    }

    private void loadImage(final String uri) {
        // Only http, https and file URIs are fetched. Other schemes leave bitmap null, so no
        // custom-image marker is built.
        if (uri.startsWith("http://") || uri.startsWith("https://") || uri.startsWith("file://")) {
            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(uri))
                    .build();
            // The decoded result is read from this data source inside the listener, not from the
            // controller.
            final DataSource<CloseableReference<CloseableImage>> dataSource = Fresco.getImagePipeline().fetchDecodedImage(imageRequest, this);
            // Attaching this holder with the controller below starts the request. The holder is
            // detached in the finally block once the result has been handled.
            final DraweeHolder<GenericDraweeHierarchy> holder = DraweeHolder.create(buildHierarchy(), getContext());
            BaseControllerListener controllerListener = new BaseControllerListener() {

                @Override
                public void onFinalImageSet(String id, @Nullable Object imageInfo, @Nullable Animatable animatable) {
                    handleFinalImage(id, (ImageInfo) imageInfo, animatable);
                }


                public void handleFinalImage(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable animatable) {
                    CloseableReference<CloseableImage> ref = null;
                    try {
                        // ignore results for an image source that has since been replaced
                        if (!uri.equals(imageUri)) {
                            return;
                        }

                        // The result can be null, and the handler then only cleans up.
                        ref = dataSource.getResult();
                        if (ref != null) {
                            CloseableImage background = ref.get();
                            if (background instanceof CloseableBitmap) {
                                Bitmap foreground = ((CloseableBitmap) background).getUnderlyingBitmap();
                                if (foreground != null) {
                                    // The copy is a mutable ARGB_8888 bitmap that stays valid
                                    // after ref is closed in the finally block.
                                    bitmap = foreground.copy(Bitmap.Config.ARGB_8888, true);
                                    // The key equals uri, given the check above, so a later
                                    // setImageSrc with the same uri hits this entry.
                                    bitmapCache.put(imageUri, bitmap);
                                    redrawOverlay();
                                }
                            }
                        }
                    } finally {
                        // Runs on every exit, including the early return for a replaced uri, so
                        // the data source, the reference and the holder are all released.
                        dataSource.close();
                        if (ref != null) {
                            CloseableReference.closeSafely(ref);
                        }
                        holder.onDetach();
                    }
                }
            };

            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(imageRequest).setControllerListener(controllerListener)
                    .setOldController(holder.getController()).build();
            // The holder is attached before the controller is set.
            holder.onAttach();
            holder.setController(controller);
        }
    }

    public void setImageSize(int width, int height) {
        // dp values are converted to pixels. The icon is cleared because the cache key includes
        // the size.
        imageWidth = dpToPx(width);
        imageHeight = dpToPx(height);
        icon = null;

        updateAnchor();
    }

    /**
     * The icon is not cleared here: the offset only changes the anchor, which is applied in
     * createMarkerOptions.
     */
    public void setCenterOffset(int x, int y) {
        offsetX = dpToPx(x);
        offsetY = dpToPx(y);

        updateAnchor();
    }

    /**
     * zIndex is not part of the icon key. It feeds the marker options and getHash.
     */
    public void setZIndex(int zIndex) {
        this.zIndex = zIndex;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
        // Every setter that changes the icon's look clears the built icon. The anchor differs
        // with a title too.
        icon = null;
        updateAnchor();
    }

    public void setAnimationType(String animationType) {
        this.animationType = animationType;
    }

    private BitmapDescriptor getIcon() {
        BitmapDescriptor bd;
        if (this.icon != null) {
            bd = this.icon;
        } else {
            String key = getBitmapDescKey();
            // A null key (custom image not loaded yet) skips the cache. A hit is returned without
            // being stored in this.icon, so the cache is checked again on the next call.
            if (key != null && (bd = iconCache.get(key)) != null) {
                return bd;
            }

            bd = buildIcon();
            // A null icon is never cached, so a failed build is retried on a later call.
            if (key != null && bd != null) {
                iconCache.put(key, bd);
            }
        }

        return bd;
    }

    private BitmapDescriptor buildIcon() {
        // Order of precedence: the title layout, then the default drawable, then the loaded
        // bitmap. With showTitle set, the layout always uses the store drawable, even after
        // setImageSrc.
        if (showTitle) {
            // Inflated without a parent. fromView then turns the laid-out view into a descriptor.
            View annotationView = LayoutInflater.from(context).inflate(R.layout.baidu_map_annotation, null, false);

            TextView titleView = (TextView) annotationView.findViewById(R.id.tv_title);
            titleView.setText(title);

            ImageView imageView = (ImageView) annotationView.findViewById(R.id.img_anno);
            imageView.setBackgroundResource(disable ? R.drawable.store_icon_disabled : R.drawable.store_icon);

            icon = BitmapDescriptorFactory.fromView(annotationView);
        } else if (useDefaultIcon) {
            int resourceId = disable ? R.drawable.store_icon_disabled : R.drawable.store_icon;
            icon = BitmapDescriptorFactory.fromResource(resourceId);
        } else if (bitmap != null) {

            Bitmap scaledBitmap = bitmap;
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // The bitmap is scaled only when a positive target size differs from its own size.
            if ((imageHeight > 0 && height != imageHeight) || (imageWidth > 0 && width != imageWidth)) {
                Matrix matrix = new Matrix();
                // Example: a 60x82 bitmap with a 30x41 target is scaled by 0.5 on both axes. A
                // dimension that is not positive keeps the bitmap's own size on that axis.
                matrix.setScale(imageWidth > 0 ? (float) imageWidth / width : 1, imageHeight > 0 ? (float) imageHeight / height : 1);
                scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
            }

            icon = BitmapDescriptorFactory.fromBitmap(scaledBitmap);
        }

        // Returns null when no branch applies, which happens with a custom image that is not
        // loaded yet.
        return icon;
    }

    private String getBitmapDescKey() {
        // There are 3 kinds of keys:
        // 1. title-disable
        // 2. disable
        // 3. uri:width-height

        String key;
        if (showTitle) {
            // Examples: title "Shop", disabled, gives "Shop-true". The enabled default icon gives
            // "false". A loaded uri with size 30x41 gives the uri followed by ":30-41".
            key = title + "-" + disable;
        } else if (useDefaultIcon) {
            key = String.valueOf(disable);
        } else {
            if (bitmap != null) {
                key = imageUri + ":" + imageWidth + "-" + imageHeight;
            } else {
                // A null key while bitmap is null matches buildIcon, which builds nothing in that
                // state.
                key = null;
            }
        }

        return key;
    }

    @Override
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        // Scales by xdpi over the default density of 160 and rounds. Example: with an xdpi of 320,
        // 15 dp becomes 30 px.
        int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    private void updateAnchor() {

        // The default icon uses fixed anchors, with a different vertical value when the title
        // layout is shown.
        if (useDefaultIcon) {
            if (showTitle) {
                this.anchorX = 0.5f;
                this.anchorY = 0.69863015f;
            } else {
                this.anchorX = 0.5f;
                this.anchorY = 1.0f;
            }
        } else {
            // Example: width 30 with offsetX 0 gives an anchorX of 0.5. Height 41 with offsetY -20
            // gives (20.5 + 20) / 41, about 0.988, so a negative offsetY moves the anchor toward
            // the bottom.
            this.anchorX = (imageWidth / 2.0f - offsetX) / imageWidth;
            this.anchorY = (imageHeight / 2.0f - offsetY) / imageHeight;
        }
    }

    public void setAnchorX(float anchorX) {
        // Values outside 0..1 are ignored without notice. Any later setter that calls updateAnchor
        // overwrites a value set here.
        if (anchorX > 1f || anchorX < 0f) {
            return;
        }
        this.anchorX = anchorX;
    }

    public void setAnchorY(float anchorY) {
        if (anchorY > 1f || anchorY < 0f) {
            return;
        }
        this.anchorY = anchorY;
    }

    /**
     * Overrides the base method so that this view adds nothing to the map itself.
     */
    @Override
    public void addToMap(MapView mapView) {
        // do nothing
    }
}
