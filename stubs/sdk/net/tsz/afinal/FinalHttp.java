// Stand-in for the afinal HTTP client (not served): the app only builds one and sets its charset.
package net.tsz.afinal;

public class FinalHttp {

	private String charset = "utf-8";

	public void configCharset(String charSet) {
		if (charSet != null && charSet.trim().length() > 0) {
			this.charset = charSet;
		}
	}
}
