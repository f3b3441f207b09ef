/*
 * Shows each HybridIdDetail of the list as a row built in code. Tapping a row reports its index to
 * the callback. A long press asks for confirmation, then removes that entry, saves the list as
 * JSON under the shared preference key and rebuilds the rows. Each row carries its list index as a
 * tag, so refresh must follow any change to the list, or the tags would point at the wrong
 * entries. setData must be called before anything is shown.
 */
package com.obdetro.react.devsupport.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.react.R;
import com.obdetro.react.devsupport.HybridIdDetail;
import com.obdetro.react.devsupport.PrefsHelper;
import com.obdetro.react.utils.JsonUtils;

import java.util.List;

/**
 * JsBundle加载方式查看View
 *
 */
public class ReactJsBundleListView extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {
	/**
	 * One LayoutParams object, created on first use, is shared by every row: full width, 40dp
	 * high, with a 10dp bottom margin.
	 */
	private LayoutParams itemLayoutParams;

	private Context context;

	private AlertDialog dialog;

	private ReactJsBundleCallback callback;

	List<HybridIdDetail> hybridIds;

	@SuppressWarnings("all")
	public ReactJsBundleListView(Context context) {
		super(context);
		this.context = context;
	}

	@SuppressWarnings("all")
	public ReactJsBundleListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public void setData(List<HybridIdDetail> hybridIds, ReactJsBundleCallback callback) {
		this.hybridIds = hybridIds;
		this.callback = callback;
		refresh();
	}

	/**
	 * Rebuilds every row from scratch, so row i always shows hybridIds.get(i) and is tagged with
	 * i.
	 */
	public void refresh() {
		removeAllViews();
		for (int i = 0; i < hybridIds.size(); i++) {
			addItemView(i);
		}
	}

	private void addItemView(int i) {
		TextView item = new TextView(context);
		item.setTextColor(getResources().getColor(R.color.pub_react_common_white));
		item.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		item.setBackgroundColor(getResources().getColor(R.color.pub_react_loading_color));
		item.setGravity(Gravity.CENTER);
		item.setPadding(dpToPx(context, 10), dpToPx(context, 5), dpToPx(context, 10), dpToPx(context, 5));
		if (itemLayoutParams == null) {
			itemLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT, dpToPx(context, 40));
		}
		itemLayoutParams.setMargins(0, 0, 0, dpToPx(context, 10));
		item.setLayoutParams(itemLayoutParams);
		item.setText(hybridIds.get(i).hybridId);
		// The boxed index stored here is what onClick passes to onItemSelected and what
		// onLongClick removes.
		item.setTag(i);
		item.setClickable(true);
		item.setOnClickListener(this);
		item.setOnLongClickListener(this);
		addView(item);
	}

	@Override
	public void onClick(View v) {
		if (v instanceof TextView) {
			callback.onItemSelected((Integer) v.getTag());
		}
	}

	/**
	 * Rounds to the nearest pixel by adding 0.5 before truncating. For example, at density 2.75,
	 * 10dp gives 27.5 + 0.5 = 28.0, so 28px.
	 */
	public static int dpToPx(Context context, float dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

	@Override
	public boolean onLongClick(final View v) {
		if (v instanceof TextView) {
			// The index is captured when the long press happens. The list must not change before
			// the user confirms, or a different entry would be removed.
			final int position = (Integer) v.getTag();
			dialog = new AlertDialog.Builder(context).setMessage("确定删除此Hybrid?")
				.setNegativeButton("取消", null)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// position is an int, so this is List.remove(int), which removes by index
						// rather than by object equality.
						hybridIds.remove(position);
						PrefsHelper.putString2("key_js_bundle_load_way_data", JsonUtils.toJsonString(hybridIds));
						refresh();
					}
				})
				.create();

			dialog.cancel();
			dialog.show();
		}
		// Returning true consumes the long press so no click follows it.
		return true;
	}
}
