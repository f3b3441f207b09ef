/*
 * A map marker overlay that turns props set from React into Baidu MarkerOptions: position, the
 * serial as the "id" extra, z-index, an icon and an anchor. The icon is cached in `icon` and
 * rebuilt lazily by generateIcon from the first source that applies. These are a title layout when
 * showTitle is on, the bundled store drawable while defaultIcon holds, or an image fetched through
 * Fresco and scaled to the set size. Setters that change the look clear the cache and call update.
 * The Fresco listener does the same once the bitmap arrives.
 */
package com.obdetro.react.views.baidumapview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.DraweeHolder;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.CloseableStaticBitmap;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.react.R;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;

public class MapAnnotation extends MapOverlay {

    private LatLng coordinate;
    private String serial;
    private String title;
    private boolean disable;
    private String imageSrc;
    private int width;
    private int height;
    private int centerOffsetX;
    private int centerOffsetY;
    private int zIndex;
    private boolean showTitle;
    /**
     * Cached marker icon; null tells generateIcon to rebuild it on the next options call.
     */
    private BitmapDescriptor icon;
    /**
     * Descriptor of the loaded image at its own size, before any scaling to width and height.
     */
    private BitmapDescriptor customIcon;
    /**
     * Anchor as a fraction of the icon's width and height, recomputed by updateAnchor.
     */
    private float anchorX;
    private float anchorY;
    /**
     * True until setImageSrc is first called; after that the anchor follows size and offset
     * instead of fixed values.
     */
    public boolean defaultIcon;

    private DraweeHolder<?> logoHolder;
    /**
     * Data source of the latest decoded fetch, read and closed by the controller listener.
     */
    private DataSource<CloseableReference<CloseableImage>> dataSource;
    private static String TAG = "MapAnnotation";

    public MapAnnotation(Context context) {
        super(context);
        init(context);
    }

    public MapAnnotation(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MapAnnotation(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Builds a key from coordinate, serial, image source and a z-index above 1. For example,
     * (31.2, 121.5), serial "7", no image and z-index 3 give "LAT31.2LNG121.57Z3". Title,
     * showTitle, disable, size and offset do not change the key.
     */
    public String getHash(){
        String hash = "";
        if( coordinate != null ){
            hash = "LAT"+String.valueOf(coordinate.latitude)+"LNG"+String.valueOf(coordinate.longitude);
        }
        if( !TextUtils.isEmpty(serial)){
            hash += serial;
        }

        if( !TextUtils.isEmpty(imageSrc)){
            hash += "IMG" + imageSrc;
        }

        if( zIndex > 1 ){
            hash += "Z" + zIndex;
        }
        return hash;
    }

    private void init(Context context) {
        // Defaults are 30 by 41 and an offset of -20, stored as given without dpToPx. Since
        // defaultIcon is true, the anchor computed here is the fixed (0.5, 1).
        defaultIcon = true;
        this.width = 30;
        this.height = 41;
        this.centerOffsetX = 0;
        this.centerOffsetY = -20;
        this.updateAnchor();
        zIndex = 1;

        GenericDraweeHierarchy hierarchy = createDraweeHierarchy();
        logoHolder = DraweeHolder.create(hierarchy, context);
        logoHolder.onAttach();
    }

    private GenericDraweeHierarchy createDraweeHierarchy() {
        return new GenericDraweeHierarchyBuilder(getResources())
                .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                .setFadeDuration(0)
                .build();
    }


    @Override
    public MarkerOptions options() {
        // The "id" extra is written only when a serial is set.
        Bundle bundle = new Bundle();
        if(serial!=null){
            bundle.putString("id", serial);
        }

        BitmapDescriptor i = this.generateIcon();
        // Returns null when no coordinate is set or no icon can be built. One such case is a
        // custom source whose image has not loaded yet while showTitle is off.
        if( i != null && coordinate != null ){
            MarkerOptions options = new MarkerOptions()
                    .position(coordinate)
                    .extraInfo(bundle)
                    .zIndex(zIndex)
                    .icon(i)
                    .anchor(anchorX, anchorY);
            Log.d(TAG,coordinate.latitude + "," + coordinate.longitude + " z:" + zIndex + " anchor:"+anchorX+","+anchorY);
            return options;
        }

        return null;
    }

    public LatLng coordinate(){
        return coordinate;
    }

    public void setCoordinate(LatLng latLng){
        coordinate = latLng;
    }

    public String title(){
        return this.title;
    }

    public void setTitle(String title){
        this.title = title;
        // The title only appears in the title layout, so the cached icon is dropped and rebuilt.
        this.icon = null;
        this.update();
    }

    public String serial(){
        return this.serial;
    }

    public void setSerial(String serial){
        this.serial = serial;
    }

    public boolean disable(){
        return this.disable;
    }

    public void setDisable(boolean disable){
        this.disable = disable;
        this.icon = null;
        this.update();
    }

    public void setImageSrc(ReadableMap source){
        // Any source turns off the default icon, even one without a usable uri; customIcon stays
        // null until the image arrives. The anchor now follows the size and offset.
        defaultIcon = false;
        this.updateAnchor();
        if (source.hasKey("uri")&&ReadableType.String.equals(source.getType("uri"))) {
            String uri = source.getString("uri");
            this.imageSrc = uri;
            // Only http, https and file uris are fetched. Any other string is kept in imageSrc but
            // loads nothing, so without a title the marker has no icon.
            if (uri.startsWith("http://") || uri.startsWith("https://") || uri.startsWith("file://")) {
                ImageRequest imageRequest = ImageRequestBuilder
                        .newBuilderWithSource(Uri.parse(uri))
                        .build();
                ImagePipeline imagePipeline = Fresco.getImagePipeline();
                // The image is fetched directly so the listener can take the decoded bitmap from
                // this data source; icon is not cleared here but in the listener once the bitmap
                // exists.
                dataSource = imagePipeline.fetchDecodedImage(imageRequest, this);

                PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
                        .setImageRequest(imageRequest)
                        .setControllerListener(mLogoControllerListener)
                        .setOldController(logoHolder.getController());

                DraweeController controller = builder.build();

                logoHolder.setController(controller);
            }
        }


    }

    public void setImageSize(int imageWidth, int imageHeight){
        // Sizes arrive in dp and are stored in pixels.
        this.width = this.dpToPx(imageWidth);
        this.height = this.dpToPx(imageHeight);
        this.updateAnchor();
        this.icon = null;
        this.update();
    }

    /**
     * Offsets arrive in dp; only the anchor changes, so the cached icon is kept.
     */
    public void setCenterOffset(int x, int y){
        this.centerOffsetX = this.dpToPx(x);
        this.centerOffsetY = this.dpToPx(y);
        this.updateAnchor();
        this.update();
    }

    public void setZIndex(int zIndex){
        // Z-index only affects the marker options, so the cached icon stays valid.
        this.zIndex = zIndex;
        this.update();
    }

    public void setShowTitle(boolean showTitle){
        this.showTitle = showTitle;
        // The cached icon is cleared because the layout with a title differs, as every setter
        // that changes the icon's look clears it. The anchor differs with a title too.
        this.icon = null;
        this.updateAnchor();
        this.update();
    }

    private BitmapDescriptor generateIcon(){
        if( this.icon != null ){
            return icon;
        }else{
            if( showTitle ){
                View temp = LayoutInflater.from(mContext).inflate(R.layout.baidu_map_annotation, null ,false);
                TextView title_tv = (TextView) temp.findViewById(R.id.tv_title);
                title_tv.setText(title);
                ImageView img = (ImageView) temp.findViewById(R.id.img_anno);
                img.setBackgroundResource(disable?R.drawable.store_icon_disabled:R.drawable.store_icon);
                this.icon = BitmapDescriptorFactory.fromView(temp);
            }
            else if( defaultIcon ){
                this.icon = BitmapDescriptorFactory.fromResource(disable?R.drawable.store_icon_disabled:R.drawable.store_icon);
            }
            else if( customIcon != null )
            {
                int iconWidth = customIcon.getBitmap().getWidth();
                int iconHeight = customIcon.getBitmap().getHeight();
                // The bitmap is rescaled only when a positive target size differs from the bitmap.
                // A dimension that is not positive keeps the bitmap's own size on that axis.
                if((height > 0 && iconHeight != height)||(width > 0 && iconWidth != width))
                {
                    Matrix matrix = new Matrix();
                    // Example: a 60×80 bitmap with target 30×40 scales by (0.5, 0.5); with width 0
                    // and height 40 it scales by (1, 0.5).
                    matrix.setScale(width > 0 ? (float)width / iconWidth : 1, height > 0 ? (float)height / iconHeight : 1);
                    Bitmap bitmap = Bitmap.createBitmap(customIcon.getBitmap(),0,0,iconWidth,iconHeight,matrix,true);
                    this.icon = BitmapDescriptorFactory.fromBitmap(bitmap);
                }else
                {
                    // The loaded image is reused unscaled when it already matches the target size
                    // or no positive size is set.
                    this.icon = customIcon;
                }
            }
            return icon;
        }

    }

    @Override
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        int px = Math.round(dp * (displayMetrics.xdpi / displayMetrics.DENSITY_DEFAULT));
        return px;
    }

    /**
     * The default icon uses fixed anchors, the title layout a lower one. A custom icon uses
     * (size/2 − offset)/size on each axis. For example, height 40 with offset -20 gives anchorY
     * (20 + 20)/40 = 1, the bottom edge, and offset 0 gives the centre, 0.5.
     */
    private void updateAnchor(){
        if( this.defaultIcon ){
            if( this.showTitle ){
                anchorX = 0.5f;
                anchorY = 0.69863015f;
            }else{
                anchorX = 0.5f;
                anchorY = 1f;
            }
        }else{
            anchorX = ( this.width / 2f - this.centerOffsetX ) / this.width;
            anchorY = ( this.height / 2f - this.centerOffsetY ) / this.height;
        }


    }

    /**
     * Runs when the holder's controller sets its final image. The bitmap is taken from dataSource,
     * not from imageInfo.
     */
    private final ControllerListener<ImageInfo> mLogoControllerListener =
            new BaseControllerListener<ImageInfo>() {
                @Override
                public void onFinalImageSet(
                        String id,
                        @Nullable ImageInfo imageInfo,
                        @Nullable Animatable animatable) {
                    CloseableReference<CloseableImage> imageReference = null;
                    try {
                        imageReference = dataSource.getResult();
                        if (imageReference != null) {
                            CloseableImage image = imageReference.get();
                            // Only a static bitmap can be used as the marker icon.
                            if (image != null && image instanceof CloseableStaticBitmap) {
                                CloseableStaticBitmap closeableStaticBitmap = (CloseableStaticBitmap) image;
                                Bitmap bitmap = closeableStaticBitmap.getUnderlyingBitmap();

                                if (bitmap != null) {
                                    // Copied so the marker keeps a valid bitmap after the pipeline
                                    // reference is closed in the finally block.
                                    bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                                    customIcon = BitmapDescriptorFactory.fromBitmap(bitmap);
                                    Log.d(TAG, "bitmap set " + imageSrc);
                                    icon = null;
                                    update();
                                }
                            }
                        }
                    } finally {
                        // The data source is closed even when no usable bitmap came back.
                        dataSource.close();
                        if (imageReference != null) {
                            CloseableReference.closeSafely(imageReference);
                        }
                    }
                }


            };


}
