/*
 * Read-only holder for a customer found by phone. Sex and wallet balance are strings, so callers
 * must parse the balance before any arithmetic.
 */
package cn.garredex.driver.bean;

/** A customer found by phone for a wallet recharge. */
public class RechargeConfirmInfo {
	private String customerId;
	private String customerPhone;
	private String customerName;
	private String customerSex;
	private String walletAccountBalance;

	public String getCustomerId() {
		return customerId;
	}

	public String getCustomerPhone() {
		return customerPhone;
	}

	public String getCustomerName() {
		return customerName;
	}

	public String getCustomerSex() {
		return customerSex;
	}

	public String getWalletAccountBalance() {
		return walletAccountBalance;
	}
}
