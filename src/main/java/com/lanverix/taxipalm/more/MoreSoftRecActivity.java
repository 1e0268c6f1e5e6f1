/*
 * Shows a fixed list of two recommended apps and opens the tapped entry's URL with an ACTION_VIEW
 * intent. init builds the list and hands it to MoreSoftRecAdapter for rendering. The click handler
 * indexes the same list by position, so the rows and the URLs always come from one object.
 */
package com.lanverix.taxipalm.more;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lanverix.taxipalm.R;
import com.lanverix.taxipalm.abstracts.AbstractMapActivity;
import com.lanverix.taxipalm.entity.Soft;

import java.util.ArrayList;
import java.util.List;

public class MoreSoftRecActivity extends AbstractMapActivity {
	private TextView mCommonTextTitle;
	private Button mBtnBack;
	private ListView mListSofts;
	private List<Soft> mListSoftDatas;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_more_soft_rec);
		init();
	}

	private void init() {
		mCommonTextTitle = (TextView) findViewById(R.id.common_title_bar)
				.findViewById(R.id.common_text_title);
		mCommonTextTitle.setText("其他应用推荐");
		mBtnBack = (Button) findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				MoreSoftRecActivity.this.finish();
			}
		});
		// Each Soft takes an icon drawable, string resource ids for the title and the summary, and
		// the URL to open.
		mListSoftDatas = new ArrayList<Soft>();
		mListSoftDatas.add(new Soft(R.drawable.worldpalm_icon,
				R.string.text_more_soft1_title,
				R.string.text_more_soft1_content, "http://www.app-vendor.example"));
		mListSoftDatas.add(new Soft(R.drawable.buspalm_icon,
				R.string.text_more_soft2_title,
				R.string.text_more_soft2_content, "http://www.app-vendor.example"));
		mListSofts = (ListView) findViewById(R.id.list_more_software);
		mListSofts.setAdapter(new MoreSoftRecAdapter(this, mListSoftDatas));
		mListSofts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes mListSoftDatas directly, which works because the adapter
				// renders this same list with item ids equal to positions.
				Uri uri = Uri.parse(mListSoftDatas.get(position).getUrl());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
	}
}
