/*
 * Performs one HTTP GET, HEAD or POST on a background thread and reports the result to a native
 * listener through JNI.onListenerResult. The listener's 64-bit handle is split into two ints.
 * Those two ints start every callback array, and an event code follows them. The response body is
 * streamed as progress events in chunks of up to 4096 bytes, and then a done event carries the
 * status; an IOException produces an error event instead. Response headers are kept in a flattened
 * name/value array that getResponseHeaderFields returns while the callbacks run.
 */
package jp.veltavia.sge;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpConnection {
	/**
	 * Event codes, sent as the third element of each callback array.
	 */
	private static final int OnError = 0;
	private static final int OnDone = 1;
	private static final int OnProgress = 2;
	/**
	 * Low and high 32 bits of the native listener handle; each callback passes both so native code
	 * can rebuild the 64-bit value.
	 */
	private int nativeClassL;
	private int nativeClassH;
	/**
	 * Flattened pairs: each even index holds a header name and the next odd index holds its value.
	 */
	private String[] resHeaders;

	public HttpConnection(long listener) {
		this.nativeClassL = (int) (listener & 0xFFFFFFFF);
		this.nativeClassH = (int) (listener >> 32 & 0xFFFFFFFF);
	}

	/**
	 * The header array is flattened name/value pairs, so it must have an even length. The timeout
	 * is in milliseconds and applies both to connecting and to waiting for data.
	 */
	private void request_(String url, String method, String[] header, byte[] body,
			boolean redirect, int timeout) {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpParams params = httpClient.getParams();
		params.setBooleanParameter("http.protocol.handle-redirects", redirect);
		HttpConnectionParams.setConnectionTimeout(params, timeout);
		HttpConnectionParams.setSoTimeout(params, timeout);
		try {
			// Only the first User-Agent pair is used, and it goes to the client parameters rather
			// than the request; the loop below skips every User-Agent pair so it is not sent again
			// as a header.
			for (int i = 0; header != null && i < header.length; i += 2) {
				if (header[i].compareToIgnoreCase("User-Agent") == 0) {
					params.setParameter(CoreProtocolPNames.USER_AGENT, header[i + 1]);
					break;
				}
			}
			HttpUriRequest request = null;
			if (method.equals("GET")) {
				request = new HttpGet(url);
			} else if (method.equals("HEAD")) {
				request = new HttpHead(url);
			} else if (method.equals("POST")) {
				HttpPost post = new HttpPost(url);
				// A POST with a null body is sent with no entity.
				if (body != null) {
					BasicHttpEntity entity = new BasicHttpEntity();
					entity.setContent(new ByteArrayInputStream(body));
					post.setEntity(entity);
				}
				request = post;
			} else {
				// Any method other than these three reports an error and stops; the finally block
				// still shuts the client down.
				Debug.logE("[" + method + "] は対応していません。");
				JNI.onListenerResult(new int[] { nativeClassL, nativeClassH, OnError });
				return;
			}
			if (header != null) {
				for (int i = 0; i < header.length; i += 2) {
					if (header[i].compareToIgnoreCase("User-Agent") != 0) {
						request.setHeader(header[i], header[i + 1]);
					}
				}
			}
			Debug.logI("HttpConnection: " + request.getMethod() + " " + url + " " +
					request.getProtocolVersion().toString());
			HttpResponse response = httpClient.execute(request);
			int status = response.getStatusLine().getStatusCode();
			Header[] headers = response.getAllHeaders();
			// Example: two response headers give a four-slot array ordered name, value, name,
			// value.
			resHeaders = new String[headers.length * 2];
			int j = 0;
			for (Header h : headers) {
				resHeaders[j++] = h.getName();
				resHeaders[j++] = h.getValue();
			}
			// a response without a body (HEAD, 204, 304) has no entity: its body is empty
			HttpEntity entity = response.getEntity() != null ? response.getEntity() : new ByteArrayEntity(new byte[0]);
			InputStream in = entity.getContent();
			BufferedInputStream bufferedInputStream = new BufferedInputStream(in, 4096);
			int read;
			byte[] buffer = new byte[4096];
			// The progress percentage is total divided by contentLength: after 2048 of 8192 bytes
			// it is 25.
			int contentLength = (int) entity.getContentLength();
			int total = 0;
			while ((read = bufferedInputStream.read(buffer)) != -1) {
				total += read;
				// The whole buffer is passed each time, but only its first read bytes are new,
				// which is why read is sent as the last int.
				JNI.onListenerResult(new int[] { nativeClassL, nativeClassH, OnProgress, (int) ((float) total
						/ contentLength * 100), contentLength, read }, buffer);
			}
			bufferedInputStream.close();
			// Sent only after the body has been read to the end, with the HTTP status code as the
			// fourth int.
			JNI.onListenerResult(new int[] { nativeClassL, nativeClassH, OnDone, status });
		} catch (IOException e) {
			Debug.printStackTrace(e);
			JNI.onListenerResult(new int[] { nativeClassL, nativeClassH, OnError });
		} finally {
			// Runs on every path, including the early return for an unsupported method.
			httpClient.getConnectionManager().shutdown();
		}
		// Response headers are only available during the listener callbacks
		resHeaders = null;
	}

	public String[] getResponseHeaderFields() {
		return resHeaders;
	}

	/**
	 * Returns at once; every callback then arrives from the new worker thread, not from the
	 * caller's thread.
	 */
	public void request(final String url, final String method, final String[] header, final byte[] body,
			final boolean redirect, final int timeout) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				request_(url, method, header, body, redirect, timeout);
			}
		}).start();
	}
}
