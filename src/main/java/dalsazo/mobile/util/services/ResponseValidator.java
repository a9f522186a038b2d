/*
 * Turns error keys in a server JSON reply into checked exceptions, using each key's string value
 * as the exception message. validateResponse runs the four checks in a fixed order, so only the
 * first key found is reported. A reply with none of the keys passes silently.
 */
package dalsazo.mobile.util.services;

import dalsazo.mobile.util.exception.AuthenticationException;
import dalsazo.mobile.util.exception.RemoteProtocolException;
import dalsazo.mobile.util.exception.UnsupportedVersionException;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseValidator {

	public static final String ERROR_DUPLICATE_REQUEST = "duplicate_request";
	public static final String ERROR_AUTHENTICATION_FAILED = "authentication_failed";
	public static final String ERROR_VERSION_UNSUPPORTED = "version_error";
	public static final String ERROR_PROTOCOL_JSON = "protocol_error";

	/**
	 * The order decides precedence. A reply holding both version_error and authentication_failed
	 * throws UnsupportedVersionException, and the authentication check never runs.
	 */
	public void validateResponse(JSONObject respJson) throws RemoteProtocolException, UnsupportedVersionException, AuthenticationException {
		validateProtocol(respJson);
		validateVersionSupport(respJson);
		validateRemoteAuthentication(respJson);
		validateDuplicateRequest(respJson);
	}
	
	public void validateVersionSupport(JSONObject respJson) throws UnsupportedVersionException {
		if (respJson.has(ERROR_VERSION_UNSUPPORTED))
			throw new UnsupportedVersionException(getStringField(respJson, ERROR_VERSION_UNSUPPORTED));
	}

	public void validateRemoteAuthentication(JSONObject respJson) throws AuthenticationException {
		if (respJson.has(ERROR_AUTHENTICATION_FAILED))
			throw new AuthenticationException(getStringField(respJson, ERROR_AUTHENTICATION_FAILED));
	}

	public void validateProtocol(JSONObject respJson) throws RemoteProtocolException {
		if (respJson.has(ERROR_PROTOCOL_JSON))
			throw new RemoteProtocolException(getStringField(respJson, ERROR_PROTOCOL_JSON));
	}

	/**
	 * Throws the same exception type as validateProtocol, so only the message tells a duplicate
	 * request apart from a protocol error.
	 */
	public void validateDuplicateRequest(JSONObject respJson) throws RemoteProtocolException {
		if (respJson.has(ERROR_DUPLICATE_REQUEST))
			throw new RemoteProtocolException(getStringField(respJson, ERROR_DUPLICATE_REQUEST));
	}
	
	/**
	 * Called only after has(key) succeeds. If getString still fails, the checked JSONException is
	 * rethrown as an unchecked IllegalStateException.
	 */
	private String getStringField(JSONObject respJson, String key) {
		try {
			return respJson.getString(key);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

}
