package com.hcl.cloudtools.nodered.core;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Calls to the Node-RED admin API. No method throws: a refused or failed call gives null, or false.
 */
public class Util {

	private static final int TIMEOUT_MS = 10000;

	/**
	 * Asks url/auth/token for an access token with the password grant of the Node-RED admin client.
	 */
	public static String getSecurityToken(String url, String user, String pwd) {
		try {
			String form = "client_id=node-red-admin&grant_type=password&scope=*&username="
					+ URLEncoder.encode(user, StandardCharsets.UTF_8) + "&password=" + URLEncoder.encode(pwd, StandardCharsets.UTF_8);
			HttpURLConnection connection = open(url + "/auth/token");
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
			String body = read(connection);
			return body == null ? null : JsonParser.parseString(body).getAsJsonObject().get("access_token").getAsString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns the body of url/flows, sent with the token when there is one.
	 */
	public static String getFlowsFromServer(String url, String token) {
		try {
			HttpURLConnection connection = open(url + "/flows");
			if (token != null && !"".equals(token)) {
				connection.setRequestProperty("Authorization", "Bearer " + token);
			}
			return read(connection);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * True when the URL answers with an HTTP success status.
	 */
	public static boolean validateURL(String url) {
		try {
			HttpURLConnection connection = open(url);
			int status = connection.getResponseCode();
			connection.disconnect();
			return status >= 200 && status < 300;
		} catch (Exception e) {
			return false;
		}
	}

	public static String capitalize(String str) {
		if (str == null || str.isEmpty()) {
			return str;
		}
		return str.substring(0, 1).toUpperCase() + str.substring(1);
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		return connection;
	}

	/**
	 * The body of a successful reply, else null.
	 */
	private static String read(HttpURLConnection connection) throws IOException {
		try {
			if (connection.getResponseCode() / 100 != 2) {
				return null;
			}
			try (InputStream in = connection.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} finally {
			connection.disconnect();
		}
	}
}
