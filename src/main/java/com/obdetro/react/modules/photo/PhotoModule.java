/*
 * Gives JavaScript, as "RNXImageManager", gallery picking, camera capture, an optional square
 * crop, and screenshots of the activity, a view, a web view or a scroll view. On Android M and
 * later the picture flows first go through requestPermissionsIfNeed. It either returns true so the
 * flow goes on at once, or stores a callback that onRequestPermissionsResult runs later. Each flow
 * registers a one-shot ActivityEventListener keyed by a fresh request code, then starts the target
 * activity on the main thread. It resolves the promise with a URI string, or "" when the user
 * cancels, and the crop step runs after a pick or capture when asked. Failures reject with string
 * error codes.
 */
package com.obdetro.react.modules.photo;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.webkit.WebView;
import android.widget.ScrollView;

import com.facebook.csslayout.CSSNode;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;
import com.facebook.react.uimanager.ReactShadowNode;
import com.facebook.react.uimanager.UIManagerModule;
import com.obdetro.react.utils.screenshot.ScreenShotCallback;
import com.obdetro.react.utils.screenshot.ScreenShotPositionMapper;
import com.evsafen.sdk.utils.MainThreadHandler;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.RequestCodeGenerator;
import com.evsafen.sdk.utils.ScreenShotUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PhotoModule extends ReactContextBaseJavaModule implements PermissionListener {
    private static final String TAG = "PhotoModule";

    /**
     * Max create file times
     */
    private static final int MAX_CREATE_TIMES = 5;

    /**
     * These codes go first in promise.reject; the screenshot methods also reject with the literal
     * codes "108" and "113".
     */
    private static final String ERROR_DEVICE_NOT_AVAILABLE = "100";
    private static final String ERROR_NO_CAMERA_PERMISSION = "101";
    private static final String ERROR_NO_PHOTO_LIBRARY_PERMISSION = "102";
    private static final String ERROR_SAVE_IMAGE_ERROR = "103";
    private static final String ERROR_NO_EXTERNAL_STORAGE_PERMISSION = "104";
    private static final String ERROR_INVALID_ACTIVITY = "105";
    private static final String ERROR_NO_MATCHED_ACTIVITY = "106";

    /**
     * Key for the next pending permission callback; it is raised after each request so that
     * pending requests do not share a key.
     */
    private int mPermissionRequestCode = 0;
    /**
     * Maps permission request codes to callbacks waiting for onRequestPermissionsResult; each
     * entry is removed when its result arrives.
     */
    private SparseArray<Callback> mPermissionCallbacks;

    public PhotoModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mPermissionCallbacks = new SparseArray<>();
    }

    @Override
    public String getName() {
        return "RNXImageManager";
    }

    /**
     * select a picture from gallery
     */
    @ReactMethod
    public void selectPicture(final boolean needCrop, final Promise promise) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                //no need to ask for storage permission
                selectPictureReal(needCrop, promise);
            } else {
                // A true result means storage read was already granted, so the picker starts at
                // once; otherwise this callback runs later with args[0] holding the permissions
                // and args[1] the grant results.
                if (requestPermissionsIfNeed(new Callback() {
                    @Override
                    public void invoke(Object... args) {
                        int[] grantResults = (int[]) args[1];
                        // Only one permission is asked for here, so index 0 is the read-storage
                        // result.
                        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            selectPictureReal(needCrop, promise);
                        } else {
                            promise.reject(ERROR_NO_EXTERNAL_STORAGE_PERMISSION, "没有外部存储权限");
                        }
                    }
                }, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    selectPictureReal(needCrop, promise);
                }
            }
        } catch (IllegalStateException e) {
            Logger.error(TAG, "invalid activity", e);
            promise.reject(ERROR_INVALID_ACTIVITY, "invalid activity");
        }
    }

    //real select picture
    private void selectPictureReal(final boolean crop, final Promise promise) {
        final Activity activity = getCurrentActivity();
        if (activity == null) {
            promise.reject(ERROR_INVALID_ACTIVITY, "not attached activity");
            return;
        }
        final Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Checked before any listener is registered, so a device with no picker rejects without
        // leaving a listener behind.
        if (intent.resolveActivity(getReactApplicationContext().getPackageManager()) == null) {
            promise.reject(ERROR_NO_MATCHED_ACTIVITY, "no matched activity");
            return;
        }
        // The listener matches only this code, ignores results for other requests, and removes
        // itself on the first match, so it handles exactly one result.
        final int requestCode = RequestCodeGenerator.nextRequestCode();
        getReactApplicationContext().addActivityEventListener(new ActivityEventListener() {
            @Override
            public void onActivityResult(int rc, int resultCode, Intent data) {
                if (rc == requestCode) {
                    getReactApplicationContext().removeActivityEventListener(this);
                    if (resultCode == Activity.RESULT_OK) {
                        if (crop) {
                            cropImageFile(activity, data.getData(), promise);
                        } else {
                            // Without cropping, the picker's own URI is returned as it stands, not
                            // a file path.
                            promise.resolve(data.getData().toString());
                        }
                    } else {
                        // Cancel or any non-OK result resolves with "" rather than rejecting.
                        promise.resolve("");
                    }
                }
            }

            @Override
            public void onNewIntent(Intent i) {
                //ignore
            }
        });
        // The listener is added before the launch is posted, so the result cannot arrive
        // unhandled; the bridge calls React methods off the UI thread, hence the main-handler
        // post.
        MainThreadHandler.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                activity.startActivityForResult(intent, requestCode);
            }
        });
    }

    /**
     * invoke camera to take a photo
     */
    @ReactMethod
    public void takePhoto(final boolean crop, final Promise promise) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                takePhotoReal(crop, promise);
            } else {
                if (requestPermissionsIfNeed(new Callback() {
                    @Override
                    public void invoke(Object... args) {
                        String[] permissions = (String[]) args[0];
                        int[] grantResults = (int[]) args[1];
                        // Walks both arrays up to the shorter length and rejects on the first
                        // denied camera or storage entry; a permission that was already granted is
                        // not in these arrays, so it never rejects.
                        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                            if (Manifest.permission.CAMERA.equals(permissions[i])) {
                                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                                    promise.reject(ERROR_NO_CAMERA_PERMISSION, "没有相机权限");
                                    return;
                                }
                            } else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])) {
                                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                                    promise.reject(ERROR_NO_EXTERNAL_STORAGE_PERMISSION, "没有外部存储权限");
                                    return;
                                }
                            }
                        }

                        // Reached only when no listed permission was denied.
                        takePhotoReal(crop, promise);
                    }
                }, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    takePhotoReal(crop, promise);
                }
            }
        } catch (IllegalStateException e) {
            Logger.error(TAG, "invalid activity", e);
            promise.reject(ERROR_INVALID_ACTIVITY, "invalid activity");
        }
    }

    private void takePhotoReal(final boolean crop, final Promise promise) {
        final Activity activity = getCurrentActivity();
        if (activity == null) {
            promise.reject(ERROR_INVALID_ACTIVITY, "not attached activity");
            return;
        }

        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The target file exists before the camera starts, so EXTRA_OUTPUT points the camera app
        // at it.
        final File file = createNewFile();
        if (file == null) {
            promise.reject(ERROR_SAVE_IMAGE_ERROR, "create file failed");
            return;
        }

        final Uri outputUri;
        if (Build.VERSION.SDK_INT > 23) {
            outputUri = FileProvider.getUriForFile(getReactApplicationContext(), activity.getPackageName() + ".provider", file);
        } else {
            outputUri = Uri.fromFile(file);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);

        if (intent.resolveActivity(getReactApplicationContext().getPackageManager()) == null) {
            promise.reject(ERROR_NO_MATCHED_ACTIVITY, "intent cannot be resolved");
            return;
        }

        final int requestCode = RequestCodeGenerator.nextRequestCode();
        getReactApplicationContext().addActivityEventListener(new ActivityEventListener() {
            @Override
            public void onActivityResult(int rc, int resultCode, Intent i) {
                if (rc == requestCode) {
                    getReactApplicationContext().removeActivityEventListener(this);
                    if (resultCode == Activity.RESULT_OK) {
                        if (crop) {
                            cropImageFile(activity, outputUri, promise);
                        } else {
                            Uri fileUri = Uri.fromFile(file);
                            // The media scan broadcast makes the new photo visible to gallery
                            // apps.
                            getReactApplicationContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));
                            promise.resolve(fileUri.toString());
                        }
                    } else {
                        promise.resolve("");
                    }
                }
            }

            @Override
            public void onNewIntent(Intent i) {
                //ignore
            }
        });
        MainThreadHandler.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                activity.startActivityForResult(intent, requestCode);
            }
        });
    }

    //crop the photo file
    private void cropImageFile(final Activity activity, final Uri uri, final Promise promise) {
        // The crop result goes to a second new file, so the picked or captured source is left
        // untouched.
        final File outFile = createNewFile();
        if (outFile == null) {
            promise.reject(ERROR_SAVE_IMAGE_ERROR, "create file failed");
            return;
        }
        // An implicit crop action with a 1:1 aspect and a 200 by 200 output, which gives a 200 by
        // 200 square on most devices.
        final Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // Devices whose manufacturer string contains this name get other aspect values; every
        // other device gets 1:1.
        if (Build.MANUFACTURER.contains("HUAWEI")) {
            // 华为的裁剪框特殊处理
            intent.putExtra("aspectX", 9998);
            intent.putExtra("aspectY", 9999);
        } else {
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
        }
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);
        intent.putExtra("scale", true);
        intent.putExtra("circleCrop", false);

        final Uri outUri;
        if (Build.VERSION.SDK_INT > 23) {
            outUri = FileProvider.getUriForFile(getReactApplicationContext(), activity.getPackageName() + ".provider", outFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Every activity that can handle the crop is given read and write grants on both the
            // input and the output URI, since the crop app must read the source and write the
            // FileProvider target.
            List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_ALL);
            if (resInfoList != null) {
                for (ResolveInfo resInfo : resInfoList) {
                    if (resInfo == null
                            || resInfo.activityInfo == null
                            || TextUtils.isEmpty(resInfo.activityInfo.packageName)) {
                        continue;
                    }
                    try {
                        activity.grantUriPermission(resInfo.activityInfo.packageName, uri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        activity.grantUriPermission(resInfo.activityInfo.packageName, outUri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    } catch (Exception e) {
                        // Any grant failure rejects the whole crop and stops before a listener is
                        // registered.
                        promise.reject(ERROR_NO_EXTERNAL_STORAGE_PERMISSION, "没有外部存储权限");
                        Logger.reportError(TAG, e.toString());
                        return;
                    }
                }
            }
        } else {
            outUri = Uri.fromFile(outFile);
        }

        intent.putExtra(MediaStore.EXTRA_OUTPUT, outUri);
        // With return-data false the cropped image is written only to EXTRA_OUTPUT, so the result
        // listener ignores the returned intent and reads outFile.
        intent.putExtra("return-data", false);
        intent.putExtra("noFaceDetection", true);
        if (intent.resolveActivity(getReactApplicationContext().getPackageManager()) == null) {
            // error happened
            promise.reject(ERROR_NO_MATCHED_ACTIVITY, "intent cannot be resolved");
            return;
        }
        final int requestCode = RequestCodeGenerator.nextRequestCode();
        getReactApplicationContext().addActivityEventListener(new ActivityEventListener() {
            @Override
            public void onActivityResult(int rc, int resultCode, Intent i) {
                if (rc == requestCode) {
                    getReactApplicationContext().removeActivityEventListener(this);
                    if (resultCode == Activity.RESULT_OK) {
                        Uri fileUri = Uri.fromFile(outFile);
                        getReactApplicationContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));
                        promise.resolve(fileUri.toString());
                    } else {
                        promise.resolve("");
                    }
                }
            }

            @Override
            public void onNewIntent(Intent i) {
                //ignore
            }
        });
        MainThreadHandler.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                activity.startActivityForResult(intent, requestCode);
            }
        });
    }

    @ReactMethod
    public void screenshot(final int position, final Promise promise) {
        // The activity check runs inside the posted task, because the current activity can change
        // before the task runs.
        MainThreadHandler.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (getCurrentActivity() != null) {
                    ScreenShotCallback callback = new ScreenShotCallback(promise);
                    // ScreenShotCallback settles the promise; the JS position number is converted
                    // by ScreenShotPositionMapper before capture.
                    ScreenShotUtil.captureActivity(getCurrentActivity(), ScreenShotPositionMapper.toSavePosition(position), null, callback);
                } else {
                    promise.reject(ERROR_INVALID_ACTIVITY, "current activity is null");
                }
            }
        });

    }

    @ReactMethod
    public void viewScreenshot(final int tag, int position, final Promise promise) {
        if (getCurrentActivity() != null) {
            View view;
            RectF bounds = null;
            try {
                // When the tag has no native view, the fallback captures the whole decor view
                // limited to the shadow node's layout box.
                view = getReactApplicationContext().getNativeModule(UIManagerModule.class).resolveView(tag);
            } catch (Exception e) {
                view = getCurrentActivity().getWindow().getDecorView();
                // The box is built from the node layout, so layout x 10, y 20, width 100 and
                // height 50 give edges 10, 20, 110 and 70.
                CSSNode csoNode = getReactApplicationContext().getNativeModule(UIManagerModule.class).getUIImplementation().resolveShadowNode(tag);
                if (csoNode == null) {
                    promise.reject("108", String.format("cant find view with tag:%s", tag));
                    return;
                }
                // RectF takes left, top, right, bottom, so the edges are derived from the
                // position plus width and height.
                bounds = new RectF(csoNode.getLayoutX(), csoNode.getLayoutY(), csoNode.getLayoutX() + csoNode.getLayoutWidth(), csoNode.getLayoutY() + csoNode.getLayoutHeight());
            }
            ScreenShotCallback callback = new ScreenShotCallback(promise);
            // bounds stays null when the view resolved directly, and that null is passed on to
            // captureView unchanged.
            ScreenShotUtil.captureView(view, bounds, ScreenShotPositionMapper.toSavePosition(position), null, callback);
        } else {
            promise.reject(ERROR_INVALID_ACTIVITY, "current activity is null");
        }
    }

    @ReactMethod
    public void webViewScreenshot(final int com_tag, final boolean full, int position, Promise promise) {
        if (getCurrentActivity() != null) {
            UIManagerModule uiManagerModule = getReactApplicationContext().getNativeModule(UIManagerModule.class);
            ReactShadowNode shadowNode;
            try {
                // com_tag names the container, and the web view is taken to be its first child.
                shadowNode = uiManagerModule.getUIImplementation().resolveShadowNode(com_tag);
            } catch (Exception e) {
                promise.reject("108", String.format("cant find webview parentNode with tag:%s", com_tag));
                return;
            }
            if (shadowNode != null && shadowNode.getChildCount() > 0) {
                shadowNode = shadowNode.getChildAt(0);
                // Only a first child whose view class is "RCTWebView" or "RNXWebView" is captured;
                // any other class rejects with "113".
                if (shadowNode.getViewClass().equals("RCTWebView") || shadowNode.getViewClass().equals("RNXWebView")) {
                    int tag = shadowNode.getReactTag();
                    View view;
                    try {
                        view = uiManagerModule.resolveView(tag);
                    } catch (Exception e) {
                        promise.reject("108", String.format("view with tag:%s is not webview", com_tag));
                        return;
                    }
                    // The cast relies on the view class check above matching a WebView instance.
                    WebView webView = (WebView) view;
                    ScreenShotUtil.captureWebView(webView, full, ScreenShotPositionMapper.toSavePosition(position), null, new ScreenShotCallback(promise));
                } else {
                    promise.reject("113", String.format("view with tag:%s is not webview", com_tag));
                }
            } else {
                promise.reject("108", String.format("cant find webview parentNode with tag:%s or parentNode has no child", com_tag));
            }
        } else {
            promise.reject(ERROR_INVALID_ACTIVITY, "current activity is null");
        }
    }

    @ReactMethod
    public void scrollViewScreenshot(final int tag, final boolean full, final int position, final Promise promise) {
        // Runs on the main thread, as screenshot does, so the view lookup and capture happen on
        // the UI thread.
        MainThreadHandler.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (getCurrentActivity() != null) {
                    UIManagerModule uiManagerModule = getReactApplicationContext().getNativeModule(UIManagerModule.class);
                    View view;
                    try {
                        view = uiManagerModule.resolveView(tag);
                    } catch (Exception e) {
                        promise.reject("108", String.format("cant find view with tag:%s", tag));
                        return;
                    }
                    // Only real ScrollView instances are captured; any other view rejects with
                    // "113".
                    if (view instanceof ScrollView) {
                        ScrollView scrollView = (ScrollView) view;
                        ScreenShotUtil.captureScrollView(scrollView, full, ScreenShotPositionMapper.toSavePosition(position), null, new ScreenShotCallback(promise));
                    } else {
                        promise.reject("113", String.format("view with tag:%s is not scrollview", tag));
                    }
                } else {
                    promise.reject(ERROR_INVALID_ACTIVITY, "current activity is null");
                }
            }
        });
    }

    /**
     * Returns null on IOException; when all five names are taken, the last name tried is
     * returned.
     */
    private File createNewFile() {
        // Photos and crops land in the shared public Pictures directory; mkdirs is called each
        // time and its result is not checked.
        File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        directory.mkdirs();

        File file = null;
        try {
            String name = UUID.randomUUID().toString();
            String fileName;
            int count = 0;
            // Tries names of the form uuid.jpg, then uuid1.jpg up to uuid4.jpg, and stops at the
            // first that does not exist yet.
            do {
                if (count == 0) {
                    fileName = name + ".jpg";
                } else {
                    fileName = name + count + ".jpg";
                }
                file = new File(directory, fileName);
                if (!file.exists()) break;
                count++;
            } while (count < MAX_CREATE_TIMES);
            // Creates the empty file at the chosen path; an IOException here makes the method
            // return null.
            file.createNewFile();
        } catch (IOException e) {
            Logger.error(TAG, "create new file exception", e);
            return null;
        }
        return file;
    }

    @TargetApi(23)
    private boolean hasPermission(final String permission) {
        // Always true below Android M; otherwise it is true only when the permission is granted.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                || (getReactApplicationContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
    }

    @TargetApi(23)
    private boolean requestPermissionsIfNeed(Callback callback, final String... permissions) throws IllegalStateException {
        List<String> permissionList = new ArrayList<>();
        for (String permission : permissions) {
            if (permission != null && getReactApplicationContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permission);
            }
        }
        if (permissionList.isEmpty()) {
            return true;
        }
        PermissionAwareActivity activity = getPermissionAwareActivity();
        // The callback is stored under the current code before the request is sent, and the code
        // is raised only afterwards.
        mPermissionCallbacks.put(mPermissionRequestCode, callback);
        activity.requestPermissions(permissionList.toArray(new String[permissionList.size()]), mPermissionRequestCode, this);
        mPermissionRequestCode++;
        return false;
    }

    private PermissionAwareActivity getPermissionAwareActivity() {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            throw new IllegalStateException("Tried to use permissions API while not attached to an Activity.");
        } else if (!(activity instanceof PermissionAwareActivity)) {
            throw new IllegalStateException("Tried to use permissions API but the host Activity doesn't" + " implement PermissionAwareActivity.");
        }
        return (PermissionAwareActivity) activity;
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode,
                                              String[] permissions,
                                              int[] grantResults) {
        // Runs the callback stored for this code with permissions and grant results, which the
        // callbacks read as args[0] and args[1], then drops it. The return value is true when no
        // request is pending, which tells the activity this listener can be removed.
        mPermissionCallbacks.get(requestCode).invoke(permissions, grantResults);
        mPermissionCallbacks.remove(requestCode);
        return mPermissionCallbacks.size() == 0;
    }
}
