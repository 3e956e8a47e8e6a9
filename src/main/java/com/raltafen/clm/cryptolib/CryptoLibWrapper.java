/*
 * Exposes card operations as static calls on one lazily created singleton that remembers a
 * selected holder idnat or slot resource, a pending PIN and a shared display mode. Each operation
 * goes through getCardReader. It reuses the cached Pkcs11CardReader unless the reader is absent,
 * reports a card change or no longer matches the selection. Otherwise it refreshes ReaderMap and
 * looks the reader up again, retrying through DialogManager while the card is missing. The
 * with/set methods must run before an operation for their values to apply, and the PIN is handed
 * to the reader once and then cleared.
 */
package com.raltafen.clm.cryptolib;

import com.raltafen.clm.cryptolib.exceptions.CardMissingException;
import com.raltafen.clm.cryptolib.model.CPSCard;
import com.raltafen.clm.cryptolib.model.CheckResult;
import com.raltafen.clm.cryptolib.pkcs11.Pkcs11CardReader;
import com.raltafen.clm.cryptolib.pkcs11.Pkcs11Slots;

import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CryptoLibWrapper {
	
	private static final Logger LOGGER = LogManager.getLogger(CryptoLibWrapper.class.getName());
	
	public static final String CRYPTO_LIB_WRONG_CARD = "CRYPTO_LIB_WRONG_CARD";

	/**
	 * Represents available application modes
	 */
	public enum Mode {
		/** Display all errors possible : Normal mode */
		DISPLAY_ALL_ERRORS,
		
		DISPLAY_UNSIGNED_ERRORS,

		/** no display error message on error */
		DISPLAY_NO_ERRORS,
		
		/** for applet */
		APPLET
	}
	
	private CryptoLibWrapper() {
		// to prevent instance creation;
	}
	
	/**
	 * Created on the first getInstance call without locking; every static with* method and
	 * operation works on this one object.
	 */
	private static CryptoLibWrapper INSTANCE;
	
	public static CryptoLibWrapper getInstance() {
		if (null == INSTANCE) {
			INSTANCE = new CryptoLibWrapper();
		}
		return INSTANCE;
	}

	/**
	 * Static, so it is shared by every caller and kept between operations; any withMode call,
	 * including the one inside readCardLite, changes it for all later calls.
	 */
	private static Pkcs11CardReader.Mode internalMode=Pkcs11CardReader.Mode.DISPLAY_ALL_ERRORS;

	/**
	 * Kept only until the next getCardReader hands it to a reader, then reset to null.
	 */
	private String pin = null;
	/**
	 * Selection criteria for the reader lookup; setting a new value through withIdNat or
	 * withResource clears the other one.
	 */
	private String idnat = null;
	private String resource = null;
	private Pkcs11CardReader cardReader = null;
	
	

	public static CryptoLibWrapper withIdNat(String idNat) {
		// A blank current idnat or a different one (case ignored) drops the cached reader and the
		// resource, so the next getCardReader searches again; repeating the same idnat keeps the
		// cache.
		if (StringUtils.isBlank(getInstance().idnat) || !getInstance().idnat.equalsIgnoreCase(idNat)) {
			LOGGER.debug("idnat changed, init");
			getInstance().cardReader = null;
			getInstance().resource = null;
		}
		getInstance().idnat =idNat;
		return getInstance();
	}

	public static CryptoLibWrapper withResource(String resource) {
		// Mirror of withIdNat: a new or first resource drops the cached reader and the idnat,
		// while the same resource in another case keeps them.
		if (StringUtils.isBlank(getInstance().resource) || !getInstance().resource.equalsIgnoreCase(resource)) {
			LOGGER.debug("resource changed, init");
			getInstance().cardReader = null;
			getInstance().idnat = null;
		}
		getInstance().resource =resource;
		return getInstance();
	}
	
	public static CryptoLibWrapper withPin(String pin) {
		getInstance().pin =pin;
		return getInstance();
	}
	
	public static CryptoLibWrapper withMode(Mode mode) {
		// The constant is mapped by name, so each Mode used here needs a Pkcs11CardReader.Mode of
		// the same name, or valueOf throws IllegalArgumentException.
		internalMode =Pkcs11CardReader.Mode.valueOf(mode.name());
		return getInstance();
	}

	private static Pkcs11CardReader findCardReaderByIdNatOrDefault(String idNat) throws CryptoLibException {
		LOGGER.debug("findCardReaderByIdNatOrDefault {}", idNat);
		// In DISPLAY_NO_ERRORS a miss fails at once; otherwise each miss raises the counter, shows
		// the dialog, then rescans readers. displayErrorAndRetry throws when the user declines or
		// the counter reaches 3, so misses 1 and 2 retry and miss 3 ends in
		// CRYPTO_LIB_MISSING_CARD.
		int missingCardCounter = 0;
		while (missingCardCounter < 3) {
			try {
				return ReaderMap.getByIdNat(idNat);
			} catch (CardMissingException e) {
				if (Pkcs11CardReader.Mode.DISPLAY_NO_ERRORS == internalMode) {
					throw new CryptoLibException(CryptoLibException.CRYPTO_LIB_MISSING_CARD);
				} else {
					DialogManager.displayErrorAndRetry(prepareMessageForIdnat(idNat), CryptoLibException.CRYPTO_LIB_MISSING_CARD, ++missingCardCounter);
					ReaderMap.updateReaderMap();
				}
			}
		}
		throw new CryptoLibException(CryptoLibException.CRYPTO_LIB_MISSING_CARD);
	}

	/**
	 * Generates an error message depending on the number of cards defined
	 */
	private static String prepareMessageForIdnat(String idNat) {
		// When ReaderMap holds other than exactly one entry, the generic missing-card key is
		// returned; with a single entry the wrong-card text names the expected idnat.
		if (ReaderMap.getMapSize() != 1) {
			return MessageBundle.CRYPTO_LIB_MISSING_CARD;
		}
		String idNatForMessage = "";
		if (StringUtils.isNotBlank(idNat)) {
			// Long ids are shortened to their tail: a 15-character idnat shows as "..." plus its
			// last 9 characters, one of 12 or fewer is shown whole, and a blank idnat leaves an
			// empty placeholder.
			idNatForMessage = idNat.length() > 12 ? "..." + StringUtils.right(idNat, 9) : idNat;
		}
		// The result is already formatted text, not a key; displayErrorAndRetry passes it through
		// MessageBundle.getMessage, which returns text that is not a key unchanged.
		return String.format(MessageBundle.getMessage(MessageBundle.CRYPTO_LIB_WRONG_CARD), idNatForMessage);
	}

	private static Pkcs11CardReader findCardReaderByResource(String resource)
			throws CryptoLibException {
		LOGGER.debug("findCardReaderByResource {}", resource);
		// Same retry scheme as findCardReaderByIdNatOrDefault, but the dialog always shows the
		// generic missing-card message.
		int missingCardCounter = 0;
		while (missingCardCounter < 3) {
			try {
				return ReaderMap.getByResource(resource);
			} catch (CardMissingException e) {
				if (Pkcs11CardReader.Mode.DISPLAY_NO_ERRORS == internalMode) {
					throw new CryptoLibException(CryptoLibException.CRYPTO_LIB_MISSING_CARD);
				} else {
					missingCardCounter++;
					DialogManager.displayErrorAndRetry(MessageBundle.CRYPTO_LIB_MISSING_CARD,
							CryptoLibException.CRYPTO_LIB_MISSING_CARD, missingCardCounter);
					ReaderMap.updateReaderMap();
				}
			}
		}
		throw new CryptoLibException(CryptoLibException.CRYPTO_LIB_MISSING_CARD);
	}

	/**
	 * The reader is looked up again when none is cached, the card changed, or the cached reader's
	 * holder idnat or slot resource differs from the selection (case ignored). With neither idnat
	 * nor resource set, the reader of the only card is used, as ReaderMap.getByIdNat does; several
	 * cards give CRYPTO_LIB_TECHNICAL.
	 */
	public Pkcs11CardReader getCardReader() throws CryptoLibException {

		LOGGER.debug("getCardReader : rpps= {}, resource = {}", idnat, resource);
		// mis à jour de la map et recherche de la carte par idNat
		if (cardReader == null || cardReader.checkCardChanged() || (StringUtils.isNotBlank(idnat) && !idnat.equalsIgnoreCase(cardReader.getUserIdNat()))
				|| (StringUtils.isNotBlank(resource) && !resource.equalsIgnoreCase(cardReader.getSlot().getResource()))) {
			// Readers are rescanned before any lookup so that cards inserted or removed since the
			// last call are seen.
			ReaderMap.updateReaderMap();
			// An idnat takes precedence over a resource when both are non-blank.
			if (StringUtils.isNotBlank(idnat)) {
				cardReader = findCardReaderByIdNatOrDefault(idnat);
			} else if (StringUtils.isNotBlank(resource)) {
				cardReader = findCardReaderByResource(resource);
			} else {
				cardReader = findCardReaderByIdNatOrDefault(idnat);
			}
		}

		if (cardReader != null) {
			// On set le PIN
			if (StringUtils.isNotBlank(pin)) {
				// The PIN is passed once and then cleared, so later calls without withPin do not
				// apply it again.
				cardReader.setPin(pin);
				pin = null;
			}

			// On set le mode
			if (internalMode != null) {
				cardReader.setMode(internalMode);
			}

			// On met à jour le lecteur dans la map
			ReaderMap.updateCardReader(cardReader);
			return cardReader;
		}
		return null;
	}
	
	/**
	 * Synchronized on the singleton so concurrent readCard calls do not interleave the lookup, the
	 * read and the ReaderMap update that follows the read.
	 */
	private synchronized CPSCard readCardInternal() throws CryptoLibException {
		Pkcs11CardReader cardReader = getCardReader();
		CPSCard card = cardReader.readCard();
		ReaderMap.updateCardReader(cardReader);
		return card;
	}
	
	private CheckResult checkCardInternal() throws CryptoLibException {
		return getCardReader().checkCardEvent();
	}
	
	
	
	public static void resetPinDialog() {
		DialogManager.resetPinDialog();
	}
	
	/**
	 * The set* methods delegate to the with* methods, so both styles follow the same reset rules
	 * and only drop the returned instance.
	 */
	public static void setMode(Mode mode) {
		withMode(mode);
	}
	
	public static void setPin(String pin) {
		withPin(pin);
	}

	public static void setResource(String resource) throws CryptoLibException {
		withResource(resource);
	}

	public static void setIdNat(String idNat) throws CryptoLibException {
		withIdNat(idNat);
	}

	public static List<String> getResources() throws CryptoLibException {
		return getResources(false);
	}
	
	/**
	 * withCPS is passed straight to Pkcs11Slots; the no-argument overload uses false.
	 */
	public static List<String> getResources(boolean withCPS) throws CryptoLibException {
		return Pkcs11Slots.getInstance().getResources(withCPS);
	}
	
	public static List<String> getResourcesVitale() throws CryptoLibException {
		return ReaderMap.getVitaleResources();
	}
	
	/**
	 * Lookup failures are logged and reported as null instead of being thrown.
	 */
	public static CPSCard getCPSCard() {
		try {
			return getInstance().getCardReader().getCPSCard();
		} catch (CryptoLibException coe) {
			LOGGER.error("Exception getting cpsCard",coe);
			return null;
		}
	}
	
	/**
	 * Each signing, certificate and key accessor resolves the reader through getCardReader first,
	 * so it applies the pending PIN, mode and selection and may show the missing-card dialog.
	 */
	public static byte[] sign(byte[] data, String signatureAlg) throws CryptoLibException {
		return getInstance().getCardReader().sign(data, signatureAlg);
	}
	
	public static byte[] sign(byte[] data,String signatureAlg, CertificateType certificateType) throws CryptoLibException {
		return getInstance().getCardReader().sign(data,signatureAlg,certificateType);
	}
	
	public static byte[] sign(byte[] data, String signatureAlg, CertificateType certificateType, SecureRandom sr) throws CryptoLibException {
		return getInstance().getCardReader().sign(data,signatureAlg,certificateType, sr);
	}
	
	public static byte[] signNoneWithRSA(byte[] data) throws CryptoLibException{
		return getInstance().getCardReader().signNoneWithRSA(data);
	}
	
	public static byte[] signSHA1withRSA(byte[] data) throws CryptoLibException {
		return getInstance().getCardReader().signSHA1withRSA(data);
	}
	
	public static byte[] signSHA256withRSA(byte[] data) throws CryptoLibException {
		return getInstance().getCardReader().signSHA256withRSA(data);
	}
	
	public static X509Certificate getSignatureCertificate() throws CryptoLibException {
		return getInstance().getCardReader().getSignatureCertificate();
	}
	
	public static X509Certificate[] getAuthenticationCertificationChain() throws CryptoLibException {
		return getInstance().getCardReader().getAuthenticationCertificationChain();
	}
	
	public static PrivateKey getAuthentificationPrivateKey() throws CryptoLibException {
		return getInstance().getCardReader().getAuthentificationPrivateKey();
	}
	
	public static PrivateKey getSignaturePrivateKey() throws CryptoLibException {
		return getInstance().getCardReader().getSignaturePrivateKey();
	}

	public static CPSCard readCard() throws CryptoLibException {
		return getInstance().readCardInternal();
	}
	
	/**
	 * The PIN set here is consumed by the getCardReader call inside readCardInternal.
	 */
	public static CPSCard readCard(String pin) throws CryptoLibException {
			return withPin(pin).readCardInternal();
	}
	
	public static CPSCard readCardLite() throws CryptoLibException {
		// Switches the shared mode to DISPLAY_NO_ERRORS for this and every later call until
		// withMode changes it, so a missing card fails at once instead of prompting.
		return withMode(Mode.DISPLAY_NO_ERRORS).getCardReader().readPublic();
	}
	
	public static CheckResult checkCard()  throws CryptoLibException {
		return getInstance().checkCardInternal();
	}
	
	/**
	 * Failures are logged and reported as false.
	 */
	public static Boolean isSigned() {
		try {
			return getInstance().getCardReader().isSigned();
		} catch (CryptoLibException coe) {
			LOGGER.error("Exception getting signed info",coe);
			return false;
		}
	}
	
	/**
	 * Method used for convenient testing of the class with some meaningful defaults values.
	 */
	public static void testing() {
	    // Only stores a pending PIN on the singleton; it reaches a reader at the next
	    // getCardReader.
	    getInstance();
	    withPin("1234");
	}
	
	/**
	 * Permet de spécifier un timeout à la saisie du pin
	 * @param timeout
	 */
	public static void setDialogTimeout(int timeout) {
	    // Stored statically in DialogManager, so it applies to every later dialog display.
	    DialogManager.setTimeout(timeout); 
	}
	
	/**
	 * Permet de spécifier un timeout à la saisie du pin
	 * @param timeout
	 * @return
	 */
	public static CryptoLibWrapper withDialogTimeout(int timeout) {
	    DialogManager.setTimeout(timeout);
	    return getInstance();
	}
}
