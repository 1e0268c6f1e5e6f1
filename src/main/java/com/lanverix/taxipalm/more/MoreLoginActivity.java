/*
 * Signs the user in by one of two paths. The form path validates the username and password
 * locally, runs MoreDao.queryLoginResult inside a Progress callback, and, if the returned user's
 * email state is 1, stores the credentials through LoginData and opens the profile screen. The
 * broadcast path, through AuthReceiver, takes an access token from an auth broadcast, asks
 * TencentOpenAPI for the open id and then the user info, cuts a nickname out of the reply text,
 * and saves a User built from it. The registration screen is started for a result so that a
 * successful sign-up can prefill the form.
 */
package com.lanverix.taxipalm.more;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanverix.taxipalm.R;
import com.lanverix.taxipalm.abstracts.AbstractMapActivity;
import com.lanverix.taxipalm.dao.MoreDao;
import com.lanverix.taxipalm.entity.User;
import com.lanverix.taxipalm.util.LoginData;
import com.tencent.tauth.TencentOpenAPI;
import com.tencent.tauth.bean.OpenId;
import com.tencent.tauth.http.Callback;
import com.welvilio.android.commons.Check;
import com.welvilio.android.commons.Dialog;
import com.welvilio.android.commons.IProgressCallBack;
import com.welvilio.android.commons.InputMethod;
import com.welvilio.android.commons.MIntent;
import com.welvilio.android.commons.Progress;

import java.io.Serializable;

/**
 * 用户登录
 */
public class MoreLoginActivity extends AbstractMapActivity {

	/**
	 * 标题栏
	 */
	private TextView mCommonTextTitle;
	/**
	 * 返回按钮
	 */
	private Button mBtnBack;
	/**
	 * 注册按钮
	 */
	private Button mBtnRegister;
	/**
	 * 用户名
	 */
	private EditText mEditUserName;
	/**
	 * 密码
	 */
	private EditText mEditPwd;
	/**
	 * 清除
	 */
	private ImageButton mImageClear;

	/**
	 * 登录button
	 */
	private Button mBtnLogin;
	/**
	 * MoreDao
	 */
	private MoreDao moreDao;

	private static final String CALLBACK = "auth://tauth.qq.com/";
	/**
	 * Dialog id handled by onCreateDialog. showDialog and dismissDialog with this id show and hide
	 * the same progress dialog during the open id and user info requests.
	 */
	public static final int PROGRESS = 0;
	/**
	 * 腾讯开放平台 appid
	 */
	public String mAppid = "YOUR_QQ_APP_ID";

	/**
	 * Set by AuthReceiver: first the access token from the broadcast, then the open id from the
	 * first API call. Both feed the user info request.
	 */
	public String mAccessToken;
	public String mOpenId;
	private String scope = "get_user_info,add_share,add_t";
	/**
	 * 授权onReceiver
	 */
	private AuthReceiver receiver;
	/**
	 * 腾讯QQ头像
	 */
	private ImageView mImageQQLogin;

	public static final int REQUEST_PICK_PICTURE = 1001;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_more_login);
		init();
	}

	private void init() {
		// 设置标题栏
		mCommonTextTitle = (TextView) findViewById(R.id.common_title_bar).findViewById(R.id.common_text_title);
		mCommonTextTitle.setText("用户登录");
		// 返回按钮
		mBtnBack = (Button) findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethod.closeInputMethod(MoreLoginActivity.this);
				finish();
			}
		});
		// 注册按钮
		mBtnRegister = (Button) findViewById(R.id.btn_register);
		mBtnRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethod.closeInputMethod(MoreLoginActivity.this);
				Intent intent = MIntent.toActivity(MoreLoginActivity.this, MoreRegisterActivity.class);
				// Request code 1. onActivityResult checks only the result code, where 1 means
				// registration succeeded and the new credentials come back.
				MoreLoginActivity.this.startActivityForResult(intent, 1);
			}
		});
		// 用户名
		mEditUserName = (EditText) findViewById(R.id.edit_member_login_username);
		// Both fields cap input at 20 characters, the same upper bound that checkLogin enforces on
		// the password.
		mEditUserName.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });// 设置显示字符个数
		// 密码
		mEditPwd = (EditText) findViewById(R.id.edit_member_login_loginpwd);
		mEditPwd.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });// 设置显示字符个数
		// 清除
		mImageClear = (ImageButton) findViewById(R.id.btn_member_login_clear);
		mImageClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the username is cleared; the password stays as typed.
				mEditUserName.setText("");
			}

		});
		// 登录按钮
		mBtnLogin = (Button) findViewById(R.id.btn_member_login_submit);
		mBtnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethod.closeInputMethod(MoreLoginActivity.this);
				String username = mEditUserName.getText().toString().trim();
				String pwd = mEditPwd.getText().toString().trim();
				// 对用户输入进行合法性的检验
				if (checkLogin(username, pwd) && Check.checkNetwork(MoreLoginActivity.this)) {
					login(username, pwd);
				}
			}
		});
		moreDao = new MoreDao(this);
	}

	/**
	 * 合法性验证
	 * 
	 * @param username
	 *            用户名称
	 * @param pwd
	 *            密码
	 * @return 合法状态
	 */
	private boolean checkLogin(String username, String pwd) {
		boolean b = false;
		// "".equals(null) returns false, so a null value still reaches its own null check. Both
		// values arrive trimmed, so an entry of "   " becomes empty and is rejected.
		if ("".equals(username) || username == null || "".equals(pwd) || pwd == null) {
			Dialog.alert(this, "用户名或密码不能为空");
		} else if (pwd.length() < 6 || pwd.length() > 20) {
			Dialog.alert(this, "密码必须在6-20位数字或字母范围内");
		} else {
			b = true;
		}
		return b;
	}

	/**
	 * 登录
	 * 
	 * @param username
	 *            用户名
	 * @param pwd
	 *            密码
	 */
	private void login(final String username, final String pwd) {
		// serializable() runs the DAO query. excute reads the result back from the message bundle
		// under "userLogin", the same key passed to showSpinnerProgress.
		Progress progress = new Progress(MoreLoginActivity.this, new IProgressCallBack() {

			@Override
			public Serializable serializable() {
				return moreDao.queryLoginResult(username, pwd);
			}

			@Override
			public void excute(Message message) {
				User user = (User) message.getData().getSerializable("userLogin");
				// A null user means the query found no match. A user found with an emailState
				// other than 1 is refused as not activated, and nothing is stored.
				if (user == null) {
					Dialog.alert(MoreLoginActivity.this, "用户名或密码不正确");
				} else {
					if (user.getEmailState() == 1) {
						// LoginData is what MoreActivity reads to decide between opening this
						// screen and the profile.
						LoginData.setUserInfo(MoreLoginActivity.this, username, pwd, user);
						Intent intent = MIntent.toActivity(MoreLoginActivity.this, MoreMyInfoActivity.class, "user", user);
						startActivity(intent);
						// Finishing here removes the login screen, so pressing back on the profile
						// does not return to it.
						finish();
					} else {
						Dialog.alert(MoreLoginActivity.this, "您的账号没有激活，请登录注册邮箱点击激活");
					}
				}
			}
		});
		progress.showSpinnerProgress("userLogin");
	}

	/**
	 * 回调函数
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 注册成功跳转到登录的界面
		if (resultCode == 1) {
			// A result code of 1 is expected to come with extras holding username and pwd. A null
			// Intent or missing extras would throw here.
			mEditUserName.setText(data.getExtras().getString("username"));
			mEditPwd.setText(data.getExtras().getString("pwd"));
		}
	}

	@Override
	protected android.app.Dialog onCreateDialog(int id) {
		// Only PROGRESS builds a dialog; any other id returns null.
		android.app.Dialog dialog = null;
		switch (id) {
		case PROGRESS:
			ProgressDialog b = new ProgressDialog(MoreLoginActivity.this);
			b.setMessage("请求中,请稍等...");
			dialog = b;
			break;
		}
		return dialog;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// receiver is set only by registerIntentReceivers, so this check avoids unregistering a
		// receiver that was never registered, which would throw.
		if (receiver != null) {
			unregisterIntentReceivers();
		}
	}

	private void registerIntentReceivers() {
		receiver = new AuthReceiver();
		IntentFilter filter = new IntentFilter();
		// AuthReceiver handles each broadcast with this action.
		filter.addAction("com.tencent.auth.BROWSER");
		registerReceiver(receiver, filter);
	}

	private void unregisterIntentReceivers() {
		unregisterReceiver(receiver);
	}

	public class AuthReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// The token check and the error check below are separate ifs rather than branches of
			// one if, so each is handled on its own.
			Bundle exts = intent.getExtras();
			String access_token = exts.getString("access_token");
			String error_ret = exts.getString("error");

			if (access_token != null) {
				mAccessToken = access_token;
				// The dialog is shown only while the activity is not finishing.
				if (!isFinishing()) {
					showDialog(PROGRESS);
				}
				TencentOpenAPI.openid(access_token, new Callback() {

					@Override
					public void onSuccess(final Object obj) {
						// The callback's result is handled through runOnUiThread, because dialog
						// and screen changes must happen on the main thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The first progress dialog closes before the open id is checked.
								// It is shown again for the second request only when a non-empty
								// open id came back.
								MoreLoginActivity.this.dismissDialog(PROGRESS);
								mOpenId = ((OpenId) obj).getOpenId();
								if (mOpenId != null && !"".equals(mOpenId)) {
									if (!isFinishing()) {
										showDialog(PROGRESS);
									}
									TencentOpenAPI.userInfo(mAccessToken, mAppid, mOpenId, new Callback() {
										@Override
										public void onSuccess(final Object obj) {
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													MoreLoginActivity.this.dismissDialog(PROGRESS);
													String result = obj.toString();
													// The reply's text must contain nickname; otherwise
													// nothing happens after the dialog closes.
													if (result == null || "".equals(result) || !result.contains("nickname")) {
														return;
													}
													Log.i("mytag", obj.toString());
													// The nickname is cut from the raw text between the
													// first colon and the first "icon_". For example, in
													// k:Bobicon_1 the index is 1 and index2 is 5, so
													// substring(2, 5) gives "Bob".
													int index = result.indexOf(":");
													int index2 = result.indexOf("icon_");
													if (-1 != index && -1 != index2) {
														String nickName = result.substring(index + 1, index2);
														if (nickName == null || "".equals(nickName)) {
															return;
														}
														User user = new User();
														// An email state of 1 matches what the form login
														// requires. The nickname serves as both login id and
														// nickname, and the stored password is empty.
														user.setEmailState(1);
														user.setLoginId(nickName);
														user.setNiki(nickName);
														user.setIntegral(20);// 赠送20积分
														LoginData.setUserInfo(MoreLoginActivity.this, nickName, "", user);
														Intent intent = MIntent.toActivity(MoreLoginActivity.this, MoreMyInfoActivity.class, "user", user);
														startActivity(intent);
														finish();
													}
												}
											});
										}

										@Override
										public void onFail(int ret, String msg) {
											runOnUiThread(new Runnable() {

												@Override
												public void run() {
													MoreLoginActivity.this.dismissDialog(PROGRESS);
												}

											});
										}

										@Override
										public void onCancel(int flag) {
										}

									});
								}
							}

						});

					}

					@Override
					public void onFail(int ret, String msg) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								MoreLoginActivity.this.dismissDialog(PROGRESS);
							}
						});
					}

					@Override
					public void onCancel(int flag) {
					}

				});

			}

			// An error key in the broadcast only triggers a short toast.
			if (error_ret != null) {

				Toast.makeText(MoreLoginActivity.this, "对不起，授权失败", Toast.LENGTH_SHORT).show();

			}
		}
	}
}
