/*
 * Wraps the app's HTTP calls to the backend over HttpURLConnection and keeps the session in static
 * GlobalVars fields. login stores uid, token and the optional affiliate and account ids, and
 * existsDevice stores cid and may replace the token. Each open*Connection factory attaches the
 * current token as the x-access-token header. A request runs through a factory, then writeRequest
 * to send the body and readResponse to append the reply to a caller's StringBuilder and return the
 * status. postRequest and postJsonWithReauth add retry loops, and on 401 or 403 the latter logs in
 * again from saved preferences before retrying.
 */
package com.obvinia.android.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.obvinia.android.GlobalVars;
import com.obvinia.android.R;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONObject;

public class ApiClient {
	private static final String TAG = ApiClient.class.toString();
	
	/**
	 * The server's address: the "obvinia.api.url" system property, by default the service's own.
	 */
	static String baseUrl() {
		return System.getProperty("obvinia.api.url", "https://service.example");
	}

	/**
	 * Sends GET /existsAuth/{devId} and returns true only on a 200 reply after which
	 * GlobalVars.cid is positive. That check reads the global, so when the reply lacks "cid", a
	 * value left from an earlier call decides. The error builder gets "" on success, "Server
	 * error" when cid is absent, the parsed auth message on 401 or 403, the raw body on other
	 * statuses, or the exception text. A null connection from openGetConnection makes readResponse
	 * throw, which lands in the catch.
	 */
	public static boolean existsDevice(final String devId, StringBuilder error) {
		boolean exists = false;
		HttpURLConnection urlConn = null;
		String response;
		try {
			StringBuilder out = new StringBuilder();
			urlConn = openGetConnection("/existsAuth/" + devId);
			int status = readResponse(urlConn, out);
			response = out.toString();
			Log.d("devExists", "status: " + status);
			if (status == HttpURLConnection.HTTP_OK) {
				final JSONObject json = new JSONObject(response);
				if (json.has("cid")) {
					GlobalVars.cid = json.getInt("cid");
					// The token is replaced only when the reply carries a non-null one, so the
					// token from login stays in use otherwise.
					if (json.has("token") && !json.isNull("token")) {
						GlobalVars.token = json.getString("token");
					}
					response = "";
				} else {
					response = "Server error";
				}
				if (GlobalVars.cid > 0) exists = true;
			} else if (status == HttpURLConnection.HTTP_UNAUTHORIZED
					|| status == HttpURLConnection.HTTP_FORBIDDEN) {
				response = AuthFailureResponse.parseAuthResponse(response).message;
			}
		} catch (Exception e) {
			String errMsg = e.toString();
			if (errMsg == null || errMsg.equals(""))
				errMsg = "Error";
			response = errMsg;
		} finally {
			if (urlConn != null) {
				urlConn.disconnect();
			}
		}
		error.append(response);
		return exists;
	}
	
	/**
	 * openConnection does not touch the network; the request goes out when the status or a stream
	 * is first requested. Timeouts are 20 s for reads and 30 s for connecting. Any failure is
	 * logged and null is returned, so callers must check for null.
	 */
	public static HttpURLConnection openGetConnection(String urlPath) {
		String fullPath = baseUrl() + urlPath;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(fullPath).openConnection();
			conn.setReadTimeout(20000);
			conn.setConnectTimeout(30000);
			if (GlobalVars.token != null)
				conn.setRequestProperty("x-access-token", GlobalVars.token);
		} catch (SocketTimeoutException e) {
			Log.e(TAG, "The request has timed out.", e);
			conn = null;
		} catch (Exception e) {
			if (conn != null) {
				conn.disconnect();
			}
			conn = null;
			Log.e(TAG, "Unexpected error", e);
		}
		return conn;
	}
	
	/**
	 * Same set-up as the GET factory, but with POST and output enabled. The caller writes the
	 * form-encoded body through writeRequest.
	 */
	public static HttpURLConnection openPostConnection(String urlPath) {
		String fullPath = baseUrl() + urlPath;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(fullPath).openConnection();
			conn.setReadTimeout(20000);
			conn.setConnectTimeout(30000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			if (GlobalVars.token != null)
				conn.setRequestProperty("x-access-token", GlobalVars.token);
		} catch (SocketTimeoutException e) {
			Log.e(TAG, "The request has timed out.", e);
			conn = null;
		} catch (Exception e) {
			if (conn != null) {
				conn.disconnect();
			}
			conn = null;
			Log.e(TAG, "Unexpected error", e);
		}
		return conn;
	}
	
	/**
	 * The JSON variant sets JSON content and accept headers and allows 60 s for reads, three times
	 * the other factories, before the reply must start arriving.
	 */
	public static HttpURLConnection openJsonPostConnection(String urlPath) {
		final String fullPath = baseUrl() + urlPath;
		Log.d(TAG, "URL: " + fullPath);
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(fullPath).openConnection();
			conn.setReadTimeout(60000);
			conn.setConnectTimeout(30000);
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
			conn.setRequestProperty("Accept", "application/json");
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			if (GlobalVars.token != null)
				conn.setRequestProperty("x-access-token", GlobalVars.token);
		} catch (SocketTimeoutException e) {
			Log.e(TAG, "The request has timed out.", e);
			conn = null;
		} catch (Exception e) {
			if (conn != null) {
				conn.disconnect();
			}
			conn = null;
			Log.e(TAG, "Unexpected error", e);
		}
		return conn;
	}
	
	/**
	 * Missing preference keys become empty strings and are still sent to login. The stored
	 * password passes through PasswordCipher.decrypt first.
	 */
	public static void loginWithSavedCredentials(Context context) throws ServiceException {
		SharedPreferences sPref = context.getSharedPreferences("loginPrefs",
				Context.MODE_PRIVATE);
		String em = sPref.getString("email", "");
		String pa = PasswordCipher.decrypt(sPref.getString("pass", ""));

		login(context, em, pa);
	}
	
	/**
	 * Clears uid to -1 and token first, so a failed attempt leaves no earlier session behind.
	 * Every outcome except a 200 reply with a uid other than -1 ends in a ServiceException.
	 */
	public static void login(Context context, String email, String password) throws ServiceException {
		GlobalVars.uid = -1;
		GlobalVars.token = null;
		try {
			Uri.Builder b = new Uri.Builder().appendQueryParameter("email", email)
					.appendQueryParameter("pwd", password);
			final String loginParams = b.build().getEncodedQuery();
			
			StringBuilder out = new StringBuilder();
			// Allows two attempts, but postRequest repeats only on timeouts or I/O errors, not on
			// a bad status.
			int status = postRequest(context, "/loginAuth", loginParams,
					2, out);
			String responseString = out.toString();
			Log.d("login", "status: " + status);
			if (status == HttpURLConnection.HTTP_OK) {
				final JSONObject json = new JSONObject(responseString);
				if (json.has("uid")) {
					GlobalVars.uid = json.getInt("uid");
					GlobalVars.token = json.getString("token");
					// Each optional field changes only when its key is present, and an explicit
					// JSON null clears it.
					if (json.has("affiliate")) {
						if (json.isNull("affiliate"))
							GlobalVars.affiliateId = null;
						else
							GlobalVars.affiliateId = json.getLong("affiliate");
					}
					if (json.has("affType")) {
						if (json.isNull("affType"))
							GlobalVars.affiliateType = null;
						else
							GlobalVars.affiliateType = json.getString("affType");
					}
					if (json.has("accountId")) {
						if (json.isNull("accountId"))
							GlobalVars.accountId = null;
						else
							GlobalVars.accountId = json.getLong("accountId");
					}
				} else {
					throw new ServiceException("Server error");
				}
				// A server that answers uid -1 is treated as a rejected login.
				if (GlobalVars.uid != -1) {
					return;
				} else {
					throw new ServiceException(
							context.getString(R.string.error_incorrect_login));
				}
			} else if (status == HttpURLConnection.HTTP_UNAUTHORIZED
					|| status == HttpURLConnection.HTTP_FORBIDDEN) {
				AuthFailureResponse authResponse = AuthFailureResponse.parseAuthResponse(responseString);
				if (authResponse != null) {
					responseString = authResponse.message;
				}
				Log.e(TAG, "login failed: " + responseString);
				throw new ServiceException(responseString);
			} else {
				// This branch also covers status 0 when no connection could be made. In that case
				// out may hold the I/O error messages that postRequest appended.
				if (out.length() > 0) {
					String responseError = out.toString();
					throw new ServiceException(responseError);
				}
				throw new ServiceException(context.getString(R.string.error_incorrect_login));
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			throw new ServiceException("The login request has timed out.");
		} catch (Exception e) {
			e.printStackTrace();
			String errorMessage = e.toString();
			if (errorMessage == null || errorMessage.equals("")) {
				errorMessage = "Error";
			}
			throw new ServiceException(errorMessage);
		}
	}
	
	/**
	 * A retryCount of 0 counts as 1. The loop breaks after the first attempt that completes,
	 * whatever its status, so only timeouts and IOExceptions cause another attempt. For example,
	 * with 2 attempts, two timeouts rethrow the second, while a timeout and then a reply return
	 * that reply's status. A null connection breaks with status 0 and an untouched builder.
	 */
	public static int postRequest(Context context, String url, String reqStr,
			int retryCount, StringBuilder out) throws SocketTimeoutException {
		int status = 0;
		if (retryCount == 0)
			retryCount = 1;
		while (retryCount > 0) {
			try {
				HttpURLConnection urlConn = null;
				try {
					urlConn = openPostConnection(url);
					if (urlConn != null) {
						status = writeRequest(urlConn, reqStr.getBytes("UTF-8"), out);
					}
					break;
				} finally {
					if (urlConn != null) {
						urlConn.disconnect();
					}
				}
			} catch (SocketTimeoutException e) {
				--retryCount;
				Log.e(TAG, "Socket timed out");
				if (retryCount == 0) {
					throw e;
				}
			} catch (IOException e) {
				Log.e(TAG, "postJSONRequest", e);
				// out is not cleared between attempts, so the messages of failed attempts pile up
				// ahead of any later body.
				out.append(e.getMessage());
				--retryCount;
				status = 0;
			}
		}
		return status;
	}
	
	/**
	 * Clearing out at each attempt keeps only the last reply. On 401 or 403, isDeviceRegistered
	 * logs in again, refreshing GlobalVars.token, which the next connection picks up. If that
	 * check fails, status becomes 0 and the loop ends. With retryCount 2, a 401, a good re-login
	 * and then a 200 return 200. With retryCount 1, the same 401 is returned after the re-login.
	 */
	public static int postJsonWithReauth(Context context, String url, String reqStr,
			int retryCount, StringBuilder out) throws SocketTimeoutException {
		int status = 0;
		if (retryCount == 0)
			retryCount = 1;
		while (retryCount > 0) {
			out.setLength(0);
			try {
				HttpURLConnection urlConn = null;
				try {
					urlConn = openJsonPostConnection(url);
					if (urlConn != null) {
						status = writeRequest(urlConn, reqStr.getBytes("UTF-8"), out);
						if (status == HttpURLConnection.HTTP_UNAUTHORIZED
								|| status == HttpURLConnection.HTTP_FORBIDDEN) {
							if (!isDeviceRegistered(context))
								status = 0;
						}
					}
				} finally {
					if (urlConn != null) {
						urlConn.disconnect();
					}
				}
				if (status != HttpURLConnection.HTTP_UNAUTHORIZED &&
						status != HttpURLConnection.HTTP_FORBIDDEN) {
					break;
				}
				// Only an auth failure with the device still registered reaches this point and
				// uses up an attempt.
				--retryCount;
			} catch (SocketTimeoutException e) {
				--retryCount;
				Log.e(TAG, "Socket timed out");
				if (retryCount == 0) {
					throw e;
				}
			} catch (IOException e) {
				Log.e(TAG, "postJSONRequest", e);
				--retryCount;
				status = 0;
			}
		}
		return status;
	}
	
	/**
	 * getResponseCode is what sends the request. For 400 and above the error stream is read, and
	 * when there is none the status returns with the builder untouched. The reply is appended, not
	 * replaced, and decoded with the platform default charset.
	 */
	public static int readResponse(HttpURLConnection urlConn, StringBuilder responseString)
			throws IOException {
		int status;
		BufferedReader br = null;
		try {
			status = urlConn.getResponseCode();
			InputStream in;
			if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
				in = urlConn.getErrorStream();
				if (in == null) return status;
			} else {
				in = urlConn.getInputStream();
			}
			final InputStreamReader isr = new InputStreamReader(in);
			br = new BufferedReader(isr);
			int read;
			final char[] buf = new char[8192];
			while ((read = br.read(buf, 0, buf.length)) > 0) {
				responseString.append(buf, 0, read);
			}
		} finally {
			if (br != null) {
				br.close();
			}
		}
		return status;
	}
	
	/**
	 * Runs a full login with saved credentials and then checks GlobalVars.imei, replacing the
	 * session globals as a side effect. Login or lookup failures are only logged and yield false.
	 */
	public static boolean isDeviceRegistered(final Context context) {
		boolean deviceRegistered = false;
		try {
			loginWithSavedCredentials(context);
			StringBuilder errMsg = new StringBuilder();
			deviceRegistered = ApiClient.existsDevice(GlobalVars.imei, errMsg);
			if (!deviceRegistered) {
				Log.e(TAG, String.format("Unable to determine if device '%s' exists: %s",
						GlobalVars.imei, errMsg.toString()));
			}
		} catch (ServiceException e) {
			Log.e(TAG, "Unable to login", e);
		}
		return deviceRegistered;
	}
	
	public static int writeRequest(HttpURLConnection urlConn, byte[] reqBuffer, StringBuilder out)
			throws IOException {
		int status;
		BufferedOutputStream bos = null;
		try {
			// Fixed-length mode must be set before the output stream is opened. It sends a
			// Content-Length header and streams the body without buffering it all in the
			// connection.
			urlConn.setFixedLengthStreamingMode(reqBuffer.length);
			bos = new BufferedOutputStream(urlConn.getOutputStream());
			bos.write(reqBuffer);
			bos.flush();
			status = readResponse(urlConn, out);
		} finally {
			if (bos != null) bos.close();
		}
		return status;
	}
}
