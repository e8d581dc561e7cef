/*
 * Performs HTTP requests with fixed settings (redirects followed, caches off, 40 s connect and 30
 * s read timeouts) and returns the response body as a UTF-8 BufferedReader. A status of 400 or
 * above is turned into an HttpResponseException that carries the code. load builds on loadReader
 * to read the whole body into a String and closes the reader itself. loadReader and getReader hand
 * an open reader to the caller, who must close it.
 */
package de.raldaza.paintball.io;

import android.util.Log;

import de.raldaza.paintball.util.HttpResponseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class Loader {

	/**
	 * Every line read is followed by "\n", because readLine strips "\n", "\r" and "\r\n". A body
	 * "a\r\nb" therefore comes back as "a\nb\n", and an empty body comes back as "".
	 */
	public String load(final String url) throws IOException {
		final BufferedReader streamReader = loadReader(url);

		final StringBuilder result = new StringBuilder();

		try {
			String line = null;
			while ((line = streamReader.readLine()) != null) {
				result.append(line).append("\n");
			}
			Log.i("paint", "length result: " + result.length());

			return result.toString();
		} catch (final IOException e) {
			Log.e("paint", "network failed ", e);
			throw e;
		} finally {
			// A failure while closing is only logged, so it cannot replace the returned text or
			// the IOException already thrown.
			try {
				streamReader.close();
			} catch (final IOException e) {
				Log.w("paint", "closing reader failed ", e);
			}
		}
	}

	public BufferedReader loadReader(final String url) throws IOException {
		Log.i("paint", "loader: url=" + url);

		final URL urlObj = new URL(url);
		final HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
		connection.setInstanceFollowRedirects(true);
		connection.setRequestMethod("GET");
		connection.setConnectTimeout(40000);
		connection.setUseCaches(false);
		connection.setReadTimeout(30000);

		try {
			final int responseCode = connection.getResponseCode();
			// HTTP_BAD_REQUEST is 400, so every 4xx and 5xx status throws, and only codes below
			// 400 go on to read the body.
			if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
				Log.e("churchl", "Illegal RC=" + responseCode + " in " + url);
				throw new HttpResponseException("The returncode " + responseCode + " is illegal while reading " + url,
						responseCode);
			}
			Log.d("paint", "read content");
			final BufferedReader streamReader = new BufferedReader(new InputStreamReader(
					connection.getInputStream(), "UTF-8"));

			return streamReader;

		} catch (final HttpResponseException e) {
			Log.e("paint", "http response failed ", e);
			throw e;
		} catch (final IOException e) {
			Log.e("paint", "network failed ", e);
			throw e;
		}
	}

	/**
	 * Works like loadReader, but also takes the method name, upper-cased so "put" and "post" are
	 * accepted, and an optional JSON request body.
	 */
	public BufferedReader getReader(final String url, final String content, final String method)
	 throws IOException {
		Log.i("paint", "loader: url=" + url);

		final URL urlObj = new URL(url);
		final HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
		connection.setInstanceFollowRedirects(true);
		connection.setRequestMethod(method.toUpperCase());
		connection.setConnectTimeout(40000);
		connection.setUseCaches(false);
		connection.setRequestMethod(method.toUpperCase());
		connection.setReadTimeout(30000);

		connection.setRequestProperty("Content-Type", "application/json");
		// With null content no output stream is opened. Otherwise the body is written before
		// getResponseCode, which is the call that completes the request and reads the status.
		if (content != null) {
			connection.setDoOutput(true);
			connection.getOutputStream().write(content.getBytes("UTF-8"));
		}

		try {
			final int responseCode = connection.getResponseCode();
			if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
				Log.e("churchl", "Illegal RC=" + responseCode + " in " + url);
				throw new HttpResponseException("The returncode " + responseCode + " is illegal while reading " + url,
						responseCode);
			}
			Log.d("paint", "read content");
			final BufferedReader streamReader = new BufferedReader(new InputStreamReader(
					connection.getInputStream(), "UTF-8"));

			return streamReader;

		} catch (final HttpResponseException e) {
			Log.e("paint", "http response failed ", e);
			throw e;
		} catch (final IOException e) {
			Log.e("paint", "network failed ", e);
			throw e;
		}
	}
}
