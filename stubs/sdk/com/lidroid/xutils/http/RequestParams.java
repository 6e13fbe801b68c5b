// Stand-in for the xUtils 2 request parameters (not served): request headers and form body fields.
package com.lidroid.xutils.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RequestParams {

	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private final List<String[]> bodyParams = new ArrayList<String[]>();

	public void addHeader(String name, String value) {
		// xUtils keeps every header as given, but this stub drops a null or empty value.
		if (value != null && !value.isEmpty()) {
			headers.put(name, value);
		}
	}

	public void addBodyParameter(String name, String value) {
		bodyParams.add(new String[] { name, value == null ? "" : value });
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	/** The body fields, form-encoded in UTF-8. */
	public String encodeBody() throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (String[] p : bodyParams) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(p[0], "UTF-8")).append('=').append(URLEncoder.encode(p[1], "UTF-8"));
		}
		return sb.toString();
	}
}
