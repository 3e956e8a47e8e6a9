/*
 * Drives one smart card slot through its life. The constructor reads the public holder data,
 * readCard gets a PIN and logs in, and the signing and certificate accessors use the keystore
 * loaded after login. Progress is a State compared by ordinal, NEW < INIT < READ < LOGGED <
 * COMPLETED, and many methods re-run earlier steps when the state is below what they need. Reader
 * events, serial-number changes and token errors reset the state to NEW, so the next call rereads
 * the card. The pin, retryLeft and errorCounter fields carry results between readCard,
 * readCardFull and the exception handlers.
 */
package com.raltafen.clm.cryptolib.pkcs11;

import com.raltafen.clm.cryptolib.CertificateType;
import com.raltafen.clm.cryptolib.CryptoLibException;
import com.raltafen.clm.cryptolib.DialogManager;
import com.raltafen.clm.cryptolib.MessageBundle;
import com.raltafen.clm.cryptolib.exceptions.CardChangedException;
import com.raltafen.clm.cryptolib.exceptions.ExpiredCardException;
import com.raltafen.clm.cryptolib.exceptions.MissingPinException;
import com.raltafen.clm.cryptolib.model.CPSCard;
import com.raltafen.clm.cryptolib.model.CheckResult;

import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class handles the high level card reading process through a smart card API PKCS#11 using IAIK library.
 */
public class Pkcs11CardReader {
    private static final Logger LOGGER = LogManager.getLogger(Pkcs11CardReader.class.getName());

    /**
     * DISPLAY_NO_ERRORS makes readCard rethrow errors instead of showing dialogs, refuse to ask
     * for a PIN, and leave retryLeft alone on a wrong PIN.
     */
    public enum Mode {
        DISPLAY_ALL_ERRORS,
        DISPLAY_NO_ERRORS
    }

    /**
     * Order matters: code tests "state.ordinal() < X.ordinal()" to decide which reading steps
     * still have to run.
     */
    public enum State {
        NEW,
        INIT,
        READ,
        LOGGED,
        COMPLETED
    }

    /**
     * Session, module and signer are replaced together by init and dropped together by resetAll.
     */
    Pkcs11Session pkcs11Session = null;
    Pkcs11Module pkcs11Module = null;
    Pkcs11Slot slot;

    private Pkcs11Signer pkcs11Signer;
    private Mode mode;
    private CPSCard cpsCard = null;
    private String userIdNat = null;
    private String serialNumber = null;
    /**
     * Shown to the holder in the PIN dialog. It is overwritten from the token flags on every
     * checkCardChanged and lowered by one on each wrong PIN in DISPLAY_ALL_ERRORS mode.
     */
    private int retryLeft = 3;
    /**
     * Counts failures within one readCard call. readCard sets it to 0 first and stops looping once
     * it exceeds 3.
     */
    private int errorCounter = 0;
    private State state = State.NEW;
    /**
     * Set by setPin or by the PIN dialog, consumed by the next readCardFull, and cleared after
     * each login attempt, whether it succeeds or fails.
     */
    private String pin = null;

    /**
     * To avoid multiple card checking, we will program the check at this Frequency.
     */
    private static final long CHECK_INTERVAL = 50;
    /**
     * Time in milliseconds of the last token-presence check in checkEventOnReader. CHECK_LOCK,
     * being static, is shared by every reader instance.
     */
    private long lastPresentCheck;
    private static final Object CHECK_LOCK = new Object();

    /**
     * Reads the public card data at once, so a reader that is built successfully is at least in
     * state READ. On failure the slot is cleared and the exception propagates.
     */
    public Pkcs11CardReader(Pkcs11Slot slot, Mode mode) throws CryptoLibException {
        try {
            this.slot = slot;
            this.mode = mode;
            readCPSPublicData();
        } catch (CryptoLibException ex) {
            this.slot = null;
            throw ex;
        }
    }

    public Pkcs11CardReader(Pkcs11Slot slot) throws CryptoLibException {
        this(slot, Mode.DISPLAY_ALL_ERRORS);
    }

    public String getUserIdNat() {
        return this.userIdNat;
    }

    public Pkcs11Slot getSlot() {
        return slot;
    }

    /**
     * Forces to replace the current slot with the provided new slot
     * @param pkcs11Slot
     * @throws CryptoLibException
     */
    public void refreshSlot(Pkcs11Slot pkcs11Slot) throws CryptoLibException {
        // Only a slot wrapping the same underlying slot object is accepted; anything else is a
        // technical error.
        if (pkcs11Slot == null || !this.slot.getSlot().equals(pkcs11Slot.getSlot())) throw new CryptoLibException("CRYPTO_LIB_TECHNICAL", "Invalid slot refresh");
        try {
            LOGGER.debug("Check slot validity");
            // Asking for the slot info serves as a liveness probe. While it succeeds, the current
            // slot is kept and the argument is ignored.
            this.slot.getSlot().getSlotInfo();
        } catch (TokenException tok) {
            LOGGER.debug("Actual slot is invalid, try to refresh it");
            this.slot = pkcs11Slot;
            // Rebuilds session, module and signer on the new slot and moves the state to INIT. The
            // cached card data is kept.
            init();
        }
    }
    public CPSCard getCPSCard() {
        return cpsCard;
    }

    public Pkcs11Session getSession() {
        return pkcs11Session;
    }

    public Pkcs11Module getModule() {
        return pkcs11Module;
    }

    public Pkcs11CardReader setPin(String pin) {
        this.pin = pin;
        return this;
    }

    public Pkcs11CardReader setMode(Mode mode) {
        this.mode = mode;
        return this;
    }

    public int getErrorCounter() {
        return this.errorCounter;
    }

    public State getState() {
        return state;
    }

    public int getRetryLeft() {
        return this.retryLeft;
    }

    /**
     * The session is created first because the module wraps the session's own native module. The
     * signer is bound to the slot ID and the current mode.
     */
    private void init() throws CryptoLibException {
        this.pkcs11Session = new Pkcs11Session(this.slot);
        this.pkcs11Module = new Pkcs11Module(pkcs11Session.getSession().getModule());
        this.pkcs11Signer = new Pkcs11Signer(this.slot.getSlot().getSlotID(), this.mode);
        state = State.INIT;
    }

    /**
     * The keystore is invalidated before the signer is dropped. userIdNat, slot, retryLeft and pin
     * survive the reset.
     */
    public void resetAll() {
        LOGGER.debug("reset all");
        this.cpsCard = null;
        this.serialNumber = null;
        if (null != pkcs11Signer) {
            pkcs11Signer.invalidateKeystore();
            pkcs11Signer = null;
        }
        this.pkcs11Session = null;
        this.pkcs11Module = null;
        state = State.NEW;
    }

    /**
     * Returns the cached card unless the reader reports an event or the slot is invalid. In that
     * case everything is reset and the public data is reread.
     */
    public CPSCard readPublic() throws CryptoLibException {
        if (checkEventOnReader()) {
            resetAll();
            readCPSPublicData();
        }
        return this.cpsCard;
    }

    private void resetOnEvent() {
        if (checkEventOnReader()) {
            LOGGER.debug("Found event on reader...");
            resetAll();
        }
    }

    /**
     * serialNumber is null after the constructor or resetAll, so checkCardChanged reports a change
     * and the card is read. With an unchanged serial the old cpsCard is kept, and only the state
     * moves to READ.
     */
    private void readCPSPublicData() throws CryptoLibException {
        LOGGER.debug("Read CPS Public Data");
        init();
        if (checkCardChanged()) {
            LOGGER.debug("reading card");
            cpsCard = pkcs11Session.readCPSCard();
            userIdNat = cpsCard.getInfosPS().getIdNatPS();
            LOGGER.debug("found idnat : {}", userIdNat);
        }
        state = State.READ;
    }

    /**
     * The validity check comes before login, so an expired card never receives the PIN. The same
     * PIN is used again at the end to unlock the keystore; the state reaches COMPLETED only after
     * that succeeds.
     */
    private void readCPSAuthentifiedPart(char[] newPin) throws ExpiredCardException, CardChangedException, TokenException, CryptoLibException {
        LOGGER.debug("Read authentified part with PIN code");
        cpsCard.checkValidity();
        login(newPin);
        pkcs11Module.waitForEventOnSlot(slot);
        // login succeeded, so the PIN is right
        state = State.LOGGED;
        // Situations replace those of an earlier login on the same card.
        cpsCard.getSituations().clear();
        cpsCard.getSituations().addAll(pkcs11Session.readSituations());
        // retry once if the list is empty
        if (CollectionUtils.isEmpty(cpsCard.getSituations()))
            cpsCard.getSituations().addAll(pkcs11Session.readSituations());
        pkcs11Signer.loadKeystore(newPin);
        state = State.COMPLETED;
    }

    /**
     *
     * @throws CryptoLibException
     */
    private void readCardFull() throws CryptoLibException, MissingPinException {
        // One pass of the reading process: each step runs only if the state is still below it.
        // Errors are turned into state changes and counter increments for readCard's retry loop.
        LOGGER.debug("readCardFull, logged = {}", State.LOGGED.ordinal() <= state.ordinal());
        try {
            if (state.ordinal() < State.READ.ordinal()) {
                readCPSPublicData();
            }
            if (state.ordinal() < State.LOGGED.ordinal()) {
                // With no usable PIN, the holder name and profession code are sent in the
                // exception so readCard can show them in the PIN dialog.
                if (!StringUtils.isNotBlank(pin)) {
                    String psName = cpsCard.getInfosPS().getNomExerc() + " " + cpsCard.getInfosPS().getPrenomUsuel();
                    String professionCode = cpsCard.getInfosPS().getCodeProfessionPS()+"";
                    throw new MissingPinException(psName, professionCode);
                }
                readCPSAuthentifiedPart(pin.toCharArray());
                // Cleared only after login and keystore loading succeed; each catch below clears
                // it on failure.
                pin = null;
            }
            LOGGER.debug("CPS Card has been completely read");
        } catch (PKCS11Exception pke) {
            // The CryptoLibException thrown by handlePkcs11Exception leaves the method directly,
            // because sibling catch clauses do not catch exceptions thrown from a catch block.
            errorCounter++;
            pin = null;
            handlePkcs11Exception(pke);
        } catch (TokenException tke) {
            // Back to NEW, so a retry starts again from readCPSPublicData.
            state = State.NEW;
            pin = null;
            throw new CryptoLibException("CRYPTO_LIB_TECHNICAL", "TOKEN_ERROR");
        } catch (ExpiredCardException ecx) {
            errorCounter++;
            pin = null;
            throw new CryptoLibException("CRYPTO_LIB_EXPIRED_CARD");
        } catch (CryptoLibException cme) {
            // Only a missing card is counted and resets the state; other codes are rethrown
            // unchanged.
            if (cme.getCode().equals("CRYPTO_LIB_MISSING_CARD")) {
                errorCounter++;
                state = State.NEW;
            }
            throw cme;
        } catch (CardChangedException cce) {
            LOGGER.error("CardChangedException ", cce);
            errorCounter++;
            pin = null;
            state = State.NEW;
        }
    }

    /**
     * Loops until the card is logged in or errorCounter exceeds 3. Example with a wrong PIN: the
     * first pass throws MissingPinException and the dialog fills pin; login fails, errorCounter
     * becomes 1 and the wrong-PIN dialog is shown. pin is now null, so the next pass asks again.
     * After a fourth counted error the loop ends and the card is returned without login.
     */
    public CPSCard readCard() throws CryptoLibException {
        LOGGER.debug("readCard");
        resetOnEvent();
        errorCounter = 0;
        while (state.ordinal() < State.LOGGED.ordinal() && errorCounter <= 3) {
            try {
                readCardFull();
            } catch (MissingPinException mpe) {
                if (Mode.DISPLAY_NO_ERRORS == mode) {
                    throw new CryptoLibException("CRYPTO_LIB_MISSING_PIN");
                } else {
                    // retryLeft reflects the token's last flags and any wrong PIN already entered.
                    char[] cpin = DialogManager.getPinDialog().askPin(cpsCard.getInfosPS().getIdNatPS(), mpe.getPsName(), mpe.getProfessionCode(),
                            retryLeft);
                    // null when the holder closed the dialog without OK
                    if (cpin == null) {
                        throw new CryptoLibException("CRYPTO_LIB_MISSING_PIN");
                    }
                    // Not counted as an error; the next loop pass logs in with this PIN.
                    pin = new String(cpin);
                }
            } catch (CryptoLibException cre) {
                // In this mode the first failure ends readCard; no retry happens.
                if (Mode.DISPLAY_NO_ERRORS == mode) {
                    throw cre;
                }
                if (cre.getCode().equals("CRYPTO_LIB_EXPIRED_CARD")) {
                    DialogManager.displayErrorAndRetry("CRYPTO_LIB_EXPIRED_CARD", "CRYPTO_LIB_EXPIRED_CARD", errorCounter);
                } else if (cre.getCode().equalsIgnoreCase("CRYPTO_LIB_WRONG_PIN")) {
                    DialogManager.displayErrorAndRetry(cre.getMessage(), "CRYPTO_LIB_WRONG_PIN", errorCounter);
                } else if (cre.getCode().equalsIgnoreCase("CRYPTO_LIB_LOCKED_PIN")) {
                    DialogManager.displayError(cre.getMessage());
                    throw cre;
                } else {
                    DialogManager.displayErrorAndRetry(cre.getMessage(), "CPS_TLS_002", errorCounter);
                }
            }
        }
        return cpsCard;
    }

    private void handlePkcs11Exception(PKCS11Exception e) throws CryptoLibException {
        LOGGER.error("PKCS11exception {} {}", e.getErrorCode(), e.getMessage());
        // Code 160 is treated as a wrong PIN, 164 as a locked PIN, and any other code is wrapped
        // with a message looked up by MessageBundle from the exception text.
        if (e.getErrorCode() == 160L) {
            if (Mode.DISPLAY_NO_ERRORS != mode) {
                retryLeft--;
            }
            throw new CryptoLibException("CRYPTO_LIB_WRONG_PIN");
        } else if (e.getErrorCode() == 164L) {
            throw new CryptoLibException("CRYPTO_LIB_LOCKED_PIN");
        } else {
            throw new CryptoLibException("CPS_TLS_002", e, MessageBundle.getMessage(e.getMessage()));
        }
    }

    /**
     * Login dans le pkcs11, avec reprise si la session est déjà connectée ou invalide
     *
     * @param newPin
     * @throws TokenException
     * @throws CryptoLibException
     */
    private void login(char[] newPin) throws TokenException, CryptoLibException {
        // Each recovery is tried once. If the second login also fails, that exception propagates
        // to readCardFull.
        try {
            pkcs11Session.login(newPin);
        } catch (PKCS11Exception e) {
            if (e.getErrorCode() == 256L) {
                LOGGER.warn("CKR_USER_ALREADY_LOGGED_IN - logout then login again");
                pkcs11Session.logout();
                pkcs11Session.login(newPin);
            }
            else if (e.getErrorCode() == 179L) {
                LOGGER.warn("unexpected CKR_SESSION_HANDLE_INVALID, trying to reopen session");
                // Builds a fresh session, module and signer, and resets the state to INIT before
                // retrying with the same PIN.
                init();
                pkcs11Session.login(newPin);
            }
            else {
                throw e;
            }
        }
    }

    /**
     * Records the token serial and reports whether it differs from the previous one. On first use
     * oldSerial is null, so it returns true; with the same serial it returns false. A different,
     * non-blank old serial also forces state NEW.
     */
    private boolean checkSerialChanged(TokenInfo tokenInfo) {
        String oldSerial = serialNumber;
        if (null != tokenInfo) {
            serialNumber = tokenInfo.getSerialNumber();
            if (StringUtils.isNotBlank(oldSerial) && !oldSerial.equals(serialNumber)) {
                state = State.NEW;
            }
        }
        return !serialNumber.equals(oldSerial);
    }

    /**
     * Returns -1 without token info. The flags are tested in this order, so a locked PIN wins
     * over the final-try flag, which wins over count-low. 3 is the default.
     */
    private int getPinTryLeft(TokenInfo tokenInfo) {
        if (null == tokenInfo) {
            return -1;
        }
        if (tokenInfo.isUserPinLocked()) {
            return 0;
        } else if (tokenInfo.isUserPinFinalTry()) {
            return 1;
        } else if (tokenInfo.isUserPinCountLow()) {
            return 2;
        } else {
            return 3;
        }
    }

    /**
     * A token that needs neither a protected path nor a login is treated as already logged in.
     */
    private boolean isLogged(TokenInfo tokenInfo) {
        return null != tokenInfo && !tokenInfo.isProtectedAuthenticationPath() && !tokenInfo.isLoginRequired();
    }

    /**
     * Checks if the card of the reader has been changed.
     *
     * @return true if the card has changed, false if not.
     * If it was changed, the state is reset because the
     * read data is no more valid.
     */
    public boolean checkCardChanged() throws CryptoLibException {
        LOGGER.debug("checkCardChanged");
        // Starts as true, so a missing token info or an error before the serial check counts as a
        // changed card.
        boolean cardChanged = true;
        try {
            TokenInfo tokenInfo = pkcs11Session.getTokenInfo();
            if (null != tokenInfo) {
                cardChanged = checkSerialChanged(tokenInfo);
                // This overwrites retryLeft from the token, including any decrement made after a
                // wrong PIN.
                retryLeft = getPinTryLeft(tokenInfo);
                // Skips the login phase for such tokens; a state already at LOGGED or COMPLETED is
                // left as it is.
                if (state.ordinal() < State.LOGGED.ordinal() && isLogged(tokenInfo)) {
                    state = State.LOGGED;
                }
            }
            if (pkcs11Signer != null)
                pkcs11Signer.assertValidKeyStore();
            if (cardChanged) {
                state = State.NEW;
            }
            LOGGER.debug("checkCardChanged : {}", cardChanged);
            return cardChanged;
        } catch (PKCS11Exception e) {
            LOGGER.error("PKCS11 error {} - {}", e.getErrorCode(), e.getMessage(), e);
            // A PKCS#11 error is counted and returned as a change (true unless the serial was
            // already compared), rather than thrown.
            errorCounter++;
            state = State.NEW;
            return cardChanged;
        } catch (TokenException tke) {
            state = State.NEW;
            throw new CryptoLibException("CRYPTO_LIB_TECHNICAL", "TOKEN_ERROR");
        } catch (CryptoLibException ce) {
            state = State.NEW;
            return cardChanged;
        }
    }

    /**
     * Reads the card to refresh card information, like the pin try left
     * @throws CryptoLibException
     */
    public CheckResult checkCardEvent() throws CryptoLibException {
        // Runs the full read first, which may open PIN dialogs. It then returns CHANGED when an
        // event comes with a new serial, PULLED when an event comes with the same serial, and OK
        // otherwise.
        if (state.ordinal() < State.COMPLETED.ordinal())
            readCard(); // make sure the card has been completely read
        if (checkEventOnReader()) {
            return checkCardChanged() ? CheckResult.CHANGED : CheckResult.PULLED;
        }
        return CheckResult.OK;
    }

    /**
     * Tells whether a session with a valid slot is available.
     *
     * @return true if the session exists and its slot is valid
     */
    private boolean isSlotValid() {
        if (null == pkcs11Session || !pkcs11Session.hasValidSlot()) {
            return false;
        }
        return true;

    }

    /**
     * Checks if the slot that handles smart card has event( that could be card pull, token inserted etc..)
     * <br/>
     * If slot is null or invalid then return true;
     */
    private boolean checkEventOnReader() {
        // With no session or an invalid slot, this reports an event, which makes callers reset and
        // reread.
        if (!isSlotValid())
            return true;
        // If no event is pending, a direct presence check runs at most once per CHECK_INTERVAL
        // milliseconds. For example, calls 20 ms apart do the presence check only on every third
        // call or so. An absent token is then reported as an event.
        boolean foundEvent = pkcs11Module.waitForEventOnSlot(pkcs11Session.getPkcs11Slot());
        if (!foundEvent) {
            long time = System.currentTimeMillis();
            if (time - lastPresentCheck >= CHECK_INTERVAL) {
                synchronized (CHECK_LOCK) {
                    boolean ok = false;
                    if (pkcs11Session.getPkcs11Slot().isWithToken())
                        ok = true;
                    lastPresentCheck = System.currentTimeMillis();
                    if (!ok) {
                        foundEvent = true;
                    }
                }
            }
        }
        LOGGER.debug("Event found on reader ? {}", foundEvent);
        return foundEvent;
    }

    /**
     * checks if PSCard is signed or not <br/>
     * 
     * @return true or false
     */
    public boolean isSigned() {
        // Not signed unless the card has been read and the state is at least LOGGED.
        if (cpsCard == null || state.ordinal() < State.LOGGED.ordinal()) {
            LOGGER.debug("isSigned : false because no card, no slot or not signed");
            return false;
        }
        // With no reader event, the earlier check already guarantees LOGGED or above, so this
        // returns true.
        if (!checkEventOnReader() && null != cpsCard) {
            LOGGER.debug("isSigned set by state : {}", state);
            return state.ordinal() >= State.LOGGED.ordinal();
        }
        LOGGER.debug("isSigned : false because event found on card");
        // reset card info
        if (null != pkcs11Signer) {
            pkcs11Signer.invalidateKeystore();
            pkcs11Signer = null;
        }
        state= State.NEW;
        return false;
    }

    /**
     * May open PIN dialogs through readCard. The signer is returned even if readCard ended without
     * reaching COMPLETED.
     */
    private Pkcs11Signer getSigner() throws CryptoLibException {
        if (state.ordinal() < State.COMPLETED.ordinal())
            readCard(); // make sure we have password and keystore
        return pkcs11Signer;
    }

    /**
     * Signs data with the keystore of the given certificate type, using the signature algorithm signatureAlg.
     *
     * @param data data to sign
     * @param signatureAlg signature algorithm
     * @param certificateType certificate type
     * @return signature of data
     * @throws CryptoLibException
     */
    public byte[] sign(byte[] data, String signatureAlg, CertificateType certificateType) throws CryptoLibException {
        return getSigner().sign(data, signatureAlg, certificateType);
    }


    /**
     * The convenience overloads below fix the certificate type: SIGNATURE here and for the SHA
     * digests, AUTHENTICATION for NONEwithRSA.
     */
    public byte[] sign(byte[] data, String signatureAlg) throws CryptoLibException {
        return this.getSigner().sign(data, signatureAlg, CertificateType.SIGNATURE);
    }


    public byte[] sign(byte[] data, String signatureAlg, CertificateType certificateType, SecureRandom sr) throws CryptoLibException {
        return this.getSigner().sign(data, signatureAlg, certificateType, sr);
    }


    public byte[] signNoneWithRSA(byte[] data) throws CryptoLibException {
        return this.getSigner().sign(data, "NONEwithRSA", CertificateType.AUTHENTICATION);
    }

    public byte[] signSHA1withRSA(byte[] data) throws CryptoLibException {
        return this.getSigner().sign(data, "SHA1withRSA", CertificateType.SIGNATURE);
    }

    public byte[] signSHA256withRSA(byte[] data) throws CryptoLibException {
        return this.getSigner().sign(data, "SHA256withRSA", CertificateType.SIGNATURE);
    }

    public X509Certificate[] getAuthenticationCertificationChain() throws CryptoLibException {
        return this.getSigner().getAuthenticationCertificationChain();
    }

    public X509Certificate getAuthentificationCertificate() throws CryptoLibException {
        return this.getSigner().getAuthentificationCertificate();
    }

    public PrivateKey getAuthentificationPrivateKey() throws CryptoLibException {
        LOGGER.debug(" *** CryptoLibWrapper.getAuthentificationPrivateKey");
        return this.getSigner().getAuthentificationPrivateKey();
    }

    public PrivateKey getSignaturePrivateKey() throws CryptoLibException {
        return this.getSigner().getSignaturePrivateKey();
    }

    public X509Certificate getSignatureCertificate() throws CryptoLibException {
        return this.getSigner().getSignatureCertificate();
    }

}
