/*
 * Holds a named record whose fields are set through the chainable setValue and read back with a
 * cast to the caller's type.
 */
package dalsazo.mobile.util.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class DataObject {
	
	private String objectName;
	/**
	 * LinkedHashMap keeps fields in the order they were first set. getFields returns a read-only
	 * view that still reflects later setValue calls.
	 */
	private Map<String, Object> fields = new LinkedHashMap<String, Object>();
	
	public DataObject(String objectName) {
		this.objectName = objectName;
	}

	public String getObjectName() {
		return objectName;
	}

	public DataObject setValue(String fieldName, Object value) {
		fields.put(fieldName, value);
		return this;
	}

	@SuppressWarnings("unchecked")
	public <T> T getValue(String fieldName) {
		return (T) fields.get(fieldName);
	}

	public Map<String, Object> getFields() {
		return Collections.unmodifiableMap(fields);
	}
	
}
