package cn.garredex.driver.bean;

/** The server's answer: success, the result, or an exception message and code. */
public class QueryResult<T> {
	private boolean success;
	private T result;
	private String exceptionMessage;
	private String exceptionCode;

	public boolean isSuccess() {
		return success;
	}

	public T getResult() {
		return result;
	}

	public String getExceptionMessage() {
		return exceptionMessage;
	}

	public String getExceptionCode() {
		return exceptionCode;
	}
}
