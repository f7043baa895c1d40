/*
 * Stand-in for JSON4J's JSONObject, whose parser and writer Maven Central does not serve: a Map
 * that Gson writes as JSON. Parsing is done by JSONArray.parse, through toJava below.
 */
package com.ibm.json.java;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class JSONObject extends HashMap<Object, Object> {

	private static final long serialVersionUID = 1L;

	static final Gson GSON = new Gson();

	@Override
	public String toString() {
		return GSON.toJson(this);
	}

	/**
	 * Turns Gson's tree into JSONArray, JSONObject, String, Boolean, Long, Double or null.
	 */
	static Object toJava(JsonElement element) {
		if (element.isJsonArray()) {
			JSONArray array = new JSONArray();
			for (JsonElement item : element.getAsJsonArray()) {
				array.add(toJava(item));
			}
			return array;
		}
		if (element.isJsonObject()) {
			JSONObject object = new JSONObject();
			for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
				object.put(entry.getKey(), toJava(entry.getValue()));
			}
			return object;
		}
		if (element.isJsonNull()) {
			return null;
		}
		JsonPrimitive primitive = element.getAsJsonPrimitive();
		if (primitive.isBoolean()) {
			return primitive.getAsBoolean();
		}
		if (primitive.isNumber()) {
			BigDecimal number = primitive.getAsBigDecimal();
			return number.scale() <= 0 ? (Object) number.longValue() : (Object) number.doubleValue();
		}
		return primitive.getAsString();
	}
}
