/*
 * Serializable holder for one city: its area, display name, city code and pinyin form, with plain
 * accessors. Being Serializable, it can be put into a Bundle or an Intent extra.
 */
package com.lanverix.taxipalm.entity;

import java.io.Serializable;

/**
 * 城市
 */
public class City implements Serializable {
	private static final long serialVersionUID = 1L;

	private String area;
	private String cityName;
	private String cityCode;
	private String pinyin;

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public String getCityCode() {
		return cityCode;
	}

	public void setCityCode(String cityCode) {
		this.cityCode = cityCode;
	}

	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}
}
