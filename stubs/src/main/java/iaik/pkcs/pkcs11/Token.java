/*
 * Stand-in for the IAIK PKCS#11 wrapper's Token, not that library: written from the calls that
 * clm-cryptolib makes.
 */
package iaik.pkcs.pkcs11;

import sun.security.pkcs11.wrapper.PKCS11Constants;

public class Token {
	private final Slot slot;

	Token(Slot slot) {
		this.slot = slot;
	}

	public Slot getSlot() {
		return slot;
	}

	public TokenInfo getTokenInfo() throws TokenException {
		return new TokenInfo(slot.getModule().call(p -> p.C_GetTokenInfo(slot.getSlotID())));
	}

	/** Opens a session; the application object and the notify callback are not handed on. */
	public Session openSession(boolean serialSession, boolean rwSession, Object application, Object notify)
			throws TokenException {
		long flags = (serialSession ? PKCS11Constants.CKF_SERIAL_SESSION : 0)
				| (rwSession ? PKCS11Constants.CKF_RW_SESSION : 0);
		return new Session(this, slot.getModule().call(p -> p.C_OpenSession(slot.getSlotID(), flags, null, null)));
	}
}
