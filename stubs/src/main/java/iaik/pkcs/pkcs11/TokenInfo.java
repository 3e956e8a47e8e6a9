/*
 * Stand-in for the IAIK PKCS#11 wrapper's TokenInfo, not that library: written from the calls that
 * clm-cryptolib makes.
 */
package iaik.pkcs.pkcs11;

import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11Constants;

/**
 * Wraps a CK_TOKEN_INFO, giving its label and serial number with surrounding blanks trimmed and
 * testing single bits of its flags.
 */
public class TokenInfo {
	private final CK_TOKEN_INFO info;

	TokenInfo(CK_TOKEN_INFO info) {
		this.info = info;
	}

	public String getLabel() {
		return new String(info.label).trim();
	}

	public String getSerialNumber() {
		return new String(info.serialNumber).trim();
	}

	public boolean isLoginRequired() {
		return (info.flags & PKCS11Constants.CKF_LOGIN_REQUIRED) != 0;
	}

	public boolean isProtectedAuthenticationPath() {
		return (info.flags & PKCS11Constants.CKF_PROTECTED_AUTHENTICATION_PATH) != 0;
	}

	public boolean isUserPinCountLow() {
		return (info.flags & PKCS11Constants.CKF_USER_PIN_COUNT_LOW) != 0;
	}

	public boolean isUserPinFinalTry() {
		return (info.flags & PKCS11Constants.CKF_USER_PIN_FINAL_TRY) != 0;
	}

	public boolean isUserPinLocked() {
		return (info.flags & PKCS11Constants.CKF_USER_PIN_LOCKED) != 0;
	}
}
