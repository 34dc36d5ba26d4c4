/*
 * Converts between a flat string-to-string configuration map and the JSON text exchanged with the
 * diagnostic service. getMapOfConfig parses a reply: it checks the first entry of the "ret_code"
 * array through parseRetValue and only then reads the "configuration" array of name/value objects.
 * getJSONStrForSetParams builds a request that holds only the "configuration" array, with no
 * "ret_code".
 */
package com.garrobex.ddt.config;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of converting to/from JSON string for configuration
 *
 */
public final class ConfigJSONConverter {

	private ConfigJSONConverter() {
	}

	public static HashMap<String, String> getMapOfConfig(String configStr)
			throws ConfigJSONConverterException {
		// Null or empty input raises the unchecked IllegalArgumentException rather than
		// ConfigJSONConverterException, so a caller catching only the checked type will not see
		// it.
		if ((configStr == null) || (configStr.isEmpty())) {
			throw new IllegalArgumentException("Illegal argument value.");
		}
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(configStr);
		} catch (JSONException e) {
			throw new ConfigJSONConverterException(
					"Invalid parameter. Looks like not a JSON Object string.");
		}
		ConfigRetValue configRetValue = parseRetValue(jsonObject);

		// A reply without "code" gets -1 from parseRetValue and fails here too.
		if (configRetValue.code != ConfigConstants.RETURN_CODE_OK) {
			throw new ConfigJSONConverterException(String.format(
					"Something wrong.\nERROR_CODE: %d \nERROR_MSG: %s",
					configRetValue.code, configRetValue.message));
		}
		HashMap<String, String> map = new HashMap<String, String>();
		JSONArray jsonArray;
		try {
			jsonArray = jsonObject
					.getJSONArray(ConfigConstants.CONFIGURATION_PARAM_NAME);
			String key;
			String value;
			// The loop runs from last to first, so when two entries share a name the earlier one
			// overwrites: [{a,1},{a,2}] yields a=1.
			for (int i = jsonArray.length() - 1; i != -1; i--) {
				JSONObject jsonObj = jsonArray.optJSONObject(i);
				if (jsonObj != null) {
					key = jsonObj.optString(ConfigConstants.NAME_PARAM_NAME);
					value = jsonObj.optString(ConfigConstants.VALUE_PARAM_NAME, "");
					// Non-object elements and entries with an empty or absent name are skipped
					// silently. A missing value becomes "".
					if ((key != null) && (value != null) && !key.isEmpty()) {
						map.put(key, value);
					}
				}
			}
		} catch (JSONException e) {
			throw new ConfigJSONConverterException(
					"Incorrect values in parameter: "
							+ ConfigConstants.CONFIGURATION_PARAM_NAME);
		}
		return map;
	}

	/**
	 * A null map yields {"configuration":[]}. Entry order follows HashMap iteration and is not
	 * stable.
	 */
	public static String getJSONStrForSetParams(HashMap<String, String> hashMap) {
		JSONArray jsonArray = new JSONArray();
		if (hashMap != null) {
			for (String key : hashMap.keySet()) {
				JSONObject jsonObj = new JSONObject();
				try {
					jsonObj.put(ConfigConstants.NAME_PARAM_NAME, key);
					jsonObj.put(ConfigConstants.VALUE_PARAM_NAME,
							hashMap.get(key));
					jsonArray.put(jsonObj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put(ConfigConstants.CONFIGURATION_PARAM_NAME, jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}

	@SuppressWarnings("serial")
	public static class ConfigJSONConverterException extends Exception {
		ConfigJSONConverterException(String msg) {
			super(msg);
		}
	}

	private static class ConfigRetValue {
		int code;
		String message;
	}

	private static ConfigRetValue parseRetValue(JSONObject jsonObject)
			throws ConfigJSONConverterException {
		try {
			JSONArray jsonArray = jsonObject
					.getJSONArray(ConfigConstants.RET_CODE_PARAM_NAME);
			// Only the first element is read; an empty array throws JSONException and is reported
			// as the missing parameter.
			JSONObject jsonRet = jsonArray.getJSONObject(0);
			ConfigRetValue configRetValue = new ConfigRetValue();
			configRetValue.code = jsonRet.optInt(ConfigConstants.CODE_PARAM_NAME, -1);
			configRetValue.message = jsonRet.optString(ConfigConstants.MESSAGE_PARAM_NAME);
			return configRetValue;
		} catch (JSONException e) {
			throw new ConfigJSONConverterException(
					"Incorrect structure of JSON string.\n"
							+ "Don't have required parameter: "
							+ ConfigConstants.RET_CODE_PARAM_NAME);
		}
	}
}
