package com.obdetro.react.devsupport.view;

/**
 * JsBundle加载方式View回调接口
 *
 */
public interface ReactJsBundleCallback {
	/**
	 * 关闭
	 */
	void onClose();

	/**
	 * 列表项选中
	 *
	 * @param position
	 *            位置
	 */
	void onItemSelected(Integer position);

	/**
	 * 数据发生了变化
	 */
	void onDataChanged();
}
