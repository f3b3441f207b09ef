/*
 * Builds a minimal screen in code, without layout resources: a centred vertical column holding a
 * text that shows the recovery code and a single button. The button hands over to the clear-all
 * flow and closes this page.
 */
package com.evsafen.sdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsafen.sdk.recovery.RecoveryModelManager;
import com.evsafen.sdk.utils.AppLifecycleUtils;

/**
 * 连续崩溃后的恢复页（":recovery"进程）：显示恢复码，可清除全部数据后重启。
 */
public class RecoveryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        TextView message = new TextView(this);
        // The code is read once, at creation; it does not update while the page stays open.
        message.setText("App连续崩溃，恢复码：" + RecoveryModelManager.getInstance().getRecoveryCode());
        Button clear = new Button(this);
        clear.setText("清除数据并重启");
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLifecycleUtils.openClearAllScreen();
                // finish removes this page, so going back after the clear screen opens does not
                // return here.
                finish();
            }
        });
        root.addView(message);
        root.addView(clear);
        setContentView(root);
    }
}
