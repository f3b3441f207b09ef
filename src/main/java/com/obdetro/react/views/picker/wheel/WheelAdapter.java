package com.obdetro.react.views.picker.wheel;

/**
 * Wheel adapter interface
 */
public interface WheelAdapter<T> {

	/** 
	 * Gets items count
	 * @return the count of wheel items
	 */
	int getItemsCount();
	
	/**
	 * Gets a wheel item by index.
	 * 
	 * @param index the item index
	 * @return the wheel item
	 */
	T getItem(int index);
	
	/**
	 * 获取某个item在第几个位置
	 */
	int indexOf(T obj, int counter);
}
