/*
 * Sends one blocking HTTP request through HttpURLConnection and returns the response body.
 * fetchRequest first turns params into a multipart body, a query string or a form body, and sets
 * Content-Type for any method other than GET. It then opens the connection with the shared
 * config's timeout, writes the body and fills an FWHttpResponse. Finally it either streams the
 * body to a listener or reads all of it. Status codes of 400 and up, URL errors and IO errors all
 * surface as FWHttpException, and the connection is disconnected in the finally block on every
 * path.
 */
package jp.co.evrevan.framework.net;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import jp.co.evrevan.framework.ByteBuilder;
import jp.co.evrevan.framework.DLog;
import jp.co.evrevan.framework.util.FrameworkUtility;

public class FWHttpConnection {
	/**
	 * Shared by every call: its timeout is used as both the connect and read timeout, so changing
	 * it through getDefaultConfig affects all later requests.
	 */
	private static final FWHttpConfig defaultConfig = new FWHttpConfig();

	public final static String METHOD_GET = "GET";
	public final static String METHOD_POST = "POST";
	/**
	 * Not a real HTTP verb: fetchRequest rewrites it to POST and builds a multipart body instead
	 * of a form body.
	 */
	public final static String METHOD_POST_MULTI = "POST-MULTI";
	public final static String METHOD_PUT = "PUT";
	public final static String METHOD_DELETE = "DELETE";

	/**
	 * Both the part delimiters and the Content-Type header read this one constant, so the body and
	 * header always name the same boundary.
	 */
	public static final String BOUNDARY = "--------------framework";

	public static final FWHttpConfig getDefaultConfig() {
		return defaultConfig;
	}

	/**
	 * Passes no listener, so the whole body is buffered and returned.
	 */
	public static byte[] fetchRequest(String url, Map<String, Object> params,
			String method, Map<String, String> headers, byte[] data,
			FWHttpResponse info) throws FWHttpException {
		return fetchRequest(url, params, method, headers, data, info, null);
	}

	public static byte[] fetchRequest(String url, Map<String, Object> params,
			String method, Map<String, String> headers, byte[] data,
			FWHttpResponse info, IFWHttpRequestListener listener)
			throws FWHttpException {
		boolean isMulti = false;
		if (METHOD_POST_MULTI.equals(method)) {
			method = METHOD_POST;
			isMulti = true;
		}
		// A caller-supplied map is changed in place by the Content-Type put below.
		if (headers == null) {
			headers = new HashMap<String, String>();
		}

		boolean isListener = listener != null;
		// The no-op listener lets later steps call it without null checks, while isListener
		// remembers whether the caller gave one, which picks streaming over buffering.
		if (listener == null) {
			listener = new FWHttpRequestListenerNull();
		}

		if (params != null) {
			String paramStr = "";

			if (isMulti) {

				// Parts are appended after any data the caller passed, and the built bytes then
				// replace data.
				ByteBuilder byteBuilder = new ByteBuilder(data);
				// Written before every part, and closed with "--" after the last. For one param the
				// body is: delimiter, part headers, blank line, value, closing delimiter.
				byte[] byteBoundary = ("\r\n" + "--" + BOUNDARY + "\r\n").getBytes();

				for (Entry<String, Object> param : params.entrySet()) {
					byteBuilder.append(byteBoundary);

					byte[] binary = null;
					String contentDisposition = null;
					String contentType = null;

					// String values are encoded with the platform default charset.
					if (param.getValue() instanceof String) {
						String value = (String) param.getValue();
						binary = value.getBytes();
						contentDisposition = "Content-Disposition: form-data; name=\""
								+ param.getKey() + "\"\r\n";
						contentType = "Content-Type: text/plain\r\n";
					} else if (param.getValue() instanceof byte[]) {
						binary = (byte[]) param.getValue();
						contentDisposition = "Content-Disposition: form-data; name=\""
								+ param.getKey() + "\"\r\n";
						contentType = "Content-Length: " + binary.length
								+ "\r\n";
					} else {
						// Any value that is neither String nor byte[] aborts before a connection
						// is opened.
						throw new FWHttpException("Incompatible param "
								+ param.getKey()
								+ " (please String/byte[] class object)");
					}

					byteBuilder.append(contentDisposition);
					byteBuilder.append(contentType);
					byteBuilder.append("\r\n");
					byteBuilder.append(binary);
				}
				byteBuilder.append("\r\n" + "--" + BOUNDARY + "--" + "\r\n");

				data = byteBuilder.getBytes();
			} else {

				// Each pair is written as key=value& using the value's toString, with the trailing
				// & kept; {a=1} gives "a=1&".
				for (Entry<String, Object> param : params.entrySet()) {
					paramStr += param.getKey() + "=" + param.getValue() + "&";
				}
				// With a body already present, or for GET, params go to the query string: "/p"
				// becomes "/p?a=1&", and "/p?x=2" becomes "/p?x=2&a=1&". Otherwise they become the
				// request body.
				if (data != null || method.equals(METHOD_GET)) {
					if (url.indexOf("?") != -1) {
						url = url + "&" + paramStr;
					} else {
						url = url + "?" + paramStr;
					}
				} else {
					data = paramStr.getBytes();
				}
			}
		}

		// GET sends no Content-Type. Other methods get the form or multipart type, overwriting any
		// caller value for that header.
		if (!method.equals(METHOD_GET)) {
			if (isMulti) {
				headers.put("Content-Type",
						"multipart/form-data; boundary=" + BOUNDARY);
			} else {
				headers.put("Content-Type", "application/x-www-form-urlencoded");
			}
		}

		HttpURLConnection urlConnection = null;
		try {
			URL url_obj = new URL(url);
			urlConnection = (HttpURLConnection) url_obj.openConnection();
			urlConnection.setRequestMethod(method);
			// Output only for a body, or Android's stack sends a GET as POST.
			urlConnection.setDoOutput(data != null && data.length > 0);
			// Redirects are not followed, so a 3xx response reaches the status check and body read
			// as it is.
			urlConnection.setInstanceFollowRedirects(false);

			urlConnection.setConnectTimeout(defaultConfig.timeout);
			urlConnection.setReadTimeout(defaultConfig.timeout);

			for (Entry<String, String> entry : headers.entrySet()) {
				urlConnection.setRequestProperty(entry.getKey(),
						entry.getValue());
			}

			urlConnection.connect();

			// The body is written only after connect and before any response field is read.
			if (data != null && data.length > 0) {
				BufferedOutputStream os = new BufferedOutputStream(
						urlConnection.getOutputStream());
				os.write(data);
				os.close();
			}

			// A null info is replaced by a local object so the listener still gets one, though the
			// caller cannot see it.
			if (info == null) {
				info = new FWHttpResponse();
			}
			// Reading the status here blocks until the response headers arrive.
			info.setConnectionResponce(urlConnection);

			listener.onReceiveResponce(info);

			// onFailed runs before the throw. The exception carries the status and message, and
			// the finally block still disconnects.
			if (urlConnection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
				listener.onFailed(info);
				throw new FWHttpException(urlConnection, "return code error: "
						+ urlConnection.getResponseCode());
			}

			InputStream is = urlConnection.getInputStream();

			// Each chunk goes to onRecieveData, then onFinishLoading runs. The method returns an
			// empty array, so a listener must gather the data itself.
			if (isListener) {
				final IFWHttpRequestListener capturedListener = listener;
				FrameworkUtility.readData(is,
						new FrameworkUtility.IReadDataListener() {

							@Override
							public void onReadData(byte[] buffer, int length) {
								capturedListener.onRecieveData(buffer);
							}
						});
				listener.onFinishLoading();
				is.close();
				return new byte[0];
			} else {
				byte[] result = FrameworkUtility.readData(is);
				is.close();
				return result;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw new FWHttpException("mailformed error: " + e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			throw new FWHttpException("io error: " + e.getMessage());
		} finally {
			DLog.debug("finally");
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}

	/**
	 * Null-object listener whose callbacks all do nothing.
	 */
	static class FWHttpRequestListenerNull implements IFWHttpRequestListener {

		@Override
		public void onRecieveData(byte[] buffer) {
		}

		@Override
		public void onReceiveResponce(FWHttpResponse info) {
		}

		@Override
		public void onFailed(FWHttpResponse info) {
		}

		@Override
		public void onFinishLoading() {
		}

	}
}
