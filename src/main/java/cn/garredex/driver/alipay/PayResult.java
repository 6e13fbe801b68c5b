/*
 * Splits the raw pay result into key={value} parts and keeps resultStatus and result; both fields
 * stay null when the input is null or the key is absent.
 */
package cn.garredex.driver.alipay;

/**
 * 支付结果: resultStatus={..};memo={..};result={..}
 */
public class PayResult {
	private String resultStatus;
	private String result;

	public PayResult(String rawResult) {
		if (rawResult == null) {
			return;
		}
		// Splitting only on a semicolon that is followed by a known key keeps semicolons inside
		// values, so result={a;b} yields a;b.
		for (String part : rawResult.split(";(?=(resultStatus|memo|result)=\\{)")) {
			int start = part.indexOf("={");
			int end = part.lastIndexOf('}');
			if (start < 0 || end < start + 2) {
				continue;
			}
			String key = part.substring(0, start).trim();
			String value = part.substring(start + 2, end);
			if ("resultStatus".equals(key)) {
				resultStatus = value;
			} else if ("result".equals(key)) {
				result = value;
			}
		}
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}
}
