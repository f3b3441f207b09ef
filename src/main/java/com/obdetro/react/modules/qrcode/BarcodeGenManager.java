package com.obdetro.react.modules.qrcode;

import com.facebook.react.uimanager.PixelUtil;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

/**
 * One manager instance serves every view, so the stored type is shared across all barcode views
 * it creates; content is kept for each view.
 */
public class BarcodeGenManager extends SimpleViewManager<BarcodeImageView> {
    private static final String REACT_CLASS = "RNXBarCodeView";
    private static final String DEFAULT_TYPE = "QRCode";

    private BarcodeImageView mImageView;
    private String type = DEFAULT_TYPE;
    private String content = "";
    private final Map<BarcodeImageView, String> contents = new WeakHashMap<>();

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @ReactProp(name = "codeType")
    public void setCodeType(BarcodeImageView view, @Nullable String type) {
        if (type != null) {
            this.type = type;
            view.setType(type);
        }
    }

    @ReactProp(name = "codeContent")
    public void setContent(BarcodeImageView view, @Nullable String content) {
        if (content != null) {
            this.content = content;
            contents.put(view, content);
            view.setContent(content);
        }
    }

    @ReactProp(name = "width")
    public void setWidth(BarcodeImageView view, @Nullable float width) {
        // A width of 0 is ignored, so the view keeps its previous pixel width; the DIP value is
        // converted to pixels and truncated.
        if (width != 0) view.setImageWidth((int) PixelUtil.toPixelFromDIP(width));
    }

    @ReactProp(name = "height")
    public void setHight(BarcodeImageView view, @Nullable float height) {
        if (height != 0) view.setImageHeight((int) PixelUtil.toPixelFromDIP(height));
    }

    @ReactProp(name = "scale")
    public void setScale(BarcodeImageView view, boolean scale) {
        view.setScale(scale);
    }

    @Override
    public BarcodeImageView createViewInstance(ThemedReactContext reactContext) {
        mImageView = new BarcodeImageView(reactContext);
        return mImageView;
    }

    @Override
    protected void onAfterUpdateTransaction(BarcodeImageView view) {
        super.onAfterUpdateTransaction(view);
        // Runs after each batch of prop updates; the view only regenerates if a setter flagged it,
        // and passes the last content set on that view.
        String viewContent = contents.get(view);
        view.updateContent(viewContent != null ? viewContent : "");
    }

}
