/*
 * Builds a scrolling list with one titled radio group per project that has a loaded config, and
 * one button per build type. Checking a button writes the choice into the manager's selection map
 * and saves all selections. It then passes that build type's value map to DebugButtonManager's
 * listeners for the project.
 */
package com.obdetro.debugbutton;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obdetro.debugbutton.config.BuildTypeConfigManager;
import com.obdetro.debugbutton.config.ConfigModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 调试按钮的全局设置：为每个已加载配置的项目选择构建类型，选择会保存并通知该项目的监听者。
 */
public class GlobalSettingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        final BuildTypeConfigManager manager = BuildTypeConfigManager.getInstance();
        for (Map.Entry<String, ConfigModel> entry : manager.getAnsToConfigModelMap().entrySet()) {
            final String projectId = entry.getKey();
            final ConfigModel model = entry.getValue();
            TextView title = new TextView(this);
            title.setText(projectId);
            content.addView(title);

            RadioGroup group = new RadioGroup(this);
            List<String> buildTypes = new ArrayList<>(model.mBuildTypeNameAndValues.keySet());
            // Sorting gives the buttons a stable order, since the keys come from a HashMap.
            Collections.sort(buildTypes);
            for (final String buildType : buildTypes) {
                RadioButton button = new RadioButton(this);
                button.setText(buildType);
                // The button joins the group before it is checked, so the group tracks it and
                // unchecks the others when another is picked.
                group.addView(button);
                // The initial check is set before the listener is attached, so opening the page
                // saves and notifies nothing.
                button.setChecked(buildType.equals(manager.getAnsToBuildType().get(projectId)));
                button.setOnCheckedChangeListener((view, checked) -> {
                    // A switch within the group also fires false on the previously checked button;
                    // only the newly checked one acts.
                    if (checked) {
                        manager.getAnsToBuildType().put(projectId, buildType);
                        manager.saveBuildTypeSelections();
                        DebugButtonManager.getInstance().notifyValueListener(projectId, model.mBuildTypeNameAndValues.get(buildType));
                    }
                });
            }
            content.addView(group);
        }
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(content);
        setContentView(scrollView);
    }
}
