/*
 * Talks to the taxi server for the taxi-hailing screens: each method appends its arguments to a
 * fixed endpoint as a GET query, fetches the reply with Connection.getJson using the stored
 * context, and parses the JSON. Status calls return the reply's "log" string through getResult.
 * List calls parse a "cities" or "taxiInfos" array into City or TaxiInfo objects, and
 * queryTaxiInfo parses one "taxiInfo" object. A null or empty reply or a JSON error gives null for
 * single results and an empty or partly filled list for lists. Values go into the URL as given,
 * without URL encoding.
 */
package com.lanverix.taxipalm.dao;

import android.content.Context;

import com.lanverix.taxipalm.entity.City;
import com.lanverix.taxipalm.entity.TaxiInfo;
import com.welvilio.android.commons.Connection;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TaxiPalm DAO
 * 
 */
public class TaxiPalmDao {
	private Context context;

	public TaxiPalmDao(Context context) {
		this.context = context;
	}

	/**
	 * 请求开通功能
	 * @param cityCode 城市代码
	 * @param imei 设备标识
	 * @param lon 地图经度
	 * @param lat 地图纬度
	 * @return 请求开通结果
	 */
	public String queryOpenCallResult(String cityCode, String imei, double lon, double lat) {
		String url = "http://api.example:8088/WPCServer/mobile/taxiUserData/requestTaxiUserData";
		// %s prints doubles with Double.toString; for example, lon 113.95 and lat 22.54 give
		// "lon=113.95&lat=22.54".
		url += String.format("?cityCode=%s&imei=%s&lon=%s&lat=%s", cityCode, imei, lon, lat);
		return getResult(url);
	}

	/**
	 * 请求关闭功能
	 * @param imei 设备标识
	 * @return 请求关闭结果
	 */
	public String queryCloseCallResult(String imei) {
		String url = "http://api.example:8088/WPCServer/mobile/taxiUserData/cancelTaxiUserDataStatus";
		// Only the device id identifies what to close; no city or position is sent.
		url += String.format("?imei=%s", imei);
		return getResult(url);
	}
	
	// 开通打车
	public String requestTaxiUserChauffeurData(String userImei, String licensePlate, String status, double lon, double lat) {
		String url = "http://api.example:8088/WPCServer/mobile/taxiUserChauffeurData/requestTaxiUserChauffeurData";
		// The query puts lat before lon (userLat, then userLon), the reverse of the parameter
		// order, so each value lands under its own name.
		url += String.format("?userImei=%s&licensePlate=%s&status=%s&userLat=%s&userLon=%s", userImei, licensePlate, status, lat, lon);
		return getResult(url);
	}
	
	// 查询司机是否打车成功
	public String checkTaxiUserChauffeurData(String userImei, String licensePlate,String status) {
		String url = "http://api.example:8088/WPCServer/mobile/taxiUserChauffeurData/checkTaxiUserChauffeurData";
		// Sends the same userImei, licensePlate and status as the request above, without a
		// position, and returns the reply's log string.
		url += String.format("?userImei=%s&licensePlate=%s&status=%s", userImei, licensePlate, status);
		return getResult(url);
	}

	/**
	 * 查询是否支持打车功能
	 * @param imei 设备标识
	 * @param city 城市
	 * @return 是否支持打车功能结果
	 */
	public String queryCallResult(String imei, String city) {
		String url = "http://api.example:8088/WPCServer/mobile/taxistate/updateTaxiState";
		// The city argument is sent as area.
		url += String.format("?imei=%s&area=%s", imei, city);
		return getResult(url);
	}

	/**
	 * 查询打车用城市列表
	 * @return 打车城市列表
	 */
	public List<City> queryTaxiPalmCitys() {
		// Created up front, so the method returns an empty list, never null, when the reply is
		// missing or cannot be parsed.
		List<City> taxiPalmCity = new ArrayList<City>();
		String url = "http://api.example:8088/WPCServer/mobile/taxistate/cities";
		String result = Connection.getJson(context, url);
		if (result != null) {
			if (!"".equals(result)) {
				try {
					JSONObject jsonObj = new JSONObject(result);
					JSONArray jsonArray = jsonObj.getJSONArray("cities");
					// A missing "cities" key throws JSONException before this check, so the list
					// stays empty.
					if (jsonArray != null && jsonArray.length() > 0) {
						int len = jsonArray.length();
						for (int i = 0; i < len; i++) {
							City city = new City();
							JSONObject tempObj = jsonArray.getJSONObject(i);
							city.setArea(tempObj.getString("area"));
							city.setCityCode(tempObj.getString("code"));
							city.setCityName(tempObj.getString("name"));
							city.setPinyin(tempObj.getString("pinyin"));
							taxiPalmCity.add(city);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return taxiPalmCity;
	}

	/**
	 * 查询打车列表
	 * @param currentCity 当前所在城市
	 * @param currentCityCode 当前所在城市代码
	 * @param lng 经度
	 * @param lat 纬度
	 * @param distance 距离
	 * @return 打车列表
	 */
	public List<TaxiInfo> queryTaxiInfos(String currentCity, String currentCityCode, double lng, double lat, int distance) {
		String url = "http://api.example:8088/WPCServer/mobile/taxistate/taxis";
		// range carries the int distance, and area carries the city name next to its code.
		url += String.format("?lon=%s&lat=%s&range=%s&cityCode=%s&area=%s", lng, lat, distance, currentCityCode, currentCity);
		return getTaxiInfos(url);
	}
	
	/**
	 * 查询推送司机列表
	 * @param currentCityCode 当前所在城市代码
	 * @param lng 经度
	 * @param lat 纬度
	 * @param distance 距离
	 * @return 司机列表
	 */	
	public List<TaxiInfo> queryDriverInfos(String currentCityCode, double lng, double lat, int distance) {
		String url = "http://api.example:8088/WPCServer/mobile/taxiChauffeurData/searchTaxiChauffeurDataByRange";
		// Sends the same position query as queryTaxiInfos, but to the driver endpoint and without
		// a city name.
		url += String.format("?cityCode=%s&lon=%s&lat=%s&range=%s", currentCityCode, lng, lat, distance);
		return getDriverInfos(url);
	}

	/**
	 * 查询打车信息
	 * @param area 城市
	 * @param licensePlate 车牌
	 * @param lng 经度
	 * @param lat 纬度
	 * @return 打车信息
	 */
	public TaxiInfo queryTaxiInfo(String area, String licensePlate, double lng, double lat) {
		TaxiInfo taxiInfo = null;
		String url = "http://api.example:8088/WPCServer/mobile/taxistate/taxi";
		// The position is sent with the plate, and the reply's distance is read back below.
		url += String.format("?licensePlate=%s&lon=%s&lat=%s&area=%s", licensePlate, lng, lat, area);
		String result = Connection.getJson(context, url);
		if (result != null) {
			if (!"".equals(result)) {
				try {
					JSONObject jsonObj = new JSONObject(result);
					JSONObject tempObj = jsonObj.getJSONObject("taxiInfo");
					if (tempObj != null) {
						// An empty "taxiInfo" object leaves the result null, as does a missing
						// key, which throws JSONException.
						if (tempObj.length() > 0) {
							taxiInfo = new TaxiInfo();
							taxiInfo.setCompany(tempObj.getString("company"));
							taxiInfo.setDistance(tempObj.getLong("distance"));
							taxiInfo.setImei(tempObj.getString("imei"));
							taxiInfo.setLat(tempObj.getDouble("lat"));
							taxiInfo.setLon(tempObj.getDouble("lon"));
							taxiInfo.setNo(tempObj.getString("no"));
							taxiInfo.setPhone(tempObj.getString("phone"));
							taxiInfo.setState(tempObj.getInt("state"));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return taxiInfo;
	}

	/**
	 * 获取推送司机列表
	 * @param url 请求路径
	 * @return 推送司机列表
	 */	
	private List<TaxiInfo> getDriverInfos(String url) {
		// Parses the same "taxiInfos" array and fields as getTaxiInfos; only the endpoint that
		// feeds it differs.
		List<TaxiInfo> taxiInfos = new ArrayList<TaxiInfo>();
		String result = Connection.getJson(context, url);
		if (result != null) {
			if (!"".equals(result)) {
				try {
					JSONObject jsonObj = new JSONObject(result);
					JSONArray jsonArray = jsonObj.getJSONArray("taxiInfos");
					// A JSONException on entry i keeps the i entries already added, since the list
					// is returned after the catch.
					if (jsonArray != null && jsonArray.length() > 0) {
						int len = jsonArray.length();
						for (int i = 0; i < len; i++) {
							TaxiInfo taxiInfo = new TaxiInfo();
							JSONObject tempObj = jsonArray.getJSONObject(i);
							taxiInfo.setImei(tempObj.getString("imei"));
							taxiInfo.setCompany(tempObj.getString("company"));
							taxiInfo.setDistance(tempObj.getLong("distance"));
							taxiInfo.setLat(tempObj.getDouble("lat"));
							taxiInfo.setLon(tempObj.getDouble("lon"));
							taxiInfo.setNo(tempObj.getString("no"));
							taxiInfo.setPhone(tempObj.getString("phone"));
							taxiInfo.setState(tempObj.getInt("state"));
							taxiInfos.add(taxiInfo);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return taxiInfos;
	}

	/**
	 * 获取打车列表
	 * @param url 请求路径
	 * @return 打车列表
	 */
	private List<TaxiInfo> getTaxiInfos(String url) {
		// Gives an empty list, not null, for a missing reply, an empty reply or a JSON error.
		List<TaxiInfo> taxiInfos = new ArrayList<TaxiInfo>();
		String result = Connection.getJson(context, url);
		if (result != null) {
			if (!"".equals(result)) {
				try {
					JSONObject jsonObj = new JSONObject(result);
					// Each element must hold company, distance, imei, lat, lon, no, phone and
					// state; a missing field ends the loop.
					JSONArray jsonArray = jsonObj.getJSONArray("taxiInfos");
					if (jsonArray != null && jsonArray.length() > 0) {
						int len = jsonArray.length();
						for (int i = 0; i < len; i++) {
							TaxiInfo taxiInfo = new TaxiInfo();
							JSONObject tempObj = jsonArray.getJSONObject(i);
							taxiInfo.setCompany(tempObj.getString("company"));
							taxiInfo.setDistance(tempObj.getLong("distance"));
							taxiInfo.setImei(tempObj.getString("imei"));
							taxiInfo.setLat(tempObj.getDouble("lat"));
							taxiInfo.setLon(tempObj.getDouble("lon"));
							taxiInfo.setNo(tempObj.getString("no"));
							taxiInfo.setPhone(tempObj.getString("phone"));
							taxiInfo.setState(tempObj.getInt("state"));
							taxiInfos.add(taxiInfo);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return taxiInfos;
	}

	/**
	 * 获取结果
	 * @param url 请求路径
	 * @return 结果
	 */
	private String getResult(String url) {
		// Shared by all status calls; returns null for a null or empty reply, bad JSON, or a reply
		// without a "log" key.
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
			return jsonObj.getString("log");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
