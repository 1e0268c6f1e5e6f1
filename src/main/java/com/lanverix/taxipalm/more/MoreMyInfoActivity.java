/*
 * Shows the signed-in user's profile from the User passed in the intent extra "user", filling the
 * username, mobile, email and points fields. Logout asks for confirmation, clears the stored login
 * data through LoginData, then opens the login screen and finishes this one.
 */
package com.lanverix.taxipalm.more;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanverix.taxipalm.R;
import com.lanverix.taxipalm.abstracts.AbstractMapActivity;
import com.lanverix.taxipalm.entity.User;
import com.lanverix.taxipalm.util.LoginData;
import com.welvilio.android.commons.Dialog;
import com.welvilio.android.commons.MIntent;

/**
 * 个人中心
 */
public class MoreMyInfoActivity extends AbstractMapActivity {

	/**
	 * 标题栏
	 */
	private TextView mCommonTextTitle;
	/**
	 * 返回按钮
	 */
	private Button mBtnBack;
	/**
	 * 注销按钮
	 */
	private Button mBtnExit;
	/**
	 * 用户
	 */
	private User user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_more_myinfo);
		init();
	}

	private void init() {
		// 设置标题栏
		mCommonTextTitle = (TextView) findViewById(R.id.common_title_bar).findViewById(R.id.common_text_title);
		mCommonTextTitle.setText("个人中心");
		// 返回按钮
		mBtnBack = (Button) findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 注销按钮
		mBtnExit = (Button) findViewById(R.id.btn_exit);
		mBtnExit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Dialog.confirm(MoreMyInfoActivity.this, "确定要注销吗？", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Logout is stored as an empty username, an empty password and a null
						// user.
						LoginData.setUserInfo(MoreMyInfoActivity.this, "", "", null);
						Intent intent = MIntent.toActivity(MoreMyInfoActivity.this, MoreLoginActivity.class);
						startActivity(intent);
						// Finishing keeps this profile out of the back stack after logout.
						finish();
					}
				});
			}
		});
		// The extra is required. MoreActivity and MoreLoginActivity both pass a User under "user",
		// and if it were missing the getters below would throw a NullPointerException.
		user = (User) getIntent().getSerializableExtra("user");
		// 用户名
		EditText mEditUserName = (EditText) findViewById(R.id.edit_more_myinfo_username);
		// An empty login id is shown as empty and any other value is shown as is; the same pattern
		// applies to mobile and email below.
		mEditUserName.setText("".equals(user.getLoginId()) ? "" : user.getLoginId());
		// 电话号码
		EditText mEditPhoneNumber = (EditText) findViewById(R.id.edit_more_myinfo_phoneNumber);
		mEditPhoneNumber.setText("".equals(user.getMobile()) ? "" : user.getMobile());
		// 邮箱
		EditText mEditEmail = (EditText) findViewById(R.id.edit_more_myinfo_email);
		mEditEmail.setText("".equals(user.getEmail()) ? "" : user.getEmail());
		// 积分
		EditText mEditIntegral = (EditText) findViewById(R.id.edit_member_myinfo_integral);
		// Zero points show as an empty field instead of 0, while 20, for example, shows as "20".
		mEditIntegral.setText(user.getIntegral() == 0 ? "" : String.format("%s", user.getIntegral()));
	}

}
