/*
 * Stand-in for JSON4J's JSONArray, whose parser and writer Maven Central does not serve: a List
 * that Gson parses from and writes as JSON.
 */
package com.ibm.json.java;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;

public class JSONArray extends ArrayList<Object> {

	private static final long serialVersionUID = 1L;

	/**
	 * Returns null for empty text; throws IOException when the text is missing, is not JSON or is
	 * not an array.
	 */
	public static JSONArray parse(String str) throws IOException {
		if (str == null) {
			throw new IOException("No JSON text");
		}
		try {
			JsonElement element = JsonParser.parseString(str);
			if (!element.isJsonNull() && !element.isJsonArray()) {
				throw new IOException("Not a JSON array: " + str);
			}
			return (JSONArray) JSONObject.toJava(element);
		} catch (JsonParseException e) {
			throw new IOException(e);
		}
	}

	@Override
	public String toString() {
		return JSONObject.GSON.toJson(this);
	}
}
