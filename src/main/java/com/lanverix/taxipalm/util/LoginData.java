/*
 * Saves the login name and a User's profile fields in the private "login" preferences file, and
 * reads them back as a list whose positions are fixed.
 */
package com.lanverix.taxipalm.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanverix.taxipalm.entity.User;

import java.util.ArrayList;
import java.util.List;

public class LoginData {
	/**
	 * The username is always written and any stored "pwd" entry is removed; profile fields are
	 * written only when user is non-null, so otherwise the previous values stay. commit writes
	 * synchronously.
	 */
	public static void setUserInfo(Context context, String acc, String pwd, User user) {
		SharedPreferences pre = context.getSharedPreferences("login", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = pre.edit();
		e.putString("username",acc);
		// 密码不保存在手机上（以前保存的也一并清除）
		e.remove("pwd");
		if (user != null){
			e.putInt("code", user.getCode());
			e.putString("email", user.getEmail());
			e.putInt("emailState", user.getEmailState());
			e.putInt("integral", user.getIntegral());
			e.putString("loginId", user.getLoginId());
			e.putString("mobile", user.getMobile());
			e.putString("niki", user.getNiki());
			e.putInt("ranking", user.getRanking());
		}
		e.commit();
	}

	/**
	 * Positions are 0 username, 1 pwd, 2 code, 3 email, 4 emailState, 5 integral, 6 loginId, 7
	 * mobile, 8 niki, 9 ranking. Missing keys give "" or 0, except emailState, which gives -1.
	 * Index 1 is "" once setUserInfo has run.
	 */
	public static List<Object> getUserInfo(Context context) {
		SharedPreferences pre = context.getSharedPreferences("login", Context.MODE_PRIVATE);
		List<Object> list = new ArrayList<Object>();
		list.add(pre.getString("username", ""));
		list.add(pre.getString("pwd", ""));
		list.add(pre.getInt("code", 0));
		list.add(pre.getString("email",""));
		list.add(pre.getInt("emailState",-1));
		list.add(pre.getInt("integral", 0));
		list.add(pre.getString("loginId",""));
		list.add(pre.getString("mobile",""));
		list.add(pre.getString("niki",""));
		list.add(pre.getInt("ranking", 0));
		return list;
	}
}
