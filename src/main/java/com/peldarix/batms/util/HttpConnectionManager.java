/*
 * Wraps HttpURLConnection for text requests. One helper opens a plain connection, a private helper
 * opens a POST connection and writes a JSON body, and the public methods read the response into a
 * string and disconnect. Failures are logged and turned into null or an empty string, depending on
 * the method, rather than thrown. One lazily created instance is handed out by getIntance.
 */
package com.peldarix.batms.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class HttpConnectionManager {
	private static HttpConnectionManager httpConnectionManager = null;

	private HttpConnectionManager() {

	}

	public static HttpConnectionManager getIntance() {
		if (httpConnectionManager == null) {
			httpConnectionManager = new HttpConnectionManager();
		}
		return httpConnectionManager;
	}

	/**
	 * Returns the connected connection, or null when the URL is malformed (MalformedURLException
	 * is an IOException) or connecting fails. Only the charset header is set, so the request uses
	 * the default method.
	 */
	public HttpURLConnection getHttpconnect(String httpurl) {
		URL url;
		HttpURLConnection con = null;
		try {
			url = new URL(httpurl);
			con = (HttpURLConnection) url.openConnection();
			con.setRequestProperty("Charset", "UTF-8");
			con.connect();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return con;
	}

	/**
	 * Returns null on timeout or I/O failure.
	 */
	private HttpURLConnection getHttpconnect(String httpurl, String urlParameters) {
		URL url;
		HttpURLConnection con = null;
		DataOutputStream dos = null;
		try {
			url = new URL(httpurl);
			con = (HttpURLConnection) url.openConnection();
			con.setDoOutput(true); // 设置该连接是可以输出的
			con.setDoInput(true); // 设置该连接是可以输入的
			con.setUseCaches(false); // Post请求不能使用缓存
			con.setRequestMethod("POST");
			con.setRequestProperty("Charset", "UTF-8");
			con.setRequestProperty("Content-Type", "application/json");
			con.setConnectTimeout(6000);
			con.connect();
			dos = new DataOutputStream(con.getOutputStream());
			dos.write(urlParameters.getBytes("UTF-8"));
		} catch (SocketTimeoutException e) {
			/* Connection Timed Out */
			Log.d("HttpConnectionManager", "SocketTimeoutException连接超时");
			con.disconnect();
			return null;
		} catch (IOException e1) {
			e1.printStackTrace();
			Log.d("HttpConnectionManager", "IOException异常");
			if (con != null)
				con.disconnect();
			return null;
		} finally {
			if (dos != null) {
				try {
					dos.flush();
					dos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return con;
	}

	/**
	 * Http请求，获取返回的文本数据
	 * 
	 * @return String
	 */
	public String getPostStringData(String httpurl, String urlParameters) {
		StringBuffer sb = new StringBuffer();
		HttpURLConnection con = null;
		InputStream input = null;
		try {
			con = getHttpconnect(httpurl, urlParameters);
			int rescode = con.getResponseCode();
			Log.d("HttpConnectionManager", "getResponseCode:" + rescode);
			if (HttpURLConnection.HTTP_OK == rescode) {
				Log.d("HttpConnectionManager", "请求连接服务器成功");
				input = con.getInputStream();
				BufferedReader buffer = new BufferedReader(
						new InputStreamReader(input));
				int count = 1024;
				char[] readChars = new char[count];
				int result = 0;
				// Reads 1024-char chunks until read returns -1, so line breaks are kept, unlike
				// the readLine-based methods.
				do {
					// 具体的实现读的过程
					result = buffer.read(readChars, 0, count);
					if (result > 0) {
						sb.append(new String(readChars, 0, result));
					}
				} while (result != -1);

				return sb.toString();
			} else {
				return sb.toString();
			}
		} catch (NullPointerException e) {
			Log.d("HttpConnectionManager","conn为空，未连接上服务器");
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (input != null)
					input.close();
				if (con != null)
					con.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads from a connection the caller already opened; httpurl and urlParameters are not used.
	 * Returns "" for a non-200 status or on errors, and disconnects the given connection in all
	 * cases.
	 */
	public String getPostStringData(HttpURLConnection con, String httpurl,
			String urlParameters) {
		StringBuffer sb = new StringBuffer();
		InputStream input = null;
		try {
			int rescode = con.getResponseCode();
			Log.d("HttpConnectionManager", "rescode= " + rescode);
			if (HttpURLConnection.HTTP_OK == rescode) {
				input = con.getInputStream();
				BufferedReader buffer = new BufferedReader(
						new InputStreamReader(input));
				String s;
				while ((s = buffer.readLine()) != null) {
					sb.append(s);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (input != null)
					input.close();
				if (con != null)
					con.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * 获取Http返回的数据
	 * 
	 * @param httpurl
	 * @return String
	 */
	public String getGetStringData(String httpurl) {
		StringBuffer sb = new StringBuffer();
		InputStream input = null;
		HttpURLConnection con =null;
		try {
			con = getHttpconnect(httpurl);
					
			int rescode = con.getResponseCode();
			Log.d("HttpConnectionManager", "getGetStringData " + " rescode= " + rescode);
			if (HttpURLConnection.HTTP_OK == rescode) {
				input = con.getInputStream();
				BufferedReader buffer = new BufferedReader(
						new InputStreamReader(input));
				String s;
				while ((s = buffer.readLine()) != null) {
					sb.append(s);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (input != null)
					input.close();
				if (con != null)
					con.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
	/**
	 * True only for a 200 response. A null connection, or an I/O error while reading the status,
	 * gives false. Once opened, the connection is disconnected in both outcomes.
	 */
	public boolean checkNetwork(String httpurl) {
		HttpURLConnection httpconnect = getHttpconnect(httpurl);
		int rescode;
		if (httpconnect == null)
			return false;
		try {
			rescode = httpconnect.getResponseCode();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			httpconnect.disconnect();
		}
		if (HttpURLConnection.HTTP_OK == rescode) {
			return true;
		} else {
			return false;
		}
	}
}
