/*
 * Serializable holder for one order's data, read through getters by the adapters and screens. Only
 * grabOrderState has a setter, so it is the one field that can change after the object is built.
 * Times are strings, money and distances are floats, and durations and coordinates are ints.
 */
package cn.garredex.driver.bean;

import java.io.Serializable;

/** An order as the server and the push messages carry it; coordinates are degrees x 1E6. */
public class OrderInfo implements Serializable {
	/**
	 * serialVersionUID is fixed at 1L so serialized copies, for example in Intent extras, still
	 * read back after fields are added. Every field is a String or a primitive, which keeps the
	 * whole object serializable.
	 */
	private static final long serialVersionUID = 1L;
	private String orderId;
	private String orderNo;
	/**
	 * orderType is expected to be OT00001 to OT00006; OrderListAdapter shows 暂无 for any other
	 * value.
	 */
	private String orderType;
	/**
	 * OrderListAdapter compares this code to decide whether the pick-up and call buttons show.
	 */
	private String orderState;
	private String orderCreateTime;
	/**
	 * When useCarTime is empty, OrderListAdapter shows orderCreateTime instead.
	 */
	private String useCarTime;
	private String beginServiceTime;
	private String endServiceTime;
	private String orderBeginAddress;
	/**
	 * Coordinates are degrees times 1E6, stored in an int: 39.915 degrees is stored as 39915000.
	 * The int range of about ±2.1E9 holds ±180E6, so divide by 1E6 before any distance math.
	 */
	private int orderBeginAddressLatitude;
	private int orderBeginAddressLongitude;
	private String orderTargetAddress;
	/**
	 * Latitude comes before longitude in each pair, the same order in which
	 * DistanceComputeImpl.getLongDistance takes its arguments.
	 */
	private int orderTargetAddressLatitude;
	private int orderTargetAddressLongitude;
	private String flightNumber;
	private String passengerName;
	private String passengerPhone;
	private String passengerMessage;
	private String loginAccount;
	private String customerPhone;
	private String customerMemberTypeName;
	private String walletAccountType;
	private float walletAccountAvaliableBalance;
	private float walletAccountFreezingBalance;
	private float discountRate;
	private float expectDistance;
	private int expectDurationTime;
	private float expectCost;
	private float realDistance;
	private int realDurationTime;
	private float hightBridgeCost;
	private float parkingCost;
	private float cleaningCost;
	private float otherCost;
	private float realCostTotal;
	private float realPayTotal;
	private String orderCancelReason;
	private String grabOrderState;

	public String getOrderId() {
		return orderId;
	}

	public String getOrderNo() {
		return orderNo;
	}

	public String getOrderType() {
		return orderType;
	}

	public String getOrderState() {
		return orderState;
	}

	public String getOrderCreateTime() {
		return orderCreateTime;
	}

	public String getUseCarTime() {
		return useCarTime;
	}

	public String getBeginServiceTime() {
		return beginServiceTime;
	}

	public String getEndServiceTime() {
		return endServiceTime;
	}

	public String getOrderBeginAddress() {
		return orderBeginAddress;
	}

	public int getOrderBeginAddressLatitude() {
		return orderBeginAddressLatitude;
	}

	public int getOrderBeginAddressLongitude() {
		return orderBeginAddressLongitude;
	}

	public String getOrderTargetAddress() {
		return orderTargetAddress;
	}

	public int getOrderTargetAddressLatitude() {
		return orderTargetAddressLatitude;
	}

	public int getOrderTargetAddressLongitude() {
		return orderTargetAddressLongitude;
	}

	public String getFlightNumber() {
		return flightNumber;
	}

	public String getPassengerName() {
		return passengerName;
	}

	public String getPassengerPhone() {
		return passengerPhone;
	}

	public String getPassengerMessage() {
		return passengerMessage;
	}

	public String getLoginAccount() {
		return loginAccount;
	}

	public String getCustomerPhone() {
		return customerPhone;
	}

	public String getCustomerMemberTypeName() {
		return customerMemberTypeName;
	}

	public String getWalletAccountType() {
		return walletAccountType;
	}

	public float getWalletAccountAvaliableBalance() {
		return walletAccountAvaliableBalance;
	}

	public float getWalletAccountFreezingBalance() {
		return walletAccountFreezingBalance;
	}

	public float getDiscountRate() {
		return discountRate;
	}

	public float getExpectDistance() {
		return expectDistance;
	}

	public int getExpectDurationTime() {
		return expectDurationTime;
	}

	public float getExpectCost() {
		return expectCost;
	}

	public float getRealDistance() {
		return realDistance;
	}

	public int getRealDurationTime() {
		return realDurationTime;
	}

	public float getHightBridgeCost() {
		return hightBridgeCost;
	}

	public float getParkingCost() {
		return parkingCost;
	}

	public float getCleaningCost() {
		return cleaningCost;
	}

	public float getOtherCost() {
		return otherCost;
	}

	public float getRealCostTotal() {
		return realCostTotal;
	}

	public float getRealPayTotal() {
		return realPayTotal;
	}

	public String getOrderCancelReason() {
		return orderCancelReason;
	}

	public String getGrabOrderState() {
		return grabOrderState;
	}

	/**
	 * This is the only setter; every other field keeps the value it was built with.
	 */
	public void setGrabOrderState(String grabOrderState) {
		this.grabOrderState = grabOrderState;
	}
}
