/*
 * Shows nearby taxis on a map around the user's location and lets the user phone a free taxi and
 * then confirm a booking. A TaxiPalmDao query, keyed by city, user position and the chosen search
 * radius, fills taxiInfos. timerTip then clears the map and rebuilds it with the user's marker
 * plus markers for free taxis and the ordered taxi. Fetches run on resume, on refresh, on a radius
 * change, and every ten seconds from a Timer whose task posts message 0 to handler, so the rebuild
 * happens on the main thread. After a call is placed from a marker, the static isCall flag makes
 * the next onResume ask whether to confirm the order. Confirming sets orderLicensePlate, which
 * keeps that taxi drawn and arms a one-time arrival sound.
 */
package com.lanverix.taxipalm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;
import com.amap.mapapi.map.MapController;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.Overlay;
import com.lanverix.taxipalm.abstracts.AbstractMapActivity;
import com.lanverix.taxipalm.dao.TaxiPalmDao;
import com.lanverix.taxipalm.entity.TaxiInfo;
import com.lanverix.taxipalm.map.TaxiItemizedOverlay;
import com.lanverix.taxipalm.util.Config;
import com.welvilio.android.commons.CallApp;
import com.welvilio.android.commons.Dialog;
import com.welvilio.android.commons.IProgressCallBack;
import com.welvilio.android.commons.Progress;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TaxiDriverMapViewActivity extends AbstractMapActivity implements View.OnClickListener {

	private TextView mCommonTextTitle;
	private Button mBtnBack;
	private Button mBtnRefresh;
	private Button mBtnDistance;
	private MapView mMapView;
	private MapController mMapController;
	private Button mBtnZoomOut;
	private Button mBtnZoomIn;
	/**
	 * Starting zoom level; onClick keeps it in step with the controller's zoom.
	 */
	private int zoomSize = 12;
	/**
	 * Search radius in metres passed to queryDriverInfos. onCreate restores it from the
	 * "save_range" preference, and the range dialog sets it to 1000, 2000, 5000 or 10000000.
	 */
	private int range = 1000;
	private TaxiPalmDao taxiPalmDao;
	private List<TaxiInfo> taxiInfos;
	private List<Overlay> mapOverlays;
	private String mobileImei;
	/**
	 * Set when the user dials a taxi. onResume copies it into orderLicensePlate if the order is
	 * confirmed, and timerTip draws a non-free taxi only when its plate equals orderLicensePlate.
	 */
	private String callLicensePlate;
	private String orderLicensePlate;
	/**
	 * Starting at -1 makes the first tap on the distance button pass the one-second check.
	 */
	private long lastClickTime = -1;
	/**
	 * Static, so the timer and task are shared by every instance of this activity; stopAutoRefresh
	 * cancels whichever ones the last autoRefresh stored.
	 */
	private static Timer timer;
	private static TimerTask timerTask;
	/**
	 * Static so it keeps its value while the phone app is in front. The call dialog sets it, and
	 * onResume reads and clears it.
	 */
	private static boolean isCall = false;
	/**
	 * True once the arrival sound has played for the current order; it is reset when a new order
	 * is confirmed.
	 */
	private static boolean isBoBao = false;
	private SoundPool soundPool;
	/**
	 * Maps key 1 to the sample ID that SoundPool.load returned in onCreate.
	 */
	HashMap<Integer, Integer> soundMap = new HashMap<Integer, Integer>();
	private Dialog dialog;

	private final String TAG = "TaxiDriverMapViewActivity";

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				timerDriverList();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * The first tick comes after 10 s and then every 10 s. The task runs on the Timer's own
	 * thread, so it only posts a message and leaves views alone.
	 */
	private void autoRefresh() {
		timer = new Timer();
		timerTask = new TimerTask() {
			@Override
			public void run() {

				Log.e(TAG, "time");
				Message message = handler.obtainMessage();
				message.what = 0;
				handler.sendMessage(message);
			}
		};
		timer.schedule(timerTask, 10000, 10000);
	}

	/**
	 * Both fields are nulled, so the repeated calls from onPause, onStop and onDestroy do nothing
	 * after the first.
	 */
	private void stopAutoRefresh() {
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Used by timer ticks: unlike initDriverList it shows no progress spinner, and it hands the
	 * result to timerTip, which can play the arrival sound.
	 */
	private void timerDriverList() {
		new AsyncTask<Void, Void, List<TaxiInfo>>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected List<TaxiInfo> doInBackground(Void... params) {
				// The list is fetched off the main thread; onPostExecute stores it in taxiInfos
				// and timerTip() rebuilds the map from it, both on the main thread.
				return taxiPalmDao.queryDriverInfos(
						currentCity.getCityCode(),
						locationService.getLon(), locationService.getLat(),
						range);
			}

			@Override
			protected void onPostExecute(List<TaxiInfo> result) {
				taxiInfos = result;
				timerTip();
				super.onPostExecute(result);
			}
		}.execute();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.taxipalm_driver_list_mapview);
		// Up to 10 simultaneous streams on the system audio stream. load is asynchronous, and its
		// returned sample ID is kept under key 1.
		soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		soundMap.put(1, soundPool.load(this, R.raw.temp, 1));
		dialog = new Dialog(this, "此范围内暂未发现出租车");
		// Activity-private preferences; 1000 m is used when nothing has been saved yet.
		SharedPreferences rangeState = getPreferences(MODE_PRIVATE);
		range = rangeState.getInt("save_range", 1000);
		// init and initMap must run before onResume's first fetch, because timerTip uses
		// mBtnDistance, mapOverlays and mMapView.
		init();
		initMap();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is cleared first so the confirm dialog appears only once per call.
		if (isCall) {
			isCall = false;
			Dialog.confirm(this, "是", "否", "点击“是”司机开始计费，点击“否”取消约车",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new AsyncTask<Void, Void, Void>() {
								@Override
								protected void onPreExecute() {
									// These run on the main thread before the request, so the next
									// rebuild already keeps the ordered taxi drawn and can play
									// its arrival sound again.
									isBoBao = false;
									orderLicensePlate = callLicensePlate;
									super.onPreExecute();
								}

								@Override
								protected Void doInBackground(Void... params) {
									taxiPalmDao.requestTaxiUserChauffeurData(
											mobileImei, callLicensePlate, "0",
											locationService.getLon(),
											locationService.getLat());
									return null;
								}

								@Override
								protected void onPostExecute(Void result) {
									// The list is refreshed and ticks restarted only after the
									// request returns, so the map reflects it.
									initDriverList();
									autoRefresh();
									super.onPostExecute(result);
								}
							}.execute();

						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// No order: the map is refreshed as on any other return.
							initDriverList();
							autoRefresh();
						}
					});
		} else {
			initDriverList();
			autoRefresh();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.e(TAG, "pause");
		// Ticks stop while the activity is not in the foreground; onResume starts them again.
		stopAutoRefresh();
	}

	@Override
	protected void onStop() {
		stopAutoRefresh();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.e(TAG, "destroy");
		stopAutoRefresh();
		soundPool.release();
		super.onDestroy();
	}

	private void init() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// The device ID also goes into Config.imei, which the availability check in
		// onClickListener sends.
		mobileImei = telephonyManager.getDeviceId();
		Config.imei = mobileImei;
		taxiPalmDao = new TaxiPalmDao(this);
		View commonTitleBar = findViewById(R.id.common_title_bar);
		mCommonTextTitle = (TextView) commonTitleBar
				.findViewById(R.id.common_text_title);
		mCommonTextTitle.setText("出租车地图");
		mBtnDistance = (Button) findViewById(R.id.btn_distance);
		mBtnDistance.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Ignore taps within one second of the previous one
				if (System.currentTimeMillis() - lastClickTime > 1000) {
					Dialog.singleChoiceItems(
							TaxiDriverMapViewActivity.this,
							"请选择范围",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// which is the index into the labels array below; the last
									// option's 10000000 is shown by timerTip with the unlimited
									// label.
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
									SharedPreferences rangeState = getPreferences(MODE_PRIVATE);
									SharedPreferences.Editor editor = rangeState
											.edit();
									editor.putInt("save_range", range);
									// commit writes synchronously, so the next onCreate restores
									// this radius.
									editor.commit();
									dialog.dismiss();
									// Refetch at once with the new radius instead of waiting for
									// the next tick.
									initDriverList();
								}
							}, new String[] { "附近1公里", "附近2公里", "附近5公里", "无限" });
				}
				// Updated on every tap, even ignored ones, so a burst of taps stays ignored until
				// there is a one-second pause.
				lastClickTime = System.currentTimeMillis();
			}
		});

		mBtnRefresh = (Button) findViewById(R.id.btn_refresh);
		mBtnRefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				initDriverList();
			}
		});
	}

	private void initMap() {
		mMapView = (MapView) findViewById(R.id.map_station);
		mMapController = mMapView.getController();
		mMapController.setZoom(zoomSize);
		// This is the map view's own overlay list, so adding to or clearing it changes what the
		// map draws.
		mapOverlays = mMapView.getOverlays();

		mBtnZoomOut = (Button) findViewById(R.id.zoom_controls).findViewById(
				R.id.btn_zoomout);
		mBtnZoomOut.setOnClickListener(this);
		mBtnZoomIn = (Button) findViewById(R.id.zoom_controls).findViewById(
				R.id.btn_zoomin);
		mBtnZoomIn.setOnClickListener(this);

	}

	private void timerTip() {
		// Integer division: 1000→1, 2000→2 and 5000→5 are shown as kilometres, while
		// 10000000→10000 exceeds 5 and gets the unlimited label.
		if ((range / 1000) > 5) {
			mBtnDistance.setText("无限");
		} else {
			mBtnDistance.setText(String.format("%s公里", (range / 1000)));
		}
		// Both the overlays and the popup views that initPopView added to the map are removed;
		// otherwise each refresh would stack new markers and views on the old ones.
		if (mapOverlays != null && mapOverlays.size() > 0) {
			mapOverlays.clear();
			mMapView.removeAllViews();
		}

		if (taxiInfos != null && taxiInfos.size() > 0) {
			// The user's marker is added before any taxi, which is what the size check after the
			// loop relies on.
			initMyLocation();
			int size = taxiInfos.size();
			for (int i = 0; i < size; i++) {
				TaxiInfo taxiInfo = taxiInfos.get(i);
				View popView = initPopView();
				String distance;
				// Distances over 1000 are divided by 1000 and shown in kilometres; for example,
				// 800 is shown as 800 metres.
				if (taxiInfo.getDistance() > 1000) {
					distance = String.format("距离：约%s公里", taxiInfo.getDistance()
							/ 1000);
				} else {
					distance = String.format("距离：约%s米", taxiInfo.getDistance());
				}
				// Every free taxi is drawn. State 0 is also the only state for which tapping call
				// goes on to the availability check.
				if (taxiInfo.getState() == 0) {
					Drawable taxiDrawable = getResources().getDrawable(
							R.drawable.bluecarpic1);
					// GeoPoint takes latitude first, in microdegrees, truncated by the int cast;
					// for example, 39.9 becomes 39900000.
					GeoPoint taxiPoint = new GeoPoint(
							(int) (taxiInfo.getLat() * 1E6),
							(int) (taxiInfo.getLon() * 1E6));
					// i is this taxi's position in taxiInfos; onClickListener, passed alongside
					// it, looks taxiInfos up by the integer tag of the tapped view.
					TaxiItemizedOverlay taxiOverlay = new TaxiItemizedOverlay(
							taxiDrawable, this, popView, taxiPoint,
							String.format("%s(%s)\n%s", taxiInfo.getNo(),
									taxiInfo.getCompany(), distance), taxiInfo
									.getState(), -1, onClickListener, i);
					OverlayItem overlayitem = new OverlayItem(taxiPoint,
							"title", null);
					taxiOverlay.addOverlay(overlayitem);
					mapOverlays.add(taxiOverlay);
				} else {
					// A taxi that is not free is drawn only if it is the one this user confirmed
					// an order with.
					if (orderLicensePlate != null
							&& orderLicensePlate.length() > 0
							&& orderLicensePlate.equals(taxiInfo.getNo())) {
						Drawable taxiDrawable = getResources()
								.getDrawable(R.drawable.bluecarpic1);
						GeoPoint taxiPoint = new GeoPoint(
								(int) (taxiInfo.getLat() * 1E6),
								(int) (taxiInfo.getLon() * 1E6));
						TaxiItemizedOverlay taxiOverlay = new TaxiItemizedOverlay(
								taxiDrawable, this, popView,
								taxiPoint, String.format("%s(%s)\n%s",
										taxiInfo.getNo(), taxiInfo.getCompany(),
										distance), taxiInfo.getState(), -1,
								onClickListener, i);
						OverlayItem overlayitem = new OverlayItem(
								taxiPoint, "title", null);
						taxiOverlay.addOverlay(overlayitem);
						mapOverlays.add(taxiOverlay);

						// Play the arrival sound once when the ordered taxi is close
						if ((taxiInfo.getDistance() < 50) && !isBoBao) {
							isBoBao = true;
							soundPool.play(soundMap.get(1), 1, 1, 0, 0, 1);
						}
					}
				}
			}
			// Only my own marker: no taxi here can be called.
			if (mapOverlays.size() == 1) {
				dialog.alertIfDis();
			}
		} else {// 暂无出租车可用
			dialog.alertIfDis();
			initMyLocation();
		}
	}

	/**
	 * Performs the same rebuild as timerTip but never plays the arrival sound, and it opens a new
	 * alert instead of using the shared dialog.
	 */
	private void initTip() {
		if ((range / 1000) > 5) {
			mBtnDistance.setText("无限");
		} else {
			mBtnDistance.setText(String.format("%s公里", (range / 1000)));
		}
		if (mapOverlays != null && mapOverlays.size() > 0) {
			mapOverlays.clear();
			mMapView.removeAllViews();
		}

		if (taxiInfos != null && taxiInfos.size() > 0) {
			initMyLocation();
			int size = taxiInfos.size();
			for (int i = 0; i < size; i++) {
				TaxiInfo taxiInfo = taxiInfos.get(i);
				View popView = initPopView();
				String distance;
				if (taxiInfo.getDistance() > 1000) {
					distance = String.format("距离：约%s公里", taxiInfo.getDistance()
							/ 1000);
				} else {
					distance = String.format("距离：约%s米", taxiInfo.getDistance());
				}
				if (taxiInfo.getState() == 0) {
					Drawable taxiDrawable = getResources().getDrawable(
							R.drawable.bluecarpic1);
					GeoPoint taxiPoint = new GeoPoint(
							(int) (taxiInfo.getLat() * 1E6),
							(int) (taxiInfo.getLon() * 1E6));
					TaxiItemizedOverlay taxiOverlay = new TaxiItemizedOverlay(
							taxiDrawable, this, popView, taxiPoint,
							String.format("%s(%s)\n%s", taxiInfo.getNo(),
									taxiInfo.getCompany(), distance), taxiInfo
									.getState(), -1, onClickListener, i);
					OverlayItem overlayitem = new OverlayItem(taxiPoint,
							"title", null);
					taxiOverlay.addOverlay(overlayitem);
					mapOverlays.add(taxiOverlay);
				} else {
					if (orderLicensePlate != null
							&& orderLicensePlate.length() > 0
							&& orderLicensePlate.equals(taxiInfo.getNo())) {
						Drawable taxiDrawable = getResources()
								.getDrawable(R.drawable.bluecarpic1);
						GeoPoint taxiPoint = new GeoPoint(
								(int) (taxiInfo.getLat() * 1E6),
								(int) (taxiInfo.getLon() * 1E6));
						TaxiItemizedOverlay taxiOverlay = new TaxiItemizedOverlay(
								taxiDrawable, this, popView,
								taxiPoint, String.format("%s(%s)\n%s",
										taxiInfo.getNo(), taxiInfo.getCompany(),
										distance), taxiInfo.getState(), -1,
								onClickListener, i);
						OverlayItem overlayitem = new OverlayItem(
								taxiPoint, "title", null);
						taxiOverlay.addOverlay(overlayitem);
						mapOverlays.add(taxiOverlay);
					}
				}
			}
		} else {// 暂无出租车可用
			initMyLocation();
			Dialog.alert(this, "此范围内暂未发现出租车");
		}
	}

	/**
	 * Adds the user's marker and recentres the map on it, so each rebuild, including each 10 s
	 * tick, moves the view back to the user.
	 */
	private void initMyLocation() {
		Drawable myLocationDrawable = getResources().getDrawable(
				R.drawable.bluemanpic1);
		GeoPoint myLocationPoint = new GeoPoint(
				(int) (locationService.getLat() * 1E6),
				(int) (locationService.getLon() * 1E6));
		TaxiItemizedOverlay myLocationOverlay = new TaxiItemizedOverlay(
				myLocationDrawable, this);
		OverlayItem overlayitem = new OverlayItem(myLocationPoint, "我的位置",
				null);
		myLocationOverlay.addOverlay(overlayitem);
		mapOverlays.add(myLocationOverlay);
		// setCenter jumps to the point at once, and animateTo then animates to the same point.
		mMapController.setCenter(myLocationPoint);
		animateTo(myLocationPoint);
	}

	@SuppressLint("InflateParams")
	private View initPopView() {
		// Inflated without a parent; its layout params are supplied by the addView call below.
		View popView = getLayoutInflater().inflate(
				R.layout.taxi_overlay_popup, null);
		// The popup starts hidden.
		mMapView.addView(
				popView,
				new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, null,
						MapView.LayoutParams.BOTTOM_CENTER));
		popView.setVisibility(View.GONE);

		return popView;
	}

	private void initDriverList() {
		// Unlike timerDriverList, the fetch and rebuild run through a Progress object, and
		// showSpinnerProgress starts it.
		new Progress(this, new IProgressCallBack() {

			@Override
			public Serializable serializable() {
				return null;
			}

			@Override
			public void excute(Message msg) {
				taxiInfos = taxiPalmDao.queryDriverInfos(
						currentCity.getCityCode(),
						locationService.getLon(), locationService.getLat(),
						range);
				timerTip();

			}
		}).showSpinnerProgress("taxiInfos");
	}

	@Override
	protected boolean isRouteDisplayed() {
		// No route is drawn on this map.
		return false;
	}

	public void animateTo(GeoPoint pt) {
		mMapController.animateTo(pt);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_zoomout:
			// zoomIn and zoomOut return whether the level changed, and zoomSize follows only in
			// that case.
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

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.taxi_call:
				// The tag is an index into taxiInfos as it stands at tap time. The taxi is taken
				// from it then, so a refresh while the dialogs are open doesn't change it.
				final int i = (Integer) v.getTag();
				// A tag of -1 selects no taxi, and the tap is ignored.
				if (i != -1) {
					final TaxiInfo taxiInfo = taxiInfos.get(i);
					String tempPhone = taxiInfo.getPhone();
					// A taxi without a phone number cannot be called, so nothing happens.
					if (tempPhone != null) {
						if (taxiInfo.getState() == 0) {
							new AsyncTask<String, Integer, String>() {
								@Override
								protected String doInBackground(String... params) {
									// The server is asked whether the taxi is still free; only the
									// result "ok" leads to the call prompt.
									return taxiPalmDao.checkTaxiUserChauffeurData(
											Config.imei, taxiInfo.getNo(), "0");
								}

								@Override
								protected void onPostExecute(String result) {
									if ("ok".equals(result)) {
										Dialog.confirm(
												TaxiDriverMapViewActivity.this,
												String.format("是否拨打电话召车？\r\n司机电话：%s", taxiInfo.getPhone()),
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														CallApp.callPhone(
																TaxiDriverMapViewActivity.this,
																taxiInfo.getPhone());
														// These are set after dialing starts, so when the
														// user comes back from the phone app, onResume asks
														// about the order for this plate.
														isCall = true;
														callLicensePlate = taxiInfo.getNo();
													}
												});
									} else {
										Dialog.alert(
												TaxiDriverMapViewActivity.this,
												"该出租车已被预约，请选择其他出租车");
									}

									super.onPostExecute(result);
								}

							}.execute();
						} else if (taxiInfo.getState() == 1) {
							Dialog.alert(TaxiDriverMapViewActivity.this,
									"该出租车已载客，请选择其他出租车");
						} else {
							Dialog.alert(TaxiDriverMapViewActivity.this,
									"该出租车已被预约，请选择其他出租车");
						}
					}
				}
				break;
			}
		}
	};

}
