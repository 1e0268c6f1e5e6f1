/*
 * Takes a feedback text and a contact, validates both in check, checks the network, then submits
 * them through MoreDao inside a Progress callback. Any non-empty reply counts as success and shows
 * a thank-you alert whose button closes the screen. A null or empty reply shows a retry message
 * and keeps the entered text. moreDao is created at the end of init and is used only by
 * submitSuggestions.
 */
package com.lanverix.taxipalm.more;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

public class MoreSuggestionActivity extends AbstractMapActivity {
	private TextView mCommonTextTitle;
	private Button mBtnBack, mBtnSubmit;
	private EditText mEditSuggestion, mEditContact;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_more_suggestion);
		init();
	}

	private void init() {
		mCommonTextTitle = (TextView) findViewById(R.id.common_title_bar)
				.findViewById(R.id.common_text_title);
		mCommonTextTitle.setText("意见反馈");
		mBtnBack = (Button) findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				InputMethod.closeInputMethod(MoreSuggestionActivity.this);
				MoreSuggestionActivity.this.finish();
			}
		});
		mEditSuggestion = (EditText) findViewById(R.id.edit_more_suggestion);
		// Feedback typing stops at 500 characters.
		mEditSuggestion.setFilters(new InputFilter[] { new InputFilter.LengthFilter(500) });
		mEditContact = (EditText) findViewById(R.id.edit_more_suggestion_contact);
		mBtnSubmit = (Button) findViewById(R.id.btn_more_suggestion_submit);
		mBtnSubmit.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				InputMethod.closeInputMethod(MoreSuggestionActivity.this);
				// Both values are trimmed, so input of only spaces counts as empty and fails
				// check.
				String suggestions = mEditSuggestion.getText().toString()
						.trim();
				String contact = mEditContact.getText().toString().trim();
				if (check(suggestions, contact)) {
					if (Check.checkNetwork(MoreSuggestionActivity.this))
						submitSuggestions(suggestions, contact);
				}
			}

		});
		moreDao = new MoreDao(this);
	}

	/**
	 * Returns true only for non-empty feedback and a non-empty contact that passes at least one of
	 * the phone, email or number tests. The first failure shows one alert and returns false.
	 * Example: feedback present but contact left blank gives the contact prompt and no submit.
	 */
	private boolean check(String suggestions, String contact) {
		boolean flag = false;
		if (suggestions == null || "".equals(suggestions)) {
			Dialog.alert(this, "请输入您的宝贵意见");
		} else {
			if (contact == null || "".equals(contact)) {
				Dialog.alert(this, "请输入您的联系方式");
			} else if (CheckNumber.isMobileNO(contact)
					|| CheckNumber.isEmailNO(contact) ||
					CheckNumber.isNumber(contact)) {
				flag = true;
			} else {
				Dialog.alert(this, "请输入格式正确的联系方式");
			}
		}
		return flag;
	}

	private MoreDao moreDao;

	private void submitSuggestions(final String suggestions, final String contact) {
		// serializable returns the MoreDao result and excute reads it under "suggestions", the
		// same key passed to showSpinnerProgress, so the two strings must match.
		new Progress(this, new IProgressCallBack() {

			public Serializable serializable() {
				return moreDao.querySuggestionResult(suggestions, contact);
			}

			public void excute(Message message) {
				String result = (String) message.getData().getSerializable(
						"suggestions");
				// No specific success token is checked here; any non-empty result is treated as
				// accepted.
				if (result == null || result.length() == 0) {
					Dialog.alert(MoreSuggestionActivity.this, "提交失败，请重试");
				} else {
					Dialog.alert(MoreSuggestionActivity.this, "感谢您的宝贵意见和建议",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									MoreSuggestionActivity.this.finish();
								}
							});
				}
			}
		}).showSpinnerProgress("suggestions");
	}
}
