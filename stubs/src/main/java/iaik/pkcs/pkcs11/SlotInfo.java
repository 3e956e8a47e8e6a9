/*
 * Stand-in for the IAIK PKCS#11 wrapper's SlotInfo, not that library: written from the calls that
 * clm-cryptolib makes.
 */
package iaik.pkcs.pkcs11;

import sun.security.pkcs11.wrapper.CK_SLOT_INFO;
import sun.security.pkcs11.wrapper.PKCS11Constants;

public class SlotInfo {
	private final CK_SLOT_INFO info;

	SlotInfo(CK_SLOT_INFO info) {
		this.info = info;
	}

	public String getSlotDescription() {
		return new String(info.slotDescription);
	}

	public boolean isTokenPresent() {
		return (info.flags & PKCS11Constants.CKF_TOKEN_PRESENT) != 0;
	}
}
