/*
 * Debug screen holding a list of HybridIdDetail entries, loaded through PrefsHelper or seeded with
 * one default entry. It switches between three panels: the list, an add form and a settings panel.
 * The panels all receive the same list object and report back through the ReactJsBundleCallback
 * methods, each of which leaves exactly one panel visible. The settings panel can fill its beta
 * branch from an external scanner app or show it as a code. When that app is missing, a key=value
 * file is fetched in the background to offer a download link.
 */
package com.obdetro.react.devsupport;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.facebook.react.R;
import com.obdetro.react.devsupport.view.ReactJsBundleAddView;
import com.obdetro.react.devsupport.view.ReactJsBundleCallback;
import com.obdetro.react.devsupport.view.ReactJsBundleListView;
import com.obdetro.react.devsupport.view.ReactJsBundleSettingView;
import com.obdetro.react.utils.JsonUtils;
import com.evsafen.sdk.errors.ThrowableStringifier;
import com.evsafen.sdk.utils.ActivityStackUtil;
import com.evsafen.sdk.utils.MainThreadHandler;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.evsafen.standardwormpex.safe.ToastUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 调试业务自定义的jsbundle加载方式
 */
public class DevJsBundleLoadWayActivity extends Activity implements View.OnClickListener, ReactJsBundleCallback {

    /**
     * Matched in onActivityResult to recognise the scanner's reply; replies carrying other request
     * codes are ignored there.
     */
    public static final int REQUEST_SCAN_CODE = 1;

    private ViewGroup rootContainer;
    private ReactJsBundleListView bundleListView;
    private ReactJsBundleAddView addView;
    private ReactJsBundleSettingView settingView;
    private Button addButton;
    /**
     * The list, add and settings panels are all given this same object; onCreate replaces this
     * initial empty list before any panel sees it.
     */
    private List<HybridIdDetail> hybridIdDetails = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pub_react_layout_dev_jsbunlde_load_way);
        hybridIdDetails = PrefsHelper.loadHybridIdDetails();
        // Null means nothing was loaded; a one-entry default list is then built and written back
        // through PrefsHelper.
        if (null == hybridIdDetails) {
            initDefaultData();
        }
        // Must follow the load, because the panels are handed hybridIdDetails during setup.
        initViews();
    }

    private void initDefaultData() {
        hybridIdDetails = new ArrayList<>();
        HybridIdDetail detail = new HybridIdDetail(DebugDefaults.DEFAULT_HYBRID_ID);
        hybridIdDetails.add(detail);
        PrefsHelper.putString2("key_js_bundle_load_way_data", JsonUtils.toJsonString(hybridIdDetails));
    }


    private void initViews() {
        rootContainer = (ViewGroup) findViewById(R.id.dev_jsbundle_container);
        bundleListView = (ReactJsBundleListView) findViewById(R.id.dev_jsbundle_hybridId_container);
        addButton = (Button) findViewById(R.id.dev_jsbundle_btn_add);
        findViewById(R.id.back_button).setOnClickListener(this);
        addView = (ReactJsBundleAddView) findViewById(R.id.dev_jsbundle_add_container);
        settingView = (ReactJsBundleSettingView) findViewById(R.id.dev_jsbundle_detail_container);
        bundleListView.setData(hybridIdDetails, this);
        addView.setData(hybridIdDetails, this);
        // Start state: only the list panel is visible.
        rootContainer.setVisibility(View.VISIBLE);
        addView.setVisibility(View.GONE);
        settingView.setVisibility(View.GONE);

        addButton.setOnClickListener(this);
        // Passes this listener into the settings panel, which is how the tv_to_scan_branch and
        // tv_to_share_branch cases in onClick are reached; this class binds those ids nowhere
        // else.
        settingView.setInteralOnClickListener(this);
    }

    private void showAddView() {
        rootContainer.setVisibility(View.GONE);
        addView.setVisibility(View.VISIBLE);
        settingView.setVisibility(View.GONE);
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dev_jsbundle_btn_add) {
            showAddView();
        } else if (v.getId() == R.id.back_button) {
            //手动输入系统返回键事件
            Runtime runtime = Runtime.getRuntime();
            try {
                runtime.exec("input keyevent " + KeyEvent.KEYCODE_BACK);
            } catch (IOException e) {
            }
        } else if (v.getId() == R.id.tv_to_scan_branch) {
            // While the tool is missing this returns false at once and only starts the download
            // prompt, so this tap launches nothing.
            if (checkScanToolInstalled()) {
                Intent intent = new Intent();
                intent.setAction("com.garronix.qr.SCAN_CODE");
                intent.putExtra("direct_back", true);
                // The reply comes back in onActivityResult under REQUEST_SCAN_CODE.
                startActivityForResult(intent, REQUEST_SCAN_CODE);
            }
        } else if (v.getId() == R.id.tv_to_share_branch) {
            if (checkScanToolInstalled()) {
                Intent intent = new Intent();
                intent.setAction("com.garronix.qr.QR_ENCODE");
                // The text to encode is the beta branch currently shown in the settings panel.
                intent.putExtra("encode_text", settingView.getBetaBranch());
                startActivity(intent);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Checks the panels in the order list, settings, add; only from the list panel does back
        // close the activity, and the settings panel handles its own close through requestClose.
        if (rootContainer.getVisibility() == View.VISIBLE) {
            super.onBackPressed();
        } else if (settingView.getVisibility() == View.VISIBLE) {
            settingView.requestClose();
        } else if (addView.getVisibility() == View.VISIBLE) {
            onClose();
        }

    }

    @Override
    public void onDataChanged() {
        // Called after the list is edited: redraw it, then return to the list panel.
        bundleListView.refresh();
        rootContainer.setVisibility(View.VISIBLE);
        addView.setVisibility(View.GONE);
        settingView.setVisibility(View.GONE);

    }

    @Override
    public void onClose() {
        settingView.setVisibility(View.GONE);
        rootContainer.setVisibility(View.VISIBLE);
        addView.setVisibility(View.GONE);
    }

    @Override
    public void onItemSelected(Integer index) {
        // Bind before showing, so the panel opens on the entry at index in the shared list.
        settingView.bind(hybridIdDetails, index, this);
        rootContainer.setVisibility(View.GONE);
        addView.setVisibility(View.GONE);
        settingView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled scans and missing data are ignored, and an empty result keeps the current
        // branch.
        if (requestCode == REQUEST_SCAN_CODE && resultCode == RESULT_OK && data != null) {
            String barCode = data.getStringExtra("result");
            if (!TextUtils.isEmpty(barCode)) {
                settingView.setBetaBranch(barCode);
            }
        }
    }

    /**
     * 检测扫码工具是否已经安装
     */
    private boolean checkScanToolInstalled() {

        // Stays -1 when getPackageInfo throws because the package is absent, the normal "not
        // installed" case.
        int versionCode = -1;
        try {
            PackageManager packageManager = getApplication().getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo("com.garronix.qr", 0);
            versionCode = packageInfo != null ? packageInfo.versionCode : -1;
        } catch (Exception e) {
        }

        // Any version code of zero or more counts as installed.
        if (versionCode >= 0) {
            return true;
        }

        // 去网页端获取扫码工具的下载信息
        Request request = new Request.Builder().url("https://static.example/android_gradle_plugins/empty/app_info.txt").get().build();

        // Asynchronous: the callbacks run off the main thread, so toasts and the dialog are posted
        // to the main handler.
        OkHttpClientProvider.getClient()
                .newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e("UpdateCheckFail", "check update fail :" + ThrowableStringifier.stringify(e));
                        showToastOnMainThread("Please Check Network");
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (!response.isSuccessful()) {
                            Log.e("UpdateCheckFail", "check update fail :" + response.code());
                            showToastOnMainThread("Please Check Network");
                            return;
                        }

                        final ResponseBody body = response.body();
                        if (body == null) {
                            Log.e("UpdateCheckFail", "check update fail body empty");
                            return;
                        }

                        final Map<String, String> appInfo;
                        try {
                            // A line without '=' makes parseKeyValues throw; that is logged and
                            // the prompt is dropped without a toast.
                            appInfo = parseKeyValues(body.string());
                        } catch (RuntimeException e) {
                            Log.e("UpdateCheckFail", "check update fail parse", e);
                            return;
                        }

                        // A missing or empty app_url gives a toast and no dialog.
                        if (TextUtils.isEmpty(appInfo.get("app_url"))) {
                            Log.e("UpdateCheckFail", "app_url is null");
                            showToastOnMainThread("tool check update faile");
                            return;
                        }

                        MainThreadHandler.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                // The dialog uses whichever activity is on top when this runs.
                                new AlertDialog.Builder(ActivityStackUtil.getTopActivity(), R.style.Theme_AppCompat_DayNight_Dialog_Alert)
                                        .setTitle("安装提示")
                                        .setMessage("使用此功能需要安装扫码工具。")
                                        .setPositiveButton("去下载", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                dialog.dismiss();
                                                // The download link is opened as a plain view
                                                // intent.
                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appInfo.get("app_url")));
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                                Log.i("TIP", "Launching intent: " + intent + " with extras: " + intent.getExtras());
                                                startActivity(intent);

                                            }
                                        })
                                        .setNegativeButton("算了", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                            }
                        });
                    }
                });
        // Always false here; a download dialog, if any, appears later from the callback.
        return false;
    }

    private void showToastOnMainThread(final String text) {
        // Posting lets the network callbacks, which run off the main thread, show toasts.
        MainThreadHandler.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                ToastUtils.show(Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG));
            }
        });
    }

    /**
     * Turns newline-separated key=value lines into a map; null or empty input gives an empty map.
     * Example: "app_url=a=b\nx=1" gives app_url to "a=b" and x to "1".
     */
    public Map<String, String> parseKeyValues(String rawData) {
        Map<String, String> file = new HashMap<>();
        if (!TextUtils.isEmpty(rawData)) {
            String[] split = rawData.split("\n");
            for (String str : split) {
                // Splits on the first '=' only, so values may contain '='.
                int i = str.indexOf("=");
                if (i < 0) {
                    // One line without '=' fails the whole parse, including an empty line between
                    // two entries; a trailing newline is fine because split drops trailing empty
                    // strings.
                    throw new RuntimeException("map trans fail");
                }
                String key = str.substring(0, i);
                String value = str.substring(i + 1);
                // For a repeated key, the later line wins.
                file.put(key, value);
            }
        }
        return file;
    }

}
