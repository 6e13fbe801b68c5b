package cn.garredex.driver.bean;

/** The answer to stop charging; the app reads only its success. */
public class PushRealcostInfo {
}
