/*
 * Shows one taxi and the user's own position as markers on a map, and lets the user phone the
 * taxi's driver and then confirm or drop a booking. The taxi arrives as an intent extra. The
 * refresh button, or a message posted to the handler, queries it again and redraws through
 * initTip. Tapping call sets a static flag, so the next onResume asks for confirmation instead of
 * redrawing. A confirmed booking records the plate, and initTip then plays a sound once when that
 * taxi is reported under 50 distance units away.
 */
package com.lanverix.taxipalm;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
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
import com.lanverix.taxipalm.dao.TaxiPalmDao;
import com.lanverix.taxipalm.entity.TaxiInfo;
import com.lanverix.taxipalm.map.TaxiItemizedOverlay;
import com.welvilio.android.commons.CallApp;
import com.welvilio.android.commons.Dialog;
import com.welvilio.android.commons.IProgressCallBack;
import com.welvilio.android.commons.Progress;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class TaxiMapViewActivity extends AbstractMapActivity implements
		OnClickListener {

	private Button mBtnBack;

	private Button mBtnRefresh;

	private TextView mCommonTextTitle;

	private TaxiPalmDao taxiPalmDao;

	private Progress progress = null;

	private MapView mMapView;

	private Button mBtnZoomIn;

	private Button mBtnZoomOut;

	private View popView;

	private MapController mMapController;

	private int zoomSize = 12;

	private List<Overlay> mapOverlays;

	private String mobileImei;

	private TaxiInfo taxiInfo;

	/**
	 * Static, so it outlives this instance. It is set after dialing and read and cleared by the
	 * next onResume, so the booking prompt appears once per call.
	 */
	private static boolean isCall = false;

	/**
	 * Whether the arrival sound has already played for the current booking. It is reset on each
	 * confirmed booking and set when the sound plays.
	 */
	private static boolean isBoBao = false;

	private String callLicensePlate;

	/**
	 * Stays null until a booking is confirmed, and while null initTip never plays the sound.
	 */
	private String orderLicensePlate;

	private String area;

	private SoundPool soundPool;
	
	private final int QUERY_TAXI = 0;

	/**
	 * Maps key 1 to the sound id returned by load; initTip plays that key.
	 */
	HashMap<Integer, Integer> soundMap = new HashMap<Integer, Integer>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.taxipalm_taxi_mapview);

		// Up to 10 simultaneous streams on the system stream. The clip loaded here is the arrival
		// sound.
		soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		soundMap.put(1, soundPool.load(this, R.raw.temp, 1));

		// The order matters: initMap needs layout and data from init, initPopView adds to the map
		// view, and initTip needs both the overlays and the popup.
		init();

		initMap();

		initPopView();

		initTip();
	}

	protected void onResume() {
		super.onResume();
		if (isCall) {
			isCall = false;
			Dialog.confirm(this, "是", "否", "点击“是”司机开始计费，点击“否”取消约车",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// If no taxi was dialed or no area was recorded, answering yes sends
							// nothing.
							if (callLicensePlate == null || area == null) {
								return;
							}
							taxiPalmDao.requestTaxiUserChauffeurData(mobileImei,
									callLicensePlate,
									"0", locationService
											.getLon(), locationService.getLat());
							// Re-arms the arrival sound for the new booking, then refreshes after
							// 1700 ms to draw fresh data.
							isBoBao = false;
							orderLicensePlate = callLicensePlate;
							handler.sendEmptyMessageDelayed(QUERY_TAXI, 1700);
						}
					});
		} else {
			initTip();
		}

	}

	@Override
	protected void onDestroy() {
		// Frees the loaded sound before the activity goes away.
		soundPool.release();
		super.onDestroy();
	}

	private void init() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Passed as the user identifier in the booking request.
		mobileImei = tm.getDeviceId();

		taxiPalmDao = new TaxiPalmDao(this);

		// Every drawing method reads this object, so the launching intent must supply it.
		taxiInfo = (TaxiInfo) getIntent().getSerializableExtra("taxiInfo");

		mCommonTextTitle = (TextView) this.findViewById(R.id.common_title_bar)
				.findViewById(R.id.common_text_title);
		mCommonTextTitle.setText("地图");

		mBtnBack = (Button) this.findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				TaxiMapViewActivity.this.finish();
			}
		});
		mBtnRefresh = (Button) this.findViewById(R.id.btn_refresh);
		mBtnRefresh.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				queryThisInfo();
			}

		});

	}

	private void queryThisInfo() {
		new Progress(this, new IProgressCallBack() {

			// Queries by city area and plate with the user's coordinates. An exception leaves info
			// null, so the old taxi stays on screen and a retry toast is shown.
			public void excute(Message msg) {
				TaxiInfo info = null;
				try {
					String area = currentCity.getArea();
					Log.e("test", area);
					info = taxiPalmDao.queryTaxiInfo(area, taxiInfo.getNo(),
							locationService.getLon(), locationService.getLat());
				} catch (Exception e) {
					e.printStackTrace();
				}
				// 没查到：保留原来的出租车并告知刷新失败
				if (info == null) {
					Toast.makeText(TaxiMapViewActivity.this, "网络不是很给力，请重试", Toast.LENGTH_SHORT).show();
					return;
				}
				taxiInfo = info;
				initTip();
			}

			@Override
			public Serializable serializable() {
				return null;
			}
		}).showSpinnerProgress("taxiInfo");
	}

	private void initMap() {
		mMapView = (MapView) findViewById(R.id.map_station);
		mMapView.setTraffic(false);

		mMapView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the map toggles the taxi popup between shown and hidden.
				if(popView!=null){
					if(popView.getVisibility()==View.GONE){
						popView.setVisibility(View.VISIBLE);
					}else{
						popView.setVisibility(View.GONE);
					}
				}
			}
		});
		mMapController = mMapView.getController();
		mMapController.setZoom(zoomSize);

		// This is the map's own overlay list, so adding to it or clearing it changes what is
		// drawn.
		mapOverlays = mMapView.getOverlays();

		mBtnZoomOut = (Button) this.findViewById(R.id.zoom_controls)
				.findViewById(R.id.btn_zoomout);
		mBtnZoomOut.setOnClickListener(this);
		mBtnZoomIn = (Button) this.findViewById(R.id.zoom_controls).findViewById(R.id.btn_zoomin);
		mBtnZoomIn.setOnClickListener(this);

	}

	private void initPopView() {
		// Guarded so the popup is inflated and attached only once. It is anchored bottom-centre
		// with no geo point and stays hidden until toggled.
		if (popView == null) {
			popView = getLayoutInflater().inflate(R.layout.taxi_overlay_popup,
					null);
			mMapView.addView(popView, new MapView.LayoutParams(
					MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, null,
					MapView.LayoutParams.BOTTOM_CENTER));
			popView.setVisibility(View.GONE);
		}
	}

	private void initTip() {
		changeManTip();
		changeCarTip();
		if (orderLicensePlate != null) {
			// Example: booked plate matches, distance 30, sound not yet played, so it plays and
			// isBoBao becomes true. A later refresh at 20 stays silent.
			if (taxiInfo.getDistance() < 50 && !isBoBao) {
				if (orderLicensePlate.equals(taxiInfo.getNo())) {
					isBoBao = true;
					soundPool.play(soundMap.get(1), 1, 1, 0, 0, 1);
				}
			}
		}
	}

	// 我所在的位子
	private void changeManTip() {
		// Removes every overlay, the taxi marker included, which is why changeManTip runs before
		// changeCarTip.
		if (mapOverlays != null && mapOverlays.size() > 0) {
			mapOverlays.clear();
		}
		// A latitude of exactly 0 counts as no fix: a toast is shown and no user marker is drawn.
		if (locationService.getLat() != 0d) {
			Drawable drawable = this.getResources().getDrawable(
					R.drawable.bluemanpic1);

			// GeoPoint takes microdegrees, so 31.2304 becomes 31230400.
			GeoPoint point = new GeoPoint((int) (locationService.getLat() * 1E6),
					(int) (locationService.getLon() * 1E6));
			TaxiItemizedOverlay itemizedoverlay = new TaxiItemizedOverlay(
					drawable, this);
			OverlayItem overlayitem = new OverlayItem(point, "我的位置", null);

			itemizedoverlay.addOverlay(overlayitem);
			mapOverlays.add(itemizedoverlay);
			
		} else {
			Toast.makeText(this, "抱歉，没有定位到您的位置信息，请到卫星信号好的地方", Toast.LENGTH_SHORT).show();
		}
	}

	// 出租车
	private void changeCarTip() {

		Drawable drawable = this.getResources().getDrawable(
				R.drawable.bluecarpic1);

		GeoPoint point = new GeoPoint((int) (taxiInfo.getLat() * 1E6),
				(int) (taxiInfo.getLon() * 1E6));
		String distance = null;
		// Only values above 1000 are divided into kilometres. Exactly 1000, or 800, is shown in
		// metres, for example "约800米".
		if (taxiInfo.getDistance() > 1000) {
			distance = String.format("距离：约%s公里", taxiInfo.getDistance() / 1000);
		} else {
			distance = String.format("距离：约%s米", taxiInfo.getDistance());
		}
		// The overlay gets the shared popup, a label of plate, company and distance, the taxi
		// state, and the listener handling the popup's call button.
		TaxiItemizedOverlay itemizedoverlay = new TaxiItemizedOverlay(drawable,
				this, popView, point, String.format("%s（%s）\n%s",
						taxiInfo.getNo(), taxiInfo.getCompany(), distance),
				taxiInfo.getState(), -1, onClickListener, -1);
		OverlayItem overlayitem = new OverlayItem(point, "title", null);

		itemizedoverlay.addOverlay(overlayitem);
		mapOverlays.add(itemizedoverlay);
		
		// Centres on the taxi and animates to it, so each redraw follows the car.
		mMapController.setCenter(point);
		animateTo(point);
	}

	/**
	 * Same drawing as changeCarTip but redraws the user marker first and passes state 1 instead of
	 * the taxi's own state.
	 */
	private void changeToFull() {
		changeManTip();

		Drawable drawable = this.getResources().getDrawable(
				R.drawable.bluecarpic1);

		GeoPoint point = new GeoPoint((int) (taxiInfo.getLat() * 1E6),
				(int) (taxiInfo.getLon() * 1E6));
		String distance = null;
		if (taxiInfo.getDistance() > 1000) {
			distance = String.format("距离：约%s公里", taxiInfo.getDistance() / 1000);
		} else {
			distance = String.format("距离：约%s米", taxiInfo.getDistance());
		}
		TaxiItemizedOverlay itemizedoverlay = new TaxiItemizedOverlay(drawable,
				this, popView, point, String.format("%s（%s）\n%s",
						taxiInfo.getNo(), taxiInfo.getCompany(), distance),
				1, -1, onClickListener, -1);
		OverlayItem overlayitem = new OverlayItem(point, "title", null);

		itemizedoverlay.addOverlay(overlayitem);
		mapOverlays.add(itemizedoverlay);
		
		mMapController.setCenter(point);
		animateTo(point);
	}

	// Picks the taxi icon matching the heading in degrees
	private int initDirection(int direction) {
		// Headings of 0, or outside 0–359, keep this default icon. Exact 90, 180 and 270 get their
		// own icons and the quadrants between get others, so 45 maps to taxi_blue_6.
		int resId = R.drawable.taxi_blue_2;
		if (direction != 0) {
			if (direction > 0 && direction < 90) {
				resId = R.drawable.taxi_blue_6;
			} else if (direction == 90) {
				resId = R.drawable.taxi_blue_3;
			} else if (direction > 90 && direction < 180) {
				resId = R.drawable.taxi_blue_5;
			} else if (direction == 180) {
				resId = R.drawable.taxi_blue_1;
			} else if (direction > 180 && direction < 270) {
				resId = R.drawable.taxi_blue_7;
			} else if (direction == 270) {
				resId = R.drawable.taxi_blue_4;
			} else if (direction > 270 && direction < 360) {
				resId = R.drawable.taxi_blue_8;
			}
		}
		return resId;
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.taxi_call:
				// State 0 offers to dial the driver. State 1 reports the taxi as occupied, and any
				// other state reports it as already reserved.
				if (taxiInfo.getState() == 0) {
					Dialog.confirm(TaxiMapViewActivity.this, String.format("是否拨打电话召车？\r\n司机电话：%s", taxiInfo.getPhone()),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									CallApp.callPhone(TaxiMapViewActivity.this,
											taxiInfo.getPhone());
									// Saves the plate and area and sets the static flag, so
									// onResume, on returning from the dialer, can ask to confirm
									// the booking.
									callLicensePlate = taxiInfo.getNo();
									area = currentCity.getArea();
									isCall = true;
								}
							});
				} else if (taxiInfo.getState() == 1) {
					Dialog.alert(TaxiMapViewActivity.this, "该出租车已载客，请选择其他出租车");
				} else {
					Dialog.alert(TaxiMapViewActivity.this, "该出租车已被预约，请选择其他出租车");
				}
				break;
			}
		}
	};

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	public void animateTo(GeoPoint pt) {
		mMapController.animateTo(pt);
	}

	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_zoomout:
			// Zoom changes only when the controller reports that its own zoom step succeeded, and
			// zoomSize is then kept in step with setZoom.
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
	 * Runs on the main thread; QUERY_TAXI triggers the same refresh as the button and is posted
	 * with a delay after a booking.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case QUERY_TAXI:
				queryThisInfo();
				break;
			}
		}
	};
}
