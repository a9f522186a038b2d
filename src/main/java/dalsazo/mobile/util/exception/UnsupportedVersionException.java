/*
 * Checked exception carrying only a message; authenticateUser declares it as one of its failures.
 */
package dalsazo.mobile.util.exception;

public class UnsupportedVersionException extends Exception {

	private static final long serialVersionUID = 7536317108257708494L;

	public UnsupportedVersionException(String e) {
		super(e);
	}
}
