/*
 * Serializable record of one taxi: operating company, distance, device IMEI, latitude and
 * longitude, plate number, phone, service state and heading. Every field except direction has a
 * getter and a setter; direction is read-only here. No setter checks its value.
 */
package com.lanverix.taxipalm.entity;

import java.io.Serializable;

/**
 * 出租车信息
 */
public class TaxiInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String company;
	private long distance;
	private String imei;
	private double lat;
	private double lon;
	private String no;
	private String phone;
	/** 0空闲 1载客 2预约 */
	private int state;
	/** 行驶方向（度） */
	private int direction;

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public long getDistance() {
		return distance;
	}

	public void setDistance(long distance) {
		this.distance = distance;
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public String getNo() {
		return no;
	}

	public void setNo(String no) {
		this.no = no;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public int getState() {
		return state;
	}

	/**
	 * Accepts any int; the three meanings given in the field's comment are not enforced here.
	 */
	public void setState(int state) {
		this.state = state;
	}

	/**
	 * Reads the heading in degrees; no method in this class assigns it.
	 */
	public int getDirection() {
		return direction;
	}
}
