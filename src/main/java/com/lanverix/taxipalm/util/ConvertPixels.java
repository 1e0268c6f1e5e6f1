/*
 * Converts density-independent pixels to screen pixels.
 */
package com.lanverix.taxipalm.util;

import android.content.Context;

public class ConvertPixels {
	/**
	 * dip转换为像素
	 */
	public static int convertDipOrPx(Context context, int dip) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adds 0.5 before truncating, which rounds the result: 11 dip at density 1.5 gives 17.
		return (int) (dip * scale + 0.5f);
	}
}
