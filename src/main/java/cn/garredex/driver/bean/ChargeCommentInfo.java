package cn.garredex.driver.bean;

/** The wallet recharge discount rate and its remark. */
public class ChargeCommentInfo {
	private String walletRechargeDiscountRate;
	private String walletRechargeDiscountRateRemark;

	public String getWalletRechargeDiscountRate() {
		return walletRechargeDiscountRate;
	}

	public String getWalletRechargeDiscountRateRemark() {
		return walletRechargeDiscountRateRemark;
	}
}
