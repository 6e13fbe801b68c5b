/*
 * Read-only holder for driver data from the server; the class declares only getters.
 */
package cn.garredex.driver.bean;

/** A driver as the server answers it (login, state, info). */
public class DriverInfo {
	private String driverId;
	private String driverNo;
	private String driverName;
	private int driverSex;
	private String driverPhone;
	private String driverState;
	/**
	 * aduitState is an int, the same kind of value BaseActivity stores under aduitState;
	 * BaseActivity's reader returns -1 when none is saved.
	 */
	private int aduitState;
	private String carNumber;
	private String carTypeName;
	private String carBrand;
	private String driverHomeAddress;

	public String getDriverId() {
		return driverId;
	}

	public String getDriverNo() {
		return driverNo;
	}

	public String getDriverName() {
		return driverName;
	}

	public int getDriverSex() {
		return driverSex;
	}

	public String getDriverPhone() {
		return driverPhone;
	}

	public String getDriverState() {
		return driverState;
	}

	public int getAduitState() {
		return aduitState;
	}

	public String getCarNumber() {
		return carNumber;
	}

	public String getCarTypeName() {
		return carTypeName;
	}

	public String getCarBrand() {
		return carBrand;
	}

	public String getDriverHomeAddress() {
		return driverHomeAddress;
	}
}
