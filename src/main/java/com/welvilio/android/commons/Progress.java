/*
 * Runs a caller's data load off the main thread, with an optional spinner. A worker first checks
 * that the server answers HTTP 200, then calls callBack.serializable() and posts the result
 * through a Handler to the thread that built the Progress, where callBack.excute runs. If the
 * server does not answer it posts a toast instead, and the spinner is dismissed after either
 * outcome.
 */
package com.welvilio.android.commons;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.io.Serializable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Progress {

	private ProgressDialog dialog;

	private IProgressCallBack callBack;

	private Activity activity;

	public Progress(Activity activity, IProgressCallBack callBack) {
		this.activity = activity;
		this.callBack = callBack;
		dialog = new ProgressDialog(this.activity);
		dialog.setMessage("数据加载中请稍候...");
		// Cancelable: the user can dismiss the spinner, but the background work continues and the
		// callback still runs.
		dialog.setCancelable(true);
	}

	/**
	 * Same flow as showSpinnerProgress without showing the dialog.
	 */
	public void noProgress(String key) {
		excuteHandler(key);
	}

	public void showSpinnerProgress(String key) {
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.show();
		excuteHandler(key);
	}

	private void excuteHandler(final String key) {
		// Each call creates its own thread pool and submits one task to it.
		ExecutorService exec = Executors.newCachedThreadPool();
		exec.execute(new Runnable() {
			@Override
			public void run() {
				// Only load the data if the server is reachable
				boolean isFlag = Check.checkURL("http://app-server.example:8088/WPCServer/");
				if (!isFlag) {
					// what=1 means the server was unreachable, and serializable() is never called.
					handler.sendEmptyMessage(1);
				} else {
					Serializable serializable = callBack.serializable();
					Message msg = handler.obtainMessage();
					Bundle b = new Bundle();
					// The result is stored under the caller's key, so excute reads it with
					// msg.getData().getSerializable(key).
					b.putSerializable(key, serializable);
					msg.setData(b);
					msg.what = 0;
					handler.sendMessage(msg);
				}
			}
		});
	}

	/**
	 * A field initializer runs during construction, so the no-argument Handler binds to the
	 * constructing thread's Looper. That thread needs a Looper, normally the main thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					Toast.makeText(activity, "网络不是很给力，请重试",
							Toast.LENGTH_SHORT).show();
					break;
				case 0:
					callBack.excute(msg);
					break;
			}
			// Runs after both outcomes; after noProgress the dialog was never shown, so isShowing
			// is false and nothing is dismissed.
			if (dialog != null)
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
		}
	};
}
