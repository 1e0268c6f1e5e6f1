/*
 * Holds the row layout id, the four child view ids and the right-image click listeners that
 * SimpleAdapterA reads on each getView call; each field stays 0 or null until its setter runs.
 */
package com.welvilio.android.widget;

import android.view.View;

import java.util.List;

/**
 * adapter设置参数
 */
public class ParamSimpleAdapterA {

	// adapter item布局文件
	private int itemResourceId;
	// item左文字标签控件
	private int itemTextLeftId;
	// item右图标
	private int itemImageRightId;
	// item图标
	private int itemImageContentId;
	// item备注
	private int itemTextSubTitleId;

	/**
	 * SimpleAdapterA reads this list by row position, so it needs an entry for every row of that
	 * adapter's data list.
	 */
	private List<View.OnClickListener> imgRightListeners;

	public int getItemResourceId() {
	
		return itemResourceId;
	}

	/**
	 * The layout is inflated once for each new row view, and the four child ids are looked up
	 * inside it, so they must belong to this layout.
	 */
	public void setItemResourceId(int itemResourceId) {
	
		this.itemResourceId = itemResourceId;
	}

	public int getItemTextLeftId() {
	
		return itemTextLeftId;
	}

	public void setItemTextLeftId(int itemTextLeftId) {
	
		this.itemTextLeftId = itemTextLeftId;
	}

	public int getItemImageRightId() {
	
		return itemImageRightId;
	}

	public void setItemImageRightId(int itemImageRightId) {
	
		this.itemImageRightId = itemImageRightId;
	}

	public int getItemImageContentId() {
	
		return itemImageContentId;
	}

	public void setItemImageContentId(int itemImageContentId) {
	
		this.itemImageContentId = itemImageContentId;
	}

	public int getItemTextSubTitleId() {
	
		return itemTextSubTitleId;
	}

	public void setItemTextSubTitleId(int itemTextSubTitleId) {
	
		this.itemTextSubTitleId = itemTextSubTitleId;
	}

	public List<View.OnClickListener> getImgRightListeners() {
	
		return imgRightListeners;
	}

	public void setImgRightListeners(List<View.OnClickListener> imgRightListeners) {
	
		this.imgRightListeners = imgRightListeners;
	}
}
