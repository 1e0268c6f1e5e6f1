// Stand-in for the Baidu location SDK's LocationClientOption. Only the scan span is used:
// this stand-in always reads the platform's gps provider in its own coordinates.
package com.baidu.location;

public class LocationClientOption {
	int scanSpan;

	/** The time between fixes, in ms. */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	/** Ignored: gps is always used. */
	public void setOpenGps(boolean openGps) {
	}

	/** Ignored: fixes keep the platform's coordinates. */
	public void setCoorType(String coorType) {
	}

	/** Ignored: there is one provider. */
	public void setPriority(int priority) {
	}

	/** Ignored: no service to name the product to. */
	public void setProdName(String prodName) {
	}
}
