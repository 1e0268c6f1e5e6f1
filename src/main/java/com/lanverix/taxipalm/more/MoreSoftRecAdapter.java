/*
 * Renders each Soft as a horizontal row built in code: an icon on the left and a vertical block
 * with a title and a one-line summary on the right. getView builds a new row on every call without
 * using convertView, and item ids are simply list positions.
 */
package com.lanverix.taxipalm.more;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanverix.taxipalm.R;
import com.lanverix.taxipalm.entity.Soft;

import java.util.List;

public class MoreSoftRecAdapter extends BaseAdapter {
	private Context context;
	/**
	 * The list is stored by reference, so getCount and getView reflect whatever the caller's list
	 * holds at the time of each call.
	 */
	private List<Soft> mListSoftDatas;

	public MoreSoftRecAdapter(Context context, List<Soft> mListSoftDatas) {
		this.context = context;
		this.mListSoftDatas = mListSoftDatas;
	}

	public int getCount() {
		return mListSoftDatas.size();
	}

	public Object getItem(int position) {
		return mListSoftDatas.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// 一行内容
		LinearLayout ll = new LinearLayout(context);
		ll.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		ll.setPadding(5, 5, 5, 5);
		// 图标
		ImageView iv = new ImageView(context);
		// Plain LayoutParams sizes are in raw pixels, so this 50 by 50 icon appears at different
		// physical sizes on screens of different density.
		iv.setLayoutParams(new ViewGroup.LayoutParams(50, 50));
		iv.setBackgroundResource(mListSoftDatas.get(position).getDrawableId());
		// 右侧说明参数
		LinearLayout ll2 = new LinearLayout(context);
		ll2.setOrientation(LinearLayout.VERTICAL);
		ll2.setPadding(10, 0, 0, 0);
		TextView title = new TextView(context);
		title.setTextSize(20);
		title.setTextColor(0xff2F3E46);
		title.setText(context.getString(mListSoftDatas.get(position).getTitle()));
		TextView summary = new TextView(context);
		// The summary is kept to one line and cut with an ellipsis at its end when it is too long.
		summary.setEllipsize(TextUtils.TruncateAt.END);
		summary.setSingleLine(true);
		summary.setTextColor(0xff2F3E46);
		summary.setText(context.getString(mListSoftDatas.get(position).getContent()));
		ll2.addView(title);
		ll2.addView(summary);

		ll.addView(iv);
		// A weight of 1 lets the text block take the width left after the icon.
		ll.addView(ll2, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		ll.setBackgroundResource(R.drawable.selector_list_white);
		
		return ll;
	}

}
