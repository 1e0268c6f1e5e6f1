/*
 * Sends user account actions (login, registration, feedback) to the server as GET query strings,
 * URL-encoding each value first. Each request goes through Connection.getJson with the stored
 * context. Login parses the returned "user" object into a User, while registration and feedback
 * return the server's "log" string. Any null or empty reply, or any JSON error, yields null.
 */
package com.lanverix.taxipalm.dao;

import android.content.Context;

import com.lanverix.taxipalm.entity.User;
import com.welvilio.android.commons.Connection;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更多DAO
 * 
 */
public class MoreDao {
	private Context context;
	
	public MoreDao(Context context) {
		this.context = context;
	}
	
	/**
	 * 查询登录
	 * @param username 用户名
	 * @param pwd 密码
	 * @return 登录结果
	 */
	public User queryLoginResult(String username, String pwd) {
		String url = "http://api.example:8088/WPCServer/mobile/user/login";
		url += String.format("?loginId=%s&loginPass=%s", encode(username), encode(pwd));
		return getLoginResult(url);
	}
	
	/**
	 * 查询建议
	 * @param content 建议信息
	 * @param contact 联系方式
	 * @return 提交结果
	 */
	public String querySuggestionResult(String content, String contact) {
		String url = "http://api.example:8088/WPCServer/mobile/message/feedBak";
		url += String.format("?contact=%s&info=%s", encode(contact), encode(content));
		return getResult(url);
	}
	
	/**
	 * 查询注册
	 * @param username 登录ID
	 * @param pwd 登录密码
	 * @param nickname 昵称
	 * @param phoneNumber 手机
	 * @param email 邮箱
	 * @return 刷新结果
	 */
	public String queryRegisterResult(String username, String pwd, String nickname, String phoneNumber, String email) {
		String url = "http://api.example:8088/WPCServer/mobile/user/reg";
		// The format arguments follow the query order, so email is passed before phoneNumber;
		// reordering one side without the other swaps the two fields.
		url += String.format("?loginId=%s&loginPass=%s&niki=%s&email=%s&mobile=%s", encode(username), encode(pwd), encode(nickname), encode(email), encode(phoneNumber));
		return getResult(url);
	}
	
	/**
	 * 参数值按UTF-8编码，其中的&、=、#、空格等不会拆开参数
	 * @param value 用户输入
	 * @return 编码后的参数值
	 */
	private static String encode(String value) {
		try {
			// Encodes reserved characters and spaces, so one value cannot add parameters; for
			// example, "a b&c" becomes "a+b%26c".
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Java always supports UTF-8, so this fallback to the raw text is not reached in
			// practice.
			return value;
		}
	}
	
	/**
	 * 获取刷新结果
	 * @param url 请求路径
	 * @return 刷新结果
	 */
	private String getResult(String url) {
		String result = Connection.getJson(context, url);
		if (result == null) {
			return null;
		}
		if ("".equals(result)) {
			return null;
		}
		try {
			JSONObject jsonObj = new JSONObject(result);
			if (jsonObj == null) {
				return null;
			}
			// getString throws JSONException when "log" is absent, which leads to the null return
			// below.
			return jsonObj.getString("log");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 获取登录结果
	 * @param url 请求路径
	 * @return 登录结果
	 */
	private User getLoginResult(String url) {
		String result = Connection.getJson(context, url);
		if (result == null) {
			return null;
		}
		if ("".equals(result)) {
			return null;
		}
		try {
			JSONObject jsonObj = new JSONObject(result);
			if (jsonObj == null) {
				return null;
			}
			// A missing "user" key, or any missing or mistyped field below, throws JSONException,
			// and the login result becomes null.
			JSONObject userObj = jsonObj.getJSONObject("user");
			if (userObj != null) {
				User user = new User();
				user.setCode(userObj.getInt("code"));
				user.setEmail(userObj.getString("email"));
				user.setEmailState(userObj.getInt("emailState"));
				user.setIntegral(userObj.getInt("integral"));
				user.setLoginId(userObj.getString("loginId"));
				user.setMobile(userObj.getString("mobile"));
				user.setNiki(userObj.getString("niki"));
				user.setRanking(userObj.getInt("ranking"));
				return user;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
