/*
 * Edits one HybridIdDetail taken from a shared list. bind copies the entry's fields into the form.
 * The radio buttons set a pending environment (DEV, BETA or RELEASE) and highlight its container.
 * Saving validates the form, writes it back into the entry and saves the whole list as JSON under
 * the shared preference key. The pending environment stays in its own field until a save succeeds;
 * hasChanges compares the form and that field with the entry, so requestClose can ask before
 * dropping edits. bind must run before any click or requestClose, because they read currentDetail,
 * environment and callback.
 */
package com.obdetro.react.devsupport.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.react.R;
import com.obdetro.react.devsupport.HybridIdDetail;
import com.obdetro.react.devsupport.InitEnvironment;
import com.obdetro.react.devsupport.PrefsHelper;
import com.obdetro.react.utils.JsonUtils;
import com.obdetro.reswizard.core.ResWizard;
import com.obdetro.reswizard.core.model.Package;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.utils.AppLifecycleUtils;
import com.evsafen.standardwormpex.safe.ToastUtils;

import java.util.List;

/**
 * JsBundle加载方式详情View
 *
 */
public class ReactJsBundleSettingView extends LinearLayout implements View.OnClickListener {
	/**
	 * Each container groups the controls of one environment. updateEnvironmentSelection highlights
	 * only the selected one.
	 */
	private ViewGroup devContainer;
	private ViewGroup betaContainer;
	private ViewGroup releaseContainer;

	private EditText hybridIdEditText;
	private RadioButton localServerRadio;
	private EditText hostEditText;
	private EditText portEditText;
	private CheckBox debugInChromeCheck;
	private CheckBox debugModeCheck;
	private CheckBox debugFrameCheck;
	private RadioButton betaRadio;
	private EditText betaBranchEditText;
	private RadioButton releaseRadio;

	private Button saveButton;
	private Button saveReloadButton;

	private Context context;

	private View scanBranchView;
	private View shareBranchView;

	List<HybridIdDetail> hybridIds;
	/**
	 * This is the list element itself, not a copy, so a save changes the entry inside hybridIds
	 * and the serialized list includes it.
	 */
	private HybridIdDetail currentDetail;
	/**
	 * Holds the environment chosen in the form. It is copied into currentDetail.curModule only by
	 * a successful saveSettings.
	 */
	private InitEnvironment environment;
	private ReactJsBundleCallback callback;

	/**
	 * Receives clicks on the registered views that onClick does not handle itself, which are the
	 * scan-branch and share-branch views. If it is null, those clicks are ignored.
	 */
	private OnClickListener internalOnClickListener;

	@SuppressWarnings("all")
	public ReactJsBundleSettingView(Context context) {
		super(context);
		this.context = context;
		initView();
	}

	@SuppressWarnings("all")
	public ReactJsBundleSettingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView();
	}

	private void initView() {
		inflate(context, R.layout.pub_react_layout_dev_jsbunlde_load_setting, this);
		devContainer = (ViewGroup) findViewById(R.id.dev_jsbundle_ll_dev);
		betaContainer = (ViewGroup) findViewById(R.id.dev_jsbundle_ll_beta);
		releaseContainer = (ViewGroup) findViewById(R.id.dev_jsbundle_ll_release);
		hybridIdEditText = (EditText) findViewById(R.id.dev_jsbundle_et_hybridId);
		localServerRadio = (RadioButton) findViewById(R.id.dev_jsbundle_rb_local_server);
		hostEditText = (EditText) findViewById(R.id.dev_jsbundle_et_host);
		portEditText = (EditText) findViewById(R.id.dev_jsbundle_et_port);
		debugInChromeCheck = (CheckBox) findViewById(R.id.dev_jsbundle_cb_debug);
		debugModeCheck = (CheckBox) findViewById(R.id.dev_jsbundle_cb_debug_mode);
		debugFrameCheck = (CheckBox) findViewById(R.id.dev_jsbundle_cb_debug_frame);
		betaRadio = (RadioButton) findViewById(R.id.dev_jsbundle_rb_beta);
		betaBranchEditText = (EditText) findViewById(R.id.dev_jsbundle_et_beta_branch);
		releaseRadio = (RadioButton) findViewById(R.id.dev_jsbundle_rb_release);
		saveButton = (Button) findViewById(R.id.dev_jsbundle_detail_save);
		saveReloadButton = (Button) findViewById(R.id.dev_jsbundle_detail_save_reload);

		scanBranchView = findViewById(R.id.tv_to_scan_branch);
		shareBranchView = findViewById(R.id.tv_to_share_branch);

		localServerRadio.setOnClickListener(this);
		betaRadio.setOnClickListener(this);
		releaseRadio.setOnClickListener(this);
		debugInChromeCheck.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		saveReloadButton.setOnClickListener(this);
		shareBranchView.setOnClickListener(this);
		scanBranchView.setOnClickListener(this);
	}

	/**
	 * position indexes hybridIds and must be in range. Null and empty text fields are both shown
	 * as an empty field.
	 */
	public void bind(List<HybridIdDetail> hybridIds, int position, ReactJsBundleCallback callback) {
		this.hybridIds = hybridIds;
		this.callback = callback;
		this.currentDetail = hybridIds.get(position);
		// In the product environment only the dev controls are hidden. The entry's stored
		// environment is still applied below.
		if (GlobalEnv.isProduct()) {
			devContainer.setVisibility(View.GONE);
		}
		hybridIdEditText.setText(currentDetail.hybridId == null || "".equals(currentDetail.hybridId) ? ""
			: currentDetail.hybridId);

		environment = currentDetail.curModule;
		updateEnvironmentSelection();

		hostEditText.setText(currentDetail.host == null || "".equals(currentDetail.host) ? "" : currentDetail.host);
		portEditText.setText(currentDetail.port == null || "".equals(currentDetail.port) ? "" : currentDetail.port);
		debugInChromeCheck.setChecked(currentDetail.debugInChrome);
		debugModeCheck.setChecked(currentDetail.debugMode);
		debugFrameCheck.setChecked(currentDetail.debugFrame);
		betaBranchEditText.setText(currentDetail.betaBranch == null || "".equals(currentDetail.betaBranch) ? ""
			: currentDetail.betaBranch);

		// The package is looked up under hybridId plus "_android". If it is found, its version is
		// shown and bind returns early. An empty hybridId or a missing package falls through to
		// the updating message.
		TextView qpTv = (TextView) findViewById(R.id.dev_jsbundle_tv_qp);
		String hybridId = currentDetail.hybridId;
		if (!TextUtils.isEmpty(hybridId)) {
			Package aPackage = ResWizard.getInstance().getPackage(hybridId + "_android");
			if (aPackage != null) {
				qpTv.setText("version=" + aPackage.version);
				return;
			}
		}
		qpTv.setText("正在更新离线包...");
	}

	/**
	 * Returns true only when the entry was updated and the list was saved. Every failure shows a
	 * toast and returns false.
	 */
	private boolean saveSettings() {
		boolean ok = false;

		String hybridId = hybridIdEditText.getText().toString().trim();
		String host = hostEditText.getText().toString().trim();
		String port = portEditText.getText().toString().trim();
		String branch = betaBranchEditText.getText().toString().trim();

		if (hybridId == null || "".equals(hybridId)) {
			ToastUtils.showToast(Toast.makeText(context,
				context.getString(R.string.pub_react_jsload_way_modify_check, "hybridId"), Toast.LENGTH_SHORT));
		} else {
			// The hybridId is set before the environment checks. A failed DEV or BETA check still
			// leaves the new id in the in-memory entry, though it is not saved.
			currentDetail.hybridId = hybridId;

			// Only DEV requires both host and port, and only BETA requires a branch. For example,
			// RELEASE with empty host, port and branch passes. DEV with host filled but port empty
			// fails with the Host/Port message.
			if (environment == InitEnvironment.DEV && ("".equals(host) || "".equals(port))) {
				ToastUtils.showToast(Toast.makeText(context,
					context.getString(R.string.pub_react_jsload_way_modify_check, "Host或者Port"), Toast.LENGTH_SHORT));
			} else if (environment == InitEnvironment.BETA && "".equals(branch)) {
				ToastUtils.showToast(Toast.makeText(context,
					context.getString(R.string.pub_react_jsload_way_modify_check, "分支"), Toast.LENGTH_SHORT));
			} else {
				currentDetail.debugInChrome = debugInChromeCheck.isChecked();
				currentDetail.debugMode = debugModeCheck.isChecked();
				currentDetail.debugFrame = debugFrameCheck.isChecked();
				currentDetail.host = host;
				currentDetail.port = port;
				currentDetail.betaBranch = branch;
				currentDetail.curModule = environment;
				// The list is saved before this returns true, so save-and-reload restarts the app
				// only after the write call has been made.
				PrefsHelper.putStringImmediately("key_js_bundle_load_way_data", JsonUtils.toJsonString(hybridIds));
				ok = true;
			}
		}

		return ok;
	}

	@Override
	public void onClick(View v) {
		// A radio click only changes the pending environment and the highlight. Nothing is saved
		// until a save button is pressed.
		if (v instanceof RadioButton) {
			if (v == localServerRadio) {
				environment = InitEnvironment.DEV;
			} else if (v == betaRadio) {
				environment = InitEnvironment.BETA;
			} else if (v == releaseRadio) {
				environment = InitEnvironment.RELEASE;
			}

			updateEnvironmentSelection();
		} else if (v.getId() == R.id.dev_jsbundle_detail_save) {
			boolean ok = saveSettings();

			if (ok) {
				callback.onClose();
			}
		} else if (v.getId() == R.id.dev_jsbundle_detail_save_reload) {
			boolean ok = saveSettings();

			if (ok) {
				AppLifecycleUtils.restartApp(context);
			}
		} else if (v.getId() == R.id.dev_jsbundle_cb_debug) {
			// 同一时间只允许一个hybridId处于DebugInChrome模式
			if (debugInChromeCheck.isChecked()) {
				// Entries are compared by identity, so the edited entry is skipped even if another
				// has the same hybridId. The other entries' saved flags are checked, and the box
				// is unticked at the first conflict. Unticking is never blocked.
				for (HybridIdDetail hybridIdDetail : hybridIds) {
					if (currentDetail == hybridIdDetail) {
						continue;
					}

					if (hybridIdDetail.debugInChrome) {
						ToastUtils.showToast(
							Toast.makeText(context, hybridIdDetail.hybridId + "已处于DebugInChrome模式",
								Toast.LENGTH_SHORT));
						debugInChromeCheck.setChecked(false);
						break;
					}
				}
			}
		} else {
			if (internalOnClickListener != null) {
				internalOnClickListener.onClick(v);
			}
		}
	}

	public void setInteralOnClickListener(OnClickListener l) {
		internalOnClickListener = l;
	}

	private void updateEnvironmentSelection() {
		switch (environment) {
			case DEV:
				localServerRadio.setChecked(true);
				betaRadio.setChecked(false);
				releaseRadio.setChecked(false);
				devContainer.setBackgroundColor(getResources().getColor(R.color.pub_react_js_bundle_selected_item));
				betaContainer.setBackgroundColor(getResources().getColor(
					R.color.pub_pat_titlebar_background_color_transparent));
				releaseContainer.setBackgroundColor(getResources().getColor(
					R.color.pub_pat_titlebar_background_color_transparent));
				break;
			case BETA:
				localServerRadio.setChecked(false);
				betaRadio.setChecked(true);
				releaseRadio.setChecked(false);
				devContainer.setBackgroundColor(getResources().getColor(
					R.color.pub_pat_titlebar_background_color_transparent));
				betaContainer.setBackgroundColor(getResources().getColor(R.color.pub_react_js_bundle_selected_item));
				releaseContainer.setBackgroundColor(getResources().getColor(
					R.color.pub_pat_titlebar_background_color_transparent));
				break;
			case RELEASE:
				localServerRadio.setChecked(false);
				betaRadio.setChecked(false);
				releaseRadio.setChecked(true);
				devContainer.setBackgroundColor(getResources().getColor(
					R.color.pub_pat_titlebar_background_color_transparent));
				betaContainer.setBackgroundColor(getResources().getColor(
					R.color.pub_pat_titlebar_background_color_transparent));
				releaseContainer.setBackgroundColor(getResources().getColor(R.color.pub_react_js_bundle_selected_item));
				break;
		}
	}

	/**
	 * A blank form field matches a null or blank saved value. Otherwise the trimmed text must
	 * equal the saved value exactly. For example, a saved host of null with an empty field is no
	 * change, while a saved port "8081" with the field "8082" is a change.
	 */
	private boolean hasChanges() {
		String hybridId = hybridIdEditText.getText().toString().trim();
		String host = hostEditText.getText().toString().trim();
		String port = portEditText.getText().toString().trim();
		String branch = betaBranchEditText.getText().toString().trim();

		if ((isBlank(hybridId) ? !isBlank(currentDetail.hybridId) : !hybridId.equals(currentDetail.hybridId))
			|| environment != currentDetail.curModule
			|| (isBlank(host) ? !isBlank(currentDetail.host) : !host.equals(currentDetail.host))
			|| (isBlank(port) ? !isBlank(currentDetail.port) : !port.equals(currentDetail.port))
			|| debugInChromeCheck.isChecked() != currentDetail.debugInChrome
			|| debugModeCheck.isChecked() != currentDetail.debugMode
			|| debugFrameCheck.isChecked() != currentDetail.debugFrame
			|| (isBlank(branch) ? !isBlank(currentDetail.betaBranch) : !branch.equals(currentDetail.betaBranch))) {
			return true;
		}

		return false;
	}

	/**
	 * Treats null, empty and whitespace-only text alike, so a saved value of "  " counts as blank.
	 */
	private boolean isBlank(String str) {
		return str == null || "".equals(str.trim());
	}

	/**
	 * Closes at once when nothing differs. Otherwise it asks first, and only the confirm button
	 * calls onClose, without saving.
	 */
	public void requestClose() {
		if (hasChanges()) {
			AlertDialog dialog = new AlertDialog.Builder(context).setMessage("当前信息未保存，确认返回？")
				.setPositiveButton("确认", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						callback.onClose();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create();
			dialog.show();
		} else {
			callback.onClose();
		}
	}

	/**
	 * Lets the owner of the scan and share clicks fill the branch field. The value is not saved
	 * until saveSettings runs.
	 */
	public void setBetaBranch(String branch) {
		betaBranchEditText.setText(branch);
	}

	/**
	 * Trims the same way saveSettings and hasChanges read the branch field.
	 */
	public String getBetaBranch() {
		return betaBranchEditText.getText().toString().trim();
	}
}
