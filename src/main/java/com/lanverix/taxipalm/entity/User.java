/*
 * Serializable account profile: numeric code, email and its activation state, points total, login
 * ID, mobile number, nickname field niki and ranking. It holds no password field. Plain getters
 * and setters only, with no validation of any value.
 */
package com.lanverix.taxipalm.entity;

import java.io.Serializable;

/**
 * 用户
 */
public class User implements Serializable {
	private static final long serialVersionUID = 1L;

	private int code;
	private String email;
	/** 1:邮箱已激活 */
	private int emailState;
	private int integral;
	private String loginId;
	private String mobile;
	private String niki;
	private int ranking;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public int getEmailState() {
		return emailState;
	}

	public void setEmailState(int emailState) {
		// Only 1 (activated) is given a meaning by the field comment; any other value is stored
		// unchanged.
		this.emailState = emailState;
	}

	public int getIntegral() {
		return integral;
	}

	/**
	 * Points total, stored as given; negative values are not rejected.
	 */
	public void setIntegral(int integral) {
		this.integral = integral;
	}

	public String getLoginId() {
		return loginId;
	}

	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getNiki() {
		return niki;
	}

	public void setNiki(String niki) {
		this.niki = niki;
	}

	public int getRanking() {
		return ranking;
	}

	public void setRanking(int ranking) {
		this.ranking = ranking;
	}
}
