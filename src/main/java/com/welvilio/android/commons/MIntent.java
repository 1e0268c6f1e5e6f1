/*
 * Builds explicit Intents from the current activity to a target class, with optional extras. Each
 * builder also records the source activity in a static list, so destoryActivities can later finish
 * every recorded screen and end the process.
 */
package com.welvilio.android.commons;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MIntent extends Activity {
	/**
	 * Public, static and mutable, and it keeps strong references to recorded activities until add
	 * prunes the ones that are finishing.
	 */
	public static List<Activity> activities = new ArrayList<Activity>();

	public static Intent toActivity(Activity cur, Class to) {
		add(cur);
		Intent intent = new Intent();
		intent.setClass(cur, to);
		return intent;
	}

	public static Intent toActivity(Activity cur, Class to, String name, String value) {
		add(cur);
		Intent intent = new Intent();
		intent.setClass(cur, to);
		intent.putExtra(name, value);
		return intent;
	}

	/**
	 * Loops over name.length, so value must have at least as many entries or an
	 * ArrayIndexOutOfBoundsException is thrown.
	 */
	public static Intent toActivity(Activity cur, Class to, String[] name, String[] value) {
		add(cur);
		Intent intent = new Intent();
		intent.setClass(cur, to);
		int len = name.length;
		for (int i = 0; i < len; i++) {
			intent.putExtra(name[i], value[i]);
		}
		return intent;
	}

	public static Intent toActivity(Activity cur, Class to, String name, Serializable value) {
		add(cur);
		Intent intent = new Intent();
		intent.setClass(cur, to);
		intent.putExtra(name, value);
		return intent;
	}

	
	public static Intent toActivity(Activity cur, Class to, String name, ArrayList<? extends Parcelable> value) {
		add(cur);
		Intent intent = new Intent();
		intent.setClass(cur, to);
		intent.putParcelableArrayListExtra(name, value);
		return intent;
	}

	public static Intent toActivity(Activity cur, Class to, String[] name, Serializable[] value) {
		add(cur);
		Intent intent = new Intent();
		intent.setClass(cur, to);
		int len = name.length;
		for (int i = 0; i < len; i++) {
			intent.putExtra(name[i], value[i]);
		}
		return intent;
	}

	public static Intent toActivity(Activity cur, Class to, String name1, String str, String name2, Serializable value) {
		add(cur);
		Intent intent = new Intent();
		intent.setClass(cur, to);
		intent.putExtra(name1, str);
		intent.putExtra(name2, value);
		return intent;
	}

	/**
	 * Pairs name1 with str by index as in the array overload above, then adds the single
	 * serializable extra after the loop.
	 */
	public static Intent toActivity(Activity cur, Class to,
									String[] name1, String[] str,
									String name2, Serializable value) {
		add(cur);
		Intent intent = new Intent();
		intent.setClass(cur, to);
		int len = name1.length;
		for (int i = 0; i < len; i++) {
			intent.putExtra(name1[i], str[i]);
		}
		intent.putExtra(name2, value);
		return intent;
	}

	/**
	 * 记下当前界面，供退出时关闭：已结束的界面不再保留，同一界面只记一次
	 */
	private static void add(Activity cur) {
		// Walks backwards so that removing by index does not skip the element that shifts into the
		// removed slot. Removing cur and adding it again moves it to the end, so it appears once,
		// in most-recent position.
		for (int i = activities.size() - 1; i >= 0; i--) {
			if (activities.get(i) == cur || activities.get(i).isFinishing()) {
				activities.remove(i);
			}
		}
		activities.add(cur);
	}

	/**
	 * Finishes every recorded activity, then kills its own process, so no code after this call
	 * runs.
	 */
	public static void destoryActivities() {
		if (activities != null && activities.size() > 0) {
			for (Activity activity : activities) {
				activity.finish();
			}
		}
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
