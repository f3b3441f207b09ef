/*
 * Registers a scheme interceptor that opens a diagnostic dialog listing ResWizard packages. When
 * the URI AppInitializer.scheme + "://shell_info/getReswizard" is handled, a runnable is posted to
 * the main thread. It waits until a ReactActivity is on top, inflates a layout holding a button
 * and a list, and shows that layout in an AlertDialog. Pressing the button fills the list with one
 * row per package from three ResWizard maps, and tapping a row from the loaded set toggles that
 * package's isLoaded flag.
 */
package com.obdetro.react.modules.updater;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.react.R;
import com.facebook.react.ReactActivity;
import com.obdetro.react.init.AppInitializer;
import com.obdetro.react.modules.scheme.SchemeManager;
import com.obdetro.reswizard.core.ResWizard;
import com.obdetro.reswizard.core.model.DepPackage;
import com.obdetro.reswizard.core.model.Package;
import com.evsafen.sdk.utils.ActivityStackUtil;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.MainThreadHandler;
import com.evsafen.standardwormpex.application.SyncInit;
import com.evsafen.standardwormpex.safe.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReswizardSchemeHandler {

    @SyncInit
    public static void register(Application application) {

        // handle returns true for every matching URI and leaves the real work to the main thread.
        SchemeManager.addInterceptor2(AppInitializer.scheme + "://shell_info/getReswizard", new SchemeManager.SchemeInterceptor() {

            // One runnable instance is shared by every handled URI, and it reposts itself rather
            // than creating a new one.
            Runnable showDialogTask = new Runnable() {
                @Override
                public void run() {
                    final int delay = 500;
                    Activity topActivity = ActivityStackUtil.getTopActivity();
                    // 等到顶层页面是 ReactActivity 时再弹框
                    if (!(topActivity instanceof ReactActivity)) {
                        // Retries every 500 ms with no limit. It returns at once so that no dialog
                        // is built over a non-React screen.
                        MainThreadHandler.getMainHandler().postDelayed(this, delay);
                        return;
                    }

                    View view = View.inflate(ApplicationUtil.getContext(), appres.R.layout.scheme_reswizard_list, null);
                    final Button button = (Button) view.findViewById(appres.R.id.my_button);
                    // The list stays empty until the button below is pressed, and each press
                    // rebuilds its adapter from scratch.
                    final ListView listView = (ListView) view.findViewById(appres.R.id.list_view);

                    //创建点击按钮的监听器，点击后动态改变ListView数据
                    button.setOnClickListener(new View.OnClickListener() {

                        // Appends one row per map entry in the form key|type|version|USING or
                        // NO_USE, where NO_USE means isLoaded is 0, followed by one
                        // |projectId:minVersion field per dependency. For example, key "a_android"
                        // at version 3, loaded, with dependency b at 2 gives
                        // "a_android|current|3|USING|b:2". A null or empty map adds nothing.
                        void addPackageInfo(List<String> result, Map<String,Package> packages, String type) {
                            if (packages != null && !packages.isEmpty()) {
                                for (Map.Entry<String,Package> entry : packages.entrySet()) {
                                    StringBuilder builder = new StringBuilder(entry.getKey());
                                    Package aPackage = entry.getValue();
                                    builder.append("|").append(type).append("|").append(aPackage.version).append("|").append(aPackage.isLoaded == 0 ? "NO_USE" : "USING");
                                    if (aPackage.depPackages != null) {
                                        for (DepPackage dep : aPackage.depPackages) {
                                            builder.append("|");
                                            builder.append(dep.projectId).append(":").append(dep.minVersion);
                                        }
                                    }
                                    result.add(builder.toString());
                                }
                            }
                        }

                        @Override
                        public void onClick(View v) {
                            List<String> packages = new ArrayList<String>();
                            // The sources are read in this order, so rows appear as downloaded,
                            // then prepared, then current. An exception from one of them skips the
                            // rest, and the rows gathered so far are still shown.
                            try {
                                addPackageInfo(packages, ResWizard.getInstance().getRemotePackages(), "downloaded");
                                addPackageInfo(packages, ResWizard.getInstance().getLocalPackages(), "prepared");
                                addPackageInfo(packages, ResWizard.getInstance().getAllLoadedPackages(), "current");
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            // The top activity serves as the adapter's context, and the built-in
                            // layout's rows are TextViews, which the cast in onItemClick relies
                            // on.
                            ArrayAdapter<String> adapter = new ArrayAdapter<>(
                                        ActivityStackUtil.getTopActivity(),
                                        android.R.layout.simple_expandable_list_item_1,
                                        packages
                            );
                            listView.setAdapter(adapter);
                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    TextView textView = (TextView) view;
                                    String info = textView.getText().toString();
                                    // The bar is escaped because split takes a regular expression.
                                    // Fewer than four fields means the row does not match the
                                    // format built above.
                                    String[] infos = info.split("\\|");
                                    if (infos.length < 4) {
                                        showToast("error");
                                        return;
                                    }
                                    // Only rows from getAllLoadedPackages can be toggled;
                                    // downloaded and prepared rows stop here.
                                    if (!"current".equals(infos[1])) {
                                        showToast("no use not current");
                                        return;
                                    }
                                    // Looks up the first field, the map key, in the loaded map as
                                    // it is now, which may differ from the map when the list was
                                    // built.
                                    Package aPackage = (Package) ResWizard.getInstance().getAllLoadedPackages().get(infos[0]);
                                    if (aPackage == null) {
                                        showToast("empty");
                                    } else {
                                        // Flips isLoaded between 0 and 1 on the stored object. The
                                        // row text keeps its old USING or NO_USE label until the
                                        // button is pressed again.
                                        if (aPackage.isLoaded != 0) {
                                            aPackage.isLoaded = 0;
                                            showToast("no use package : " + aPackage.packageId);
                                        } else {
                                            aPackage.isLoaded = 1;
                                            showToast("using : " + aPackage.packageId);
                                        }
                                    }
                                }

                                void showToast(String message) {
                                    Toast toast = Toast.makeText(ApplicationUtil.getContext(), message, Toast.LENGTH_LONG);
                                    ToastUtils.show(toast);
                                }
                            });
                        }
                    });

                    //定义弹出框
                    new AlertDialog.Builder(ActivityStackUtil.getTopActivity(), R.style.Theme_ReactNative_AppCompat_Light)
                            .setTitle("\u79bb\u7ebf\u5305\u4fe1\u606f")
                            .setView(view)

                            .setNeutralButton("\u5173\u95ed", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            };

            @Override
            public boolean handle(Uri uri, String source) {

                // Posting to the main handler keeps all view inflation and dialog work on the main
                // thread, whichever thread calls handle.
                MainThreadHandler.getMainHandler().post(showDialogTask);

                return true;
            }
        });
    }

}
