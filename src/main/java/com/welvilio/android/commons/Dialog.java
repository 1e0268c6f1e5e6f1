/*
 * Wraps AlertDialog and picker dialogs with fixed Chinese button labels. Each Activity overload
 * returns without showing anything when the activity is null or finishing, so nothing is shown on
 * a closing window. The overload is chosen at compile time, so a Context-typed variable that holds
 * an Activity goes to the unguarded version. Instances hold one prebuilt message dialog that is
 * shown on demand.
 */
package com.welvilio.android.commons;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;

public class Dialog {

	Context			mContext;

	String			mMessage;

	/**
	 * Built in the constructor and reused by alertIfDis, so every show of an instance displays the
	 * same dialog object.
	 */
	public AlertDialog dialog;

	/**
	 * Builds the dialog without showing it; its OK button only dismisses.
	 */
	public Dialog(Context context, String message) {
		mContext = context;
		mMessage = message;
		dialog = new AlertDialog.Builder(mContext).setMessage(mMessage)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

					}

				}).create();
	}

	public static void alert(Context context, String message) {
		mAlert(context, message);
	}

	/**
	 * Shows the prebuilt dialog only when it is not already visible, so repeated calls never stack
	 * copies.
	 */
	public void alertIfDis() {
		mAlertIfNot();
	}

	public static void alert(Activity context, String message) {

		if (context == null || context.isFinishing()) {
			return;
		}
		mAlert(context, message);
	}

	public static void alert(Context context, String message, DialogInterface.OnClickListener listener) {
		mAlert(context, message, listener);
	}

	public static void alert(Activity context, String message, DialogInterface.OnClickListener listener) {

		if (context == null || context.isFinishing()) {
			return;
		}

		mAlert(context, message, listener);
	}

	/**
	 * The cancel button gets a no-op listener, so it just dismisses, and listener runs only on OK.
	 */
	public static void confirm(Context context, String message, DialogInterface.OnClickListener listener) {
		mConfirm(context, message, listener);
	}

	public static void confirm(Activity context, String message, DialogInterface.OnClickListener listener) {

		if (context == null || context.isFinishing()) {
			return;
		}
		mConfirm(context, message, listener);
	}

	public static void confirm(Context context, String yes, String no, String message, DialogInterface.OnClickListener listener) {
		mConfirm(context, yes, no, message, listener);
	}

	/**
	 * Both listeners come from the caller; a null listener leaves that button dismissing the
	 * dialog with no action.
	 */
	public static void confirm(Context context, String yes, String no, String message,
			DialogInterface.OnClickListener positiveListener,
			DialogInterface.OnClickListener negativeListener) {
		mConfirm(context, yes, no, message, positiveListener, negativeListener);
	}

	public static void confirm(Activity context, String yes, String no, String message, DialogInterface.OnClickListener listener) {

		if (context == null || context.isFinishing()) {
			return;
		}
		mConfirm(context, yes, no, message, listener);
	}

	/**
	 * Starts with no item checked (-1), and listener receives the index of the tapped item. A
	 * single-choice list does not close itself on selection, so listener must dismiss the dialog
	 * if that is wanted.
	 */
	public static void singleChoiceItems(Context content, String title, DialogInterface.OnClickListener listener,
			String... items) {
		mSingleChoiceItems(content, title, listener, items);
	}

	public static void singleChoiceItems(Activity content, String title, DialogInterface.OnClickListener listener,
			String... items) {
		if (content == null || content.isFinishing()) {
			return;
		}
		mSingleChoiceItems(content, title, listener, items);
	}

	/**
	 * Expects year, zero-based month and day, in that order; with fewer than three values nothing
	 * is shown.
	 */
	public static void datePickerDialog(Activity context, DatePickerDialog.OnDateSetListener listener, int... date) {
		if (context == null || context.isFinishing()) {
			return;
		}
		if (date == null || date.length < 3) {
			return;
		}
		new DatePickerDialog(context, listener, date[0], date[1], date[2]).show();
	}

	/**
	 * Expects hour then minute and always uses the 24-hour format; with fewer than two values
	 * nothing is shown.
	 */
	public static void timePickerDialog(Activity context, TimePickerDialog.OnTimeSetListener listener, int... time){
		if (context == null || context.isFinishing()){
			return;
		}
		if (time == null || time.length < 2){
			return;
		}
		new TimePickerDialog(context, listener, time[0], time[1], true).show();
	}

	private static void mAlert(Context context, String message) {

		new AlertDialog.Builder(context).setMessage(message)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();
	}

	private void mAlertIfNot() {
		if (!dialog.isShowing()) {
			dialog.show();
		}
	}

	private static void mAlert(Context context, String message, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(context).setMessage(message).setPositiveButton("确定", listener).show();
	}

	private static void mConfirm(Context context, String message, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(context).setMessage(message).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
			}
		}).setPositiveButton("确定", listener).show();
	}

	private static void mConfirm(Context context, String yes, String no, String message, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(context).setMessage(message).setNegativeButton(no, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		}).setPositiveButton(yes, listener).show();
	}

	private static void mConfirm(Context context, String yes, String no, String message,
			DialogInterface.OnClickListener positiveListener,
			DialogInterface.OnClickListener negativeListener) {
		new AlertDialog.Builder(context).setMessage(message).setNegativeButton(no, negativeListener).
				setPositiveButton(yes, positiveListener).show();
	}

	private static void mSingleChoiceItems(Context context, String title,
			DialogInterface.OnClickListener listener, String... items) {
		// A String array can be used as a CharSequence array because Java arrays are covariant, so
		// no copy is needed.
		CharSequence[] itemNames = items;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setSingleChoiceItems(itemNames, -1, listener);
		builder.create().show();
	}
}
