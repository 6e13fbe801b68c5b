// Stand-in for the xUtils 2 request type (not served): the HTTP methods.
package com.lidroid.xutils.http.client;

public class HttpRequest {

	public enum HttpMethod {
		GET, POST
	}
}
