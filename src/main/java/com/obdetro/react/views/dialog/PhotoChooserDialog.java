/*
 * Shows a dialog with camera, album and cancel buttons and forwards each tap to the listener
 * supplied for that button, passing the dialog itself. The layout is set in onCreate, and the
 * buttons are bound only after setContentView, since findViewById needs the content in place. The
 * dialog never dismisses itself in this code, so closing it is left to the listeners.
 */
package com.obdetro.react.views.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.facebook.react.R;

public class PhotoChooserDialog extends Dialog implements View.OnClickListener {

    private CameraListener cameraListener;

    private AlbumListener albumListener;

    private CancelListener cancelListener;

    public PhotoChooserDialog(Context context, CameraListener cameraListener, AlbumListener albumListener, CancelListener cancelListener) {
        super(context);
        this.albumListener = albumListener;
        this.cameraListener = cameraListener;
        this.cancelListener = cancelListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_commom);
        // Taps outside the dialog do not close it.
        setCanceledOnTouchOutside(false);
        bindButtons();
    }

    private void bindButtons() {
        findViewById(R.id.camera).setOnClickListener(this);
        findViewById(R.id.ablum).setOnClickListener(this);
        findViewById(R.id.common_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A listener left null makes its button do nothing when tapped.
        int i = v.getId();
        if (i == R.id.camera) {
            if (cameraListener != null) {
                cameraListener.onCameraSelected(this);
            }
        } else if (i == R.id.ablum) {
            if (albumListener != null) {
                albumListener.onAlbumSelected(this);
            }
        } else if (i == R.id.common_cancel) {
            if (cancelListener != null) {
                cancelListener.onCancelSelected(this);
            }
        }
    }

    public interface CameraListener {
        void onCameraSelected(PhotoChooserDialog dialog);
    }

    public interface AlbumListener {
        void onAlbumSelected(PhotoChooserDialog dialog);
    }

    public interface CancelListener {
        void onCancelSelected(PhotoChooserDialog dialog);
    }

}
