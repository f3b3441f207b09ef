/*
 * Shows a plain text page for one project's config values under its selected build type. The
 * project id from the intent is the key into both the manager's config model map and its
 * build-type selection map. The value map that matches is then printed one "key = value" per line.
 */
package com.obdetro.debugbutton;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.obdetro.debugbutton.config.BuildTypeConfigManager;
import com.obdetro.debugbutton.config.ConfigModel;

import java.util.Map;

/**
 * 显示一个项目（intent 的 "projectId"）当前构建类型下的配置值；调试按钮不在此页显示。
 */
public class ConfigActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String projectId = getIntent().getStringExtra("projectId");
        BuildTypeConfigManager manager = BuildTypeConfigManager.getInstance();
        ConfigModel model = manager.getAnsToConfigModelMap().get(projectId);
        // String.valueOf turns a missing "projectId" extra into the text "null"; with no model, or
        // no values for the selected type, only this first line is shown.
        StringBuilder text = new StringBuilder(String.valueOf(projectId));
        if (model != null) {
            Map<String, String> values = model.mBuildTypeNameAndValues.get(manager.getAnsToBuildType().get(projectId));
            if (values != null) {
                for (Map.Entry<String, String> value : values.entrySet()) {
                    text.append('\n').append(value.getKey()).append(" = ").append(value.getValue());
                }
            }
        }
        TextView view = new TextView(this);
        view.setText(text);
        setContentView(view);
    }
}
