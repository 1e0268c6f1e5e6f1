/*
 * Collects the registration fields and validates them in a fixed order in check. Only when every
 * rule passes and the network check succeeds does it hand them to register, which gets a result
 * string from MoreDao through a Progress callback. The string "ok" leads to a confirm dialog that
 * returns the username and password with result code 1 and closes the screen. Two known failure
 * phrases map to their own alerts. Six clear buttons share one listener that empties the matching
 * field by view id, and moreDao is created at the end of init.
 */
package com.lanverix.taxipalm.more;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanverix.taxipalm.R;
import com.lanverix.taxipalm.abstracts.AbstractMapActivity;
import com.lanverix.taxipalm.dao.MoreDao;
import com.welvilio.android.commons.Check;
import com.welvilio.android.commons.CheckNumber;
import com.welvilio.android.commons.Dialog;
import com.welvilio.android.commons.IProgressCallBack;
import com.welvilio.android.commons.InputMethod;
import com.welvilio.android.commons.Progress;

import java.io.Serializable;

public class MoreRegisterActivity extends AbstractMapActivity {
	private TextView mCommonTextTitle;
	private Button mBtnBack, mBtnSubmit;
	private EditText mEditUserName, mEditPwd, mEditConfirmPwd, mEditNick,
			mEditPhone, mEditEmail;

	private ImageButton mBtnUserNameClear, mBtnPwdClear, mBtnConfirmClear,
			mBtnNickClear, mBtnPhoneClear, mBtnEmailClear;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_more_register);
		init();
	}

	private void init() {
		// The title view is looked up inside the shared title bar layout, so its id only needs to
		// be unique within that bar.
		mCommonTextTitle = (TextView) findViewById(R.id.common_title_bar)
				.findViewById(R.id.common_text_title);
		mCommonTextTitle.setText("用户注册");
		mBtnBack = (Button) findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				InputMethod.closeInputMethod(MoreRegisterActivity.this);
				MoreRegisterActivity.this.finish();
			}
		});
		mEditUserName = (EditText) findViewById(R.id.edit_more_register_username);
		// These length filters stop typing at 20 characters for username, passwords and nickname,
		// and at 11 for the phone, matching the upper bounds that check enforces.
		mEditUserName.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });
		mEditPwd = (EditText) findViewById(R.id.edit_more_register_password);
		mEditPwd.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });
		mEditConfirmPwd = (EditText) findViewById(R.id.edit_more_register_paypassword);
		mEditConfirmPwd.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });
		mEditNick = (EditText) findViewById(R.id.edit_more_register_nickname);
		mEditNick.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });
		mEditPhone = (EditText) findViewById(R.id.edit_more_register_phoneName);
		mEditPhone.setFilters(new InputFilter[] { new InputFilter.LengthFilter(11) });
		mEditEmail = (EditText) findViewById(R.id.edit_more_register_email);

		mBtnUserNameClear = (ImageButton) findViewById(R.id.more_register_username_clear);
		mBtnUserNameClear.setOnClickListener(onClickListener);
		mBtnPwdClear = (ImageButton) findViewById(R.id.member_register_password_clear);
		mBtnPwdClear.setOnClickListener(onClickListener);

		mBtnConfirmClear = (ImageButton) findViewById(R.id.member_register_confirmpwd_clear);
		mBtnConfirmClear.setOnClickListener(onClickListener);

		mBtnNickClear = (ImageButton) findViewById(R.id.member_register_nickname_clear);
		mBtnNickClear.setOnClickListener(onClickListener);

		mBtnPhoneClear = (ImageButton) findViewById(R.id.member_register_phonenumber_clear);
		mBtnPhoneClear.setOnClickListener(onClickListener);

		mBtnEmailClear = (ImageButton) findViewById(R.id.member_register_email_clear);
		mBtnEmailClear.setOnClickListener(onClickListener);

		mBtnSubmit = (Button) findViewById(R.id.btn_more_register_submit);
		mBtnSubmit.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The keyboard is closed before any alert from check or the progress spinner
				// appears.
				InputMethod.closeInputMethod(MoreRegisterActivity.this);
				// Every value is trimmed, so leading or trailing spaces never count toward the
				// length rules and input of only spaces is treated as empty.
				String username = mEditUserName.getText().toString().trim();
				String pwd = mEditPwd.getText().toString().trim();
				String confirmPwd = mEditConfirmPwd.getText().toString().trim();
				String nickname = mEditNick.getText().toString().trim();
				String phoneNumber = mEditPhone.getText().toString().trim();
				String email = mEditEmail.getText().toString().trim();

				if (check(username, pwd, confirmPwd, nickname, phoneNumber,
						email)) {
					// The network is checked only after validation passes, so invalid input
					// produces an alert without any network check.
					if (Check.checkNetwork(MoreRegisterActivity.this)) {
						register(username, pwd, nickname, phoneNumber, email);
					}
				}

			}
		});
		// moreDao is assigned here, after the submit listener is installed; register dereferences
		// it inside its callback.
		moreDao = new MoreDao(this);
	}

	/**
	 * One listener serves all six clear buttons by switching on the clicked view's id; an unlisted
	 * id falls to default and does nothing.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.more_register_username_clear:
				mEditUserName.setText("");
				break;
			case R.id.member_register_password_clear:
				mEditPwd.setText("");
				break;
			case R.id.member_register_confirmpwd_clear:
				mEditConfirmPwd.setText("");
				break;
			case R.id.member_register_nickname_clear:
				mEditNick.setText("");
				break;
			case R.id.member_register_phonenumber_clear:
				mEditPhone.setText("");
				break;
			case R.id.member_register_email_clear:
				mEditEmail.setText("");
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Returns true only when every rule holds, checked in this order: username, password, confirm
	 * password, equality, nickname, phone, email. The first failing rule shows one alert and ends
	 * the chain, so a submit shows at most one message. Example: the username "abc12" has 5
	 * characters, fails the 6-20 length rule, and the password is never inspected.
	 */
	private boolean check(String username, String pwd, String confirmPwd,
			String nickname, String phoneNumber, String email) {
		boolean flag = false;
		if (username != null && !"".equals(username)) {
			// Chinese characters are tested before length, so a Chinese username gets that message
			// even when its length is also out of range.
			if (CheckNumber.isChinese(username)) {
				Dialog.alert(this, "用户名不能有中文");
			} else {
				if (username.length() < 6 || username.length() > 20) {
					Dialog.alert(this, "用户名长度在6-20位之间");
				} else {
					if (pwd == null || "".equals(pwd)) {
						Dialog.alert(this, "密码不能为空");
					} else if (pwd.length() < 6 || pwd.length() > 20) {
						Dialog.alert(this, "登录密码长度在6-20位之间");
					} else if (CheckNumber.isChinese(pwd)) {
						Dialog.alert(this, "登录密码不能有中文");
					} else {
						if (confirmPwd == null || "".equals(confirmPwd)) {
							Dialog.alert(this, "确认密码不能为空");
						} else if (confirmPwd.length() < 6
								|| confirmPwd.length() > 20) {
							Dialog.alert(this, "确认密码长度在6-20位之间");
						} else if (CheckNumber.isChinese(confirmPwd)) {
							Dialog.alert(this, "确认密码不能有中文");
						} else {
							// The two passwords are compared only after both pass their own rules,
							// using exact, case-sensitive equals.
							if (!pwd.equals(confirmPwd)) {
								Dialog.alert(this, "登录密码和确认密码不相等");
							} else {
								if (nickname == null || "".equals(nickname)) {
									Dialog.alert(this, "昵称不能为空");
								} else if (nickname.length() < 1
										|| nickname.length() > 20) {
									Dialog.alert(this, "昵称长度在1-20位之间");
								} else {
									if (phoneNumber == null
											|| "".equals(phoneNumber)) {
										Dialog.alert(this, "手机号码不能为空");
									} else if (!CheckNumber
											.isMobileNO(phoneNumber)) {
										Dialog.alert(this, "手机号码不正确");
									} else {
										if (email == null || "".equals(email)) {
											Dialog.alert(this, "邮箱不能为空");
										} else if (!CheckNumber
												.isEmailNO(email)) {
											Dialog.alert(this, "邮箱不正确");
										} else {
											flag = true;
										}
									}
								}
							}
						}
					}
				}
			}
		} else {
			Dialog.alert(this, "用户名不能为空");
		}
		return flag;
	}

	private MoreDao moreDao;

	/**
	 * serializable returns the MoreDao result and excute reads it back from the message data under
	 * "userRegister". That same key is passed to showSpinnerProgress, so the two strings must stay
	 * identical.
	 */
	private void register(final String username, final String pwd,
			final String nickname, final String phoneNumber, final String email) {
		new Progress(this, new IProgressCallBack() {

			public Serializable serializable() {
				return moreDao.queryRegisterResult(username, pwd, nickname,
						phoneNumber, email);
			}

			public void excute(Message message) {
				String registerResult = (String) message.getData()
						.getSerializable("userRegister");
				// A null or empty result is reported as a generic registration failure.
				if (registerResult == null || "".equals(registerResult)) {
					Dialog.alert(MoreRegisterActivity.this, "对不起，注册失败");
				} else {
					// Only the exact string "ok" counts as success; any other non-empty text is
					// searched for known phrases.
					if ("ok".equals(registerResult)) {
						Dialog.confirm(MoreRegisterActivity.this,
								"恭喜您，注册成功并且激活链接已发送至您的邮箱，点击激活，是否立即登录？",
								new DialogInterface.OnClickListener() {
									// Confirming puts the entered username and password into the
									// result intent with code 1 and closes this screen.
									public void onClick(DialogInterface dialog,
											int which) {
										Intent intent = new Intent();
										intent.putExtra("username", username);
										intent.putExtra("pwd", pwd);
										setResult(1, intent);
										MoreRegisterActivity.this.finish();
									}

								});
					} else {
						// A result that is neither "ok" nor contains either phrase shows no
						// dialog.
						if (registerResult.contains("抢注")) {
							Dialog.alert(MoreRegisterActivity.this, "对不起，该账号已经注册");
						} else if (registerResult.contains("邮箱已被注册")) {
							Dialog.alert(MoreRegisterActivity.this, "对不起，邮箱已被注册，请重新填写");
						}
					}
				}
			}
		}).showSpinnerProgress("userRegister");
	}
}
