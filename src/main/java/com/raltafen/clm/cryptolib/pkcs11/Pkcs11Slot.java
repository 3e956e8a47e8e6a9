package com.raltafen.clm.cryptolib.pkcs11;

import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.SlotInfo;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Pkcs11 Slot
 */
public class Pkcs11Slot {

	private static final Logger LOGGER = LogManager.getLogger(Pkcs11Slot.class.getName());
	private Slot slot;
	private String resource;
	/**
	 * Resource and withToken are read once in the constructor. If that read fails, resource stays
	 * null and withToken false. setSlot does not refresh them.
	 */
	private boolean withToken = false;

	/**
	 * Constructs from slot
	 * 
	 * @param slot the slot
	 */
	public Pkcs11Slot(Slot slot) {
		if (null != slot) {
			this.slot = slot;
			try {
				SlotInfo info = this.getSlotInfo(slot);
				this.resource = info.getSlotDescription().trim();
				this.withToken = info.isTokenPresent();
			} catch (TokenException tok) {
				LOGGER.error("Failed to acquire resource from slot : {}", tok.getMessage());
			}
		}
	}


	/**
	 * Pkcs11 may not respond when slot is not ready. This is the quick fix to avoid card not usable in this case.
	 * 
	 * @param slot the slot
	 * @return the slot info
	 * @throws TokenException
	 */
	private SlotInfo getSlotInfo(Slot slot) throws TokenException {
		SlotInfo info;
		try {
			// On error code 0x05 this waits two seconds and retries once. A second failure, or any
			// other error, goes to the caller.
			info = slot.getSlotInfo();
		} catch (TokenException tok) {
			if (tok instanceof PKCS11Exception) {
				// Error code 0x05: wait and retry once

				if (((PKCS11Exception) tok).getErrorCode() == 0x00000005) {
					try {
						// Pause, give PKCS11 module a chance to detect the token.
						TimeUnit.SECONDS.sleep(2);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}

					// Retry
					info = slot.getSlotInfo();

				} else {
					throw tok;
				}
			} else {

				throw tok;
			}
		}
		return info;
	}

	/**
	 * 
	 * @return the resource
	 */
	public String getResource() {
		return this.resource;
	}

	/**
	 * 
	 * @return the slot
	 */
	public Slot getSlot() {
		return this.slot;
	}

	/**
	 * @param slot the slot to set
	 */
	public void setSlot(Slot slot) {
		this.slot = slot;
	}

	/**
	 * @return the withToken
	 */
	public boolean isWithToken() {
		return this.withToken;
	}

	/**
	 * @param withToken the withToken to set
	 */
	public void setWithToken(boolean withToken) {
		this.withToken = withToken;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof Pkcs11Slot))
			return false;
		Pkcs11Slot pslot = (Pkcs11Slot) o;
		// Same reference, or resource equal ignoring case together with equal wrapped slots.
		return pslot == this || (StringUtils.equalsIgnoreCase(pslot.getResource(), this.resource) && pslot.slot.equals(this.slot));
	}

	@Override
	public String toString() {
		return String.format("[id : %d, resource : %s, hasToken : %s]", this.slot.getSlotID(), this.resource, this.withToken);
	}

}
