/*
 * Shows the taxis around the device's location on a map, one marker per taxi plus a marker for the
 * user, and lets the user phone a free taxi from its popup. Each onResume reloads the default city
 * and fetches taxis, and so do the range and refresh buttons. Each fetch runs inside a Progress
 * spinner callback, and initTip then rebuilds every overlay from taxiInfos. Dialling a driver
 * stores the taxi's imei and area in fields and sets a static flag. The next onResume then asks
 * whether the booking worked, and on that dialog's listener passes imei and area to
 * queryCallResult before fetching again.
 */
package com.lanverix.taxipalm;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;
import com.amap.mapapi.map.MapController;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.Overlay;
import com.lanverix.taxipalm.abstracts.AbstractMapActivity;
import com.lanverix.taxipalm.dao.CityDao;
import com.lanverix.taxipalm.dao.TaxiPalmDao;
import com.lanverix.taxipalm.entity.TaxiInfo;
import com.lanverix.taxipalm.map.TaxiItemizedOverlay;
import com.welvilio.android.commons.CallApp;
import com.welvilio.android.commons.Dialog;
import com.welvilio.android.commons.IProgressCallBack;
import com.welvilio.android.commons.Progress;

import java.io.Serializable;
import java.util.List;

public class TaxiListMapViewActivity extends AbstractMapActivity implements
		OnClickListener {

	private MapView mMapView;
	private MapController mMapController;
	private List<Overlay> mapOverlays;
	private Button mBtnZoomOut;
	private Button mBtnZoomIn;
	private TextView mCommonTextTitle;
	private Button mBtnDistance;
	private Button mBtnRefresh;
	/**
	 * Starting at -1 makes the difference with the current time large, so the first tap is never
	 * ignored.
	 */
	private long lastClickTime = -1;
	/**
	 * Tracks the map's zoom level so the zoom buttons can set it one step at a time; starts at 12.
	 */
	private int zoomSize = 12;
	/**
	 * Search radius in metres passed to queryTaxiInfos; initTip turns it into the button label.
	 */
	private int range = 1000;
	private TaxiPalmDao taxiPalmDao;
	/**
	 * Result of the latest fetch; a popup's call button finds its taxi by index here, so it must
	 * be the list the overlays were built from.
	 */
	private List<TaxiInfo> taxiInfos;
	private String mobileImei;

	/**
	 * area and callImei are set only after a driver is dialled, and read by the confirm dialog in
	 * onResume.
	 */
	private String area;
	private String callImei;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.taxipalm_taxi_list_mapview);
		init();
		initMap();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-read on every resume so a changed default city is used by the next fetch.
		currentCity = new CityDao(this).queryDefaultCity();
		if (isCall) {
			// Cleared before the dialog is shown so the booking question is asked once per call.
			isCall = false;
			Dialog.confirm(TaxiListMapViewActivity.this, "是", "否",
					"您刚召车电话是否预约成功？", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Without a recorded call there is nothing to query, so the list is
							// not reloaded either.
							if (callImei == null || area == null) {
								return;
							}
							Toast.makeText(
									TaxiListMapViewActivity.this,
									"locationService.getLon():"
											+ locationService.getLon()
											+ "locationService.getLat()"
											+ locationService.getLat(),
									Toast.LENGTH_SHORT).show();
							taxiPalmDao.queryCallResult(callImei, area);

							initTaxiList();
						}
					});
		} else {
			// On the booking path the list is reloaded only from the dialog listener, not here.
			this.initTaxiList();
		}
	}

	private void init() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		mobileImei = tm.getDeviceId();

		taxiPalmDao = new TaxiPalmDao(this);
		mCommonTextTitle = (TextView) findViewById(R.id.common_title_bar)
				.findViewById(R.id.common_text_title);
		mCommonTextTitle.setText("出租车地图");
		mBtnDistance = (Button) findViewById(R.id.btn_distance);
		mBtnDistance.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps within 1000 ms of the previous tap are ignored. lastClickTime is updated on every
				// tap, so repeated fast taps keep being ignored.
				if (System.currentTimeMillis() - lastClickTime > 1000) { // 防止快速双击多次响应的bug
					Dialog.singleChoiceItems(TaxiListMapViewActivity.this,
							"请选择范围", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// which is the index into the four labels below, in order,
									// giving 1 km, 2 km, 5 km and a radius large enough to cover
									// everything.
									switch (which) {
									case 0:
										range = 1000;
										break;
									case 1:
										range = 2000;
										break;
									case 2:
										range = 5000;
										break;
									case 3:
										range = 10000000;
										break;
									}
									dialog.dismiss();
									// The fetch re-runs at once so the map shows the new radius.
									initTaxiList();
								}
							}, new String[] { "附近1公里", "附近2公里", "附近5公里", "无限" });
				}
				lastClickTime = System.currentTimeMillis();
			}
		});
		mBtnRefresh = (Button) findViewById(R.id.btn_refresh);
		mBtnRefresh.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				initTaxiList();
			}
		});
	}

	private void initMap() {
		mMapView = (MapView) findViewById(R.id.map_station);
		mMapController = mMapView.getController();
		mMapController.setZoom(zoomSize);
		mapOverlays = mMapView.getOverlays();
		mBtnZoomOut = (Button) findViewById(R.id.zoom_controls).findViewById(
				R.id.btn_zoomout);
		mBtnZoomOut.setOnClickListener(this);

		mBtnZoomIn = (Button) findViewById(R.id.zoom_controls).findViewById(
				R.id.btn_zoomin);
		mBtnZoomIn.setOnClickListener(this);
	}

	/**
	 * Rebuilds the whole map from taxiInfos. The label uses integer division: 2000 gives "2公里",
	 * while 10000000 gives 10000, which is above 5 and shows "无限".
	 */
	private void initTip() {
		if (range / 1000 > 5) {
			mBtnDistance.setText("无限");
		} else {
			mBtnDistance.setText(String.format("%s公里", (range / 1000)));
		}

		// Both the overlays and the popup views added to the MapView are removed, so repeated
		// refreshes do not stack markers or popups.
		if (mapOverlays != null && mapOverlays.size() > 0) {
			mapOverlays.clear();
			mMapView.removeAllViews();
		}

		if (taxiInfos != null && taxiInfos.size() > 0) {
			// The user's marker is added first, then one overlay per taxi.
			initMyLocation();
			int len = taxiInfos.size();
			for (int i = 0; i < len; i++) {
				TaxiInfo taxiInfo = taxiInfos.get(i);

				View popView = initPopView();
				String tDesc;
				// Distances above 1000 are shown divided by 1000 as kilometres, the rest as
				// metres.
				if (taxiInfo.getDistance() > 1000) {
					tDesc = String.format("距离：约%s公里",
							taxiInfo.getDistance() / 1000);
				} else {
					tDesc = String.format("距离：约%s米", taxiInfo.getDistance());
				}

				int direction = this.initDirection(taxiInfo.getDirection());

				Drawable drawable = getResources().getDrawable(direction);
				// GeoPoint takes microdegrees, so a latitude of 39.9 becomes 39900000; the cast
				// drops any fraction.
				GeoPoint point = new GeoPoint(
						(int) (taxiInfo.getLat() * 1e6), (int) (taxiInfo
								.getLon() * 1e6));
				// The index i goes with the shared onClickListener, which reads the tapped view's
				// tag as an index into taxiInfos.
				TaxiItemizedOverlay taxiItemizedOverlay = new TaxiItemizedOverlay(
						drawable, TaxiListMapViewActivity.this, popView,
						point, String.format("%s(%s)\n%s", taxiInfo.getNo(),
								taxiInfo.getCompany(), tDesc),
								taxiInfo.getState(),
								taxiInfo.getDirection(),
								onClickListener, i);
				OverlayItem taxiOverlayitem = new OverlayItem(point, "title",
						null);
				// 将标注添加到图层中
				taxiItemizedOverlay.addOverlay(taxiOverlayitem);
				mapOverlays.add(taxiItemizedOverlay);
			}
		} else {
			// With no taxis found, the map still centres on the user before the alert.
			initMyLocation();
			Dialog.alert(this, "此范围内暂未发现出租车");
		}
	}

	/**
	 * Adds the user's marker, then centres the map on it and animates there.
	 */
	private void initMyLocation() {
		Drawable drawable = getResources().getDrawable(R.drawable.bluemanpic1);
		GeoPoint point = new GeoPoint((int) (locationService.getLat() * 1e6),
				(int) (locationService.getLon() * 1e6));
		TaxiItemizedOverlay taxiItemizedOverlay = new TaxiItemizedOverlay(
				drawable, this);
		OverlayItem taxiOverlayitem = new OverlayItem(point, "我的位置", null);
		// 将标注添加到图层中
		taxiItemizedOverlay.addOverlay(taxiOverlayitem);
		mapOverlays.add(taxiItemizedOverlay);

		// setCenter moves the map at once, and animateTo then pans to the same point.
		mMapController.setCenter(point);
		animateTo(point);
	}

	/**
	 * Each popup is anchored bottom-centre in the MapView with no geo point and starts hidden,
	 * waiting for its overlay to show it.
	 */
	private View initPopView() {
		View popView = getLayoutInflater().inflate(R.layout.taxi_overlay_popup,
				null);
		mMapView.addView(popView, new MapView.LayoutParams(
				MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, null,
				MapView.LayoutParams.BOTTOM_CENTER));
		popView.setVisibility(View.GONE);
		return popView;
	}

	private void initTaxiList() {
		// The query runs in the Progress callback and initTip runs after it. If currentCity is
		// null, the previous taxiInfos is drawn again.
		new Progress(
				TaxiListMapViewActivity.this,	new IProgressCallBack() {
			public Serializable serializable() {
				return null;
			}
			public void excute(Message msg) {
				if (currentCity != null) {
					taxiInfos = taxiPalmDao.queryTaxiInfos(
							currentCity.getArea(),currentCity.getCityCode(),
							locationService.getLon(),locationService.getLat(),
							range);
				}
				initTip();
			}
		}).showSpinnerProgress("taxiInfos");
	}

	/**
	 * Maps a heading in degrees to one of eight icons. Exact 0, 90, 180, 270 and 360 get the axis
	 * icons, and the open ranges between them get the in-between icons. For example, 45 gives
	 * taxi_blue_6 and 200 gives taxi_blue_7.
	 */
	private int initDirection(int direction) {
		if (direction == 0) {
			return R.drawable.taxi_blue_2;
		} else if (direction > 0 && direction < 90) {
			return R.drawable.taxi_blue_6;
		} else if (direction == 90) {
			return R.drawable.taxi_blue_3;
		} else if (direction > 90 && direction < 180) {
			return R.drawable.taxi_blue_5;
		} else if (direction == 180) {
			return R.drawable.taxi_blue_1;
		} else if (direction > 180 && direction < 270) {
			return R.drawable.taxi_blue_7;
		} else if (direction == 270) {
			return R.drawable.taxi_blue_4;
		} else if (direction > 270 && direction < 360) {
			return R.drawable.taxi_blue_8;
		} else if (direction == 360) {
			return R.drawable.taxi_blue_2;
		}
		// 范围外（方向未知）：同0度的图标
		return R.drawable.taxi_blue_2;
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	public void animateTo(GeoPoint pt) {
		mMapController.animateTo(pt);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_zoomout:
			// zoomSize changes only when the controller reports that the zoom actually changed,
			// which keeps the two in step at the zoom limits.
			if (mMapController.zoomOut()) {
				zoomSize--;
				mMapController.setZoom(zoomSize);
			}
			break;
		case R.id.btn_zoomin:
			if (mMapController.zoomIn()) {
				zoomSize++;
				mMapController.setZoom(zoomSize);
			}
			break;
		}
	}

	/**
	 * Static, so the flag is still set when this activity resumes after the phone app has been
	 * shown.
	 */
	private static boolean isCall = false;
	private OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.taxi_call:
				// The tag must hold an Integer, and -1 means no taxi is attached.
				final int i = (Integer) v.getTag();
				if (i != -1) {
					final String tempImei = taxiInfos.get(i).getImei();
					final String tempPhone = taxiInfos.get(i).getPhone();
					// A taxi without a phone number does nothing on tap.
					if (tempPhone != null) {
						// Only state 0 allows a call. State 1 gets the occupied alert, and any
						// other state gets the already-booked alert.
						if (taxiInfos.get(i).getState() == 0) {
							Dialog.confirm(TaxiListMapViewActivity.this, String
									.format("是否拨打电话召车？\r\n司机电话：%s",
											taxiInfos.get(i).getPhone()),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int which) {
											CallApp.callPhone(
													TaxiListMapViewActivity.this,
													tempPhone);
											// The imei and area are saved together with the flag
											// so that onResume has what queryCallResult needs.
											callImei = tempImei;
											area = currentCity.getArea();
											isCall = true;
										}
									});
						} else {
							if (taxiInfos.get(i).getState() == 1) {
								Dialog.alert(TaxiListMapViewActivity.this,
										"该出租车已载客，请选择其他出租车");
							} else {
								Dialog.alert(TaxiListMapViewActivity.this,
										"该出租车已被预约，请选择其他出租车");
							}
						}
					}
				}
				break;
			}
		}
	};
}
