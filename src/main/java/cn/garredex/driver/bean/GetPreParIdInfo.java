/*
 * Read-only holder of pre-pay data. Every field, timeStamp included, is kept as a string, so
 * nothing is parsed or checked here.
 */
package cn.garredex.driver.bean;

/** Pre-pay data for Alipay (payInfo) or WeChat (the other fields). */
public class GetPreParIdInfo {
	private String payInfo;
	private String appId;
	private String partnerId;
	private String prepayId;
	private String packAge;
	private String nonceStr;
	private String timeStamp;

	public String getPayInfo() {
		return payInfo;
	}

	public String getAppId() {
		return appId;
	}

	public String getPartnerId() {
		return partnerId;
	}

	public String getPrepayId() {
		return prepayId;
	}

	public String getPackAge() {
		return packAge;
	}

	public String getNonceStr() {
		return nonceStr;
	}

	public String getTimeStamp() {
		return timeStamp;
	}
}
