/*
 * Builds the settings menu and attaches a click handler to each row. The about and feedback rows
 * open their screens directly. The personal-center row reads stored login data and opens either
 * the login screen or the profile screen, passing along a User rebuilt from that data. The sharing
 * and update rows share the lastClickTime throttle, and an update check started here is cancelled
 * in onPause.
 */
package com.lanverix.taxipalm.more;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanverix.taxipalm.R;
import com.lanverix.taxipalm.abstracts.AbstractMapActivity;
import com.lanverix.taxipalm.entity.User;
import com.lanverix.taxipalm.update.UpdateVersion;
import com.lanverix.taxipalm.util.LoginData;
import com.welvilio.android.commons.Check;
import com.welvilio.android.commons.MIntent;

import java.util.List;

/**
 * 更多
 */
public class MoreActivity extends AbstractMapActivity {

	/**
	 * Time in milliseconds of the last sharing or update click. Both rows read and write this one
	 * field, so a click on either row within a second of a click on the other is ignored. It
	 * starts at -1 so that the first click passes.
	 */
	private long lastClickTime = -1;

	/**
	 * 检查更新对象
	 */
	private UpdateVersion updateVersion;
	/**
	 * 标题栏
	 */
	private TextView mCommonTextTitle;
	/**
	 * 个人中心
	 */
	private RelativeLayout mRelPersonalCenter;

	/**
	 * 推荐给朋友
	 */
	private RelativeLayout mRelSharing;

	/**
	 * 帮助引导
	 */
	private RelativeLayout mRelHelpguid;
	/**
	 * 标记好评
	 */
	private RelativeLayout mRelMarking;
	/**
	 * 软件介绍
	 */
	private RelativeLayout mRelSoftware;
	/**
	 * 检查软件版本
	 */
	private RelativeLayout mRelUpdate;
	/**
	 * 建议反馈
	 */
	private RelativeLayout mRelSuggestionFeedback;
	/**
	 * 关于我们
	 */
	private RelativeLayout mRelAbout;
	/**
	 * 用户
	 */
	private User user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_more);
		init();
	}

	private void init() {
		// 设置标题栏
		mCommonTextTitle = (TextView) findViewById(R.id.common_title_bar).findViewById(R.id.common_text_title);
		mCommonTextTitle.setText("更多设置");
		// 个人中心
		mRelPersonalCenter = (RelativeLayout) findViewById(R.id.more_personalcenter);
		mRelPersonalCenter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				initLoginInfo();
			}
		});
		// 推荐给朋友
		mRelSharing = (RelativeLayout) findViewById(R.id.more_sharing);
		mRelSharing.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Throttle example: clicks at t=5000 and t=5600 differ by 600, so the second is
				// dropped. lastClickTime is still updated below, so each rapid tap pushes the
				// one-second block further out.
				if (System.currentTimeMillis() - lastClickTime > 1000) {
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, String.format("%s", getString(R.string.text_more_share_sendmsg)));
					startActivity(Intent.createChooser(intent, "选择分享"));
				}
				lastClickTime = System.currentTimeMillis();

			}
		});
		// 关于我们
		mRelAbout = (RelativeLayout) findViewById(R.id.more_about);
		mRelAbout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = MIntent.toActivity(MoreActivity.this, MoreAboutActivity.class);
				startActivity(intent);
			}
		});
		// 检查软件版本
		mRelUpdate = (RelativeLayout) findViewById(R.id.more_update);
		mRelUpdate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (System.currentTimeMillis() - lastClickTime > 1000) {
					// The check starts only when Check.checkNetwork reports a connection. The
					// first argument is the update descriptor XML and the second is the APK to
					// download.
					if (Check.checkNetwork(MoreActivity.this)) {
						checkUpdate("http://update.example:8088/WPCServer/update/updatetaxi/update.xml", "http://update.example:8088/WPCServer/update/updatetaxi/TaxiPalm.apk");
					}
				}
				lastClickTime = System.currentTimeMillis();
			}
		});
		// 建议反馈
		mRelSuggestionFeedback = (RelativeLayout) findViewById(R.id.more_suggestion_feedback);
		mRelSuggestionFeedback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = MIntent.toActivity(MoreActivity.this, MoreSuggestionActivity.class);
				startActivity(intent);
			}
		});

	}

	private void checkUpdate(String xmlUrl, String apkUrl) {
		// Each check creates a new UpdateVersion that replaces any earlier one in the field, so
		// onPause cancels only the most recent check.
		updateVersion = new UpdateVersion(this, xmlUrl, apkUrl, false);
		updateVersion.update();
	}

	private void initLoginInfo() {
		List<Object> infos = LoginData.getUserInfo(this);
		// The user counts as logged out when the stored info is null or empty, or when its first
		// entry's string form is empty.
		if (infos == null || infos.size() <= 0 || "".equals(infos.get(0).toString())) {
			// 未登录，跳转到登录界面
			Intent intent = MIntent.toActivity(MoreActivity.this, MoreLoginActivity.class);
			startActivity(intent);
		} else {
			user = setUser(infos);
			// 个人中心
			Intent intent = MIntent.toActivity(MoreActivity.this, MoreMyInfoActivity.class, "user", user);
			startActivity(intent);
		}
	}

	/**
	 * Rebuilds a User from the stored list by fixed position: indexes 2 to 9 hold code, email,
	 * email state, integral, login id, mobile, nickname and ranking, and indexes 0 and 1 are not
	 * read here. The Integer casts need those slots to hold Integer objects, otherwise a
	 * ClassCastException is thrown.
	 */
	private User setUser(List<Object> list) {
		User user = new User();
		user.setCode((Integer) list.get(2));
		user.setEmail(list.get(3).toString());
		user.setEmailState((Integer) list.get(4));
		user.setIntegral((Integer) list.get(5));
		user.setLoginId(list.get(6).toString());
		user.setMobile(list.get(7).toString());
		user.setNiki(list.get(8).toString());
		user.setRanking((Integer) list.get(9));
		return user;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// updateVersion stays null until an update check has been started, which is why it is
		// checked first.
		if (updateVersion != null) {
			updateVersion.cancel();
		}
	}
}
