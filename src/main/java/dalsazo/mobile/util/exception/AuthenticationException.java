/*
 * Checked exception that carries only a message; authenticateUser declares it among its failures.
 */
package dalsazo.mobile.util.exception;

public class AuthenticationException extends Exception {

	private static final long serialVersionUID = 1080087988045480488L;

	public AuthenticationException(String e) {
		super(e);
	}
}
