/*
 * Wraps one shared Baidu LocationClient that, once started, asks for a fix about every 5000 ms and
 * caches its longitude, latitude and street in this instance. Call startLocationManager first:
 * until then the getters return 0.0 and null. destoryLocationManager unregisters the listener and
 * stops the client. getCity uses the cached coordinates and calls getAddress, which makes a
 * blocking HTTP read of a Google geocoding CSV reply and cuts it down to the first space-free part
 * of a non-ASCII address.
 */
package com.welvilio.android.location;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class BDLocationService {

	/**
	 * Created lazily by getInstance, whose synchronized lock keeps two threads from building two
	 * instances.
	 */
	private static BDLocationService locationService;
	private LocationClient mLocationClient = null;
	private BDLocationListener mLocationListener;
	private boolean isStart = false;

	private double lon, lat;
	private String roadName;

	private BDLocationService() {

	}

	public static synchronized BDLocationService getInstance() {

		if (locationService == null) {
			locationService = new BDLocationService();
		}

		return locationService;
	}

	/**
	 * 启动定位服务
	 * 
	 * @param context
	 *            应用的上下文
	 */
	public void startLocationManager(Context context) {

		// Each call replaces mLocationClient and mLocationListener, so destoryLocationManager only
		// reaches the most recent client.
		mLocationClient = new LocationClient(context); // 声明LocationClient类
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true); // 打开gps
		option.setCoorType("gcj02"); // 设置坐标类型
		option.setPriority(2);
		option.setProdName("worldpalm");
		option.setScanSpan(5000); // 设置定位间隔ms
		mLocationClient.setLocOption(option);

		// 注册监听函数
		mLocationClient.registerLocationListener(mLocationListener = new BDLocationListener() {

			@Override
			public void onReceivePoi(BDLocation location) {
			}

			@Override
			public void onReceiveLocation(BDLocation location) {
				// A null fix leaves the earlier coordinates and street in place.
				if (location != null) {
					lon = location.getLongitude();
					lat = location.getLatitude();
					roadName = location.getStreet();
				}
			}
		});
		mLocationClient.start();
		isStart = true;
	}

	/**
	 * 停止并销毁定位服务
	 */
	public void destoryLocationManager() {

		// 注销启动时注册的监听；未启动过则没有客户端
		if (mLocationClient != null) {
			mLocationClient.unRegisterLocationListener(mLocationListener);
		}

		// A client that was created but is not started is neither stopped nor cleared, while
		// isStart is reset either way.
		if (mLocationClient != null && mLocationClient.isStarted()) {
			mLocationClient.stop();
			mLocationClient = null;
		}

		isStart = false;
	}

	/**
	 * 获取当前用户所在市
	 */
	public String getCity(Context context) {

		String city = null;
		// Uses the cached lat and lon; the context argument is not used. For "A省B市C区" start=2 and
		// end=4, giving "B市". Without "省" the slice starts at index 0. Without "市" after the
		// "省" (a county-level address) there is no city.
		String address = getAddress(null, lat, lon);
		if (address != null) {
			int start = address.indexOf("省") + 1;
			int end = address.indexOf("市") + 1;
			// If neither character appears, start and end are both 0 and the result is an empty
			// string; if 市 comes before 省, end is less than start and null is returned.
			if (end >= start) {
				city = address.substring(start, end);
			}
		}
		return city;
	}

	/**
	 * 使用google geo api 获取地理坐标对应地址信息
	 */
	public String getAddress(Context context, final double lat, final double lon) {

		String addr = null;
		InputStreamReader insr = null;
		BufferedReader buffReader = null;

		try {
			// Both coordinates are formatted with %s, so they appear as Double.toString text, e.g.
			// 23.1,113.3.
			URL myURL = new URL(String.format("http://ditu.google.cn/maps/geo?output=csv&key=abcdef&q=%s,%s", lat, lon));
			if (myURL != null) {
				URLConnection connection = myURL.openConnection();
				if (connection != null) {
					insr = new InputStreamReader(connection.getInputStream(), "UTF-8");
					buffReader = new BufferedReader(insr);
					String data = buffReader.readLine();
					if (data != null) {
						String retList[] = data.split(",");
						// The first CSV field is the status and the third is the quoted address,
						// e.g. 200,8,"A省B市C区 D路" gives "A省B市C区 D路" here and A省B市C区 after the
						// quotes are removed and the text is cut at the space below.
						if (retList.length > 2 && ("200".equals(retList[0]))) {
							addr = retList[2];

							// 过滤: 仅保留含非ASCII字符且不在南大西洋的地址
							if (addr != null && addr.length() != addr.getBytes().length
									&& !addr.contains("南大西洋")) {
								addr = addr.replace("\"", "");
								int firstIndexOf = addr.indexOf(" ");
								if (firstIndexOf != -1) {
									addr = addr.substring(0, firstIndexOf);
								}
							} else {
								addr = null;
							}

						} else {
							addr = null;
						}
					}
				}
			}
		} catch (Exception e) {
			// A failure is only printed, and addr keeps the value it had reached, which is null
			// when the read or the parse failed.
			e.printStackTrace();
		} finally {
			if (insr != null) {
				try {
					insr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return addr;
	}

	public double getLon() {

		return lon;
	}

	public double getLat() {

		return lat;
	}

	public String getRoadName() {

		return roadName;
	}

	public LocationClient getLocationClient() {

		return mLocationClient;
	}

	public boolean getIsStart() {

		return isStart;
	}
}
