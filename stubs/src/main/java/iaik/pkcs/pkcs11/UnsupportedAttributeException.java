/*
 * Stand-in for the IAIK PKCS#11 wrapper's UnsupportedAttributeException, not that library: an
 * object does not hold the attribute asked for.
 */
package iaik.pkcs.pkcs11;

public class UnsupportedAttributeException extends Exception {
	private static final long serialVersionUID = 1L;

	public UnsupportedAttributeException(String message) {
		super(message);
	}
}
