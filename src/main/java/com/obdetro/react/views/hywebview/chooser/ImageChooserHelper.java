/*
 * Lets a WebView file input be answered with an image from either the camera or the gallery.
 * register stores the contexts and adds an activity-result listener. openSingleChooser or
 * openMultiChooser stores the WebView callback and then shows a dialog; the choice made there
 * launches the camera or a gallery picker from the top activity. The result returns through the
 * listener under TAKE_PHOTO or CHOOSE_PHOTO and is passed to the stored callback. register must be
 * called before either open method, because showSourceDialog uses the stored context. Cancelling
 * or lacking permission answers with null.
 */
package com.obdetro.react.views.hywebview.chooser;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.webkit.ValueCallback;
import android.widget.Toast;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.obdetro.react.views.dialog.PhotoChooserDialog;
import com.evsafen.sdk.utils.ActivityStackUtil;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.standardwormpex.safe.ToastUtils;

import java.io.File;

/**
 * 解决Android平台的集成<input type="file">的问题
 */
public class ImageChooserHelper {
    private static final String TAG = "ImageChooserHelper";
    // request codes for startActivityForResult
    private static final int TAKE_PHOTO = 300001;
    private static final int CHOOSE_PHOTO = 300002;
    /**
     * Set just before the camera is launched and read when its result arrives. The camera writes
     * the photo to this URI through EXTRA_OUTPUT, so the result intent does not need to carry it.
     */
    private Uri pendingCameraUri;
    /**
     * Set by openSingleChooser, and cleared in onActivityResult after the URI is delivered.
     */
    private ValueCallback<Uri> fileCallback;
    /**
     * Set by openMultiChooser, and cleared in deliverResults after each delivery.
     */
    private ValueCallback<Uri[]> multiFileCallback;

    private ThemedReactContext reactContext;
    private ReactApplicationContext reactApplicationContext;


    public void register(final ThemedReactContext context, ReactApplicationContext applicationContext) {

        reactContext = context;
        reactApplicationContext = applicationContext;
        // Each call to register adds one more listener to the application context.
        reactApplicationContext.addActivityEventListener(new ActivityEventListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent intent) {

                if (requestCode == TAKE_PHOTO || requestCode == CHOOSE_PHOTO) {


                    // Results with any other request code, or results arriving when no callback is
                    // waiting, are ignored.
                    if (ImageChooserHelper.this.fileCallback != null || multiFileCallback != null) {
                        Uri chosenFileUri = null;
                        // A camera result uses the stored output URI. A gallery result uses the
                        // URI in the returned intent. A non-OK result leaves the value null.
                        if (resultCode == Activity.RESULT_OK && requestCode == TAKE_PHOTO) {
                            chosenFileUri = pendingCameraUri;
                        } else if (intent != null && resultCode == Activity.RESULT_OK) {
                            chosenFileUri = intent.getData();
                        }
                        // If both callbacks are set, the multi callback wins and the single
                        // callback is left untouched.
                        if (multiFileCallback != null) {
                            handleActivityResult(requestCode, resultCode, intent);
                        } else if (ImageChooserHelper.this.fileCallback != null) {
                            ImageChooserHelper.this.fileCallback.onReceiveValue(chosenFileUri);
                            ImageChooserHelper.this.fileCallback = null;
                        }
                    }
                }

            }

            @Override
            public void onNewIntent(Intent intent) {

            }
        });

    }

    /**
     * The annotation only silences lint warnings about API level for the calls inside. It does not
     * check the device version at runtime.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void handleActivityResult(int requestCode, int resultCode, Intent intent) {


        // results stays null on a cancelled or failed result, and the null tells the WebView that
        // nothing was chosen.
        Uri[] results = null;
        // Check that the response is a good one
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CHOOSE_PHOTO) {
                if (intent != null) {
                    String dataString = intent.getDataString();
                    ClipData clipData = intent.getClipData();

                    // ClipData carries the selection when several items are picked, giving one URI
                    // per item.
                    if (clipData != null) {
                        results = new Uri[clipData.getItemCount()];
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            results[i] = item.getUri();
                        }
                    }

                    // When the intent also has a data string, the single URI replaces the clip
                    // array. For example, a clip of 3 items plus a data string yields a 1-element
                    // array.
                    if (dataString != null)
                        results = new Uri[]{Uri.parse(dataString)};
                }
            }
            if (requestCode == TAKE_PHOTO) {
                results = new Uri[]{pendingCameraUri};
            }
        }

        deliverResults(results);
    }

    /**
     * Does nothing when no multi callback is pending, so it is safe to call on every cancel or
     * failure path.
     */
    private void deliverResults(Uri[] results) {
        if (multiFileCallback != null) {
            multiFileCallback.onReceiveValue(results);
            multiFileCallback = null;
        }
    }

    /**
     * Takes a raw ValueCallback, which is later called with a single Uri or with null.
     */
    public void openSingleChooser(ValueCallback callback) {
        fileCallback = callback;
        showSourceDialog(reactContext);
    }


    public void openMultiChooser(ValueCallback<Uri[]> callback) {
        multiFileCallback = callback;
        showSourceDialog(reactContext);
    }

    private void showSourceDialog(final ThemedReactContext context) {
        // The dialog is attached to whatever activity is on top of the stack. Each listener
        // dismisses the dialog after acting.
        PhotoChooserDialog dialog = new PhotoChooserDialog(ActivityStackUtil.getTopActivity(), new PhotoChooserDialog.CameraListener() {
            @Override
            public void onCameraSelected(PhotoChooserDialog dialog) {
                launchCamera(context);
                dialog.dismiss();
            }
        }, new PhotoChooserDialog.AlbumListener() {
            @Override
            public void onAlbumSelected(PhotoChooserDialog dialog) {
                launchGallery(context);
                dialog.dismiss();
            }
        }, new PhotoChooserDialog.CancelListener() {
            @Override
            public void onCancelSelected(PhotoChooserDialog dialog) {
                // The cancel path answers both kinds of callback with null, so the page's file
                // input is released.
                if (fileCallback != null) {

                    fileCallback.onReceiveValue(null);
                }
                deliverResults(null);
                dialog.dismiss();

            }
        });

        // Touching outside the dialog does not close it, so the user has to pick one of the three
        // options.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public void launchCamera(ThemedReactContext context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Storage permission is required alongside camera permission because the photo is
            // written to external storage.
            if (ContextCompat.checkSelfPermission(ActivityStackUtil.getTopActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(ActivityStackUtil.getTopActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ToastUtils.show(Toast.makeText(ActivityStackUtil.getTopActivity(), "请打开应用的拍照权限", Toast.LENGTH_LONG));
                if (fileCallback != null) {
                    fileCallback.onReceiveValue(null);
                }
                deliverResults(null);
                return;
            }
        }

        // The file name is the current time in milliseconds plus ".jpg", placed in the external
        // storage root.
        File photoFile = new File(Environment.getExternalStorageDirectory(), System.currentTimeMillis() + ".jpg");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            pendingCameraUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", photoFile);
        } else {
            pendingCameraUri = Uri.fromFile(photoFile);
        }

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, pendingCameraUri);
        try {
            // If launching fails a warning is logged and the stored callback is answered with
            // null.
            ActivityStackUtil.getTopActivity().startActivityForResult(takePictureIntent, TAKE_PHOTO);
        } catch (Exception e) {
            Logger.warn(TAG,e == null ? "" : e.getMessage());
            if (fileCallback != null) {
                fileCallback.onReceiveValue(null);
                fileCallback = null;
            }
            deliverResults(null);
        }

    }

    private void launchGallery(ThemedReactContext context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(ActivityStackUtil.getTopActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ToastUtils.show(Toast.makeText(ActivityStackUtil.getTopActivity(), "请打开应用的相册权限", Toast.LENGTH_LONG));
                if (fileCallback != null) {
                    fileCallback.onReceiveValue(null);
                }
                deliverResults(null);
                return;
            }
        }

        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        try {
            ActivityStackUtil.getTopActivity().startActivityForResult(Intent.createChooser(i, "Image Chooser"), CHOOSE_PHOTO);
        } catch (Exception e) {
            Logger.warn(TAG,e == null ? "" : e.getMessage());
        }
    }


}
