/*
 * Keeps a static map from a card's idNat to its Pkcs11CardReader. updateReaderMap rebuilds this
 * map from the PKCS#11 slot list, and the lookups by idNat, by the single default reader or by
 * slot resource only read it. Because of that, a lookup sees only the readers present at the last
 * updateReaderMap call. updateCardReader can replace an existing entry but never adds one.
 * getVitaleResources does not use the map: it matches slots that have no token against the
 * terminals where javax.smartcardio reports a card.
 */
package com.raltafen.clm.cryptolib;

import com.raltafen.clm.cryptolib.exceptions.CardMissingException;
import com.raltafen.clm.cryptolib.pkcs11.Pkcs11CardReader;
import com.raltafen.clm.cryptolib.pkcs11.Pkcs11Slot;
import com.raltafen.clm.cryptolib.pkcs11.Pkcs11Slots;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Classe qui contient les associations entre les rpps et les lecteurs.
 */
public class ReaderMap {
    private static final Logger LOGGER = LogManager.getLogger(ReaderMap.class.getName());
    /** Lecteurs indexés par idNat. */
    private static final Map<String, Pkcs11CardReader> idNatReaderMap = new HashMap<>();

    static {
        // The static initializer runs before any method here, so on macOS the smartcardio provider
        // is pointed at the system PCSC framework before TerminalFactory is first used in
        // getCardListFromSmartCardIO.
        if (OSHandler.isMac()) {
            System.setProperty("sun.security.smartcardio.library", "/System/Library/Frameworks/PCSC"
                    + ".framework/Versions/Current/PCSC");
        }
    }

    /**
     * Works from a copy of the previous map so that an existing reader object, with its state such
     * as isSigned, is reused when the same idNat reappears on the same resource. In every other
     * case the freshly built reader is stored.
     */
    public static void updateReaderMap() throws CryptoLibException {
        Map<String, Pkcs11CardReader> formerIdNatReaderMap = new HashMap<>();
        formerIdNatReaderMap.putAll(idNatReaderMap);
        // Only slots returned here get an entry. Readers whose card is gone are dropped. The map
        // is cleared only once the slots are listed, so a failed listing keeps it.
        final List<Pkcs11Slot> actualSlots = Pkcs11Slots.getInstance().getSlots(true);
        idNatReaderMap.clear();
        LOGGER.debug("Pkcs11slots found : {}", actualSlots.size());
        LOGGER.debug("Build ReaderMap");
        for (Pkcs11Slot slot : actualSlots) {
            Pkcs11CardReader tmpReader = new Pkcs11CardReader(slot);
            LOGGER.info("Found cpscard with idnat {} on resource {}", tmpReader.getUserIdNat(),
                    tmpReader.getSlot().getResource());
            // For example, if idNat X was on resource "Reader A" and is now found on "reader a",
            // the old reader is refreshed because the match ignores case. If X is now on "Reader
            // B", the new reader replaces it. If two slots report the same idNat, the later slot's
            // put overwrites the earlier one.
            Pkcs11CardReader formerReader = formerIdNatReaderMap.get(tmpReader.getUserIdNat());
            if (formerReader != null
                    && formerReader.getSlot().getResource().equalsIgnoreCase(slot.getResource())) {
                LOGGER.debug("Reader already registered, refresh it and keep it");
                // refreshSlot hands the newly listed slot to the kept reader, so its later calls
                // go through the current slot rather than the one from the previous listing.
                formerReader.refreshSlot(slot);
                idNatReaderMap.put(tmpReader.getUserIdNat(), formerReader);
            } else {
                LOGGER.debug("Add a new Reader to map");
                idNatReaderMap.put(tmpReader.getUserIdNat(), tmpReader);
            }
        }
        debugReaderMap("New Map");
    }

    public static void debugReaderMap(String title) {
        // The map is iterated only when debug logging is on, so calling this at other levels costs
        // nothing.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("*******************************************************");
            LOGGER.debug("Debug ReaderMap : {}", title);
            idNatReaderMap.forEach((rpps, reader) -> LOGGER.debug("{} --> {} - {} - signed : {}",
                    rpps, reader.getSlot().getResource(), reader.getUserIdNat(),
                    reader.isSigned()));
            LOGGER.debug("*******************************************************");
        }
    }

    // retourne l'idNat du reader si unique reader present sinon exception
    private static String getIdNatFromDefaultReader()
            throws CryptoLibException, CardMissingException {
        LOGGER.debug("getIdNatFromDefaultReader");

        // With exactly one entry its key is the default. With none the card is missing, and with
        // two or more no choice is made, so callers must pass an explicit idNat once several cards
        // are inserted.
        if (idNatReaderMap.size() == 1) {
            return idNatReaderMap.keySet().iterator().next();
        }

        if (idNatReaderMap.size() == 0) {
            throw new CardMissingException();
        } else {
            throw new CryptoLibException("CRYPTO_LIB_TECHNICAL",
                    "Multiple readers found, unable to select one");
        }
    }

    /**
     * Permet de récuperer un reader en fonction de l'idNat.
     *
     * @param idNat rpps a utiliser pour trouver le reader, si null alors on utilise le reader par
     *     defaut.
     * @return le reader lié au rpps.
     * @throws CryptoLibException erreur technique.
     * @throws CardMissingException carte inconnu.
     */
    public static Pkcs11CardReader getByIdNat(String idNat)
            throws CryptoLibException, CardMissingException {
        LOGGER.debug("get reader for idnat : {}", StringUtils.isNotBlank(idNat) ? idNat : "null");

        // isBlank treats null, empty and whitespace-only values alike, so all of them fall back to
        // the single default reader.
        if (StringUtils.isBlank(idNat)) {
            idNat = getIdNatFromDefaultReader();
            LOGGER.debug("using default reader with idnat : {}", idNat);
        }

        return getReaderByIdnat(idNat);
    }

    /**
     * Permet de récuperer un reader en fonction de la reference du lecteur.
     *
     * @param resource la référence du lecteur.
     * @return le reader associé au lecteur.
     * @throws CryptoLibException erreur technique.
     * @throws CardMissingException carte manquante.
     */
    public static Pkcs11CardReader getByResource(String resource)
            throws CryptoLibException, CardMissingException {
        LOGGER.debug("get reader by resource {}",
                StringUtils.isNotBlank(resource) ? resource : "null");

        // A blank resource is rejected up front, so it is reported as a technical error rather
        // than a missing card.
        if (StringUtils.isBlank(resource)) {
            throw new CryptoLibException("CRYPTO_LIB_TECHNICAL", "Empty resource");
        }

        Pkcs11CardReader reader = getReaderByResource(resource);
        LOGGER.debug("reader found with idnat {} or {}", reader.getUserIdNat(),
                reader.getCPSCard().getInfosPS().getIdNatPS());

        return reader;
    }

    /**
     * Update cardReader.
     *
     * @param cardReader the cardReader to save
     */
    public static void updateCardReader(Pkcs11CardReader cardReader) {
        // Readers with a blank or unregistered idNat are ignored, so this only swaps the object
        // stored under a key that updateReaderMap already created.
        if (StringUtils.isNotBlank(cardReader.getUserIdNat())
                && idNatReaderMap.containsKey(cardReader.getUserIdNat())) {
            idNatReaderMap.put(cardReader.getUserIdNat(), cardReader);
        }
    }

    private static Pkcs11CardReader getReaderByIdnat(String idNat)
            throws CardMissingException, CryptoLibException {
        LOGGER.debug("getReaderByIdnat : {}", idNat);

        final Pkcs11CardReader reader = idNatReaderMap.get(idNat);

        if (null == reader) {
            throw new CardMissingException();
        }

        LOGGER.debug("reader is on resource : {}", reader.getSlot().getResource());
        return reader;
    }

    private static Pkcs11CardReader getReaderByResource(String resource)
            throws CardMissingException {
        LOGGER.debug("getReaderByResource : {}", resource);
        // An AtomicReference is used because the lambda below cannot assign a local variable.
        AtomicReference<Pkcs11CardReader> cardReaderAtomicReference = new AtomicReference<>(null);

        // Every entry is scanned with a case-insensitive comparison. If several readers share a
        // resource, the last one in HashMap iteration order wins, and that order is not defined.
        idNatReaderMap.forEach(
                (idnat, reader) -> {
                    if (reader.getSlot().getResource().equalsIgnoreCase(resource)) {
                        cardReaderAtomicReference.set(reader);
                    }
                });
        Pkcs11CardReader reader = cardReaderAtomicReference.get();

        if (null == reader) {
            throw new CardMissingException();
        }

        LOGGER.debug("Reader get idnat : {}", reader.getUserIdNat());
        return reader;
    }

    public static int getMapSize() {
        return idNatReaderMap.size();
    }

    /**
     * Keeps slots from getSlots(false) that have no PKCS#11 token and whose resource name equals a
     * terminal name with a card present. For example, a terminal "R1" holding a card with no token
     * slot is returned, while a slot whose terminal shows no card is not.
     */
    public static List<String> getVitaleResources() throws CryptoLibException {
        List<String> cards = getCardListFromSmartCardIO();
        return Pkcs11Slots.getInstance()
                .getSlots(false)
                .stream()
                .filter(e -> !e.isWithToken())
                .map(Pkcs11Slot::getResource)
                .filter(e -> cards.contains(e))
                .collect(Collectors.toList());
    }

    /**
     * If listing the terminals fails, an empty list is returned. If isCardPresent fails for one
     * terminal, only that terminal is left out.
     */
    private static List<String> getCardListFromSmartCardIO() {
        try {
            return TerminalFactory.getDefault()
                    .terminals()
                    .list()
                    .stream()
                    .filter(
                            ter -> {
                                try {
                                    return ter.isCardPresent();
                                } catch (CardException e) {
                                    return false;
                                }
                            })
                    .map(CardTerminal::getName).collect(Collectors.toList());
        } catch (CardException cde) {
            return new ArrayList<>();
        }
    }
}
