// Stand-in for the Baidu location SDK (a device service, not served): the options LocationClient reads.
package com.baidu.location;

public class LocationClientOption {

	public enum LocationMode {
		Hight_Accuracy, Battery_Saving, Device_Sensors
	}

	String coorType = "gcj02";
	int scanSpan;
	boolean needAddress;
	boolean openGps;

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setIsNeedAddress(boolean needAddress) {
		this.needAddress = needAddress;
	}

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	// Fixes come from the device's provider alone, with no POI list, description or cache, and end with the client:
	// the options below change nothing here.
	public void setLocationMode(LocationMode mode) {
	}

	public void setProdName(String prodName) {
	}

	public void setIsNeedLocationPoiList(boolean need) {
	}

	public void setIsNeedLocationDescribe(boolean need) {
	}

	public void setLocationNotify(boolean notify) {
	}

	public void setIgnoreKillProcess(boolean ignore) {
	}

	public void SetIgnoreCacheException(boolean ignore) {
	}

	public void setEnableSimulateGps(boolean enable) {
	}
}
