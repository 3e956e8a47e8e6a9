/*
 * Wraps one PKCS#11 session, opened in the constructor on the token of a Pkcs11Slot and held in
 * the session field that every other method uses. Callers then log in with a PIN and read card,
 * practitioner and situation data through PKCS11ObjectsReader. closeSession ends the session and
 * clears the field, so isValid turns false afterwards. getTokenInfo also records, as a side
 * effect, whether the token label marks a CPS3 card.
 */
package com.raltafen.clm.cryptolib.pkcs11;

import com.raltafen.clm.cryptolib.CryptoLibException;
import com.raltafen.clm.cryptolib.PKCS11ObjectsReader;
import com.raltafen.clm.cryptolib.model.CPSCard;
import com.raltafen.clm.cryptolib.model.Situation;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Pkcs11Session {
	private static final Logger LOGGER = LogManager.getLogger(Pkcs11Session.class.getName());

	// Session opened on the token with <code>token.openSession()</code>
	private Session session = null;
	/**
	 * Set only by getTokenInfo; it stays false until that method has run with a session and token
	 * present.
	 */
	private boolean isCps3 = false;

	// Exception Type
	private static final String CRYPTO_LIB_TECHNICAL = "CRYPTO_LIB_TECHNICAL";

	public Pkcs11Session(Pkcs11Slot slot) throws CryptoLibException {
		try {
			// Any missing link in the chain (slot, present token, IAIK slot, IAIK token) is
			// reported as a missing card rather than a technical error.
			if (null == slot || !slot.isWithToken() || null == slot.getSlot() || null == slot.getSlot().getToken()) {
				throw new CryptoLibException("CRYPTO_LIB_MISSING_CARD");
			}
			session = slot.getSlot().getToken().openSession(true, true, null, null);
		} catch (TokenException tokenException) {
			// Only a message is logged and the TokenException is not attached to the new
			// exception.
			LOGGER.error("Failed to open session on token");
			throw new CryptoLibException(CRYPTO_LIB_TECHNICAL, "Error opening session on token");
		}
	}

	public Session getSession() {
		return this.session;
	}

	public boolean isValid() {
		return null != session;
	}

	public void closeSession() {
		try {
			if (isValid()) {
				session.closeSession();
				// Clearing the field makes repeated calls no-ops; if closing throws, the field
				// keeps its value and the error is only logged.
				session = null;
			}
		} catch (Exception e) {
			LOGGER.warn("Error closing session : " + e.getMessage(), e);
		}
	}

	public void logout() throws TokenException {
		this.session.logout();
	}

	public TokenInfo getTokenInfo() throws TokenException {
		TokenInfo tokenInfo = null;
		// Returns null without a session or token, leaving isCps3 unchanged.
		if (null != session && null != session.getToken()) {
			tokenInfo = session.getToken().getTokenInfo();
			// Is CPS-3 card or not?
			isCps3 = tokenInfo.getLabel() != null && tokenInfo.getLabel().startsWith("CPS3");
		}
		return tokenInfo;
	}

	/**
	 * Has valid slot
	 * 
	 * Checks that the slot of the session can be reached and has a non-blank
	 * description.
	 * 
	 * @return true if all seems to be ok, otherwise false
	 */
	public boolean hasValidSlot() {
		Pkcs11Slot pkcs11Slot = getPkcs11Slot();
		Slot sl = null != pkcs11Slot ? pkcs11Slot.getSlot() : null;
		try {
			return null != sl && StringUtils.isNotBlank(sl.getSlotInfo().getSlotDescription());
		} catch (TokenException te) {
			return false;
		}

	}

	public Pkcs11Slot getPkcs11Slot() {
		// Each call wraps a new Pkcs11Slot, whose constructor queries the slot info again.
		return null != session && null != session.getToken() ? new Pkcs11Slot(session.getToken().getSlot()) : null;
	}

	public void login(char[] pin) throws TokenException {
		try {
			this.session.login(true, pin);
		} catch (PKCS11Exception e) {
			// PKCS11 failures are logged with their error code and rethrown unchanged.
			LOGGER.warn("Session login exception {} - {}", e.getErrorCode(), e.getMessage());
			throw e;
		}
	}

	public CPSCard readCPSCard() throws CryptoLibException {
		LOGGER.debug("readCPSCard()...");
		CPSCard cpsCard = new CPSCard();
		PKCS11ObjectsReader objectReader = new PKCS11ObjectsReader();
		cpsCard.setInfosCarte(objectReader.readInfosCarte(this.session));
		cpsCard.setInfosPS(objectReader.readInfosPS(this.session));
		return cpsCard;
	}

	public List<Situation> readSituations() throws CryptoLibException {
		LOGGER.debug("readSituations()...");
		PKCS11ObjectsReader objectReader = new PKCS11ObjectsReader();
		return objectReader.readSituations(session);
	}
}
