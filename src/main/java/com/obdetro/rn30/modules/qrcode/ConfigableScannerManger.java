/*
 * Creates a barcode scanner view for React Native and picks its implementation at creation time
 * from a JSON config entry. createViewInstance reads the barcodeScannerView entry, compares its
 * deadline with the current time, and delegates to either BelritraScannerManger or
 * ZXingScannerViewManager. Every later prop and command goes through castToScanner, so both kinds
 * of view are driven only through the i_2 methods. Commands arrive as integers named in
 * getCommandsMap and are dispatched in receiveCommand. The child-view overrides shift React's
 * indexes by one, so the first native child of the scanner stays hidden from React.
 */
package com.obdetro.rn30.modules.qrcode;

import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.rn30.react.uimanager.ViewGroupManager;
import com.obdetro.react.modules.qrcode.i_2;
import com.obdetro.react.modules.qrcode.o_2;
import com.obdetro.rn30.modules.qrcode.zxing.ZXingScannerViewManager;
import com.evsafen.h.f.a_2;
import com.evsafen.sdk.utils.q_2;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import org.json.JSONObject;

public class ConfigableScannerManger extends ViewGroupManager<ViewGroup> {
    private static final String REACT_CLASS = "RNBarcodeScannerView";
    private static final String TAG = "ConfigableScannerManger";

    /**
     * Ids returned by getCommandsMap and matched in receiveCommand. They must stay distinct.
     */
    private static final int COMMAND_START_SCANNING = 1;
    private static final int COMMAND_STOP_SCANNING = 2;
    private static final int COMMAND_SAVE_FRAME = 3;
    private static final int COMMAND_STOP_SAVE_FRAME = 4;

    @Override
    public ViewGroup createViewInstance(ThemedReactContext context) {
        q_2.a(TAG, "createViewInstance");
        ViewGroup scannerView;

        // A null result leaves the default wscan type, so a missing config entry gives the ZXing
        // view.
        JSONObject config = a_2.c().b("barcodeScannerView");
        // Before the deadline the configured scanner type is used, afterwards the post-deadline type
        String scannerType = "wscan";
        if (config != null) {
            // Each optString default applies when its key is absent, so a config that holds only a
            // deadline still chooses between belritra and wscan.
            String barcodeScannerType = config.optString("barcodeScannerType", "belritra");
            String postBarcodeScannerType = config.optString("postBarcodeScannerType", "wscan");
            String belritraDeadLine = config.optString("belritraDeadLine", "20180111");

            Locale locale = Locale.CHINA;
            // The deadline parses to midnight at the start of that day in the formatter's default
            // time zone. The configured type is used only before that midnight. From then on
            // after() is false and the post-deadline type is chosen.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", locale);
            Date date;
            try {
                date = dateFormat.parse(belritraDeadLine);
                Date now = new Date();
                scannerType = date.after(now) ? barcodeScannerType : postBarcodeScannerType;
            } catch (ParseException e) {
                // An unparsable deadline keeps scannerType at wscan, whatever types the config
                // names.
                e.printStackTrace();
            }

        }
        // The match ignores case; any value other than "belritra", including unknown ones, falls
        // through to the ZXing view.
        if ("belritra".equalsIgnoreCase(scannerType)) {
            q_2.a(TAG, "createViewInstance 使用Scandit方案");
            scannerView = new BelritraScannerManger().createViewInstance(context);
            // The Belritra view is assumed to be an o_2, so its overlay can be reached to hide the
            // logo.
            o_2 scanView = (o_2) scannerView;
            scanView.getOverlayView().setProperty("drawLogo", false);
        } else {
            q_2.a(TAG, "createViewInstance 使用Wscan方案");
            scannerView = new ZXingScannerViewManager().createViewInstance(context);
        }

        return scannerView;
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    /**
     * Every prop setter and command calls this. A view that does not implement i_2 therefore fails
     * with IllegalArgumentException at first use, not at creation.
     */
    private i_2 castToScanner(ViewGroup view) {
        if (view instanceof i_2) {
            return (i_2) view;
        } else {
            throw new IllegalArgumentException("ConfigableScannerManger need an viewgroup which implement IScanner interface");
        }
    }

    @Override
    @Nullable
    public Map<String, Integer> getCommandsMap() {
        return MapBuilder.of(
                "start", COMMAND_START_SCANNING,
                "stop", COMMAND_STOP_SCANNING,
                "saveSuccessFrame", COMMAND_SAVE_FRAME,
                "stopSaveFrame", COMMAND_STOP_SAVE_FRAME
        );
    }

    @Override
    public void receiveCommand(ViewGroup root, int commandId, @Nullable ReadableArray args) {
        // Ids that match no case are ignored.
        switch (commandId) {
            case COMMAND_START_SCANNING: {
                startScanning(root);
                break;
            }
            case COMMAND_STOP_SCANNING: {
                q_2.a("track", "receiveCommand 停止扫描二维码");
                stopScanning(root);
                break;
            }
            case COMMAND_SAVE_FRAME: {
                saveSuccessFrame(root, args);
                break;
            }
            case COMMAND_STOP_SAVE_FRAME: {
                stopSaveFrame(root, args);
            }
        }
    }

    private void stopSaveFrame(ViewGroup root, @Nullable ReadableArray args) {
        i_2 scanner = castToScanner(root);
        scanner.c();
    }

    private void saveSuccessFrame(ViewGroup root, @Nullable ReadableArray args) {
        i_2 scanner = castToScanner(root);
        // The folder path is required as the first argument.
        if (args == null) {
            throw new NullPointerException("args不能为null");
        }
        String path = args.getString(0);
        File file = new File(path);
        // The result of mkdirs is not checked. The isDirectory test afterwards catches both a
        // failed creation and a path that already names a file, while an existing folder passes.
        file.mkdirs();
        if (!file.isDirectory()) {
            throw new IllegalArgumentException("无效的文件夹路径:" + path);
        }
        // The absolute form is passed, so a relative path is resolved here against the process
        // working directory.
        scanner.setSaveSuccessFrame(file.getAbsolutePath());
    }

    private void startScanning(ViewGroup root) {
        i_2 scanner = castToScanner(root);
        scanner.a();
    }

    private void stopScanning(ViewGroup root) {
        i_2 scanner = castToScanner(root);
        scanner.b();
    }

    @ReactProp(name = "cameraType")
    public void setCameraType(ViewGroup root, @Nullable String cameraType) {
        // A null value, as when the prop is removed, leaves the current camera setting unchanged.
        if (cameraType != null) {
            i_2 scanner = castToScanner(root);
            scanner.setCameraType(cameraType);
        }
    }

    @ReactProp(name = "torchMode")
    public void setTorchMode(ViewGroup root, @Nullable String torchMode) {
        if (torchMode != null) {
            i_2 scanner = castToScanner(root);
            scanner.setTorchMode(torchMode);
        }
    }

    @ReactProp(name = "zoomScaled")
    public void setZoomScaled(ViewGroup root, double zoomScaled) {
        // A primitive double prop has no null case, so removing the prop passes React's default of
        // 0.0 to the scanner.
        i_2 scanner = castToScanner(root);
        scanner.setZoomScaled(zoomScaled);
    }

    @ReactProp(name = "scanArea")
    public void setScanArea(ViewGroup root, ReadableMap scanArea) {
        if (scanArea == null) {
            return;
        }
        // All four keys must be present. The numbers are passed on unchanged, in whatever units
        // the script uses.
        double x = scanArea.getDouble("x");
        double y = scanArea.getDouble("y");
        double width = scanArea.getDouble("width");
        double height = scanArea.getDouble("height");
        i_2 scanner = castToScanner(root);
        scanner.a(x, y, width, height);
    }

    @ReactProp(name = "logoPosition")
    public void setLogoPosition(ViewGroup root, ReadableMap logoPosition) {
        if (logoPosition == null) {
            return;
        }
        double x = logoPosition.getDouble("x");
        double y = logoPosition.getDouble("y");
        i_2 scanner = castToScanner(root);
        // Only x and y are read here, and they go to the two-argument a, not the four-argument one
        // used for the scan area.
        scanner.a(x, y);
    }

    @Override
    public void addView(ViewGroup parent, View child, int index) {
        // React index 0 becomes native index 1, which keeps native index 0 out of React's child
        // list. All four child overrides must apply the same offset.
        parent.addView(child, index + 1);
    }

    @Override
    public int getChildCount(ViewGroup parent) {
        // A parent with three native children reports two to React.
        return parent.getChildCount() - 1;
    }

    @Override
    public View getChildAt(ViewGroup parent, int index) {
        return parent.getChildAt(index + 1);
    }

    @Override
    public void removeViewAt(ViewGroup parent, int index) {
        parent.removeViewAt(index + 1);
    }
}
