package cn.garredex.driver.bean;

/** A driver's unfinished orders: those in service and those waiting for service. */
public class RunningOrderInfo<R, W> {
	private R runningOrderList;
	private W waitServiceOrderList;

	public R getRunningOrderList() {
		return runningOrderList;
	}

	public W getWaitServiceOrderList() {
		return waitServiceOrderList;
	}
}
