// Stand-in for the AMap SDK's AMapException.
package com.amap.mapapi.core;

public class AMapException extends Exception {
	public AMapException(String message, Throwable cause) {
		super(message, cause);
	}
}
