/*
 * Merges any number of JSON arrays into one new array, in argument order.
 */
package dalsazo.mobile.util.model;

import org.json.JSONArray;

public abstract class JSONUtils {
	
	private final static String NULL_JSON_MSG = "json cannot be null"; 
	
	public static JSONArray concat(JSONArray... params){
		JSONArray result = new JSONArray();
		if(params == null) return result;
		for(JSONArray array: params){
			// A null argument array is skipped, as is any element that opt returns as null, so the
			// result can be shorter than the inputs combined.
			if(array == null) continue;
			for(int i=0; i<array.length(); i++){
				Object value = array.opt(i);
				if(value != null) result.put(value);
			}
		}
		return result;
	}
	
}
