/*
 * Hosts a barcode scanning engine inside a RelativeLayout that stacks a camera preview surface, a
 * scan overlay and an error indicator, and forwards nearly every BelritraSDK call to an
 * asynchronous setter on the shared EngineThread. The constructor builds EngineSetupParams from
 * the Context and a ScanSettingsConfig, starts the engine, creates the child views and registers
 * this view as camera listener. Camera initialization and orientation changes send
 * MSG_UPDATE_LAYOUT messages to a Handler, which sizes and centers the preview to the camera's
 * aspect ratio. startScanning attaches the scan, frame and capture listeners and a
 * ScanStateCallback that swaps overlay and error indicator; stopScanning detaches them and waits
 * for the camera to close.
 */
package com.zenberix.scanditsdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.zenberix.scanditsdk.interfaces.CaptureListener;
import com.zenberix.scanditsdk.interfaces.FrameListener;
import com.zenberix.scanditsdk.interfaces.OverlayView;
import com.zenberix.scanditsdk.interfaces.ScanListener;
import com.zenberix.scanditsdk.interfaces.ScanSessionWrapper;
import com.zenberix.scanditsdk.interfaces.BelritraSDK;
import com.belritra.barcodepicker.OnScanListener;
import com.belritra.barcodepicker.ProcessFrameListener;
import com.belritra.barcodepicker.ScanSession;
import com.belritra.barcodepicker.internal.BarcodePickerInternal;
import com.belritra.barcodepicker.internal.EngineSetupParams;
import com.belritra.barcodepicker.internal.EngineThread;
import com.belritra.barcodepicker.internal.ScanSessionImpl;
import com.belritra.barcodepicker.internal.ScanStateUpdateCallback;
import com.belritra.barcodepicker.internal.gui.ErrorIndicator;
import com.belritra.barcodepicker.internal.gui.ScanOverlayImpl;
import com.belritra.base.camera.SbCameraListener;
import com.belritra.base.camera.SbICamera;
import com.belritra.base.camera.SbIVideoPreview;
import com.belritra.base.camera.profiles.DeviceProfile;
import com.belritra.base.system.SbSystemUtils;
import com.belritra.recognition.ContextStatusException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor")
@Deprecated
public class BelritraView extends RelativeLayout implements BelritraSDK, SbCameraListener {

	/**
	 * Tracks whether the preview surface currently exists and hands it to the engine; created
	 * supplies surface and rotation, changed reacts only after created, and destroyed clears the
	 * flag before the engine may need the surface again.
	 */
	private class PreviewCallback implements SbIVideoPreview.Callback {

		/**
		 * True only between created and destroyed; startScanning reads it to decide whether the
		 * surface can be handed to the engine right away or must wait for created.
		 */
		private boolean previewReady = false;

		public boolean isPreviewReady() {
			return this.previewReady;
		}
		@Override
		public void destroyed(SbIVideoPreview preview) {
			this.previewReady = false;

            // Only waits while startScanning has set the flag and stopScanning has not cleared it,
            // so a surface destroyed after stopping does not wait a second time.
            if (BelritraView.this.scanning) {
                BelritraView.this.engine.blockUntilCameraClosed(null);
            }
		}
		@Override
		public void changed(SbIVideoPreview preview, int width, int height) {
			// Size changes reported before created are ignored, because the engine has no surface
			// yet.
			if (this.previewReady) {
				BelritraView.this.engine.setPreviewRotationAsync(getContext());
				// The camera size stays zero until didInitializeCamera stores it, so no relayout
				// is attempted before then.
				if (BelritraView.this.cameraWidth > 0 && BelritraView.this.cameraHeight > 0)
					updatePreviewLayout(BelritraView.this.cameraWidth,BelritraView.this.cameraHeight);
			}
		}
		@Override
		public void created(SbIVideoPreview preview, int width, int height) {
			// Passes the view's own preview field rather than the callback argument; both come
			// from the same createPreviewSurface call in the constructor.
			BelritraView.this.engine.setPreviewSurfaceAsync(BelritraView.this.preview);
			BelritraView.this.engine.setPreviewRotationAsync(getContext());

			this.previewReady = true;
		}
	}

	/**
	 * Static, so it holds no implicit reference to the view; the view travels in msg.obj and the
	 * camera width and height in arg1 and arg2. The no-argument Handler binds to the looper of the
	 * thread constructing the view, and any message code other than MSG_UPDATE_LAYOUT is ignored.
	 */
	private static class MessageHandler extends Handler {
		static final int MSG_UPDATE_LAYOUT = 0;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_LAYOUT:
				((BelritraView)msg.obj).updatePreviewLayout(msg.arg1,msg.arg2);
				break;
			}
		}
	}

    /**
     * Receives engine state callbacks and reflects them in the view, which it holds only weakly.
     * errorShown records whether the error indicator currently replaces the overlay; visibility
     * changes are posted to the view's handler, while frameCompleted and setViewFinderActive run
     * on the calling thread.
     */
    private static class ScanStateCallback implements ScanStateUpdateCallback {
        private boolean errorShown = false;
        private WeakReference<BelritraView> viewRef;

        ScanStateCallback(BelritraView view) {
            this.viewRef = new WeakReference<BelritraView>(view);
        }

        @Override
        public void onFrameCompleted(final ScanSession session) {
            final BelritraView view = this.viewRef.get();
            // If an error is shown, any frame completed means it is time
            // to remove the error
            if (errorShown) {
                view.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        view.errorIndicator.setVisibility(View.INVISIBLE);
                        view.overlay.setVisibility(View.VISIBLE);
                    }
                });
                // Cleared right away instead of inside the posted runnable, so frames that follow
                // before the runnable runs do not post the swap again.
                errorShown = false;
            }

            // The cast requires the engine to deliver ScanSessionImpl instances; any other session
            // type would throw ClassCastException here.
            ScanSessionImpl sessionImpl = (ScanSessionImpl)session;
            view.overlay.frameCompleted(sessionImpl);
        }

        @Override
        public void onError(final ContextStatusException exception) {
            final BelritraView view = viewRef.get();
            view.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (ScanStateCallback.this.errorShown == false) {
                        view.overlay.setVisibility(View.INVISIBLE);
                        view.errorIndicator.setVisibility(View.VISIBLE);
                        ScanStateCallback.this.errorShown = true;
                    }
                    view.errorIndicator.setText(exception);
                }
            });
        }

        @Override
        public void onScanStateChanged(int newScanState) {
            final BelritraView view = viewRef.get();
            // States 0, 2 and 3 deactivate the viewfinder, 1 and 4 activate it, and any other
            // value leaves it unchanged.
            switch (newScanState) {
                case 0:
                case 2:
                case 3:
                    view.overlay.setViewFinderActive(false);
                    break;
                case 1:
                case 4:
                    view.overlay.setViewFinderActive(true);
                    break;
            }
        }

        @Override
        public void onOrientationChange() {
            final BelritraView view = viewRef.get();
            // Reuses the camera size stored by didInitializeCamera; if no camera has been
            // initialized both values are 0 and updatePreviewLayout does nothing.
            Message msg = new Message();
            msg.what = MessageHandler.MSG_UPDATE_LAYOUT;
            msg.obj = view;
            msg.arg1 = view.cameraWidth;
            msg.arg2 = view.cameraHeight;
            view.handler.sendMessage(msg);
        }

        @Override
        public void onNoCameraAccess() {
            final BelritraView view = viewRef.get();
            view.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Same swap as in onError, but with a fixed message because no exception
                        // is available.
                        if (ScanStateCallback.this.errorShown == false) {
                            view.overlay.setVisibility(View.INVISIBLE);
                            view.errorIndicator.setVisibility(View.VISIBLE);
                            ScanStateCallback.this.errorShown = true;
                        }

                        view.errorIndicator.setText(
                                "The device failed to give access to the camera.");
                    }
                });
        }

    }

	/**
	 * Starts from the default configuration and overrides only the working range.
	 */
	protected static ScanSettingsConfig createSettings(BelritraSDK.WorkingRange workingRange) {
		ScanSettingsConfig config = ScanSettingsConfig.createDefault();
		config.setWorkingRange(workingRange);
		return config;
	}

    /**
     * Like the one-argument overload, and also sets the camera facing preference.
     */
    protected static ScanSettingsConfig createSettings(BelritraSDK.WorkingRange workingRange,
                                                       int cameraFacingPreference) {
        ScanSettingsConfig config = ScanSettingsConfig.createDefault();
        config.setWorkingRange(workingRange);
        config.setCameraFacingPreference(cameraFacingPreference);
        return config;
    }

    /**
     * Obtained from EngineThread.getInstance, so every view in the process shares the same engine.
     */
    private EngineThread engine = null;
	private SbIVideoPreview preview = null;
	private ScanOverlayImpl overlay = null;
	private ErrorIndicator errorIndicator = null;
	/**
	 * Filled by addScanListener, which rejects a listener already present by identity;
	 * frameListeners accepts duplicates.
	 */
	private List<ScanListener> scanListeners = null;
    private List<FrameListener> frameListeners = null;

	/**
	 * Fans each session out to every registered ScanListener, casting it to ScanSessionWrapper, so
	 * the engine's sessions must implement that interface. The loop reads the live list, so
	 * listeners added later receive later scans.
	 */
	private OnScanListener onScanListener = new OnScanListener() {
        @Override
        public void didScan(ScanSession session) {
            for (ScanListener listener : BelritraView.this.scanListeners) {
                listener.didScan((ScanSessionWrapper)session);
            }
        }
    };

    /**
     * Same fan-out for processed frames: every FrameListener gets the frame bytes, their size and
     * the session.
     */
    private ProcessFrameListener processFrameListener = new ProcessFrameListener() {
        @Override
        public void didProcess(final byte[] frame, final int width, final int height,
                               final ScanSession session) {
            for (final FrameListener listener : BelritraView.this.frameListeners) {
                listener.didProcess(frame, width, height, (ScanSessionWrapper)session);
            }
        }
    };

	private PreviewCallback previewCallback = null;
	private MessageHandler handler = new MessageHandler();
	/**
	 * Set by didInitializeCamera and zero until then; PreviewCallback and onOrientationChange
	 * reuse these values for relayout.
	 */
	private int cameraWidth = 0;
	private int cameraHeight = 0;
	/**
	 * Set once by useFullScreenPreview and never reset; read only when updatePreviewLayout runs.
	 */
	private boolean fullScreenPreview = false;
    /**
     * Mirrors startScanning and stopScanning locally; isScanning asks the engine instead of
     * reading this flag.
     */
    private boolean scanning = false;

    private ScanStateCallback scanStateCallback = null;

    private CaptureListener captureListener = null;

    /**
     * Every public constructor funnels into the protected four-argument one with
     * onlyTryLegacyCamera false, using the default settings or a config from createSettings.
     */
    public BelritraView(Context context, String key) {
        this(context, key, ScanSettingsConfig.createDefault());
    }

    public BelritraView(Context context, Class<?> cls, String key) {
        this(context, key, ScanSettingsConfig.createDefault());
    }

	/**
	 * Without an explicit working range, STANDARD_RANGE is used.
	 */
	public BelritraView(Context context, Class<?> cls, String key, int cameraFacingPreference) {
        this(context, key, createSettings(BelritraSDK.WorkingRange.STANDARD_RANGE,
                                          cameraFacingPreference));
    }

    public BelritraView(Context context, Class<?> cls, String key,
                       int cameraFacingPreference, BelritraSDK.WorkingRange workingRange) {
        this(context, key, createSettings(workingRange, cameraFacingPreference));
    }

    public BelritraView(Context context, String key, int cameraFacingPreference) {
        this(context, key, createSettings(BelritraSDK.WorkingRange.STANDARD_RANGE,
                                          cameraFacingPreference));
    }

    public BelritraView(Context context, String key, int cameraFacingPreference,
                       BelritraSDK.WorkingRange workingRange) {
        this(context, key, createSettings(workingRange, cameraFacingPreference));
    }

    public BelritraView(Context context, String key, ScanSettingsConfig config) {
        this(context, key, config, false);
    }

    /**
     * Order matters: the engine gets its parameters and this camera listener before the overlay
     * and the preview surface exist, and the preview's callbacks then feed its surface to the
     * already-initializing engine.
     */
    protected BelritraView(Context context, String key, ScanSettingsConfig config,
                          boolean onlyTryLegacyCamera) {
        super(context);

        this.scanListeners = new ArrayList<>();
        this.frameListeners = new ArrayList<>();
        final EngineSetupParams params = new EngineSetupParams();
        params.appKey = key;
        params.packageName = context.getPackageName();
        // The engine receives a clone of the settings, while the overlay and the preview surface
        // are given config's own settings object.
        params.scanSettings = config.getScanSettings().clone();
        params.workingDirectory = context.getFilesDir();

        // A property value above zero counts as true; the results go into static DeviceProfile
        // fields before DeviceProfile.create runs, so they also apply to profiles created later in
        // the process.
        boolean forceTextureView = config.getProperty("forceTextureView") > 0;
        boolean forceSurfaceView = config.getProperty("forceSurfaceView") > 0;
        DeviceProfile.FORCE_TEXTURE_VIEW = forceTextureView;
        DeviceProfile.FORCE_SURFACE_VIEW = forceSurfaceView;

        params.deviceProfile = DeviceProfile.create(context, Build.MODEL);
        // The ANDROID_ID from Settings.Secure is passed to the engine as the device id.
        params.deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        params.isLegacy = onlyTryLegacyCamera;
        // Held weakly so the engine's setup parameters do not keep the Context alive.
        params.context = new WeakReference<Context>(context);

        // Both settings objects are adjusted by the device profile, so the engine's clone and the
        // object handed to overlay and preview match.
        params.deviceProfile.adjustSettings(config.getScanSettings());
        params.deviceProfile.adjustSettings(params.scanSettings);

        this.engine = EngineThread.getInstance();
        this.engine.initializeAsync(params);
        this.engine.addCameraListenerAsync(this);

        this.overlay = new ScanOverlayImpl(context, this.engine, params.deviceProfile,
                                           onlyTryLegacyCamera, config.getScanSettings());
        this.errorIndicator = new ErrorIndicator(context);
        this.errorIndicator.setVisibility(View.INVISIBLE);
        this.scanStateCallback = new ScanStateCallback(this);
        // The viewfinder starts centered on the hot spot from the settings; setScanningHotSpot
        // later moves it.
        this.overlay.setViewfinderCenter(params.scanSettings.getScanningHotSpot());

        this.previewCallback = new PreviewCallback();
        // The preview reports created, changed and destroyed to previewCallback, which passes the
        // surface on to the engine.
        this.preview = SbICamera.createPreviewSurface(context, this.previewCallback,
                params.deviceProfile, config.getScanSettings());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        // Children are added preview, overlay, error indicator, so each later child draws above
        // the earlier ones; all fill the parent at first and only the preview is resized by
        // updatePreviewLayout.
        this.addView(this.preview.getView(), lp);
        this.addView(this.overlay, lp);
        this.addView(this.errorIndicator, lp);
        // The opaque black background is what shows wherever the resized preview leaves part of
        // the view uncovered.
        this.setBackgroundColor(0xff000000);
    }

    /**
     * Stores the camera size and sends the relayout through the handler, so the layout change runs
     * on the handler's thread rather than the caller's.
     */
    @Override
	public void didInitializeCamera(SbICamera camera, SbICamera.CameraFacing facing, int width, int height) {
		this.cameraWidth = width;
		this.cameraHeight = height;
		this.handler.sendMessage(this.handler.obtainMessage(MessageHandler.MSG_UPDATE_LAYOUT, width, height, this));
	}
    @Override
	public void didCloseCamera(SbICamera camera) {
	}
    @Override
	public void didFail(String error) {
	}

	/**
	 * Sizes the preview so it covers the whole view at the camera's aspect ratio and centers it,
	 * letting the other dimension overhang. Example: camera 1280x720 in portrait becomes 720x1280;
	 * for a 600x1800 view, 600/720 = 0.83 is below 1800/1280 = 1.41, so the height fills, width is
	 * 1800*720/1280 = 1012, aligned down to 1008, and the horizontal margins are (600-1008)/2 =
	 * -204 on each side.
	 */
	protected void updatePreviewLayout(int width, int height) {
		// A zero camera dimension skips the whole layout, which also avoids dividing by zero
		// below.
		if (width != 0 && height != 0) {
			int previewWidth = width;
			int previewHeight = height;

			if (android.os.Build.MODEL.equals("Glass 2 (OEM)")) {
				// the Glass uses a slightly changed preview size
				previewHeight = (int)(previewWidth*1.25f);
				previewWidth = height;
			}

			// Both are 0 before the view's first layout pass, and a call at that point ends with a
			// 0x0 preview.
			int availableWidth = this.getWidth();
			int availableHeight = this.getHeight();

			// fetch actual physical screen size
			Point size = SbSystemUtils.getDisplaySize(this.getContext());
			int screenWidth = size.x;
			int screenHeight = size.y;

			// swap width and height if in portrait mode
			if (screenHeight>screenWidth)
			{
				int aux = previewWidth;
				previewWidth = previewHeight;
				previewHeight = aux;
			}

			int layoutWidth;
			int layoutHeight;
			// Choosing the larger scale factor makes the preview cover the view; the overhanging
			// side gets negative margins, cropping equally on both sides.
			if ((float)availableWidth / previewWidth < (float)availableHeight / previewHeight) {
				// fill height, align the computed width to 8 pixels
				int scaledWidth = availableHeight * previewWidth / previewHeight;
				layoutWidth = scaledWidth - scaledWidth % 8;
				layoutHeight = availableHeight;
			} else {
				// fill width, align the computed height to 8 pixels
				int scaledHeight = availableWidth * previewHeight / previewWidth;
				layoutHeight = scaledHeight - scaledHeight % 8;
				layoutWidth = availableWidth;
			}

			// In full-screen mode the computed size is discarded and the preview is stretched to
			// the view; the overlay's margins are left as they were.
			if (!this.fullScreenPreview) {
				LayoutParams lp = new LayoutParams(layoutWidth,layoutHeight);
				int horizontalMargin = (availableWidth-layoutWidth)/2;
				int verticalMargin = (availableHeight-layoutHeight)/2;

				lp.leftMargin = horizontalMargin;
				lp.rightMargin = horizontalMargin;
				lp.topMargin = verticalMargin;
				lp.bottomMargin = verticalMargin;
				this.preview.getView().setLayoutParams(lp);

				// The overlay receives the same margins so its drawing lines up with the preview.
				this.overlay.setPreviewMargins(horizontalMargin, verticalMargin);
			} else {
				LayoutParams lp = new LayoutParams(this.getWidth(),this.getHeight());
				this.preview.getView().setLayoutParams(lp);
			}
		}
	}

	/**
	 * Returns false for SDK levels below 8 and for a fixed list of model names, one of them
	 * matched by prefix; every other device is reported as supported.
	 */
	public static boolean isDeviceSupported() {
		if (Build.VERSION.SDK_INT < 8)
		{
			return false;
		}
		else if (Build.MODEL.equals("GT-P1000") || Build.MODEL.equals("GT-P1010") || Build.MODEL.equals("GT-S5360") || Build.MODEL.equals("GT-S5830") || Build.MODEL.equals("GT-S5830i") || Build.MODEL.startsWith("GT-S6102") || Build.MODEL.equals("YP-G70") || Build.MODEL.equals("MT27i"))
		{
			return false;
		}
		else
			return true;
	}

    /**
     * Duplicates are detected with ==, not equals, and are silently ignored.
     */
    @Override
	public void addScanListener(ScanListener listener) {
        for (ScanListener l : this.scanListeners) {
            if (l == listener) {
                return;
            }
        }
        this.scanListeners.add(listener);
	}

    /**
     * Feeds a frame supplied by the caller to the engine instead of one from the camera.
     */
    @Override
	public void processImage(final byte[] frame, final int width, final int height) {
        this.engine.processImageAsync(frame, width, height);
    }

    @Override
	public OverlayView getOverlayView() {
		return this.overlay;
	}

    /**
     * Kept in the field because addListeners re-applies it on every startScanning, and
     * removeListeners clears only the engine's copy.
     */
    @Override
    public void setCaptureListener(CaptureListener listener) {
        this.captureListener = listener;
        this.engine.setCaptureListenerAsync(captureListener);
    }

    /**
     * Asks the engine, so it can differ from the local scanning flag while asynchronous calls are
     * still pending.
     */
    @Override
    public boolean isScanning() {
        return this.engine.isScanning();
    }

    /**
     * The engine gets a clone of the settings, and scanning is started as part of the call.
     */
    @Override
    public void applySettings(final ScanSettingsConfig scanSettingsConfig) {
        this.engine.applyScanSettingsAsync(scanSettingsConfig.getScanSettings().clone(), null);
        startScanning();
    }

    /**
     * Listeners and the state callback are queued before startScanningAsync; the surface is passed
     * here only if it already exists, otherwise PreviewCallback.created hands it over when the
     * surface appears.
     */
    @Override
    public void startScanning() {
        this.scanning = true;

        addListeners();
        this.engine.setScanStateUpdateCallbackAsync(this.scanStateCallback);
        this.engine.startScanningAsync(false, null);

        // make sure preview is running when we startScanning
        if (this.previewCallback.isPreviewReady()) {
            this.engine.setPreviewSurfaceAsync(this.preview);
        }

        this.engine.setPreviewRotationAsync(getContext());
    }

    /**
     * Unlike addScanListener, nothing prevents the same listener from being added twice.
     */
    @Override
    public void addFrameListener(FrameListener listener) {
        this.frameListeners.add(listener);
    }

    /**
     * Registers the capture listener stored in this view, the scan fan-out and a fresh wrapper
     * around the frame fan-out.
     */
    private void addListeners() {
        this.engine.setCaptureListenerAsync(this.captureListener);
        this.engine.addOnScanListenerAsync(this.onScanListener);
        this.engine.addProcessingListenerAsync(
                BarcodePickerInternal.ProcessFrameListenerWrapper.create(
                        this.processFrameListener));
    }

    /**
     * Mirrors addListeners and sets the engine's capture listener to null.
     */
    private void removeListeners() {
        this.engine.setCaptureListenerAsync(null);
        this.engine.removeOnScanListenerAsync(this.onScanListener);
        this.engine.removeProcessingListenerAsync(
                BarcodePickerInternal.ProcessFrameListenerWrapper
                .create(this.processFrameListener));
    }

    /**
     * The flag is cleared first, then listeners and the state callback are detached, and the
     * calling thread waits in blockUntilCameraClosed.
     */
    @Override
    public void stopScanning() {
        this.scanning = false;

        removeListeners();
        this.engine.setScanStateUpdateCallbackAsync(null);
        this.engine.blockUntilCameraClosed(null);
    }

    @Override
	public void pauseScanning() {
        this.engine.pauseScanningAsync(null);
	}

    /**
     * The overlay is reset before the engine resumes; resetScanning follows the same order with
     * resetAsync.
     */
    @Override
	public void resumeScanning() {
		this.overlay.resetGUI();
        this.engine.resumeScanningAsync(null);
	}

    @Override
	public void resetScanning() {
        this.overlay.resetGUI();
        this.engine.resetAsync();
	}

    @Override
	public void setDeviceName(String deviceName) {
        this.engine.setDeviceNameAsync(deviceName);
	}

    /**
     * Only logs; the argument is ignored. applyOption's "2dRecognition" routes to
     * set2DScanningEnabled and therefore also only logs.
     */
    @Override
	public void set1DScanningEnabled(boolean enabled) {
        Log.e("BelritraSDK",
              "set1DScanningEnabled is deprecated and does not do anything anymore. Individually enable/disable symbologies instead of using this catch all. Turning on too many irrelevant symbologies will slow down the recognition unnecessarily.");
        return;
	}

    @Override
	public void set2DScanningEnabled(boolean enabled) {
        Log.e("BelritraSDK",
              "set2DScanningEnabled is deprecated and does not do anything anymore. Individually enable/disable symbologies instead of using this catch all. Turning on too many irrelevant symbologies will slow down the recognition unnecessarily.");
        return;
	}

    /**
     * One flag controls both EAN13 and UPC12.
     */
    @Override
	public void setEan13AndUpc12Enabled(boolean enabled) {
        this.engine.setSymbologyEnabledAsync(Symbology.EAN13, enabled);
        this.engine.setSymbologyEnabledAsync(Symbology.UPC12, enabled);
	}

    @Override
	public void setEan8Enabled(boolean value) {
        this.engine.setSymbologyEnabledAsync(Symbology.EAN8, value);
	}

    @Override
    public void setUpceEnabled(boolean value) {
        this.engine.setSymbologyEnabledAsync(Symbology.UPCE, value);
    }

    @Override
    public void setCode39Enabled(boolean value) {
        this.engine.setSymbologyEnabledAsync(Symbology.CODE39, value);
    }

    @Override
    public void setCode93Enabled(boolean value) {
        this.engine.setSymbologyEnabledAsync(Symbology.CODE93, value);
    }

    @Override
    public void setCode11Enabled(boolean value) {
        this.engine.setSymbologyEnabledAsync(Symbology.CODE11, value);
    }

    @Override
    public void setCode128Enabled(boolean value) {
        this.engine.setSymbologyEnabledAsync(Symbology.CODE128, value);
    }

    @Override
    public void setCode25Enabled(boolean value) {
        this.engine.setSymbologyEnabledAsync(Symbology.CODE25, value);
    }

    @Override
    public void setItfEnabled(boolean value) {
        this.engine.setSymbologyEnabledAsync(Symbology.ITF, value);
    }

    @Override
    public void setQrEnabled(boolean value) {
        this.engine.setSymbologyEnabledAsync(Symbology.QR, value);
    }

    @Override
    public void setDataMatrixEnabled(boolean value) {
        this.engine.setSymbologyEnabledAsync(Symbology.DATAMATRIX, value);
    }

    @Override
    public void setPdf417Enabled(boolean value) {
        this.engine.setSymbologyEnabledAsync(Symbology.PDF417, value);
    }

    @Override
    public void setMicroPdf417Enabled(boolean value) {
        this.engine.setSymbologyEnabledAsync(Symbology.MICRO_PDF417, value);
    }

    @Override
    public void setMsiPlesseyEnabled(boolean value) {
        this.engine.setSymbologyEnabledAsync(Symbology.MSI_PLESSEY, value);
    }

    @Override
    public void setMsiPlesseyChecksumType(int checksumType) {
        this.engine.setMsiPlesseyChecksumTypeAsync(checksumType);
    }

    @Override
    public void setGS1DataBarEnabled(boolean value) {
        this.engine.setSymbologyEnabledAsync(Symbology.GS1_DATABAR, value);
    }

    @Override
    public void setGS1DataBarExpandedEnabled(boolean value) {
        this.engine.setSymbologyEnabledAsync(Symbology.GS1_DATABAR_EXPANDED, value);
    }

    @Override
    public void setGS1DataBarLimitedEnabled(boolean value) {
        this.engine.setSymbologyEnabledAsync(Symbology.GS1_DATABAR_LIMITED, value);
    }

    @Override
    public void setCodabarEnabled(boolean value) {
        this.engine.setSymbologyEnabledAsync(Symbology.CODABAR, value);
    }

    @Override
    public void setAztecEnabled(boolean value) {
        this.engine.setSymbologyEnabledAsync(Symbology.AZTEC, value);
    }

    @Override
    public void setMaxiCodeEnabled(boolean value) {
        this.engine.setSymbologyEnabledAsync(Symbology.MAXICODE, value);
    }

    @Override
    public void setTwoDigitAddOnEnabled(boolean value) {
        this.engine.setSymbologyEnabledAsync(Symbology.TWO_DIGIT_ADD_ON, value);
    }

    @Override
    public void setFiveDigitAddOnEnabled(boolean value) {
        this.engine.setSymbologyEnabledAsync(Symbology.FIVE_DIGIT_ADD_ON, value);
    }

    @Override
    public void setInverseRecognitionEnabled(boolean value) {
        this.engine.setInverseRecognitionEnabledAsync(value);
    }

    @Override
	public void setMicroDataMatrixEnabled(boolean enabled) {
        this.engine.setMicroDataMatrixEnabledAsync(enabled);
	}

    @Override
    public void setForce2DRecognitionEnabled(boolean enabled) {
        this.engine.setForce2DRecognitionEnabledAsync(enabled);
    }

    @Override
    public void setRestrictActiveScanningArea(boolean restrict) {
        this.engine.setRestrictActiveScanningAreaAsync(restrict);
    }

    @Override
	public void setTorchEnabled(boolean enabled) {
        this.engine.switchTorchOnAsync(enabled);
	}

    @Override
	public boolean supportsCameraFacing(int cameraFacing) {
		return this.engine.supportsCameraFacing(cameraFacing);
	}

    /**
     * Returns false without calling the engine when the requested facing is already active;
     * otherwise it returns the engine's result.
     */
    @Override
	public boolean setCameraFacingDirection(int cameraFacing) {
		if (this.getCameraFacingDirection() == cameraFacing) {
			return false;
		} else {
			return this.engine.setCameraFacingDirectionAsync(cameraFacing);
		}
	}

    /**
     * Any facing other than 0, not only 1, is switched to 0.
     */
    @Override
	public boolean toggleCameraFacingDirection() {
		// switches between the camera facings 0 and 1
		if (this.getCameraFacingDirection() == 0) {
			return this.engine.setCameraFacingDirectionAsync(1);
		} else {
			return this.engine.setCameraFacingDirectionAsync(0);
		}
	}

    @Override
	public int getCameraFacingDirection() {
		return this.engine.getCameraFacingDirection();
	}

    /**
     * Updates both the engine's hot spot and the overlay's viewfinder center so the drawn
     * viewfinder follows the scanning position.
     */
    @Override
	public void setScanningHotSpot(float x, float y) {
        this.engine.setScanningHotSpotAsync(x, y);
		this.overlay.setViewfinderCenter(new PointF(x, y));
	}

    @Override
    public void setScanningHotSpotHeight(float fraction) {
        this.engine.setScanningHotSpotHeightAsync(fraction);
    }

    @Override
    public void setWorkingRange(BelritraSDK.WorkingRange workingRange) {
        this.engine.setWorkingRangeAsync(workingRange);
    }

    /**
     * Java picks the overload by argument type: setZoom(0.5f) lands here as relative zoom, while
     * setZoom(2) goes to the int absolute-zoom overload.
     */
    @Override
	public void setZoom(float percent) {
        this.engine.setRelativeZoomAsync(percent);
	}

    @Override
    public void setActiveScanningArea(int cameraFacing, RectF rect) {
        this.engine.setActiveScanningAreaAsync(cameraFacing, rect);
    }

    @Override
	public void setZoom(int absoluteZoom) {
        this.engine.setAbsoluteZoomAsync(absoluteZoom);
	}

    /**
     * Clamped to the range 1 to 6: 0 becomes 1, 10 becomes 6, and 3 stays 3.
     */
    @Override
	public void setMaxNumCodesPerFrame(int codes) {
        this.engine.setMaxNumberOfCodesPerFrameAsync(Math.max(1, Math.min(6, codes)));
	}

    /**
     * Only sets the flag; the preview changes at the next call of updatePreviewLayout.
     */
    @Override
	public void useFullScreenPreview() {
		this.fullScreenPreview = true;
	}

    /**
     * This getter and the three below only log a warning and return null or 0.
     */
    @Override
	public byte[] getMostRecentCameraPreviewImage() {
        Log.w("BelritraSDK", "The function 'getMostRecentCameraPreviewImage' is deprecated and does not return frames anymore. Use the function 'setCaptureListener(BelritraSDKCaptureListener)' instead to get a stream of processed frames.");
        return null;
	}

    @Override
	public byte[] getCameraPreviewImageOfFirstBarcodeRecognition() {
        Log.w("BelritraSDK", "The function 'getCameraPreviewImageOfFirstBarcodeRecognition' is deprecated and does not return frames anymore. Use the function 'setCaptureListener(BelritraSDKCaptureListener)' instead to get a stream of processed frames.");
        return null;
	}

    @Override
	public int getCameraPreviewImageWidth() {
        Log.w("BelritraSDK", "The function 'getCameraPreviewImageWidth' is deprecated and does not return the height of the frames anymore. Use the function 'setCaptureListener(BelritraSDKCaptureListener)' instead to get a stream of processed frames along with their width and height.");
        return 0;
	}

    @Override
	public int getCameraPreviewImageHeight() {
        Log.w("BelritraSDK", "The function 'getCameraPreviewImageHeight' is deprecated and does not return the height of the frames anymore. Use the function 'setCaptureListener(BelritraSDKCaptureListener)' instead to get a stream of processed frames along with their width and height.");
        return 0;
	}

    /**
     * Names must match exactly and the option must be a Boolean or, for the viewfinder values, an
     * Integer; any other combination is ignored without error, and a null name throws
     * NullPointerException. highDensityMode true sets resolution mode 1 and false sets 0.
     */
    @Override
    public void applyOption(String name, Object option) {
        if (name.equals("blurryRecognition") && option instanceof Boolean) {
            this.engine.setBlurryRecognitionEnabledAsync((Boolean) option);
        } else if (name.equals("sharpRecognition") && option instanceof Boolean) {
            this.engine.setSharpRecognitionEnabledAsync((Boolean) option);
        } else if (name.equals("2dRecognition") && option instanceof Boolean) {
            set2DScanningEnabled((Boolean)option);
        } else if (name.equals("checkDefaultLocation") && option instanceof Boolean) {
            this.engine.setCheckDefaultLocationAsync((Boolean) option);
        } else if (name.equals("autofocus") && option instanceof Boolean) {
            this.engine.setAutoFocusEnabledAsync((Boolean) option);
        } else if(name.equals("highDensityMode") && option instanceof Boolean) {
            int resolutionMode = (Boolean)option ? 1 : 0;
            this.engine.setResolutionModeAsync(resolutionMode);
        } else if (name.equals("viewfinderCornerRadius") && option instanceof Integer) {
            this.overlay.setViewfinderCornerRadius((Integer) option);
        } else if (name.equals("viewfinderLineWidth") && option instanceof Integer) {
            this.overlay.setViewfinderLineWidth((Integer) option);
        } else if (name.equals("glareCompensation") && option instanceof Boolean) {
            this.engine.setGlareCompensationEnabledAsync((Boolean) option);
        }
    }

    /**
     * Returns null for every name, including those applyOption accepts.
     */
    @Override
    public Object getOption(String name) {
        return null;
    }
}
