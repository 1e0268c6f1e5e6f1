/*
 * Runs each received intent on a background worker and may make two reports keyed by the device
 * IMEI, which onCreate reads once. One goes through mainDao when the "name" extra is
 * "installation", and the other goes through taxiPalmDao when the "closeCallTaxi" extra is true.
 */
package com.lanverix.taxipalm.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.lanverix.taxipalm.dao.MainDao;
import com.lanverix.taxipalm.dao.TaxiPalmDao;

public class AccessCountService extends IntentService {
	MainDao mainDao = new MainDao(this);
	TaxiPalmDao taxiPalmDao = new TaxiPalmDao(this);
	private String imei;

	public AccessCountService() {
		super("AccessCountService");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		imei = tm.getDeviceId();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The two checks are independent, so one intent can trigger both reports, and an empty or
		// null IMEI skips both.
		String actionName = intent.getExtras().getString("name");
		if (actionName != null && !"".equals(actionName)) {
			if ("installation".equals(actionName)) {
				if (imei != null && !"".equals(imei)) {
					mainDao.queryAccessCountResult(imei, "Android");
				}
			}
		}

		boolean closeCallTaxi = intent.getExtras().getBoolean("closeCallTaxi");
		if (closeCallTaxi) {
			if (imei != null && !"".equals(imei)) {
				taxiPalmDao.queryCloseCallResult(imei);
			}
		}
	}
}
