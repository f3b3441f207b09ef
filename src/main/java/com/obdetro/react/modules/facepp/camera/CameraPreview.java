/*
 * A TextureView that ties its surface lifecycle to a CameraManager. The preview starts when both
 * the SurfaceTexture and the opened manager are known. Whichever arrives second,
 * onSurfaceTextureAvailable or onCameraOpened, calls startPreview. onCameraOpened also makes the
 * view visible and resizes it to the screen-fitted preview size. Destroying the surface releases
 * the camera through the manager.
 */
package com.obdetro.react.modules.facepp.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evsafen.sdk.utils.MainThreadHandler;

/**
 * 显示预览界面
 */
public class CameraPreview extends TextureView implements TextureView.SurfaceTextureListener,
                                                          CameraManager.CameraOpenListener
{

    public static final float SCALE_0_2 = 0.2f;
    public static final float SCALE_0_3 = 0.3f;
    public static final float SCALE_0_35 = 0.35f;
    public static final float SCALE_0_4 = 0.4f;
    public static final float SCALE_0_45 = 0.45f;
    public static final float SCALE_0_5 = 0.5f;
    public static final float SCALE_0_6 = 0.6f;
    public static final float SCALE_0_7 = 0.7f;
    public static final float SCALE_0_8 = 0.8f;
    public static final float SCALE_0_9 = 0.9f;
    public static final float SCALE_0_25 = 0.25f;
    public static final float SCALE_0_55 = 0.55f;
    public static final float SCALE_0_65 = 0.65f;
    public static final float SCALE_0_75 = 0.75f;
    public static final float SCALE_0_85 = 0.85f;
    public static final float SCALE_0_95 = 0.95f;

    private float size = 1f;
    private SurfaceTexture surfaceTexture;
    private CameraManager cameraManager;

    public CameraPreview(Context context)
    {
        super(context);
        initListener();
    }

    public CameraPreview(Context context, AttributeSet attr)
    {
        super(context, attr);
        initListener();
    }

    public CameraPreview(Context context, AttributeSet attr,
                         int defStyle)
    {
        super(context, attr, defStyle);
        initListener();
    }

    private void initListener()
    {
        // The view registers itself, so the surface callbacks below drive camera start and
        // release.
        this.setSurfaceTextureListener(this);
    }

    public void setSize(float s)
    {
        this.size = s;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height)
    {
        // The texture is kept so that onCameraOpened can start the preview later if the camera
        // opens after the surface exists.
        this.surfaceTexture = surfaceTexture;
        if (cameraManager != null)
        {
            cameraManager.startPreview(surfaceTexture);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1)
    {
        Log.d("Surface", "onSurfaceTextureSizeChanged");
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture)
    {
        if (cameraManager != null)
        {
            cameraManager.release();
        }
        // Returning false tells TextureView not to release the SurfaceTexture itself after this
        // callback.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture)
    {
        Log.d("Surface", "onSurfaceTextureUpdated");
    }

    @Override
    public void onCameraOpened(final CameraManager manager, final int width, final int height) {
        // Visibility, layout params and the manager field are changed on the main thread, because
        // open may call this listener from another thread.
        MainThreadHandler.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                CameraPreview.this.setVisibility(View.VISIBLE);
                cameraManager = manager;
                ViewParent parent = getParent();

                // The LayoutParams class must match the parent type. For any other parent only an
                // error is logged, and the view keeps its current size.
                if (parent instanceof LinearLayout) {
                    CameraPreview.this.setLayoutParams(new LinearLayout.LayoutParams(width,
                        height));
                } else if (parent instanceof RelativeLayout) {
                    CameraPreview.this.setLayoutParams(new RelativeLayout.LayoutParams(width,
                        height));
                } else if (parent instanceof FrameLayout) {
                    CameraPreview.this.setLayoutParams(new FrameLayout.LayoutParams(width,
                        height));
                } else {
                    Log.e("CameraPreview", "init failed");
                }
                // This covers the case where the surface became available before the camera
                // finished opening.
                if (cameraManager != null && surfaceTexture != null) {
                    cameraManager.startPreview(surfaceTexture);
                }
            }
        });
    }

    public CameraManager getCameraManager()
    {
        return this.cameraManager;
    }

}
