package com.selmeno.dmhubsdk;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

class HttpClient {
    byte[] postJson(String url, JSONObject data, SSLSocketFactory sslSocketFactory) {
    	return performPost(url, data.toString(), sslSocketFactory);
	}

	/**
	 * Posts data as UTF-8 JSON and returns the raw response body. Returns null if data is null or
	 * every attempt fails.
	 */
	byte[] performPost(String url, String data, SSLSocketFactory sslSocketFactory) {
		Logger.ignore("DMHubSDK.Http performPost ---> url: " + url + ", params: " + data);
		if (data == null) {
			return null;
		}
		HttpURLConnection httpConn = null;
		int retryCount = 0;
		boolean success = false;
		byte[] response = null;
		// Up to 3 attempts, but only an EOFException causes a retry. Any other IOException ends
		// the loop at once.
		while (retryCount < 3 && !success) {
			InputStream is = null;
			OutputStream os = null;
			BufferedOutputStream wr = null;
			try {
				URL requestUrl = new URL(url);
				httpConn = (HttpURLConnection) requestUrl.openConnection();
				// The custom socket factory applies only to HTTPS connections; plain HTTP ignores
				// it.
				if (sslSocketFactory != null && httpConn instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) httpConn).setSSLSocketFactory(sslSocketFactory);
                }
				// Each attempt may wait up to 3 s to connect and 10 s on a read.
				httpConn.setConnectTimeout(3000);
				httpConn.setReadTimeout(10000);
				httpConn.setDoOutput(true);
				httpConn.setRequestMethod("POST");
				httpConn.setRequestProperty("Content-Type", "application/json");
				httpConn.setRequestProperty("Accept", "application/json");
				httpConn.setRequestProperty("X-Clab-Os", "Android");
				os = httpConn.getOutputStream();
				wr = new BufferedOutputStream(os);
				wr.write(data.getBytes("UTF-8"));
				wr.flush();
				// Each stream is closed and nulled so closeQuietly in finally does not close it a
				// second time.
				wr.close();
				wr = null;
				os.close();
				os = null;
				is = httpConn.getInputStream();
				response = readFully(is);
				is.close();
				is = null;
				success = true;
			} catch (EOFException e) {
				retryCount++;
				Logger.ignoreWithThrowable("DMHubSDK.Http performPost ---> catch EOFException, errmsg: " + e.getMessage(), e);
			} catch (IOException e) {
				// Error statuses (getInputStream throws for them), timeouts and connect failures
				// end here without retry, leaving response null.
				Logger.ignoreWithThrowable("DMHubSDK.Http performPost ---> catch IOException, errmsg: " + e.getMessage(), e);
				break;
			} finally {
				closeQuietly(is, os, wr);
				// Runs after every attempt, so a retry always opens a fresh connection.
				if (httpConn != null) {
					httpConn.disconnect();
				}
			}
		}
		return response;
	}

	/**
	 * Read full data from InputStream
	 *
	 * @param input the input stream to read from
	 * @return all data of the input stream in bytes
	 * @throws IOException if an {@link IOException} occurred
	 */
	private static byte[] readFully(InputStream input) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		// Reads to end of stream; the whole body is held in memory.
		while ((count = input.read(buffer, 0, buffer.length)) != -1) {
			baos.write(buffer, 0, count);
		}
		baos.flush();
		return baos.toByteArray();
	}

	/**
	 * Close a closable resource
	 *
	 * @param closeables the closable resources
	 */
	@SafeVarargs
	private static <IO extends Closeable> void closeQuietly(IO... closeables) {
		// A null array or null elements are skipped. Close failures are ignored so every resource
		// still gets a close attempt.
		if (closeables == null) {
			return;
		}
		for (Closeable closeable : closeables) {
			if (closeable != null) {
				try {
					closeable.close();
				} catch (IOException ignored) {}
			}
		}
	}
}
