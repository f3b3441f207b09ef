/*
 * Shows and edits the developer log settings. It loads a LogSettingModule from preferences and
 * binds it to a URL field, two option checkboxes and one generated checkbox row for each entry of
 * ReactLogHelper.FILTER_TAGS. Clicking a filter row updates the settings' filter map in place
 * straight away. The URL and the two option flags are copied into the settings only when save is
 * pressed. Saving broadcasts the performance-log toggle, stores the settings as JSON, hands them
 * to the ReactLogHelper singleton and closes the screen.
 */
package com.obdetro.react.devsupport.log;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.react.R;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.obdetro.react.devsupport.PrefsHelper;
import com.obdetro.react.modules.debugtool.DebugToolModule;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.ObjectMapperHolder;

import java.io.IOException;
import java.util.Map;

public class DevLogActivity extends Activity implements View.OnClickListener {

    /**
     * Layout params shared by every generated filter row, check box and label. Each is created on
     * first use and then reused, so a change to one applies to all rows.
     */
    private LinearLayout.LayoutParams containerParams;
    private LinearLayout.LayoutParams checkBoxParams;
    private LinearLayout.LayoutParams textParams;
    private LogSettingModule settings;
    private ViewGroup filterContainer;
    private EditText urlInput;
    private ViewGroup sendLogContainer;
    private ViewGroup printAsContainer;
    private CheckBox sendLogCheckBox;
    private CheckBox printAsCheckBox;
    private Button saveButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pub_react_layout_dev_log_setting);

        // Listeners are registered only inside initViews. With no stored settings the screen shows
        // the bare layout and onClick is never reached.
        settings = PrefsHelper.loadLogSettings();
        if(settings != null) {
            initViews();
        }
    }

    private void initViews() {

        findViewById(R.id.back_button).setOnClickListener(this);

        filterContainer = findViewById(R.id.dev_log_ll_filter);
        saveButton = findViewById(R.id.dev_log_save);
        urlInput = findViewById(R.id.dev_log_et_url);
        sendLogContainer = findViewById(R.id.dev_reactlog_ll_send_log);
        printAsContainer = findViewById(R.id.dev_reactlog_ll_print_as);
        sendLogCheckBox = findViewById(R.id.dev_reactlog_cb_send_log);
        printAsCheckBox = findViewById(R.id.dev_reactlog_cb_print_as);

        saveButton.setOnClickListener(this);
        sendLogContainer.setOnClickListener(this);
        printAsContainer.setOnClickListener(this);

        // params
        urlInput.setText(settings.getUrl());
        sendLogCheckBox.setChecked(settings.isCanSendLogForServer());
        printAsCheckBox.setChecked(settings.isCanPrintLogForAS());

        // Rows are rebuilt from scratch so that repeated calls don't duplicate them. A tag missing
        // from the stored map is shown unchecked and added as false, so the next save persists an
        // entry for every filter tag.
        filterContainer.removeAllViews();
        boolean canPrint;
        for(String tag: ReactLogHelper.FILTER_TAGS) {
            if(settings.getFilterMap().containsKey(tag)) {
                canPrint = settings.getFilterMap().get(tag);
            } else {
                canPrint = false;
                settings.getFilterMap().put(tag, false);
            }
            addFilterItem(tag, canPrint);
        }
    }

    /**
     * Builds one filter row: a horizontal container that takes the click, a disabled check box
     * carrying the tag as its view tag, and a label. The check box cannot take touches itself, so
     * onClick toggles it through its parent row.
     */
    private void addFilterItem(String filterTag, boolean checked) {
        // container
        LinearLayout container = new LinearLayout(this);
        if(containerParams == null) {
            containerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        container.setLayoutParams(containerParams);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER_VERTICAL);
        container.setPadding(dpToPx(this, 15), dpToPx(this, 5), dpToPx(this, 15), 0);
        container.setClickable(true);
        container.setOnClickListener(this);

        CheckBox checkBox = new CheckBox(this);
        checkBox.setChecked(checked);
        checkBox.setTag(filterTag);
        if(checkBoxParams == null) {
            checkBoxParams = new LinearLayout.LayoutParams(dpToPx(this, 30), dpToPx(this, 30));
        }
        // Margins are set on the shared params on every call. The value is the same each time, so
        // all rows stay consistent.
        checkBoxParams.setMargins(0, 0, dpToPx(this, 10), 0);
        checkBox.setLayoutParams(checkBoxParams);
        checkBox.setClickable(false);
        checkBox.setFocusable(false);
        checkBox.setEnabled(false);
        container.addView(checkBox);

        TextView textView = new TextView(this);
        textView.setTextColor(Color.parseColor("#808080"));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        if(textParams == null) {
            textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        textView.setLayoutParams(textParams);
        textView.setText(filterTag);
        container.addView(textView);

        filterContainer.addView(container);
    }

    @Override
    public void onClick(View view) {
        Map<String, Boolean> filterMap = settings.getFilterMap();
        if (view.getId() == R.id.dev_log_save) {
            // save
            settings.setCanSendLogForServer(sendLogCheckBox.isChecked());
            settings.setCanPrintLogForAS(printAsCheckBox.isChecked());
            settings.setUrl(urlInput.getText().toString().trim());

            // The performance filter picks the broadcast flag. Checked sends enable=true, and
            // unchecked or missing sends false, to the action named after DebugToolModule's class
            // name plus _TOGGLE_JS_LOG_ACTION.
            if (filterMap.containsKey(Lg.PERFORMANCE_TAG) && filterMap.get(Lg.PERFORMANCE_TAG)) {
                Intent intent = new Intent(DebugToolModule.class.getName() + "_TOGGLE_JS_LOG_ACTION");
                intent.putExtra("enable", true);
                ApplicationUtil.getApplication().sendBroadcast(intent);
            } else {
                Intent intent = new Intent(DebugToolModule.class.getName() + "_TOGGLE_JS_LOG_ACTION");
                intent.putExtra("enable", false);
                ApplicationUtil.getApplication().sendBroadcast(intent);
            }

            try {
                // Stored under key_rn_log, the same key that ReactLogHelper.initSettings writes
                // defaults to.
                PrefsHelper.putString2("key_rn_log", ObjectMapperHolder.getMapper().writeValueAsString(settings));
            } catch (JsonProcessingException e) {
            }

            // Applying after persisting swaps the helper's live settings, updates Lg's print flag,
            // and starts or stops the upload thread to match the send-log box.
            ReactLogHelper.getInstance().applySettings(settings);

            finish();

        } else if (view instanceof LinearLayout) {
            // This branch handles any clicked LinearLayout, including the send-log and print-as
            // containers if the layout makes them LinearLayouts, and treats child 0 as the
            // CheckBox.
            CheckBox checkBox = (CheckBox) (((LinearLayout) view).getChildAt(0));
            checkBox.setChecked(!checkBox.isChecked());
            // Only generated filter rows carry a tag. Rows without one change just the box, whose
            // state is read at save.
            if (checkBox.getTag() != null) {
                filterMap.put((String) checkBox.getTag(), checkBox.isChecked());
            }
        } else if (view.getId() == R.id.back_button) {
            // Back is emulated by running the shell input command for KEYCODE_BACK; an IOException
            // from exec is ignored.
            Runtime runtime = Runtime.getRuntime();
            try {
                runtime.exec("input keyevent " + KeyEvent.KEYCODE_BACK);
            } catch (IOException e) {
            }
        }
    }

    /**
     * Rounds dp to pixels: with density 2.75, 15 dp gives 41.25 + 0.5 = 41.75, truncated to 41 px.
     */
    private static int dpToPx(Context context, float dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int px = (int) (dp * displayMetrics.density + 0.5f);
        return px;
    }
}
