/*
 * Base for dialogs that supply their own content view and are sized as a fraction of the screen
 * width. The constructor applies the CustomDialog style, captures the default display and installs
 * the view from createContentView before any subclass constructor body runs. Callers then use
 * showDefault or showWithRatio; both show the dialog first and resize the window afterwards.
 */
package com.evsafen.sdk.update;

import com.garronix.customer.android.R;
import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

public abstract class BaseDialog extends Dialog {
    // 弹框宽高比率
    private static final float DEFAULT_HEIGHT_RATIO = 0.0f;
    private static final float DEFAULT_WIDTH_RATIO = 0.8f;

    // 屏幕长宽
    private WindowManager windowManager;
    private Display display;

    protected LayoutInflater inflater;

    /**
     * 构造方法。
     */
    public BaseDialog(Context context) {
        super(context, R.style.CustomDialog);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
        inflater = LayoutInflater.from(context);
        // This is called from the super constructor, so a subclass must assign its view fields
        // inside createContentView and not rely on its own constructor body.
        setContentView(createContentView());
    }

    /**
     * 以屏幕比率展示弹框
     */
    public void showDefault() {
        showWithRatio(DEFAULT_HEIGHT_RATIO, DEFAULT_WIDTH_RATIO);
    }

    /**
     * 根据比率显示dialog.这个方法可以根据传入的长宽比率重设dialog大小
     */
    public void showWithRatio(float heightRatio, float widthRatio) {
        // The window is shown before its attributes are read and changed, so the new size applies
        // to the visible window.
        super.show();
        final WindowManager.LayoutParams layout = getWindow().getAttributes();
        // For example, a 1080 px wide display at 0.8 gives 864 px.
        layout.width = (int) (display.getWidth() * widthRatio);
        if (heightRatio != 0) {
            // Height is also scaled from the display width, not its height; ratio 0.5 on a 1080 px
            // wide display gives 540 px.
            layout.height = (int) (display.getWidth() * heightRatio);
        }
        getWindow().setAttributes(layout);
    }

    protected abstract View createContentView();

    /**
     * 弹框相关事件监听
     */
    public interface DialogListeners {

        /**
         * 重试
         */
        public interface RetryListener {
            abstract void onClick();
        }

        /**
         * 取消
         */
        public interface CancelListener {
            abstract void onClick();
        }

        /**
         * 确认
         */
        public interface ConfirmListener {
            abstract void onClick();
        }

        /**
         * 知道了
         */
        public interface AcknowledgeListener {
            abstract void onClick();
        }

    }

}
