/*
 * Small helpers that read single values out of JSON text with org.json, and serialize objects with
 * Gson. Each reader catches all exceptions and returns null, or "error" for the error reader,
 * instead of throwing.
 */
package com.renvovel.knarfytrebil.player.util;

import android.util.Log;

import com.google.gson.Gson;
import com.renvovel.knarfytrebil.player.PlayApplication;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON 字符串与对象转换
 */
public class JsonUtils {

	/**
	 * Returns null if the text is not a JSON object or the field is missing.
	 */
	public static String getStringFiled(String strjson, String filedname) {
		String code = null;
		try {
			JSONObject json = new JSONObject(strjson);
			code = json.getString(filedname);
		} catch (Exception e) {
		}
		return code;
	}

	public static String getBackRealValue(String lm, int index) {
		String zh = null;
		try {
			JSONArray jsonArray = new JSONArray(lm);
			zh = jsonArray.get(index).toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return zh;
	}

	/**
	 * Reads the array element at index, then looks up a string resource with that name.
	 */
	public static String getBackValue(String lm, int index) {
		String zh = null;
		try {
			JSONArray jsonArray = new JSONArray(lm);
			zh = jsonArray.get(index).toString();
			
			Log.d("---909----",zh);
			// getIdentifier returns 0 when no resource has that name. getString(0) then throws,
			// and the catch returns null.
			int id = PlayApplication.getContext().getResources().getIdentifier(zh, "string", PlayApplication.getContext().getPackageName());
			Log.d("---909=====----",id+"");
			// The element text is also passed as a format argument to the resource string.
			zh = PlayApplication.getContext().getString(id, zh);		
		} catch (Exception e) {
			e.printStackTrace();
			zh = null;
		}
		return zh;
	}

	/**
	 * Returns the first entry of the "error" array. A missing array, an empty array or invalid
	 * JSON gives "error".
	 */
	public static String getErrorMsg(String strjson) {
		try {
			JSONObject obj = new JSONObject(strjson);
			JSONArray array = obj.getJSONArray("error");
			if(array!=null && array.length()>0)
				return array.getString(0);
			else
				return "error";
		} catch (Exception e) {
		}
		return "error";
	}

	/**
	 * 对象转换为JSON字符串
	 */
	public static String getJsonString(Object ob) {

		Gson gson = new Gson();
		String str = gson.toJson(ob);

		return str;
	}

}
