/*
 * Feeds a list with two kinds of row drawn from one list of maps: a row is a tag (header) row when
 * splitData contains an equal map, and an item row otherwise. Header rows are disabled and show
 * only groupTitle. Item rows show groupTitle, a badge from groupItemTitle or an icon when there is
 * no badge text, and an optional fixed right image. getView inflates the layout for the row's
 * type, keeps its child views in a holder stored as the view's tag, and rebinds them for each
 * position.
 */
package com.welvilio.android.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * 分组adapter
 */
public class GroupAdapter extends BaseAdapter {

	private final int TYPE_TAG_VIEW = 0, TYPE_ITEM_VIEW = 1;
	private LayoutInflater mInflater;
	// 布局
	private int itemResourceId, tagResourceId;
	/**
	 * This view id is looked up in both layouts: it is the header's label and the item row's main
	 * title.
	 */
	private int textResourceId;
	private int btnResourceId, imgResourceId;
	private List<Map<String, Object>> listData;
	private List<Map<String, Object>> splitData;
	/**
	 * A value of 0 for the first two leaves the badge background unset; 0 or -1 for the last means
	 * that item rows without badge text hide the badge.
	 */
	private int itemTextResourceId, itemTextImgResourceId, itemNoTextImgResourceId;

	/**
	 * constructor
	 * 
	 * @param itemResourceId
	 *            item布局文件
	 * @param textResourceId
	 *            文字标签控件ID
	 * @param btnResourceId
	 *            按钮控件ID
	 * @param imgResourceId
	 *            图片ID
	 * @param listData
	 *            数据源
	 * @param splitData
	 *            标记源,即标签数据源
	 */
	public GroupAdapter(Context context, int itemResourceId, int tagResourceId, int textResourceId,
			int btnResourceId, int imgResourceId, List<Map<String, Object>> listData,
			List<Map<String, Object>> splitData, int itemTextResourceId, int itemTextImgResourceId,
			int itemNoTextImgResourceId) {

		mInflater = LayoutInflater.from(context);
		this.itemResourceId = itemResourceId;
		this.tagResourceId = tagResourceId;
		this.textResourceId = textResourceId;
		this.btnResourceId = btnResourceId;
		this.imgResourceId = imgResourceId;
		this.listData = listData;
		this.splitData = splitData;
		this.itemTextResourceId = itemTextResourceId;
		this.itemTextImgResourceId = itemTextImgResourceId;
		this.itemNoTextImgResourceId = itemNoTextImgResourceId;
	}

	@Override
	public int getCount() {

		return listData.size();
	}

	@Override
	public Object getItem(int position) {

		return listData.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public int getItemViewType(int position) {
		
		// List.contains uses Map.equals, so an item whose map has the same entries as a header map
		// is also drawn as a header.
		return splitData.contains(listData.get(position)) ? TYPE_TAG_VIEW : TYPE_ITEM_VIEW;
	}

	@Override
	public boolean isEnabled(int position) {
		
		// Header rows report themselves as not enabled, so the list does not treat them as
		// clickable.
		return splitData.contains(listData.get(position)) ? false : super.isEnabled(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolderTag holderTag = null;
		ViewHolderItem holderItem = null;
		int type = getItemViewType(position);
		if (convertView == null) {
			switch (type) {
			case TYPE_TAG_VIEW:
				convertView = mInflater.inflate(tagResourceId, null);
				holderTag = new ViewHolderTag();
				holderTag.textView = (TextView) convertView.findViewById(textResourceId);
				convertView.setTag(holderTag);
				break;
			case TYPE_ITEM_VIEW:
				convertView = mInflater.inflate(itemResourceId, null);
				holderItem = new ViewHolderItem();
				holderItem.itemTextView = (TextView) convertView.findViewById(itemTextResourceId);
				if (itemTextImgResourceId != 0) {
					holderItem.itemTextView.setVisibility(View.VISIBLE);
					holderItem.itemTextView.setBackgroundResource(itemTextImgResourceId);
				}
				holderItem.textView = (TextView) convertView.findViewById(textResourceId);
				// The right image shows only when both its view id and its drawable are non-zero;
				// otherwise imageView stays null.
				if (btnResourceId != 0 && imgResourceId != 0) {
					holderItem.imageView = (ImageView) convertView.findViewById(btnResourceId);
					holderItem.imageView.setVisibility(View.VISIBLE);
					holderItem.imageView.setBackgroundResource(imgResourceId);
				}
				convertView.setTag(holderItem);
				break;
			}
		} else {
			// getViewTypeCount keeps BaseAdapter's default of one, so the list can pass back a
			// view built for the other row type; its tag then fails the cast, and the catch
			// inflates a fresh view of the needed type.
			try {
				switch (type) {
				case TYPE_TAG_VIEW:
					holderTag = (ViewHolderTag) convertView.getTag();
					break;
				case TYPE_ITEM_VIEW:
					holderItem = (ViewHolderItem) convertView.getTag();
					break;
				}
			} catch (ClassCastException e) {
				switch (type) {
				case TYPE_TAG_VIEW:
					convertView = mInflater.inflate(tagResourceId, null);
					holderTag = new ViewHolderTag();
					holderTag.textView = (TextView) convertView.findViewById(textResourceId);
					convertView.setTag(holderTag);
					holderTag = (ViewHolderTag) convertView.getTag();
					break;
				case TYPE_ITEM_VIEW:
					convertView = mInflater.inflate(itemResourceId, null);
					holderItem = new ViewHolderItem();
					holderItem.itemTextView = (TextView) convertView.findViewById(itemTextResourceId);
					if (itemTextImgResourceId != 0) {
						holderItem.itemTextView.setVisibility(View.VISIBLE);
						holderItem.itemTextView.setBackgroundResource(itemTextImgResourceId);
					}
					holderItem.textView = (TextView) convertView.findViewById(textResourceId);
					if (btnResourceId != 0 && imgResourceId != 0) {
						holderItem.imageView = (ImageView) convertView.findViewById(btnResourceId);
						holderItem.imageView.setVisibility(View.VISIBLE);
						holderItem.imageView.setBackgroundResource(imgResourceId);
					}
					convertView.setTag(holderItem);
					holderItem = (ViewHolderItem) convertView.getTag();
					break;
				}
			}
		}

		switch (type) {
		case TYPE_TAG_VIEW:
			holderTag.textView.setText((CharSequence) listData.get(position).get("groupTitle"));
			break;
		case TYPE_ITEM_VIEW:
			CharSequence itemText = (CharSequence) listData.get(position).get("groupItemTitle");
			// The badge has three cases: non-empty text shows as text, an empty or missing value
			// shows the icon if one is set, and otherwise the badge is gone.
			if (itemText != null && !"".equals(itemText)) {
				holderItem.itemTextView.setVisibility(View.VISIBLE);
				holderItem.itemTextView.setText(itemText);
				if (holderItem.textPadding != null) {
					// A recycled icon row gets its text background, padding and no icon back.
					int[] p = holderItem.textPadding;
					holderItem.itemTextView.setBackgroundResource(itemTextImgResourceId);
					holderItem.itemTextView.setPadding(p[0], p[1], p[2], p[3]);
					holderItem.itemTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					holderItem.textPadding = null;
				}
			} else if (-1 != itemNoTextImgResourceId && 0 != itemNoTextImgResourceId) {
				holderItem.itemTextView.setVisibility(View.VISIBLE);
				// The padding is saved once, before the first switch to the icon, so the restore
				// above gets the layout's own padding and not the 3,0,0,0 set below.
				if (holderItem.textPadding == null) {
					TextView t = holderItem.itemTextView;
					holderItem.textPadding = new int[] { t.getPaddingLeft(), t.getPaddingTop(), t.getPaddingRight(), t.getPaddingBottom() };
				}
				// The background and a recycled row's text are cleared so that only the left
				// compound icon shows.
				holderItem.itemTextView.setText("");
				holderItem.itemTextView.setBackgroundResource(0);
				holderItem.itemTextView.setPadding(3, 0, 0, 0);
				holderItem.itemTextView.setCompoundDrawablesWithIntrinsicBounds(itemNoTextImgResourceId, 0, 0, 0);
			} else {
				holderItem.itemTextView.setVisibility(View.GONE);
			}

			holderItem.textView.setText((CharSequence) listData.get(position).get("groupTitle"));
			break;
		}

		return convertView;
	}

	static class ViewHolderTag {

		TextView textView;
	}

	static class ViewHolderItem {

		/**
		 * This view is always looked up and used, so its id must exist in the item layout.
		 */
		TextView itemTextView;
		TextView textView;
		ImageView imageView;
		/** The text's own padding while the row shows the icon instead. */
		int[] textPadding;
	}
}
