// Stand-in for the xUtils 2 HTTP client (not served): a form request with HttpURLConnection on a worker thread, callbacks on the main thread.
package com.lidroid.xutils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

public class HttpUtils {

	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "HttpUtils");
		t.setDaemon(true);
		return t;
	});

	/**
	 * xUtils returns an HttpHandler from send that can cancel the request. This stub returns
	 * nothing, so a sent request always runs to one of its callbacks.
	 */
	public void send(final HttpMethod method, final String url, RequestParams params, final RequestCallBack<String> callBack) {
		final RequestParams p = params == null ? new RequestParams() : params;
		final Handler main = new Handler(Looper.getMainLooper());
		main.post(callBack::onStart);
		EXECUTOR.execute(() -> {
			HttpURLConnection conn = null;
			try {
				String body = p.encodeBody();
				boolean post = method == HttpMethod.POST;
				// Every GET goes to the network here, while xUtils by default answers a repeated
				// GET from its short-lived response cache.
				conn = (HttpURLConnection) new URL(post || body.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + body).openConnection();
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(15000);
				conn.setRequestMethod(method.name());
				for (Map.Entry<String, String> h : p.getHeaders().entrySet()) {
					conn.setRequestProperty(h.getKey(), h.getValue());
				}
				if (post) {
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					OutputStream out = conn.getOutputStream();
					out.write(body.getBytes("UTF-8"));
					out.close();
				}
				final int code = conn.getResponseCode();
				final String text = read(code < 400 ? conn.getInputStream() : conn.getErrorStream());
				if (code >= 200 && code < 300) {
					main.post(() -> callBack.onSuccess(new ResponseInfo<String>(text)));
				} else {
					final String msg = code + " " + conn.getResponseMessage();
					main.post(() -> callBack.onFailure(new HttpException(code, msg), msg));
				}
			} catch (final Exception e) {
				main.post(() -> callBack.onFailure(new HttpException(0, e.toString(), e), e.toString()));
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		});
	}

	private static String read(InputStream in) throws java.io.IOException {
		if (in == null) {
			return "";
		}
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;) {
			buf.write(b, 0, n);
		}
		in.close();
		return buf.toString("UTF-8");
	}
}
