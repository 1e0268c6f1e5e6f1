package com.lanverix.taxipalm.dao;

import android.content.Context;

import com.welvilio.android.commons.Connection;

/**
 * 主入口DAO
 * 
 */
public class MainDao {
	private Context context;
	
	public MainDao(Context context) {
		this.context = context;
	}
	
	/**
	 * 查询访问量统计
	 * @param imei 设备标识
	 * @param operate 操作类型
	 * @return 刷新结果
	 */
	public String queryAccessCountResult(String imei, String operate) {
		String url = "http://api.example:8088/WPCServer/mobile/statistic/statistic";
		url += String.format("?imei=%s&operate=%s", imei, operate);
		return getAccessCountResult(url);
	}
	
	/**
	 * 获取访问量统计的刷新结果
	 * @param url 请求路径
	 * @return 刷新结果
	 */
	private String getAccessCountResult(String url) {
		String result = Connection.getJson(context, url);
		if (result == null) {
			return null;
		}
		if ("".equals(result)) {
			return null;
		}
		return result;
	}
}
