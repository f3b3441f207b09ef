/*
 * Decides which scanner view to build, Belritra or ZXing, each time a view is created, based on a
 * deadline in the barcodeScannerView config. After that, props and the four commands reach the
 * view only through castToScanner, which throws unless the view implements ScannerController. The
 * start, stop, save-frame and stop-save commands are mapped by name in getCommandsMap and routed
 * by receiveCommand.
 */
package com.obdetro.react.modules.qrcode;

import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.obdetro.react.modules.qrcode.zxing.ZXingScannerViewManager;
import com.evsafen.sdk.certificate.ConfigCenter;
import com.evsafen.sdk.utils.Logger;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import org.json.JSONObject;

/**
 * Chooses Belritra or the ZXing-based scanner from remote config when each view is created, and
 * drives both through ScannerController.
 */
public class ConfigableScannerManger extends ViewGroupManager<ViewGroup> {
    private static final String TAG = "ConfigableScannerManger";
    private static final String REACT_CLASS = "RNBarcodeScannerView";

    private static final int COMMAND_START_SCANNING = 1;
    private static final int COMMAND_STOP_SCANNING = 2;
    /**
     * These extend the start and stop ids with frame saving and must match the names in
     * getCommandsMap.
     */
    private static final int COMMAND_SAVE_FRAME = 3;
    private static final int COMMAND_STOP_SAVE_FRAME = 4;

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @ReactProp(name = "cameraType")
    public void setCameraType(ViewGroup view, @Nullable String cameraType) {
        if (cameraType != null) {
            // castToScanner throws IllegalArgumentException if the view is not a
            // ScannerController, and the other setters do the same.
            castToScanner(view).setCameraType(cameraType);
        }
    }

    @ReactProp(name = "torchMode")
    public void setTorchMode(ViewGroup view, @Nullable String torchMode) {
        if (torchMode != null) {
            castToScanner(view).setTorchMode(torchMode);
        }
    }

    @ReactProp(name = "scanArea")
    public void setScanArea(ViewGroup viewGroup, ReadableMap rect) {
        if (rect == null) {
            return;
        }
        castToScanner(viewGroup).setScanArea(rect.getDouble("x"), rect.getDouble("y"), rect.getDouble("width"), rect.getDouble("height"));
    }

    @ReactProp(name = "zoomScaled")
    public void setZoomScaled(ViewGroup view, double zoomScaled) {
        castToScanner(view).setZoomScaled(zoomScaled);
    }

    @ReactProp(name = "logoPosition")
    public void setLogoPosition(ViewGroup view, ReadableMap position) {
        if (position == null) {
            return;
        }
        castToScanner(view).setTranslation(position.getDouble("x"), position.getDouble("y"));
    }
    @Override
    public
    @Nullable
    Map<String, Integer> getCommandsMap() {
        return MapBuilder.of(
                "start", COMMAND_START_SCANNING,
                "stop", COMMAND_STOP_SCANNING,
                "saveSuccessFrame", COMMAND_SAVE_FRAME,
                "stopSaveFrame", COMMAND_STOP_SAVE_FRAME
        );
    }

    @Override
    public void receiveCommand(ViewGroup root, int commandId, @Nullable ReadableArray args) {
        // Unknown command ids are ignored.
        switch (commandId) {
            case COMMAND_START_SCANNING:
                startScanning(root);
                break;

            case COMMAND_STOP_SCANNING:
                Logger.debug("track","receiveCommand 停止扫描二维码");
                stopScanning(root);
                break;

            case COMMAND_SAVE_FRAME:
                saveSuccessFrame(root, args);
                break;

            case COMMAND_STOP_SAVE_FRAME:
                stopSaveFrame(root, args);
                break;
        }
    }

    /**
     * 开始扫描二维码
     *
     * @param root 扫描控件
     */
    private void startScanning(ViewGroup root) {
        castToScanner(root).startScanning();
    }

    /**
     * 停止扫描并释放扫描资源
     *
     * @param root 扫描控件
     */
    private void stopScanning(ViewGroup root) {
        castToScanner(root).stopScanning();
    }

    /**
     * 停止保存成功二维码的图片文件
     *
     * @param root 扫描控件
     * @param args 【不使用】命令参数，第一个参数 为保存的路径
     */
    private void stopSaveFrame(ViewGroup root, @Nullable ReadableArray args) {
        // Stopping frame saving is done by pausing the scanner, and args are not read.
        castToScanner(root).pauseScanning();
    }

    /**
     * 开始保存成功二维码的图片文件
     *
     * @param root 扫描控件
     * @param args 命令参数，第一个参数 为 保存的文件夹路径 （注意：路径必须可写入）
     */
    private void saveSuccessFrame(ViewGroup root, @Nullable ReadableArray args) {
        ScannerController scanner = castToScanner(root);
        // args must be non-null and hold a directory path at index 0.
        if (args == null) {
            throw new NullPointerException("args不能为null");
        }

        String dir = args.getString(0);
        File file = new File(dir);
        // The result of mkdirs is not checked; the isDirectory test rejects both a failed creation
        // and a path that names an existing file.
        file.mkdirs();
        if (!file.isDirectory()) {
            throw new IllegalArgumentException("无效的文件夹路径:" + dir);
        }

        scanner.setSaveSuccessFrame(file.getAbsolutePath());
    }

    @Override
    public ViewGroup createViewInstance(ThemedReactContext reactContext) {
        ViewGroup result ;
        Logger.debug(TAG, "createViewInstance");
        // With no config, "wscan" is used, which leads to the ZXing branch below.
        String chosenType = "wscan";
        JSONObject configObject = ConfigCenter.getInstance().getOptJsonObject("barcodeScannerView");
        if (configObject != null) {
            // Each key has its own default when it is absent from the config.
            String scannerType = configObject.optString("barcodeScannerType", "belritra");
            String postBarcodeScannerType = configObject.optString("postBarcodeScannerType", "wscan");
            String belritraDeadLine = configObject.optString("belritraDeadLine", "20180111");
            // The deadline is parsed as yyyyMMdd at midnight in the device's default time zone.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);

            try {
                Date deadlineDate = simpleDateFormat.parse(belritraDeadLine);
                // A deadline still in the future selects barcodeScannerType, and one that has
                // passed selects postBarcodeScannerType. Once the deadline's midnight has passed,
                // that day already counts as past.
                if (deadlineDate.after(new Date())) {
                    chosenType = scannerType;
                } else {
                    chosenType = postBarcodeScannerType;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // Any value other than "belritra", in any case and including unknown names, leads to the
        // ZXing view.
        if ("belritra".equalsIgnoreCase(chosenType)) {
            Logger.debug(TAG, "createViewInstance 使用Scandit方案");
            // A Belritra manager is created here only to build the view, and the Belritra logo
            // overlay is turned off.
            BelritraView current = new BelritraScannerManger().createViewInstance(reactContext);
            result = current;
            current.getOverlayView().setProperty("drawLogo",false);
        } else {
            Logger.debug(TAG, "createViewInstance 使用Wscan方案");
            // A throwaway ZXingScannerViewManager builds the view, and its own props and commands
            // are not used.
            result = new ZXingScannerViewManager().createViewInstance(reactContext);
        }
        return result;
    }

    @Override
    public void addView(ViewGroup parent, View child, int index) {
        // The one-slot offset applies to both scanner types, so each is expected to keep a first
        // child of its own.
        parent.addView(child, index + 1);
    }

    @Override
    public int getChildCount(ViewGroup parent) {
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

    /**
     * 将ViewGroup强制转换为ScannerController视图
     *
     * @param viewGroup 控件
     * @return 扫描控件
     */
    private ScannerController castToScanner(ViewGroup viewGroup) {
        // Both possible view types must implement ScannerController for props and commands to
        // work.
        if (viewGroup instanceof ScannerController) {
            return (ScannerController) viewGroup;
        } else {
            throw new IllegalArgumentException(ConfigableScannerManger.class.getSimpleName() + " need an viewgroup which implement IScanner interface");
        }
    }
}
