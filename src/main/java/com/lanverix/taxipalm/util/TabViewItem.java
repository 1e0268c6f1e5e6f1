/*
 * Inflates the tab item layout and fills its icon and label, giving a view that can serve as a tab
 * indicator.
 */
package com.lanverix.taxipalm.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanverix.taxipalm.R;

public class TabViewItem {
	public static View createTabView(Context context,String content,int imageViewId){
		// Inflated with no parent, so the caller attaches the view, and layout params on the root
		// element are not applied.
		View vi = LayoutInflater.from(context).inflate(R.layout.tabwidget_item_view,null);
		ImageView iv = (ImageView)vi.findViewById(R.id.tab_widget_icon);
		iv.setImageResource(imageViewId);
		TextView tv = (TextView)vi.findViewById(R.id.tab_widget_content);
		tv.setText(content);
		return vi;
	}
}
