/*
 * Update prompt dialog with a title, a message and up to two buttons, set up by a Builder. The
 * constructor applies the Builder's choices to the views that createContentView found in the
 * dialog_choose layout. Each button handler calls its listener, if one is set, and then dismisses
 * the dialog the Builder created, so instances should come from Builder.create. One-button mode
 * hides the action button and the divider and makes the cancel button the only button.
 */
package com.evsafen.sdk.update;

import com.garronix.customer.android.R;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * AlertDialog
 */
public class UpdateDialog extends BaseDialog {

    // 标题
    private TextView titleText;
    // 内容
    private TextView contentText;
    // 取消按钮
    private Button cancelButton;
    // 动作按钮
    private Button actionButton;
    // 按钮分隔线
    private View dividerLine;

    /**
     * Inflated root; it is also returned as the content view.
     */
    private View rootView;

    public UpdateDialog(UpdateDialog.Builder builder) {
        // The super constructor has already called createContentView, so every view field used
        // below is assigned.
        super(builder.context);
        // A null or empty title hides the title view rather than leaving a blank row.
        if (!TextUtils.isEmpty(builder.title)) {
            titleText.setText(builder.title);
        } else {
            titleText.setVisibility(View.GONE);
        }
        // Unless setActionButton or setActionButtonRes was called, the action button keeps its
        // layout text and gets no click handler.
        if (builder.showAction) {
            actionButton.setText(builder.actionText);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (builder.actionListener != null) {
                        builder.actionListener.onClick();
                    }
                    // builder.dialog is set by create right after this constructor returns, which
                    // is before any click can arrive.
                    builder.dialog.dismiss();
                }
            });
        }
        if (builder.showCancel) {
            cancelButton.setText(builder.cancelText);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (builder.cancelListener != null) {
                        builder.cancelListener.onClick();
                    }
                    builder.dialog.dismiss();
                }
            });
        }
        // This runs after the two-button setup, so one-button mode replaces the cancel button's
        // text and handler and hides the action button even if an action button was configured.
        if (builder.oneButtonMode) {
            cancelButton.setBackgroundResource(R.drawable.dialog_btn_onebtn_shape);
            dividerLine.setVisibility(View.GONE);
            actionButton.setVisibility(View.GONE);
            cancelButton.setText(builder.cancelText);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (builder.cancelListener != null) {
                        builder.cancelListener.onClick();
                    }
                    builder.dialog.dismiss();
                }
            });
        }
        // A null or empty message hides the content view.
        if (!TextUtils.isEmpty(builder.message)) {
            contentText.setText(builder.message);
        } else {
            contentText.setVisibility(View.GONE);
        }
    }

    @Override
    protected View createContentView() {
        // Inflated with no parent; the base constructor attaches it to the window through
        // setContentView.
        rootView = inflater.inflate(R.layout.dialog_choose, null);
        titleText = (TextView) rootView.findViewById(R.id.tv_dialog_title);
        actionButton = (Button) rootView.findViewById(R.id.btn_dialog_action);
        dividerLine = rootView.findViewById(R.id.btn_line);
        cancelButton = (Button) rootView.findViewById(R.id.btn_dialog_cancel);
        contentText = (TextView) rootView.findViewById(R.id.tv_dialog_content);
        return rootView;
    }

    /**
     * 构造Dialog
     */
    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        // 取消按钮文本
        private CharSequence cancelText;
        // 动作按钮文本
        private CharSequence actionText;
        /**
         * Assigned by create and read by the button handlers to dismiss the dialog.
         */
        private UpdateDialog dialog;
        /**
         * These three flags decide which buttons the constructor configures; all start false.
         */
        private boolean showCancel = false;
        private boolean showAction = false;
        private boolean oneButtonMode = false;
        // listener
        private DialogListeners.AcknowledgeListener cancelListener;
        private DialogListeners.ConfirmListener actionListener;

        /**
         * 构造方法
         */
        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The Res setters resolve their text at call time from the builder's context, not when the
         * dialog is created.
         */
        private String getString(int id) {
            return this.context.getResources().getString(id);
        }

        /**
         * 设置标题
         */
        public UpdateDialog.Builder setTitle(CharSequence title) {
            this.title = title;

            return this;
        }

        /**
         * 设置提示内容
         */
        public UpdateDialog.Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        /**
         * 设置取消按钮
         *
         * @param text     按钮文本
         * @param listener 监听
         */
        public UpdateDialog.Builder setCancelButton(
                CharSequence text, DialogListeners.AcknowledgeListener listener) {
            this.cancelText = text;
            this.cancelListener = listener;
            this.showCancel = true;
            return this;
        }

        /**
         * 设置动作按钮
         *
         * @param text     按钮文本
         * @param listener 监听
         */
        public UpdateDialog.Builder setActionButton(
                CharSequence text, DialogListeners.ConfirmListener listener) {
            this.actionText = text;
            this.actionListener = listener;
            this.showAction = true;
            return this;
        }

        public UpdateDialog.Builder setActionButtonRes(
                final int resId, DialogListeners.ConfirmListener listener) {
            this.actionText = getString(resId);
            this.actionListener = listener;
            this.showAction = true;
            return this;
        }

        public UpdateDialog.Builder setTitleRes(int resId) {
            this.title = getString(resId);
            return this;
        }

        public UpdateDialog.Builder setMessageRes(int resId) {
            this.message = getString(resId);
            return this;
        }

        public UpdateDialog.Builder setCancelButtonRes(
                final int resId, DialogListeners.AcknowledgeListener listener) {
            this.cancelText = getString(resId);
            this.cancelListener = listener;
            this.showCancel = true;
            return this;
        }

        /**
         * 设置单按钮模式。这个按钮点击后统一按照设置为取消按钮处理
         *
         * @param text     按钮文本
         * @param listener 监听
         */
        public UpdateDialog.Builder setOneButton(
                String text, DialogListeners.AcknowledgeListener listener) {
            // Sets oneButtonMode but not showCancel; the constructor's one-button branch sets the
            // cancel button's text and handler itself.
            this.cancelText = text;
            this.cancelListener = listener;
            this.oneButtonMode = true;
            return this;
        }

        public UpdateDialog.Builder setOneButtonRes(
                final int resId, DialogListeners.AcknowledgeListener listener) {
            this.cancelText = getString(resId);
            this.cancelListener = listener;
            this.oneButtonMode = true;
            return this;
        }

        public UpdateDialog create() {
            // Each call builds a new dialog from the current settings and stores it for the button
            // handlers.
            dialog = new UpdateDialog(this);
            return dialog;
        }
    }
}
