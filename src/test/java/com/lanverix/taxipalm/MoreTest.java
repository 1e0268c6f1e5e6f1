/*
 * Robolectric tests of the settings-tab screens, built on AppTestBase. Each test starts a screen,
 * types into fields by id, clicks, and checks the alert text, the next started intent, or the
 * stored login. Steps answered by the server wait for the expected dialog with see(). Local field
 * checks use alertAlone(), which also proves exactly one new dialog appeared. Some tests seed
 * accounts by calling the server directly with server(...) or redirect requests through
 * http.proxyPort. feedback() reads the suggestions kept by the StubServer class.
 */
package com.lanverix.taxipalm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lanverix.taxipalm.entity.User;
import com.lanverix.taxipalm.main.MainActivity;
import com.lanverix.taxipalm.more.*;
import com.lanverix.taxipalm.util.LoginData;
import com.welvilio.android.commons.MIntent;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Jobs 10 to 16: the 设置 tab, about, login, register, my info, suggestion, recommended apps. */
public class MoreTest extends AppTestBase {
	/**
	 * View ids of the login and suggestion forms, kept short for the steps below.
	 */
	private static final int NAME = R.id.edit_member_login_username, PWD = R.id.edit_member_login_loginpwd,
			LOGIN = R.id.btn_member_login_submit, REGISTER = R.id.btn_more_register_submit,
			TEXT = R.id.edit_more_suggestion, CONTACT = R.id.edit_more_suggestion_contact, SEND = R.id.btn_more_suggestion_submit;
	/**
	 * Register inputs in the order fill() and the step table index them: 0 user name, 1 password,
	 * 2 confirmation, 3 nickname, 4 phone, 5 email.
	 */
	private static final int[] FIELDS = { R.id.edit_more_register_username, R.id.edit_more_register_password,
			R.id.edit_more_register_paypassword, R.id.edit_more_register_nickname, R.id.edit_more_register_phoneName,
			R.id.edit_more_register_email };

	/**
	 * Each settings entry opens its screen. Sharing starts a chooser that wraps an ACTION_SEND
	 * carrying the share text.
	 */
	@Test
	public void moreOpensLoginShareAboutAndSuggestion() {
		MoreActivity more = more();
		// No login is stored yet, so the personal-centre entry leads to the login screen.
		opens(more, R.id.more_personalcenter, MoreLoginActivity.class);
		click(more, R.id.more_sharing);
		Intent chooser = next(more);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(app.getString(R.string.text_more_share_sendmsg), send.getStringExtra(Intent.EXTRA_TEXT));
		opens(more, R.id.more_about, MoreAboutActivity.class);
		opens(more, R.id.more_suggestion_feedback, MoreSuggestionActivity.class);
		// the screens kept for closing the app: each one once, and none that has finished
		assertEquals(1, Collections.frequency(MIntent.activities, more));
		// A new settings tab is built after this; the finished one must have been dropped from
		// MIntent.activities.
		more.finish();
		opens(more(), R.id.more_about, MoreAboutActivity.class);
		assertFalse(MIntent.activities.contains(more));
	}

	/**
	 * versionCode 2 gets the "no new version" message. With 1, the same server answer becomes an
	 * offer, and accepting it downloads the APK and starts the installer.
	 */
	@Test
	public void checkUpdateSaysUpToDateOrDownloadsAndInstallsTheOffer() throws Exception {
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		info.versionCode = 2;
		// External storage must report mounted, because the APK is written under the external
		// storage directory checked below.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SharedPreferences prefs = app.getSharedPreferences("TaxiPalm", 0);
		// isFirst false and a saved login are set first, so the end of the test can show that
		// installing resets both.
		prefs.edit().putBoolean("isFirst", false).commit();
		LoginData.setUserInfo(app, "t3upd01", "secret1", null);
		MoreActivity more = more();
		click(more, R.id.more_update);
		see("暂时没有发现新版本，感谢您的关注");
		// Lowering the installed versionCode makes the server's version count as newer.
		info.versionCode = 1;
		// Every repeat click of the update entry is kept more than a second after the previous
		// one.
		Thread.sleep(1100);
		click(more, R.id.more_update);
		see("新版本改进了叫车流程，修复了若干问题。");
		// -1 is DialogInterface.BUTTON_POSITIVE, the button confirm() presses.
		assertEquals("立即更新", dialog().getButton(-1).getText().toString());
		confirm();
		// The download runs behind a ProgressDialog. The dialog closing marks the end, and
		// progress 100 shows the download completed.
		ProgressDialog bar = (ProgressDialog) ShadowDialog.getLatestDialog();
		waitFor(() -> !bar.isShowing());
		assertEquals(100, bar.getProgress());
		Intent install = next(more);
		assertEquals(Intent.ACTION_VIEW + " application/vnd.android.package-archive", install.getAction() + " " + install.getType());
		File apk = new File(Environment.getExternalStorageDirectory(), "zxtx/WorldPalm.apk");
		assertEquals("file://" + apk, install.getDataString());
		// The saved APK must equal, byte for byte, the update.apk file the server sends.
		assertTrue(Arrays.equals(Files.readAllBytes(Path.of("stubs/server/update.apk")), Files.readAllBytes(apk.toPath())));
		assertTrue(prefs.getBoolean("isFirst", false));
		assertEquals("", LoginData.getUserInfo(app).get(0));

		// an APK sent without its length (read until the server closes) is installed as well
		Thread.sleep(1100);
		click(more, R.id.more_update);
		see("新版本改进了叫车流程，修复了若干问题。");
		// answering() points http.proxyPort at a one-shot listener that sends status 200 with no
		// Content-Length. The client must therefore read until the connection closes. confirm()
		// runs inside the call, so the download request reaches that listener.
		answering("200 OK", Files.readAllBytes(Path.of("stubs/server/update.apk")), () -> {
			confirm();
			ProgressDialog unsized = (ProgressDialog) ShadowDialog.getLatestDialog();
			waitFor(() -> !unsized.isShowing());
			return null;
		});
		// The second download is installed from the same file path.
		assertEquals("file://" + apk, next(more).getDataString());
	}

	@Test
	public void aboutShowsTheVersionName() {
		// The label is followed by the versionName of the package.
		assertEquals("版本号：1.0", text(start(MoreAboutActivity.class), R.id.more_about_version));
	}

	/**
	 * Login opens register for a result, and the result fills the login form. The account is
	 * activated by a direct server call, and login then opens MyInfo with the server's user.
	 */
	@Test
	public void registerActivateAndLoginOpensMyInfo() throws Exception {
		MoreLoginActivity login = start(MoreLoginActivity.class);
		type(login, NAME, "t3typo");
		// The clear button empties only the user-name field.
		click(login, R.id.btn_member_login_clear);
		assertEquals("", text(login, NAME));
		click(login, R.id.btn_register);
		ShadowActivity.IntentForResult asked = shadowOf(login).getNextStartedActivityForResult();
		// Class name and request code are compared as one string, ending in
		// "MoreRegisterActivity1".
		assertEquals(MoreRegisterActivity.class.getName() + 1, asked.intent.getComponent().getClassName() + asked.requestCode);
		MoreRegisterActivity reg = start(MoreRegisterActivity.class, asked.intent);
		// The & characters in password and nickname must come through request building intact,
		// since the saved nickname is checked below.
		fill(reg, "t3user01", "se&cret1", "se&cret1", "t3&t4", "13800138000", "t3user01@example.com");
		click(reg, REGISTER);
		see("恭喜您，注册成功并且激活链接已发送至您的邮箱，点击激活，是否立即登录？");
		confirm();
		assertTrue(reg.isFinishing());
		// The register screen's result code and intent are handed to the login screen by hand,
		// through the shadow's receiveResult().
		shadowOf(login).receiveResult(asked.intent, shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());
		assertEquals("t3user01|se&cret1", texts(login, NAME, PWD));
		// Activates the account on the server, as the emailed link would, so the login below
		// succeeds.
		server("user/activate?loginId=t3user01");
		click(login, LOGIN);
		// Polled, because the login answer arrives after the click's background work.
		waitFor(login::isFinishing);
		User user = (User) opened(login, MoreMyInfoActivity.class).getSerializableExtra("user");
		assertEquals("t3user01@example.com t3&t4", user.getEmail() + " " + user.getNiki());
		// In the saved list, 0 is the login ID, 1 the password slot (stored empty), 3 the email
		// and 4 the email state, where 1 means activated.
		List<Object> saved = LoginData.getUserInfo(app);
		// the password is not kept on the phone
		assertEquals("t3user01  t3user01@example.com 1", saved.get(0) + " " + saved.get(1) + " " + saved.get(3) + " " + saved.get(4));
	}

	/**
	 * Seeds an account that is never activated. Then checks the local rules (empty name or
	 * password, short password) before any request.
	 */
	@Test
	public void loginChecksItsFieldsAndTellsNotActivatedFromWrong() throws Exception {
		server("user/reg?loginId=t3inact1&loginPass=secret1&niki=t3&email=t3inact1@example.com&mobile=13800138000");
		MoreLoginActivity login = start(MoreLoginActivity.class);
		alertAlone(login, LOGIN, "用户名或密码不能为空");
		type(login, NAME, "t3inact1");
		alertAlone(login, LOGIN, "用户名或密码不能为空");
		type(login, PWD, "12345");
		// A 5-character password fails the 6–20 length rule before any request is made.
		alertAlone(login, LOGIN, "密码必须在6-20位数字或字母范围内");
		type(login, PWD, "secret1");
		click(login, LOGIN);
		// The right password on the inactive account gets the activation alert; a wrong one gets
		// the generic failure. Neither saves a login.
		see("您的账号没有激活，请登录注册邮箱点击激活");
		type(login, PWD, "secret2");
		click(login, LOGIN);
		see("用户名或密码不正确");
		assertEquals("", LoginData.getUserInfo(app).get(0));
	}

	/**
	 * Checks two server refusals, a taken login ID and then a taken email, and then that each
	 * clear button empties only its own field.
	 */
	@Test
	public void registerRefusesATakenIdOrEmailAndClearsEachField() throws Exception {
		// Registers t3taken1 and its email directly, so that the form's two attempts collide with
		// them.
		server("user/reg?loginId=t3taken1&loginPass=secret1&niki=t3&email=t3taken1@example.com&mobile=13800138000");
		MoreRegisterActivity reg = start(MoreRegisterActivity.class);
		String[] values = { "t3taken1", "secret1", "secret1", "t3", "13800138000", "t3new01@example.com" };
		fill(reg, values);
		click(reg, REGISTER);
		see("对不起，该账号已经注册");
		// values[0] and values[5] are replaced inline, so the array keeps matching the form for
		// the clear checks.
		fill(reg, values[0] = "t3new01", "secret1", "secret1", "t3", "13800138000", values[5] = "t3taken1@example.com");
		click(reg, REGISTER);
		see("对不起，邮箱已被注册，请重新填写");
		int[] clears = { R.id.more_register_username_clear, R.id.member_register_password_clear, R.id.member_register_confirmpwd_clear,
				R.id.member_register_nickname_clear, R.id.member_register_phonenumber_clear, R.id.member_register_email_clear };
		// After clearing field i, fields 0 to i are empty and the rest keep their text; after the
		// third click, only nickname, phone and email remain.
		for (int i = 0; i < 6; i++) {
			view(reg, clears[i]).performClick();
			values[i] = "";
			assertEquals(String.join("|", values), texts(reg, FIELDS));
		}
	}

	/**
	 * Each step fixes the previous failure and exposes the next one. This proves the form reports
	 * only the first failing field, in this order.
	 */
	@Test
	public void registerAlertsOnlyTheFirstFailingFieldInOrder() {
		MoreRegisterActivity reg = start(MoreRegisterActivity.class);
		alertAlone(reg, REGISTER, "用户名不能为空");
		// Triples of an index into FIELDS, the text to type, and the alert expected next. For
		// example, "4", "12345678901" puts a number in the phone field that gets 手机号码不正确.
		String[] steps = { "0", "t3中文名字", "用户名不能有中文", "0", "t3ab", "用户名长度在6-20位之间", "0", "t3order1", "密码不能为空",
				"1", "12345", "登录密码长度在6-20位之间", "1", "密码abcdef", "登录密码不能有中文", "1", "secret1", "确认密码不能为空",
				"2", "12345", "确认密码长度在6-20位之间", "2", "确认abcdef", "确认密码不能有中文", "2", "secret2", "登录密码和确认密码不相等",
				"2", "secret1", "昵称不能为空", "3", "t3", "手机号码不能为空", "4", "12345678901", "手机号码不正确",
				"4", "13800138000", "邮箱不能为空", "5", "t3order1@example", "邮箱不正确" };
		// Steps by 3, one triple per pass; earlier fields keep their valid values.
		for (int i = 0; i < steps.length; i += 3) {
			type(reg, FIELDS[Integer.parseInt(steps[i])], steps[i + 1]);
			alertAlone(reg, REGISTER, steps[i + 2]);
		}
	}

	/**
	 * With a stored user, the personal centre opens MyInfo instead of login. That intent is used
	 * to start MyInfo, and logging out clears the saved name and returns to login.
	 */
	@Test
	public void myInfoShowsTheStoredUserAndLogsOut() {
		User user = new User();
		user.setLoginId("t3info01");
		user.setMobile("13800138000");
		user.setEmail("t3info01@example.com");
		user.setIntegral(20);
		LoginData.setUserInfo(app, "t3info01", "secret1", user);
		// MyInfo is built from the intent the settings tab sent, so it shows what that intent
		// carries.
		MoreMyInfoActivity info = start(MoreMyInfoActivity.class, opens(more(), R.id.more_personalcenter, MoreMyInfoActivity.class));
		assertEquals("t3info01|13800138000|t3info01@example.com|20", texts(info, R.id.edit_more_myinfo_username,
				R.id.edit_more_myinfo_phoneNumber, R.id.edit_more_myinfo_email, R.id.edit_member_myinfo_integral));
		click(info, R.id.btn_exit);
		assertEquals("确定要注销吗？", dialogText());
		// Logging out happens only after the confirm dialog is accepted.
		confirm();
		assertEquals("", LoginData.getUserInfo(app).get(0));
		opened(info, MoreLoginActivity.class);
	}

	/**
	 * A normal submission is recorded and thanked. Then a server answering 200 with a body that is
	 * not JSON must be reported as a failure.
	 */
	@Test
	public void suggestionIsStoredAndThankedOrFailsWithoutAnAnswer() throws Exception {
		MoreSuggestionActivity form = suggest("t3 希望增加夜间模式&省电模式", "t3s@example.com");
		see("感谢您的宝贵意见和建议");
		// feedback() holds each entry as "contact: text"; the & in the text shows the text arrived
		// whole.
		assertTrue(feedback().contains("t3s@example.com: t3 希望增加夜间模式&省电模式"));
		confirm();
		assertTrue(form.isFinishing());
		String port = System.getProperty("http.proxyPort");
		// Listens on any free port. http.proxyPort is switched to it, so the app's requests reach
		// it and every answer is the two-byte body "no".
		try (ServerSocket notJson = new ServerSocket(0)) {
			Thread answers = new Thread(() -> {
				try {
					// Serves until try-with-resources closes the socket; accept() then throws, and
					// the thread ends quietly.
					while (true) {
						try (Socket c = notJson.accept()) {
							BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
							// Reads the request headers up to the blank line before answering, so
							// closing does not cut the request off.
							while (!in.readLine().isEmpty()) {
							}
							c.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nno".getBytes());
						}
					}
				} catch (Exception closed) {
				}
			});
			// As a daemon, the thread cannot keep the JVM alive if it is still blocked in
			// accept().
			answers.setDaemon(true);
			answers.start();
			System.setProperty("http.proxyPort", String.valueOf(notJson.getLocalPort()));
			suggest("t3 再试一次", "t3s@example.com");
			see("提交失败，请重试");
		} finally {
			// Restores the port in finally, so later tests talk to the normal server again.
			System.setProperty("http.proxyPort", port);
		}
	}

	/**
	 * Empty text, then a missing contact, each get their own alert. Of the four contacts, only the
	 * all-digit ones are accepted.
	 */
	@Test
	public void suggestionNeedsTextAndAMobileEmailOrNumberContact() throws Exception {
		MoreSuggestionActivity form = start(MoreSuggestionActivity.class);
		alertAlone(form, SEND, "请输入您的宝贵意见");
		type(form, TEXT, "t3 很好用");
		alertAlone(form, SEND, "请输入您的联系方式");
		for (String contact : new String[] { "t3@", "13800138000", "1380013800a", "12345678" }) {
			type(form, CONTACT, contact);
			// "t3@" and "1380013800a" are neither digits nor an email address, so they get the
			// format alert. 13800138000 and 12345678 are sent.
			if (contact.matches("\\d+")) {
				click(form, SEND);
				see("感谢您的宝贵意见和建议");
				assertTrue(feedback().contains(contact + ": t3 很好用"));
			} else {
				alertAlone(form, SEND, "请输入格式正确的联系方式");
			}
		}
	}

	/**
	 * Two rows built from the app entries. In each row, the first child carries the icon as its
	 * background and the second holds the title and summary. Clicking row 1 opens the second app's
	 * site.
	 */
	@Test
	public void softRecShowsTwoAppsAndOpensTheirSite() {
		MoreSoftRecActivity rec = start(MoreSoftRecActivity.class);
		ListView list = view(rec, R.id.list_more_software);
		int[][] rows = { { R.drawable.worldpalm_icon, R.string.text_more_soft1_title, R.string.text_more_soft1_content },
				{ R.drawable.buspalm_icon, R.string.text_more_soft2_title, R.string.text_more_soft2_content } };
		assertEquals(2, list.getChildCount());
		for (int i = 0; i < 2; i++) {
			// Row layout relied on here: child 0 is the icon view, and child 1 is a group with the
			// title at 0 and the summary at 1.
			ViewGroup row = (ViewGroup) list.getChildAt(i), column = (ViewGroup) row.getChildAt(1);
			assertEquals(rows[i][0], shadowOf(row.getChildAt(0).getBackground()).getCreatedFromResId());
			assertEquals(app.getString(rows[i][1]) + "|" + app.getString(rows[i][2]),
					((TextView) column.getChildAt(0)).getText() + "|" + ((TextView) column.getChildAt(1)).getText());
		}
		// Position 1 and id 1 select the second entry.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent site = next(rec);
		assertEquals(Intent.ACTION_VIEW + " http://www.app-vendor.example", site.getAction() + " " + site.getDataString());
	}

	/** The 设置 tab of the main screen, built from its tab intent. */
	private MoreActivity more() {
		MainActivity main = start(MainActivity.class);
		// Each call builds a fresh MainActivity, so two calls give two separate settings screens.
		return start(MoreActivity.class, content(main, "more"));
	}

	private MoreSuggestionActivity suggest(String text, String contact) {
		MoreSuggestionActivity form = start(MoreSuggestionActivity.class);
		type(form, TEXT, text);
		type(form, CONTACT, contact);
		click(form, SEND);
		return form;
	}

	/** What the server stand-in holds of the suggestions (its live copy, outside Robolectric's class loader). */
	private static List<?> feedback() throws Exception {
		// A static field read from the system class loader's copy of the class.
		Field field = ClassLoader.getSystemClassLoader().loadClass("stub.StubServer").getDeclaredField("feedback");
		field.setAccessible(true);
		// Copied while holding the class's monitor, so the caller gets a snapshot it can search
		// freely.
		synchronized (field.getDeclaringClass()) {
			return new ArrayList<>((List<?>) field.get(null));
		}
	}

	private static Intent opens(Activity activity, int id, Class<?> screen) {
		click(activity, id);
		return opened(activity, screen);
	}

	/**
	 * Fails unless the next started intent targets exactly that class. Robolectric removes the
	 * intent it returns, so a second call sees the one after it.
	 */
	private static Intent opened(Activity activity, Class<?> screen) {
		Intent intent = next(activity);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Clicks and checks that this alert, and no other dialog, appeared. */
	private static void alertAlone(Activity activity, int id, String alert) {
		// Counting dialogs before the click makes both a missing dialog and an extra one fail.
		// Only idle() runs, because these alerts come from local checks.
		int shown = ShadowDialog.getShownDialogs().size();
		view(activity, id).performClick();
		idle();
		assertEquals(alert, dialogText());
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
	}

	/** Waits for the server's answer to show this alert. */
	private static void see(String alert) {
		// On a timeout, comparing again replaces the bare timeout error with the expected and
		// actual alert text.
		try {
			waitFor(() -> alert.equals(dialogText()));
		} catch (AssertionError timedOut) {
			assertEquals(alert, dialogText());
		}
	}

	private static void type(Activity activity, int id, String text) {
		((TextView) view(activity, id)).setText(text);
	}

	private static void fill(Activity register, String... values) {
		// Always reads six values in FIELDS order; fewer arguments throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < 6; i++) {
			type(register, FIELDS[i], values[i]);
		}
	}

	/**
	 * Joins texts with | so several fields compare in one assertion, e.g. "t3user01|se&cret1".
	 */
	private static String texts(Activity activity, int... ids) {
		List<String> texts = new ArrayList<>();
		for (int id : ids) {
			texts.add(text(activity, id));
		}
		return String.join("|", texts);
	}
}
