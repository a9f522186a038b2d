/*
 * Sends a JSON body by HTTP POST and parses the reply as a JSONObject. A call to postData opens a
 * POST connection with fixed timeouts, builds the headers from session credentials and app
 * properties, and sets them. executeRequest then writes the body, reads the response (gunzipping
 * it when the server says so) in the charset the reply declares, and parses the text. Every I/O or
 * parse failure reaches the caller as NIOException. The connection is disconnected in a finally
 * block whether the request succeeds or fails.
 */
package dalsazo.mobile.util.services;

import dalsazo.mobile.util.exception.NIOException;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class Network {

	/**
	 * Both values are milliseconds: 15 s to connect, and 60 s of silence allowed between reads.
	 */
	private static final int CONNECTION_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 60000;

	private static final String CONTENTTYPE_JSON = "application/json";
	private static final String HEADER_CONTENT_TYPE = "Content-Type";
	private static final String HEADER_CHARSET = "Charset";
	private static final String HEADER_ACCEPT = "Accept";
	private static final String HEADER_USER_AGENT = "User-Agent";
	private static final String HEADER_CREATE_DATE = "Create-Date";
	private static final String HEADER_MOBILE_OPERATION = "Mobile-Operation";
	private static final String HEADER_USERNAME = "Username";
	private static final String HEADER_PASSWORD = "Password";
	private static final String HEADER_APPVERSION = "App-Version";
	private static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";

	private static final String OPERATION_LOGIN = "LOGIN";

	private static final String DEFAULT_RESPONSE_CHARSET = "UTF-8";

	private static final String MSG_RESPONSE_JSON_ERROR = "Erro de comunicação com o servidor. A resposta recebida não é um JSON válido.";
	
	/**
	 * Supplies the stored Username and Password for buildBaseHeaders; the Version header comes
	 * from appProperties.
	 */
	private UserSessionUtils userSessionUtils;
	private AppProperties appProperties;

	private ConnectivityManager connectivityManager;
	
	public Network(Context context) {
		appProperties = new AppProperties(context);
		userSessionUtils = new UserSessionUtils(context);
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}	
	
	/**
	 * getActiveNetworkInfo returns null when no network is active, so the null check must come
	 * before isConnected.
	 */
	private boolean isNetworkAvailable() {
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}
	
	/**
	 * Reads 4 KB of chars at a time until read returns -1. Closing the reader also closes the
	 * stream returned by execute.
	 */
	private static String getStringFromInputStream(InputStream is, String charsetName) throws IOException {
	    final int size = 4 * 1024;
	    char buff[] = new char[size];
	    InputStreamReader inputStreamReader = new InputStreamReader(is,charsetName);
	    StringWriter stringWriter = new StringWriter();
	    int len;
	    while (-1 != (len = inputStreamReader.read(buff))) { 
	      stringWriter.write(buff, 0, len); 
	    } 
	    inputStreamReader.close();
	    return stringWriter.toString();
	}

	/**
	 * Takes the charset parameter from Content-Type, falling back to UTF-8. Example:
	 * "application/json; charset=utf-8" splits into "application/json" and " charset=utf-8"; after
	 * trimming, the second matches case-insensitively and becomes "UTF-8". If several charset
	 * parameters appear, the last one wins.
	 */
	private String resolveResponseCharset(HttpURLConnection urlConnection) {

		String contentType = urlConnection.getHeaderField(HEADER_CONTENT_TYPE);

		if (contentType == null)
			return DEFAULT_RESPONSE_CHARSET;

		String[] contentTypeParams = contentType.split(";");

		String charset = "";
		for (String param : contentTypeParams) {

			param = param.trim();

			if (param.toLowerCase().startsWith("charset="))
				charset = param.substring("charset=".length());
		}

		return TextUtils.isEmpty(charset) ? DEFAULT_RESPONSE_CHARSET : charset.toUpperCase();
	}
	
	/**
	 * getInputStream is the call that sends the request. For an error status it throws an
	 * IOException, which executeRequest wraps.
	 */
	private InputStream execute(HttpURLConnection httpUrlConnection) throws IOException {
		
		BufferedInputStream bufferedInputStream = new BufferedInputStream(httpUrlConnection.getInputStream());
		
		// This check pairs with the Accept-Encoding: gzip request header. Any other encoding value
		// is read as plain bytes.
		boolean isGzipEncoded = "gzip".equalsIgnoreCase(httpUrlConnection.getHeaderField("Content-Encoding"));
		
		return isGzipEncoded
			    ? new GZIPInputStream(bufferedInputStream)
			    : bufferedInputStream;
	}
	
	/**
	 * The body is always UTF-8 encoded. It must be written before execute, because the request is
	 * sent once the input stream is opened.
	 */
	private void writePostData(HttpURLConnection urlConnection, JSONObject jsonObject) throws IOException {
		
		OutputStream writer = urlConnection.getOutputStream();
		
		BufferedWriter data = new BufferedWriter(new OutputStreamWriter(writer, "UTF-8"));
		data.write(jsonObject.toString());
		data.flush();
		data.close();
		
		writer.close();		
	}
	
	private void setHeaders(HttpURLConnection urlConnection, Map<String, String> headers) {
		
		for (String headerName : headers.keySet()) {
			urlConnection.setRequestProperty(headerName, headers.get(headerName));
		}
	}
	
	/**
	 * Returns a new mutable map each call, so postData can merge extra headers into it.
	 * Create-Date holds epoch milliseconds taken at build time. Username and Password are null if
	 * the session never stored them.
	 */
	private Map<String, String> buildBaseHeaders(String operation) {
		Map<String, String> baseHeaders = new HashMap<String, String>();
		baseHeaders.put(HEADER_ACCEPT, CONTENTTYPE_JSON);
		baseHeaders.put(HEADER_CONTENT_TYPE, CONTENTTYPE_JSON);
		baseHeaders.put(HEADER_CHARSET, "UTF-8");
		baseHeaders.put(HEADER_USER_AGENT, System.getProperty("http.agent"));
		baseHeaders.put(HEADER_APPVERSION, appProperties.getProperty("version"));
		baseHeaders.put(HEADER_CREATE_DATE, String.valueOf(new Date().getTime()));
		baseHeaders.put(HEADER_USERNAME, userSessionUtils.getFromSession("USERNAME"));
		baseHeaders.put(HEADER_PASSWORD, userSessionUtils.getFromSession("PASSWORD"));
		baseHeaders.put(HEADER_MOBILE_OPERATION, operation);
		baseHeaders.put(HEADER_ACCEPT_ENCODING, "gzip");
		return baseHeaders;
	}
	
	/**
	 * Only configures the connection. Nothing is sent until writePostData, so headers can still be
	 * set after this returns.
	 */
	private HttpURLConnection getConnectionInstance(String url) throws IOException {
		
		HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
		
		urlConnection.setRequestMethod("POST");
		urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
		urlConnection.setReadTimeout(READ_TIMEOUT);
		
		urlConnection.setDoInput(true);
		urlConnection.setDoOutput(true);
		
		return urlConnection;
	}
	
	/**
	 * SocketTimeoutException is a subclass of IOException, so its catch must come first to keep
	 * the timeout-specific message. A body that is not valid JSON is logged to Crashlytics before
	 * being wrapped.
	 */
	private JSONObject executeRequest(HttpURLConnection urlConnection, JSONObject jsonObject) throws NIOException {
		
		String rawResponse;
		
        try {
			writePostData(urlConnection, jsonObject);
			rawResponse = getStringFromInputStream(execute(urlConnection), resolveResponseCharset(urlConnection)); 
		
        } catch (SocketTimeoutException e) {
			throw new NIOException(NIOException.MSG_CONNECTION_TIMEOUT, e);
        } catch (IOException e) {
			e.printStackTrace();
			throw new NIOException(NIOException.MSG_GENERAL_IO, e);
		}
		
		JSONObject respJson;
		try {
			respJson = new JSONObject(rawResponse);
		} catch (JSONException e) {
			Crashlytics.logException(e);
			throw new NIOException(MSG_RESPONSE_JSON_ERROR, e);
		}
		
		return respJson;
	}
	
	private JSONObject postData(String url, String operation, Map<String, String> additionalHeaders, JSONObject jsonObject) throws NIOException {

		JSONObject respJson = new JSONObject();
		
		// The availability check happens before any connection is opened, so an offline device
		// gets its own message instead of a generic I/O error.
		if(!isNetworkAvailable()) {
			throw new NIOException(NIOException.MSG_NETWORK_NOT_AVAILABLE);
		}
		
		HttpURLConnection urlConnection = null;
		
		try {
			
			urlConnection = getConnectionInstance(url);
			
			Map<String, String> headers = buildBaseHeaders(operation);
			// Extra headers are applied after the base headers, so a shared key replaces the base
			// value. For example, authenticateUser's Username overrides the session Username.
			headers.putAll(additionalHeaders);
			
			setHeaders(urlConnection, headers);
			
			respJson = executeRequest(urlConnection, jsonObject);
			
        } catch (MalformedURLException e) {
			throw new NIOException(NIOException.MSG_GENERAL_IO, e);
		} catch (IOException e) {
			throw new NIOException(NIOException.MSG_GENERAL_IO, e);
		} finally {
			if(urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		
		return respJson;
	}
	
	/**
	 * Sends an empty JSON object as the body, with operation LOGIN and the given credentials
	 * instead of the stored ones.
	 */
	JSONObject authenticateUser(String url, String username, String password) throws NIOException {

		Map<String, String> headers = new HashMap<String, String>(); 
		headers.put(HEADER_USERNAME, username);
		headers.put(HEADER_PASSWORD, password);
		
		return postData(url, OPERATION_LOGIN, headers, new JSONObject());
	}
	
	/**
	 * Follows the same flow as the private overload, but does not check network availability and
	 * adds no extra headers. The session credentials are sent as they stand.
	 */
	public JSONObject postData(String url, String operation, JSONObject jsonObject) throws NIOException {
		
		JSONObject respJson = new JSONObject();
		HttpURLConnection urlConnection = null;
		try {
			
			urlConnection = getConnectionInstance(url);
			setHeaders(urlConnection, buildBaseHeaders(operation));
			
			respJson = executeRequest(urlConnection, jsonObject);
			
        } catch (MalformedURLException e) {
			throw new NIOException(NIOException.MSG_GENERAL_IO, e);
		} catch (IOException e) {
			throw new NIOException(NIOException.MSG_GENERAL_IO, e);
		} finally {
			if(urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		
		return respJson;
	}
	
}
