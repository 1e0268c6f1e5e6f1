/*
 * Lists taxis near the device in the chosen city, and colors each row's call button by the taxi's
 * state. The user can phone a free taxi's driver and then confirm an order. On creation it loads
 * the open cities in the background and, once a location fix arrives, offers to switch to the
 * detected city. Every load runs taxiPalmDao.queryDriverInfos off the main thread and hands the
 * result to changeList, which rebuilds the adapter. While the activity is in front, a Timer posts
 * AUTO_REFRESH to the handler every 15 seconds; onPause and onStop cancel it. After a confirmed
 * order, the list watches the ordered plate and plays a sound once when it comes within 50.
 */
package com.lanverix.taxipalm;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanverix.taxipalm.abstracts.AbstractMapActivity;
import com.lanverix.taxipalm.dao.CityDao;
import com.lanverix.taxipalm.dao.TaxiPalmDao;
import com.lanverix.taxipalm.entity.City;
import com.lanverix.taxipalm.entity.TaxiInfo;
import com.welvilio.android.commons.CallApp;
import com.welvilio.android.commons.Check;
import com.welvilio.android.commons.Dialog;
import com.welvilio.android.commons.IProgressCallBack;
import com.welvilio.android.commons.MIntent;
import com.welvilio.android.commons.Progress;
import com.welvilio.android.widget.ParamSimpleAdapterA;
import com.welvilio.android.widget.SimpleAdapterA;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 周边出租车位置列表
 *
 */
public class TaxiInfoActivity extends AbstractMapActivity {

	/**
	 * Device ID read from TelephonyManager in init and sent with an order request.
	 */
	private String mobileImei;
	
	private TextView mCommonTextTitle;// 标题
	private Button mBtnCity;
	private Button mBtnRefresh;
	private Button mBtnDistance;
	private ListView mListTaxiInfo;
	/**
	 * Built once in onCreate with the no-taxi message; changeList shows it through alertIfDis when
	 * a query returns nothing.
	 */
	private Dialog dialog;
	
	private TaxiPalmDao taxiPalmDao;
	private List<TaxiInfo> taxiInfos;
	private static boolean isBoBao = false; //是否已播报到达提示音
	/**
	 * Set only when the user confirms an order in onResume; changeList compares each row's plate
	 * against it.
	 */
	private String orderLicensePlate;//记录订单车牌号
	
	private long lastClickTime = -1;
	/**
	 * Search radius passed to queryDriverInfos: restored from "save_list_range" in onCreate
	 * (default 1000), then set to 1000, 2000, 5000 or 10000000 by the distance dialog.
	 */
	private int range = 1000;
	/**
	 * City name from reverse geocoding in checkLocation, read later by the switch dialog's click
	 * handler.
	 */
	private String city = null;
	
	/**
	 * Handler message codes: AUTO_REFRESH comes from the timer task, INIT_TAXI_LIST is posted 2000
	 * ms after an order is confirmed.
	 */
	private final int AUTO_REFRESH = 0;
	private final int INIT_TAXI_LIST = 1;
    /**
     * Held statically so stopAutoRefresh can cancel whichever timer and task autoRefresh created
     * last.
     */
    private static Timer timer;
    private static TimerTask timerTask;
    
    /**
     * Static flag set once the user confirms dialing a driver; onResume reads and clears it.
     * callLicensePlate and area record that call's plate and city area.
     */
    private static boolean isCall = false;
    private String callLicensePlate;
    private String area;
    
    /**
     * Key 1 holds the SoundPool sample id of the arrival sound, which changeList plays.
     */
    HashMap<Integer, Integer> soundMap = new HashMap<Integer, Integer>();
    private SoundPool soundPool;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.taxipalm_taxi_info);
        
        dialog = new Dialog(TaxiInfoActivity.this,"此范围内暂未发现出租车");
        
		// Pool of up to 10 streams on the system stream; load returns the sample id that is stored
		// under key 1.
		soundPool=new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		soundMap.put(1, soundPool.load(this, R.raw.temp, 1));
        
		SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
		// Read before the first query, which onResume starts after onCreate, so the saved radius
		// applies from the start.
		range = preferences.getInt("save_list_range", 1000);
        // init must run first: the city check's callbacks use mBtnCity and taxiPalmDao, which init
        // creates.
        init();
        initTaxiPalmOpenCitys();
		
    }
    
    @Override
	protected void onStop() {
		// Stopping in both onPause and onStop is harmless, because stopAutoRefresh null-checks and
		// clears its fields.
		stopAutoRefresh();
		super.onStop();
	}
    
    @Override
    protected void onPause() {
    	stopAutoRefresh();
    	super.onPause();
    }
    
    @Override
    protected void onDestroy() {
    	soundPool.release();
    	super.onDestroy();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// 刷新当前城市名字（Gps有可能更新）
		String cityName = currentCity.getCityName();
		// Names of six or more characters are cut to their first two for the button; a
		// five-character name is shown whole.
		if(cityName != null && cityName.length() >= 6 )
			cityName = cityName.substring(0,2);
		mBtnCity.setText(cityName);
    	// isCall is set before the dialer opens, so returning from the call lands here with it
    	// true; it is cleared first so a later resume does not ask again.
    	if (isCall) {
    		isCall = false;
			Dialog.confirm(this, "是", "否", "点击“是”司机开始计费，点击“否”取消约车", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					// Proceeds only if a plate and an area were recorded by the call dialog.
					if (callLicensePlate != null && area != null) {
						// Clearing isBoBao lets the arrival sound play again for this new order.
						isBoBao = false;
						orderLicensePlate = callLicensePlate;
						// Sends the device ID, the plate, "0" and the current coordinates.
						taxiPalmDao.requestTaxiUserChauffeurData(mobileImei, callLicensePlate,"0",locationService.getLon(), locationService.getLat());
						// The list reload comes 2 seconds later through the handler, while
						// autoRefresh starts the 15-second cycle at once.
						handler.sendEmptyMessageDelayed(INIT_TAXI_LIST, 2000);
						autoRefresh();
					}
				}
			}, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					// No order: the list is reloaded as on any other return.
					initTaxiInfos();
					autoRefresh();
				}
			});
		}else {
			// Any other resume reloads the list and restarts the timer that onPause stopped.
			initTaxiInfos();
			autoRefresh();
		}
	
    }

    private void init(){
    	TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		mobileImei = telephonyManager.getDeviceId();
    	
    	mCommonTextTitle = (TextView) findViewById(R.id.common_title_bar).findViewById(R.id.common_text_title);
    	mCommonTextTitle.setText("出租车列表");
    	
    	mBtnCity = (Button)findViewById(R.id.select_city);
    	// The picker's result comes back to onActivityResult, which reloads the list whatever the
    	// result code.
    	mBtnCity.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent intent = MIntent.toActivity(TaxiInfoActivity.this, TaxiCityActivity.class);
				startActivityForResult(intent, 1);
			}
		});
    	
    	mBtnRefresh = (Button)findViewById(R.id.btn_refresh);
    	mBtnRefresh.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// A manual reload with spinner; it leaves the auto-refresh timer as it is.
				initTaxiInfos();
			}
		});
    	
    	mBtnDistance = (Button)findViewById(R.id.btn_distance);
    	mBtnDistance.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Taps within 1000 ms of the previous tap are ignored. lastClickTime is updated on every
				// tap, even ignored ones, so rapid tapping keeps suppressing the dialog. Its start
				// value of -1 lets the first tap through.
				long t = System.currentTimeMillis() - lastClickTime;
				if(t > 1000){
					Dialog.singleChoiceItems(TaxiInfoActivity.this,"请选择范围", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// The choice index maps to a radius: 0 to 1000, 1 to 2000, 2
									// to 5000, 3 to 10000000, which initTaxiInfos labels
									// unlimited.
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
									//保存在sharediPrefrences
									SharedPreferences rangeState = getPreferences(Activity.MODE_PRIVATE);
									SharedPreferences.Editor editor = rangeState.edit();
									editor.putInt("save_list_range", range);
									editor.commit();
									
									dialog.dismiss();
									initTaxiInfos();
								}
							}, new String[] { "附近1公里", "附近2公里","附近5公里", "无限" });
				}
				lastClickTime = System.currentTimeMillis();
			}
		});
    	
    	mListTaxiInfo = (ListView) findViewById(R.id.list_taxi_info);
    	// Each row map carries its TaxiInfo under "taxiInfo" (put in changeList), and the click
    	// passes it on to the map view.
    	mListTaxiInfo.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@SuppressWarnings("unchecked")
				public void onItemClick(AdapterView<?> parent, View v,
						int location, long id) {
					Map<String,Object> map = (Map<String,Object>)mListTaxiInfo.getItemAtPosition(location);
	    			TaxiInfo taxiInfo = (TaxiInfo)map.get("taxiInfo");
					Intent intent = MIntent.toActivity(TaxiInfoActivity.this, TaxiMapViewActivity.class,"taxiInfo",taxiInfo);
					startActivity(intent);
				}
    	});
    	
    	taxiPalmDao = new TaxiPalmDao(this);
    }
    
    /**
     * 初始化Taxi Palm 开通城市
     */
    private void initTaxiPalmOpenCitys(){
    	Check.checkGPS(this);
    	// Progress runs serializable() in the background and hands the result to excute; the key
    	// given to noProgress is the one excute reads back.
    	Progress progress = new Progress(this,new IProgressCallBack(){
				public Serializable serializable() {
					return (Serializable)taxiPalmDao.queryTaxiPalmCitys();
				}
				@SuppressWarnings("unchecked")
				public void excute(Message message) {
					List<City> taxiCitys = (List<City>)message.getData().getSerializable("taxiCitys");
					// A null or empty city list skips the location check, so no switch prompt
					// appears.
					if(taxiCitys != null && taxiCitys.size() != 0){
						checkLocation(taxiCitys);
					}
				}
    	});
    	progress.noProgress("taxiCitys");
    }
    
    /**
     * 检查定位
     * @param taxiCitys 已开通城市
     */
    private void checkLocation(final List<City> taxiCitys){
    	// Polls for 20 s in 2 s ticks, and a longitude of 0 counts as no fix; index makes the
    	// geocoding task start only once, on the first tick that has a fix.
    	CountDownTimer countDownTimer = new CountDownTimer(20000,2000){
			int index = 0;
			public void onFinish() {
				// The toast shows only if there is still no fix when the 20 seconds end.
				if(locationService.getLon() == 0)
				Toast.makeText(TaxiInfoActivity.this, "定位失败，请稍候重试", Toast.LENGTH_SHORT).show();
			}
			public void onTick(long millisUntilFinished) {
				if(locationService.getLon() != 0){
					if(index == 0){
						new AsyncTask<String,Integer,String>(){
							@Override
							protected String doInBackground(String... params) {
								return locationService.getCityName(TaxiInfoActivity.this);
							}
							@Override
							protected void onPostExecute(String result) {
								super.onPostExecute(result);
								city = result;
								// Prompts only when the detected name is non-empty and differs
								// from the current city; otherwise the list is loaded directly.
								if(city != null && city.length() > 0 && !city.equals(currentCity.getCityName())){
									//有差异 提示用户是否切换
									Dialog.confirm(TaxiInfoActivity.this,
											"立即切换", 
											"稍候再说", 
											String.format("您当前所在城市为\"%s\"是否立即切换？",city), 
											new DialogInterface.OnClickListener() {
												public void onClick(final DialogInterface dialog, int which) {
													boolean cityTag = false;
													// The detected name must match an open city exactly.
													// A match updates the button, currentCity and the
													// stored default city, then reloads; no match shows
													// an alert and does not reload.
													for(City obj:taxiCitys){
														if(city.equals(obj.getCityName())){
															String tempCity = city;
															if(tempCity != null && tempCity.length() >= 6 )
																tempCity = tempCity.substring(0,2);
															mBtnCity.setText(tempCity);
															currentCity.setArea(obj.getArea());
															currentCity.setCityName(obj.getCityName());
															currentCity.setCityCode(obj.getCityCode());
															
															CityDao cityDao = new CityDao(TaxiInfoActivity.this);
															cityDao.updateDefaultCity(obj.getArea(), obj.getCityName(), obj.getCityCode());
															cityTag = true;
															//根据城市查询车辆信息
															initTaxiInfos();
															break;
													    }
												   }
												if(!cityTag){
													Dialog.alert(TaxiInfoActivity.this,"对不起，当前城市尚未开通，我们会尽快增加该城市的支持");
												}
											  }
											},
											new DialogInterface.OnClickListener() {
													// Declining keeps the current city but still loads
													// its list.
													public void onClick(
															final DialogInterface dialog,int which) {
														initTaxiInfos();
													}
											}
								      );
								}else{
									initTaxiInfos();
								}
							}
						}.execute("");
						// Set right after launching the task, so later ticks skip even while
						// geocoding is still running.
						index = 1;
					}
				}
			}
    	};
    	countDownTimer.start();
    }

    /**
     * 初始化出租车列表
     */
    private void initTaxiInfos(){
    	// Integer division picks the label: 1000, 2000 and 5000 give 1, 2 and 5 km, while 10000000
    	// gives 10000, which is over 5 and shown as unlimited.
    	if((range/1000) > 5)
			 mBtnDistance.setText("无限");
		 else
			 mBtnDistance.setText(String.format("%s公里", range/1000));
    	
    	Progress progress = new Progress(this,new IProgressCallBack(){
  				public Serializable serializable() {
  					// Queries with the current city code, coordinates and radius; the key
  					// "taxiInfos" given to showSpinnerProgress is the one excute reads.
  					return (Serializable)taxiPalmDao.queryDriverInfos(
  							currentCity.getCityCode()
  							,locationService.getLon()
  							,locationService.getLat()
  							,range
  						);
  				}
  				@SuppressWarnings("unchecked")
  				public void excute(Message message) {
  					// Replaces the shared taxiInfos, which timerDriverList also assigns.
  					taxiInfos = (List<TaxiInfo>)message.getData().getSerializable("taxiInfos");
  					changeList();
  				}
    	});
    	progress.showSpinnerProgress("taxiInfos");
    }
    
    /**
     * 数据布列表加载
     */
    private void changeList(){
    	Log.i("TaxiInfoActivity", "changeList");
    	// Null or empty results show the no-taxi dialog and clear the list.
    	if(taxiInfos == null || taxiInfos.size() == 0){
    		dialog.alertIfDis();
    		mListTaxiInfo.setAdapter(null);
    	}else{
	    	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	    	List<View.OnClickListener> imgRightListeners = new ArrayList<View.OnClickListener>();
	    	for(final TaxiInfo taxiInfo:taxiInfos){
	        	double lat = taxiInfo.getLat();
	        	double lon = taxiInfo.getLon();
	        	double myLat = locationService.getLat();
	        	double myLon = locationService.getLon();
	    		
	    		// The taxi's compass direction from the device, worked out by initDirection.
	    		String direction = initDirection(lat,lon,myLat,myLon);
	      	  	Map<String, Object> map=new HashMap<String, Object>();
		  		map.put("taxiInfo", taxiInfo);
		  		map.put("title", String.format("%s\n(%s)", taxiInfo.getNo(),taxiInfo.getCompany()));
		  		// Distances above 1000 are divided by 1000 and shown in kilometers, others in
		  		// meters.
		  		if(taxiInfo.getDistance() > 1000){
		  			map.put("subTitle", String.format("离您当前位置：%s约%s公里",direction,taxiInfo.getDistance()/1000));
		  		}else{
		  			map.put("subTitle", String.format("离您当前位置： %s约%s米",direction,taxiInfo.getDistance()));
		  		}
		  		this.initCallState(taxiInfo.getState(),map);
		  		map.put("imgContent", R.drawable.star);
		  		// Listeners are added in the same order as the row maps, one per taxi.
		  		imgRightListeners.add(new View.OnClickListener(){
		  			public void onClick(View v) {
		  				// Only state 0 (free) offers a call; state 1 and any other state show an
		  				// alert instead.
		  				if(taxiInfo.getState() == 0){
			  				Dialog.confirm(TaxiInfoActivity.this, String.format("是否拨打电话召车？\r\n司机电话：%s", taxiInfo.getPhone()), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// After dialing it records the plate and area and sets isCall,
									// so onResume asks about ordering on return.
									CallApp.callPhone(TaxiInfoActivity.this, taxiInfo.getPhone());
									callLicensePlate = taxiInfo.getNo();
									area = currentCity.getArea();
									isCall = true;
									
								}
							});
		  				}else if(taxiInfo.getState() == 1){
		  					Dialog.alert(TaxiInfoActivity.this, "该出租车已载客，请选择其他出租车");
		  				}else{
		  					Dialog.alert(TaxiInfoActivity.this, "该出租车已被预约，请选择其他出租车");
		  				}
		  			}
		  		});
		  		list.add(map);
		  		// The arrival sound plays at most once per order. It plays only for the ordered
		  		// plate, only while it is not free, and only under 50. isBoBao is static, so it stays set
		  		// across instances of this activity until a confirmed order resets it.
		  		if (orderLicensePlate != null && taxiInfo.getState() != 0 && orderLicensePlate.equals(taxiInfo.getNo())&& !isBoBao) {
		  			if(taxiInfo.getDistance()<50){
		  				isBoBao = true;
		  				// Plays sample key 1 at full volume on both channels, with no loop and at
		  				// normal rate.
		  				soundPool.play(soundMap.get(1), 1, 1, 0, 0, 1);
		  			}
				}
	    	}
	    	// Wires the row layout's view ids and the per-row call listeners into the adapter.
	    	ParamSimpleAdapterA param = new ParamSimpleAdapterA();
	    	param.setItemResourceId(R.layout.common_list_item_1);
	    	param.setItemTextLeftId(R.id.common_img_left);
	    	param.setItemImageRightId(R.id.common_img_right);
	    	param.setItemImageContentId(R.id.common_list_img);
	    	param.setItemTextSubTitleId(R.id.common_list_text_subtitle);
	    	param.setImgRightListeners(imgRightListeners);
	    	SimpleAdapterA adapter = new SimpleAdapterA(this,list,param);
			mListTaxiInfo.setAdapter(adapter);
	    }
    }
    
    private final String TAG = "TaxiInfoActivity";
    
    /**
     * 自动刷新车列表位置车状态
     */
    private void autoRefresh(){
    	// The timer thread cannot touch views, so each tick only posts AUTO_REFRESH and the
    	// handler does the work on the main thread.
    	timer = new Timer();
    	timerTask = new TimerTask(){
			public void run() {
				Log.e(TAG,"autoRefresh");
				Message message = handler.obtainMessage();
		        message.what = AUTO_REFRESH;
		        handler.sendMessage(message);
			}
    	};
    	// First tick after 10 s, then every 15 s.
    	timer.scheduleAtFixedRate(timerTask, 10000, 15000);
    }
    
    private void stopAutoRefresh(){
    	if(timerTask != null){
    		timerTask.cancel();
    		timerTask=null;
    	}
    	if(timer != null){
    		timer.cancel();
    		timer=null;
    	}
    }
    
    /**
     * AUTO_REFRESH reloads in the background without a spinner; INIT_TAXI_LIST does a full spinner
     * load.
     */
    private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
    		switch (msg.what) {
			case AUTO_REFRESH:
				timerDriverList();
				break;
			case INIT_TAXI_LIST:
				initTaxiInfos();
				break;
			default:
				break;
			}
    		super.handleMessage(msg);
		}
    	
    };
    
    /**
     * 刷新出租车列表
     */
    private void timerDriverList(){
    	new AsyncTask<Void,Void,Void>(){
    		@Override
    		protected void onPreExecute() {
    			super.onPreExecute();
    		}
    		@Override
    		protected Void doInBackground(Void... params) {
    			Log.i(TAG, "lat:"+locationService.getLat()+" lon:"+locationService.getLon()+" CityCode:"+currentCity.getCityCode());
    			// Assigns taxiInfos on the worker thread; changeList then reads it on the main
    			// thread in onPostExecute.
    			taxiInfos = taxiPalmDao.queryDriverInfos(
    	  							currentCity.getCityCode()
    	  							,locationService.getLon()
    	  							,locationService.getLat()
    	  							,range
    	  						);
    			Log.i(TAG, "taxiInfos.size:"+taxiInfos.size());
    			return null;
    		}
    		@Override
    		protected void onPostExecute(Void result) {
    			changeList();
    			super.onPostExecute(result);
    		}
    	}.execute();
    }

    /**
     * 方位计算
     */
    private String initDirection(double taxiLat,double taxiLon,double lat,double lon){
    	String direction = "";
    	// x is the latitude difference and y the longitude difference; the axis with the larger
    	// magnitude wins, and ties go north or south. Example: x=0.002, y=0.001 gives north;
    	// x=-0.001, y=0.003 gives east, since 0.001 < 0.003.
    	double x = taxiLat - lat;
    	double y = taxiLon - lon;
    	if(x >= 0){
    		if(y >= 0){
    			if(x >= y){
	    			direction = "往北";
	    		}else{
	    			direction = "往东";
	    		}
    		}else{
    			if(x >= -1*y){
	    			direction = "往北";
	    		}else{
	    			direction = "往西";
	    		}
    		}
    	}else if(x < 0){
    		if(y >= 0){
    			if(-1*x >= y){
	    			direction = "往南";
	    		}else{
	    			direction = "往东";
	    		}
    		}else{
    			if(-1*x >= -1*y){
	    			direction = "往南";
	    		}else{
	    			direction = "往西";
	    		}
    		}
    	}else{
    		// Reached only when x is NaN, since that fails both x >= 0 and x < 0.
    		direction = "未知";
    	}
    	return direction;
    }
    
    /**
     * 初始化呼叫按钮颜色及状态
     * 0空闲（绿色）1载客（红色）2预约（黄色）
     */
    private void initCallState(int state,Map<String, Object> map){
    	// A state outside 0 to 2 puts no imgRight entry in the row map.
    	if(state == 0){
    		map.put("imgRight", R.drawable.selector_btn_call_green);
    	}else if(state == 1){
    		map.put("imgRight", R.drawable.call_red);
    	}else if(state == 2){
    		map.put("imgRight", R.drawable.call_yellow);
    	}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Reloads after any returned activity, including a cancelled city pick, so the list
    	// follows a city change made there.
    	initTaxiInfos();
    	super.onActivityResult(requestCode, resultCode, data);
    }
   
 }
