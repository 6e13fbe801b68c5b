/*
 * Stands in for the call-car-core-interface back end (which can't be had): the data it keeps.
 * Field names are those of the app's beans (cn.garredex.driver.bean.*); fields marked @Hidden
 * are kept by the server (and read from seed.json) but never sent to the app.
 */
package stubserver;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

class Model {

	@Retention(RetentionPolicy.RUNTIME)
	@interface Hidden {
	}

	/** The whole state, as written in seed.json. */
	static class Seed {
		FareRule fareRule;
		List<Version> versions = new ArrayList<>();
		String walletRechargeDiscountRate;
		String walletRechargeDiscountRateRemark;
		double nearRadiusKm;
		List<Driver> drivers = new ArrayList<>();
		List<Customer> customers = new ArrayList<>();
		List<Order> orders = new ArrayList<>();
	}

	/** The one fare rule: start price covers startKm, then per km, plus per minute; averageSpeedKmh gives expected durations. */
	static class FareRule {
		double startPrice, startKm, pricePerKm, pricePerMinute, averageSpeedKmh;
	}

	static class Version {
		String deviceType;
		int versionCode;
		String versionName, updateContent, downloadUrl;
	}

	static class Driver {
		String driverId, driverNo, driverName;
		int driverSex;
		String driverPhone, driverState;
		int aduitState;
		String carNumber, carTypeName, carBrand, driverHomeAddress;
		@Hidden String loginAccount, loginPassword, currentLoginDeviceId, currentKm;
		@Hidden Double latitude, longitude;
	}

	static class Customer {
		String customerId, customerPhone, customerName, customerSex, customerMemberTypeName, walletAccountType;
		float discountRate;
		double walletAccountBalance, walletAccountFreezingBalance;
	}

	static class Order {
		String orderId, orderNo, orderType, orderState, orderCreateTime, useCarTime, beginServiceTime, endServiceTime;
		String orderBeginAddress;
		int orderBeginAddressLatitude, orderBeginAddressLongitude;
		String orderTargetAddress;
		int orderTargetAddressLatitude, orderTargetAddressLongitude;
		String flightNumber, passengerName, passengerPhone, passengerMessage;
		float expectDistance;
		int expectDurationTime;
		float expectCost;
		float realDistance;
		int realDurationTime;
		float hightBridgeCost, parkingCost, cleaningCost, otherCost, realCostTotal, realPayTotal;
		String orderCancelReason;
		@Hidden String customerId, driverId;
		@Hidden List<String> offeredTo = new ArrayList<>();
		@Hidden boolean cancelled;
		@Hidden int score;
		@Hidden double frozen;

		boolean immediate() {
			return "OT00001".equals(orderType);
		}

		float fees() {
			return hightBridgeCost + parkingCost + cleaningCost + otherCost;
		}
	}
}
