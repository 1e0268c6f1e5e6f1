/*
 * Lets a passenger open or close a "call a taxi" request on the server, confirming each with a
 * dialog, and polls the server on a timer while the request is open. The button's listener
 * confirms, then calls openCallTaxi or closeCallTaxi. openCallTaxi stops the timer, sends the city
 * code, the device IMEI and the position, and restarts the timer when the reply arrives. The timer
 * thread posts to handler, which either re-sends the open request silently or, once the running
 * total reaches 300, closes the request. The timer, its task, the total and the open flag are
 * static, so every instance of the screen shares them and they outlast the screen being closed and
 * reopened.
 */
package com.lanverix.taxipalm;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanverix.taxipalm.abstracts.AbstractMapActivity;
import com.lanverix.taxipalm.dao.TaxiPalmDao;
import com.welvilio.android.commons.Dialog;
import com.welvilio.android.commons.IProgressCallBack;
import com.welvilio.android.commons.MIntent;
import com.welvilio.android.commons.Progress;

import java.io.Serializable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 名称：TaxiCallActivity.java
 * 描述：打车设置动画效果
 */
public class TaxiCallActivity extends AbstractMapActivity {
	private TextView mCommonTextTitle;
	private Button mBtnDriver;
	
	private Button mBtnCallTaxi;
	private String mobileImei;
	
	private TaxiPalmDao taxiPalmDao;
	/**
	 * Countdown of timer ticks before the next poll; stopAutoRefresh and the task itself reset it
	 * to 5.
	 */
	private int len = 5;
	/**
	 * Static, so one timer is shared across instances; autoRefresh creates one only when both this
	 * and timerTask are null.
	 */
	private static Timer timer;
	private static TimerTask timerTask;
	
	private static int totalLen = 0;
	/**
	 * True once the server has accepted an open request and no successful close has followed; it
	 * picks the button label and which action the button confirms.
	 */
	public static boolean isOpenCallTaxi = false;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.taxipalm_taxi_call);
		
		init();
		initOpenCallTaxi();
	}

	/**
	 * 名称：init
	 * 描述：初始化
	 */
	private void init() {
		mCommonTextTitle = (TextView) findViewById(R.id.common_title_bar).findViewById(R.id.common_text_title);
		mCommonTextTitle.setText("我要打车");
		
		mBtnDriver = (Button) findViewById(R.id.btn_driver);
		mBtnDriver.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = MIntent.toActivity(TaxiCallActivity.this, TaxiDriverMapViewActivity.class);
				startActivity(intent);
			}
		});
		
		taxiPalmDao = new TaxiPalmDao(this);
	}
	
	private void initOpenCallTaxi() {
		// 当前手机唯一标识
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// The IMEI identifies this phone in both the open and the close request.
		mobileImei = tm.getDeviceId();
		
		mBtnCallTaxi = (Button) findViewById(R.id.btn_call_taxi);
		// The label follows the static state, so reopening the screen shows "关闭打车" while calling
		// is still open; the polling then moves to this screen, which its replies update.
		if (isOpenCallTaxi) {
			mBtnCallTaxi.setText("关闭打车");
			stopAutoRefresh();
			autoRefresh();
		} else {
			mBtnCallTaxi.setText("我要打车");
		}
		mBtnCallTaxi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isOpenCallTaxi) {
					// 打开我要打车
					Dialog.confirm(TaxiCallActivity.this, "打开我要打车，让司机更快的找到自己，确定要打开吗？", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// With flag 0 a spinner is shown for this user-started request; the
							// driver map opens at once, without waiting for the reply.
							openCallTaxi(0);
							Intent intent = MIntent.toActivity(TaxiCallActivity.this, TaxiDriverMapViewActivity.class);
							startActivity(intent);
						}
					});
				} else {
					// 关闭我要打车
					Dialog.confirm(TaxiCallActivity.this, "确定关闭我要打车吗？", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							closeCallTaxi(0);
						}
					});
				}
			}
		});
	}
	
	/**
	 * 名称：autoRefresh
	 * 描述：自动刷新动态方法
	 */
	private void autoRefresh() {
		// 数字刷新
		if (timer == null && timerTask == null) {
			timer = new Timer();
			timerTask = new TimerTask() {
				@Override
				public void run() {
					// From len 5, the first five ticks count down to 0, and the sixth sends
					// message 0 and leaves len at 4. Because the handler's openCallTaxi rebuilds
					// the timer with len back at 5, each poll comes about six seconds after the
					// previous reply.
					if (len <= 0) {
						len = 5; 
						Message message = handler.obtainMessage();
						message.what = 0; // 消息类型
						message.arg1  = len;
						handler.sendMessage(message);
					} 
					len --;
				}
			};
			timer.schedule(timerTask, 1000, 1000);
		}
	}
	
	/**
	 * Created on the UI thread, so messages from the timer thread are handled there, where the
	 * button and the requests can be touched.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			switch(msg.what) {
				case 0:
					// Messages come about 6 s apart: 6 per message. At 300 (50 messages, 5 minutes)
					// calling is closed automatically.
					totalLen += 6;
					// 何时关闭动画
					if (totalLen >= 5*60) {
						// Flag 1 sends the request without a spinner.
						closeCallTaxi(1);
					} else {
						// 显示服务端数据，重新请求一次
						openCallTaxi(1);
					}		
					break;
			}

			super.handleMessage(msg);
		}
	};
	
	/**
	 * Cancels the task and timer and clears both static references, so a later autoRefresh can
	 * create a new timer; does nothing when none is running.
	 */
	private void stopAutoRefresh() {
		len = 5;
		if (timerTask != null) {
			timerTask.cancel(); //返回的Timer任务放弃以前安排的
			timerTask = null;
		}
		if (timer != null) {
			timer.cancel(); //返回的Timer 类关闭
			timer = null;
		}
	}
	
	/**
	 * 名称：openCallTaxi
	 * 描述：打开打车
	 */
	private void openCallTaxi(final int flag) {
		// Stopped first so no poll fires while this request is outstanding; excute restarts it
		// whatever the reply, so polling continues even when the server does not answer "ok".
		stopAutoRefresh();
		
		Progress progress = new Progress(this, new IProgressCallBack() {
			
			@Override
			public Serializable serializable() {
				return taxiPalmDao.queryOpenCallResult(currentCity.getCityCode(), mobileImei, locationService.getLon(), locationService.getLat());
			}
			
			@Override
			public void excute(Message msg) {
				String callTaxi = (String) msg.getData().getSerializable("callTaxi");
				if (callTaxi != null && callTaxi.contains("ok")) {
					isOpenCallTaxi = true;
					mBtnCallTaxi.setText("关闭打车");
				}
				
				autoRefresh();
			}
		});
		// Flag 0 (button) shows a spinner and flag 1 (timer poll) shows none; the key passed is
		// the one excute reads the result under.
		if (flag == 0) {
			progress.showSpinnerProgress("callTaxi");
		} else {
			progress.noProgress("callTaxi");
		}
	}
	
	/**
	 * 名称：closeCallTaxi
	 * 描述：关闭打车
	 * */
	private void closeCallTaxi(final int flag) {
		Progress progress = new Progress(this, new IProgressCallBack() {
			@Override
			public Serializable serializable() {
				return taxiPalmDao.queryCloseCallResult(mobileImei);
			}
			
			@Override
			public void excute(Message msg) {
				String closeTaxi = (String) msg.getData().getSerializable("closeTaxi");
				if (closeTaxi != null && closeTaxi.contains("ok")) {
					isOpenCallTaxi = false;
					mBtnCallTaxi.setText("我要打车");
				}
				
				// The total and the timer are reset even when the close is not confirmed, so the
				// 300 limit counts from zero after the next open.
				totalLen = 0;
				stopAutoRefresh();
			}
		});
		if (flag == 0) {
			progress.showSpinnerProgress("closeTaxi");
		} else {
			progress.noProgress("closeTaxi");
		}
	}
	
}
