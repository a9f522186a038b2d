/*
 * Checked exception with the four constructor forms of Exception: none, a message, a cause, or
 * both; authenticateUser declares it.
 */
package dalsazo.mobile.util.exception;

public class RemoteProtocolException extends Exception {

	private static final long serialVersionUID = -4392482424360586423L;

	public RemoteProtocolException() {

	}

	public RemoteProtocolException(String detailMessage) {
		super(detailMessage);
	}

	public RemoteProtocolException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public RemoteProtocolException(Throwable throwable) {
		super(throwable);
	}
}
