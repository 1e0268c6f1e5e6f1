/*
 * Binds each map in listData to one fixed row layout, whose layout id and child view ids come from
 * a ParamSimpleAdapterA. getView inflates a row only when no recycled view is given and keeps the
 * four child views in a holder stored as the view's tag. It then sets both texts, both images and
 * the right-image listener for the position.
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
 * 自定义adapter
 */
public class SimpleAdapterA extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<Map<String, Object>> listData;
	// 设置参数
	private ParamSimpleAdapterA param;

	public SimpleAdapterA(Context context, List<Map<String, Object>> listData, ParamSimpleAdapterA param) {

		mInflater = LayoutInflater.from(context);
		this.listData = listData;
		this.param = param;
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
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolderItem holderItem = null;
		if (convertView == null) {
			convertView = mInflater.inflate(param.getItemResourceId(), null);
			holderItem = new ViewHolderItem();
			holderItem.textLeft = (TextView) convertView.findViewById(param.getItemTextLeftId());
			holderItem.imgRight = (ImageView) convertView.findViewById(param.getItemImageRightId());
			holderItem.imgContent = (ImageView) convertView.findViewById(param.getItemImageContentId());
			holderItem.textSubTitle = (TextView) convertView.findViewById(param.getItemTextSubTitleId());

			convertView.setTag(holderItem);

		} else {
			holderItem = (ViewHolderItem) convertView.getTag();
		}

		// String.valueOf turns a missing title or subTitle into the text "null".
		holderItem.textLeft.setText(String.valueOf(listData.get(position).get("title")));
		// imgRight and imgContent must map to Integer drawable ids; a missing key fails when it is
		// unboxed.
		holderItem.imgRight.setImageDrawable(convertView.getResources().getDrawable(
				(Integer) listData.get(position).get("imgRight")));
		holderItem.imgContent.setImageDrawable(convertView.getResources().getDrawable(
				(Integer) listData.get(position).get("imgContent")));
		holderItem.textSubTitle.setText(String.valueOf(listData.get(position).get("subTitle")));
		// The listener is set on every bind because a recycled view still holds the listener of
		// the row it last showed.
		holderItem.imgRight.setOnClickListener(param.getImgRightListeners().get(position));


		return convertView;
	}

	static class ViewHolderItem {

		TextView textLeft;
		ImageView imgRight;
		TextView textSubTitle;
		ImageView imgContent;
	}

}
