/*
 * A form that adds a new hybridId entry. The typed text is trimmed and rejected if it matches an
 * existing entry or is empty. Otherwise it is appended to the list given to setData. The whole
 * list is then saved as JSON under the shared preference key, and the callback's onDataChanged is
 * called. setData must run before the confirm button is used, because adding writes into that list
 * and notifies that callback.
 */
package com.obdetro.react.devsupport.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.react.R;
import com.obdetro.react.devsupport.HybridIdDetail;
import com.obdetro.react.devsupport.PrefsHelper;
import com.obdetro.react.utils.JsonUtils;
import com.evsafen.standardwormpex.safe.ToastUtils;

import java.util.List;

/**
 * JsBundle加载方式添加View
 */
public class ReactJsBundleAddView extends LinearLayout implements View.OnClickListener {
	private EditText hybridIdEditText;

	private Button confirmButton;

	private Context context;

	List<HybridIdDetail> hybridIds;
	ReactJsBundleCallback callback;

	@SuppressWarnings("all")
	public ReactJsBundleAddView(Context context) {
		super(context);
		this.context = context;
		initView();
	}

	@SuppressWarnings("all")
	public ReactJsBundleAddView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView();
	}

	/**
	 * Inflates the layout into this view itself, so the findViewById calls below find its
	 * children. Both constructors call it, so the confirm listener is always attached.
	 */
	private void initView() {
		inflate(context, R.layout.pub_react_layout_dev_jsbunlde_add, this);
		hybridIdEditText = (EditText) findViewById(R.id.dev_jsbundle_et_add);

		confirmButton = (Button) findViewById(R.id.dev_jsbundle_way_add_confirm);
		confirmButton.setOnClickListener(this);
	}

	public void setData(List<HybridIdDetail> hybridIds, ReactJsBundleCallback callback) {
		this.hybridIds = hybridIds;
		this.callback = callback;
	}

	private void addHybridId() {
		String value = hybridIdEditText.getText().toString().trim();
		// The duplicate check is an exact match on the trimmed text and runs before the empty
		// check. So if the list already holds an entry whose hybridId is empty, blank input gets
		// the duplicate message, not the empty one.
		if (hybridIds != null && hybridIds.size() > 0) {
			for (HybridIdDetail hybridIdDetail : hybridIds) {
				if (hybridIdDetail.hybridId.equals(value)) {
					ToastUtils.showToast(Toast.makeText(context, "此hybridId已被添加", Toast.LENGTH_SHORT));
					return;
				}
			}
		}

		if (!"".equals(value)) {
			// The entry goes into the caller's own list object, so anyone holding the same list
			// sees it, and the saved JSON reflects the list after the add.
			hybridIds.add(new HybridIdDetail(value));
			PrefsHelper.putString2("key_js_bundle_load_way_data", JsonUtils.toJsonString(hybridIds));

			ToastUtils.showToast(Toast.makeText(context, "添加成功", Toast.LENGTH_SHORT));
			callback.onDataChanged();
		} else {
			ToastUtils.showToast(Toast.makeText(context, "hybridId不能为空", Toast.LENGTH_SHORT));
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.dev_jsbundle_way_add_confirm) {
			addHybridId();
		}
	}
}
