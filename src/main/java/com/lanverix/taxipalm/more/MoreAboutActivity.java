/*
 * Shows the about screen: it sets the shared title bar text, makes the back button close the
 * activity, and fills the version label with the version PackageInfos reports for this app.
 */
package com.lanverix.taxipalm.more;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanverix.taxipalm.R;
import com.lanverix.taxipalm.abstracts.AbstractMapActivity;
import com.welvilio.android.commons.PackageInfos;

/**
 * 关于我们
 */
public class MoreAboutActivity extends AbstractMapActivity {

	private long lastClickTime = -1;

	/**
	 * 标题栏
	 */
	private TextView mCommonTextTitle;
	/**
	 * 返回按钮
	 */
	private Button mBtnBack;
	/**
	 * 版本
	 */
	private TextView mTextVersion;

	/**
	 * Email
	 */
	private TextView mTextEmail;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_more_about);
		init();
	}

	private void init() {
		// 设置标题栏
		mCommonTextTitle = (TextView) findViewById(R.id.common_title_bar).findViewById(R.id.common_text_title);
		mCommonTextTitle.setText("关于我们");
		// 返回按钮
		mBtnBack = (Button) findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 版本
		mTextVersion = (TextView) findViewById(R.id.more_about_version);
		// The version text from PackageInfos.getVersion replaces %s after the label prefix.
		mTextVersion.setText(String.format("版本号：%s", PackageInfos.getVersion(this)));
	}

}
