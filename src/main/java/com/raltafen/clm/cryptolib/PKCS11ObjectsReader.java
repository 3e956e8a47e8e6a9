package com.raltafen.clm.cryptolib;

import com.raltafen.clm.cryptolib.model.InfosCarte;
import com.raltafen.clm.cryptolib.model.InfosPS;
import com.raltafen.clm.cryptolib.model.Situation;
import com.raltafen.clm.cryptolib.util.encoders.HexEncoder;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.UnsupportedAttributeException;
import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.CharArrayAttribute;
import iaik.pkcs.pkcs11.objects.Data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.ss3t.javacard.TLVDer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Lecture des objets PKCS11. */
public class PKCS11ObjectsReader {

    // -------------------------------------------------------------------------
    // Constantes
    // -------------------------------------------------------------------------
    /**
     * Logger de la classe.
     */
    private static final Logger LOGGER =
    LogManager.getLogger(PKCS11ObjectsReader.class.getCanonicalName());

    /**
     * Infos carte.
     */
    public static final String CPS_ID_CARD = "CPS_ID_CARD";

    /**
     * Infos PS.
     */
    public static final String CPS_NAME_PS = "CPS_NAME_PS";

    /**
     * Infos PS2.
     */
    public static final String CPS_INFO_PS = "CPS_INFO_PS";

    // -------------------------------------------------------------------------
    // Méthodes
    // -------------------------------------------------------------------------
    /**
     * Extraction des infos cartes.
     *
     * @param session session pkcs11
     * @return infos cartes
     */
    public InfosCarte readInfosCarte(final Session session)
    throws CryptoLibException {
        // Parses the public CPS_ID_CARD object as one outer TLV whose value holds the child TLVs
        // read below.
        LOGGER.debug("read infos cartes");
        InfosCarte infosCarte = new InfosCarte();
        byte[] data = searchObject(session, CPS_ID_CARD, false);
        TLVDer rootTlvDer = TLVDer.getNext(data, 0);
        TLVDer tlvDer = TLVDer.getNext(rootTlvDer.data, 0);
        // Children are read until getNext stops reporting OK, which ends the loop at the end of
        // the outer value. Each step resumes at the previous child's currentOffset.
        while (tlvDer.status == TLVDer.Status.OK) {
            // Logs every child decoded as text, hex and first byte, whatever its tag. Decoding to
            // hex can itself throw CryptoLibException.
            LOGGER.trace(Integer.toHexString(tlvDer.tag)
            + " "
            + toString(tlvDer.data)
            + " "
            + toHex(tlvDer.data)
            + " "
            + toInteger(tlvDer.data));
            // Tags 0x80 to 0x84 map to card fields as hex strings. Any other tag is skipped, so
            // its field stays unset.
            switch (tlvDer.tag) {
                case 0x80:
                    infosCarte.setIdEmet(toHex(tlvDer.data));
                    break;
                case 0x81:
                    infosCarte.setIdCarteLog(toHex(tlvDer.data));
                    break;
                case 0x82:
                    infosCarte.setCategorieCarte(toHex(tlvDer.data));
                    break;
                case 0x83:
                    infosCarte.setDateDebutVal(toHex(tlvDer.data));
                    break;
                case 0x84:
                    infosCarte.setDateFinVal(toHex(tlvDer.data));
                    break;
                default:
                    break;
            }
            tlvDer = TLVDer.getNext(rootTlvDer.data, tlvDer.currentOffset);
        }
        return infosCarte;
    }

    /**
     * Extraction des infos PS.
     *
     * @param session session pkcs11
     * @return infos PS
     */
    public InfosPS readInfosPS(final Session session)
    throws CryptoLibException {
        // Same outer/child TLV walk as readInfosCarte, over the public CPS_NAME_PS object.
        LOGGER.debug("read infos ps");
        InfosPS infosPS = new InfosPS();
        byte[] data = searchObject(session, CPS_NAME_PS, false);
        TLVDer rootTlvDer = TLVDer.getNext(data, 0);
        TLVDer tlvDer = TLVDer.getNext(rootTlvDer.data, 0);
        while (tlvDer.status == TLVDer.Status.OK) {
            LOGGER.trace(Integer.toHexString(tlvDer.tag)
            + " "
            + toString(tlvDer.data)
            + " "
            + toHex(tlvDer.data)
            + " "
            + toInteger(tlvDer.data));
            switch (tlvDer.tag) {
                case 0x80:
                    // Only the first byte is kept, sign-extended: a value of {0x02} gives 2.
                    infosPS.setCodeCivilite(toInteger(tlvDer.data));
                    break;
                case 0x81:
                    infosPS.setNomPatronym(toString(tlvDer.data));
                    break;
                case 0x82:
                    infosPS.setNomMarital(toString(tlvDer.data));
                    break;
                case 0x83:
                    infosPS.setPrenoms(toString(tlvDer.data));
                    break;
                case 0x84:
                    infosPS.setPrenomUsuel(toString(tlvDer.data));
                    break;
                default:
                    break;
            }
            tlvDer = TLVDer.getNext(rootTlvDer.data, tlvDer.currentOffset);
        }
        // Fills the remaining fields of the same InfosPS from CPS_INFO_PS, so a failure there
        // aborts the whole read.
        readInfosPS2(session, infosPS);
        return infosPS;
    }

    /**
     * Extraction des infos PS2.
     *
     * @param session session pkcs11
     * @param infosPS infos ps déjà extraites
     */
    public void readInfosPS2(final Session session, final InfosPS infosPS)
    throws CryptoLibException {
        LOGGER.debug("read card infosPS2");
        // Adds fields to the caller's infosPS. Fields set by readInfosPS are left as they are,
        // since the tags here map to other setters.
        byte[] data = searchObject(session, CPS_INFO_PS, false);
        TLVDer rootTlvDer = TLVDer.getNext(data, 0);
        TLVDer tlvDer = TLVDer.getNext(rootTlvDer.data, 0);
        while (tlvDer.status == TLVDer.Status.OK) {
            LOGGER.trace(Integer.toHexString(tlvDer.tag)
            + " "
            + toString(tlvDer.data)
            + " "
            + toHex(tlvDer.data)
            + " "
            + toInteger(tlvDer.data));
            switch (tlvDer.tag) {
                case 0x80:
                    infosPS.setTypeCartePS(toHex(tlvDer.data));
                    break;
                case 0x81:
                    infosPS.setIdNatPS(toString(tlvDer.data));
                    break;
                case 0x82:
                    infosPS.setCodeProfessionPS(toInteger(tlvDer.data));
                    break;
                case 0x83:
                    infosPS.setCodeProfessionPF(toInteger(tlvDer.data));
                    break;
                case 0x84:
                    infosPS.setNomExerc(toString(tlvDer.data));
                    break;
                case 0x85:
                    infosPS.setSpecOrdRPPS(toString(tlvDer.data));
                    break;
                default:
                    break;
            }
            tlvDer = TLVDer.getNext(rootTlvDer.data, tlvDer.currentOffset);
        }
    }

    /**
     * Extraction des situations.
     *
     * @param session session pkcs11
     * @return situations
     */
    public List<Situation> readSituations(final Session session)
    throws CryptoLibException {
        LOGGER.debug("read card situations...");
        List<Situation> situations = new ArrayList<>();

        // Labels run from CPS_ACTIVITY_01_PS to CPS_ACTIVITY_16_PS ("%02d" pads 1 to "01"). These
        // objects are searched as private objects.
        int currentIndex = 1;
        byte[] data = null;
        do {
            String filter = "CPS_ACTIVITY_" + String.format("%02d", currentIndex) + "_PS";
            data = searchObject(session, filter, true);
            // A missing label ends the scan. If 01 and 02 exist but 03 does not, two situations
            // are returned even if 04 exists.
            if (data != null) {
                Situation situation = new Situation();
                TLVDer rootTlvDer = TLVDer.getNext(data, 0);
                TLVDer tlvDer = TLVDer.getNext(rootTlvDer.data, 0);
                while (tlvDer.status == TLVDer.Status.OK) {
                    LOGGER.trace(Integer.toHexString(tlvDer.tag)
                    + " "
                    + toString(tlvDer.data)
                    + " "
                    + toHex(tlvDer.data)
                    + " "
                    + toInteger(tlvDer.data));
                    tlvDer = TLVDer.getNext(rootTlvDer.data, tlvDer.currentOffset);
                    switch (tlvDer.tag) {
                        case 0x82:
                            situation.setCodeTableauPharmaciens(toString(tlvDer.data));
                            break;
                        case 0x84:
                            situation.setRaisonSociale(toString(tlvDer.data));
                            break;
                        case 0x85:
                            situation.setIdentifiant(toString(tlvDer.data));
                            break;
                        case 0x86:
                            situation.setSecteurActivite(toString(tlvDer.data));
                            break;
                        default:
                            break;
                    }
                }
                LOGGER.debug("read situation : " + situation.toString());
                situations.add(situation);
            }
            currentIndex++;
        } while (currentIndex <= 16 && data != null);
        return situations;
    }

    // -------------------------------------------------------------------------
    // Méthodes d'extraction des objets PKCS11
    // -------------------------------------------------------------------------
    /**
     * Recherche d'un objet dans le token PKCS11.
     *
     * @param session session pkcs11
     * @param label nom de l'objet à rechercher
     * @param privateObj récupère un objet privé si true, sinon un objet de
     *     donnée publique.
     * @return l'objet ou null si non trouvé
     */
    private byte[] searchObject(
        final Session session,
        final String label,
        final boolean privateObj)
    throws CryptoLibException {
        LOGGER.trace("Searching com.raltafen.clm.cryptolib.pkcs11 object : " + label);
        try {
            // init du champ attribut
            Data data = new Data();
            // The template matches token DATA objects with the given private flag and exact label.
            data.putAttribute(Attribute.CLASS, iaik.pkcs.pkcs11.objects.Object.ObjectClass.DATA);
            data.putAttribute(Attribute.TOKEN, true);
            data.putAttribute(Attribute.PRIVATE, privateObj);
            data.putAttribute(Attribute.LABEL, label.toCharArray());
            // init recherche
            session.findObjectsInit(data);
            iaik.pkcs.pkcs11.objects.Object[] handles;
            try {
                // Asks for at most 16 matches, which is enough to tell one match from several.
                handles = session.findObjects(16);
            } finally {
                // Closes the find operation, even after an error. PKCS#11 allows only one active
                // object search per session, so the next findObjectsInit needs this.
                session.findObjectsFinal();
            }
            // si il y a + ou - que 1 seul résultat ca ne convient pas
            // sinon c'est ok
            if (null == handles || handles.length != 1) {
                LOGGER.trace("PKCS11 object not found : " + label);
                return null;
            }

            iaik.pkcs.pkcs11.objects.Object handle = handles[0];
            // récupération du contenu de l'objet
            return ((ByteArrayAttribute) handle.getAttribute(Attribute.VALUE))
            .getByteArrayValue();
        } catch (UnsupportedAttributeException |
        TokenException e) {
            // Token and attribute errors are rethrown under the CRYPTO_LIB_TECHNICAL code with the
            // original cause.
            throw new CryptoLibException("CRYPTO_LIB_TECHNICAL", e, e.getMessage());
        }
    }

    /**
     * Conversion d'un tableau d'octets en chaine, en ne gardant que les
     * caractères imprimables.
     *
     * @param bytes le tableau de byte à traiter
     * @return contenu sous forme de chaine
     */
    private static String toString(final byte[] bytes) {
        StringBuilder buf = new StringBuilder();
        // Keeps printable ASCII only. Bytes are signed, so values 0x80 and above are negative and
        // dropped along with control bytes: {0x41, 0x0A, 0x42} gives "AB". The array must not be
        // null.
        for (int i = 0; i != bytes.length; i++) {
            if (bytes[i] >= 0x20 && bytes[i] <= 0x7E) {
                buf.append((char) bytes[i]);
            }
        }
        return buf.toString();
    }

    /**
     * Cast en integer.
     *
     * @param bytes le tableau de byte contenant l'info
     * @return valeur du premier octet, ou null si le tableau est vide
     */
    private static Integer toInteger(final byte[] bytes) {
        // On vérifie que le champ n'est pas nul
        if (bytes != null && bytes.length > 0) {
            // Sign-extends the first byte, so 0xFF gives -1. Later bytes are ignored: {0x05, 0x10}
            // gives 5.
            return (int) bytes[0];
        } else {
            return null;
        }
    }

    /**
     * Encodage en hexadécimal d'un byte tab.
     *
     * @param bytes à traiter
     * @return contenu sous forme de chaine encodé
     */
    private static String toHex(final byte[] bytes)
    throws CryptoLibException {
        try {
            // The encoder writes into an in-memory stream. Its IOException is rethrown as
            // CryptoLibException.
            ByteArrayOutputStream  bOut = new ByteArrayOutputStream();
            (new HexEncoder()).encode(bytes, 0, bytes.length, bOut);
            return new String(bOut.toByteArray());
        } catch (IOException e) {
            throw new CryptoLibException("CRYPTO_LIB_TECHNICAL", e, e.getMessage());
        }
    }

    /**
     * Recherche d'objets dans le token PKCS11.
     *
     * @param privateObj récupère des objets privés si true, sinon des objets de
     *     donnée publique.
     * @return le contenu des objets trouvés
     */
    public List<Object> searchObjects(final boolean privateObj)
    throws CryptoLibException {
        List<Object> objects = new ArrayList<>();
        try {
            // Card presence is checked before the shared session is fetched from the wrapper
            // singleton.
            CryptoLibWrapper.checkCard();
            LOGGER.trace("Searching com.raltafen.clm.cryptolib.pkcs11 objects");
            // init du champ attribut
            Data data = new Data();
            data.putAttribute(Attribute.CLASS, iaik.pkcs.pkcs11.objects.Object.ObjectClass.DATA);
            data.putAttribute(Attribute.TOKEN, true);
            data.putAttribute(Attribute.PRIVATE, privateObj);
            // récupération de la session
            Session session = CryptoLibWrapper.getInstance()
            .getCardReader()
            .getSession()
            .getSession();
            // init recherche
            session.findObjectsInit(data);
            iaik.pkcs.pkcs11.objects.Object[] handles;
            try {
                // Returns at most 16 objects. Any beyond that are never read.
                handles = session.findObjects(16);
            } finally {
                session.findObjectsFinal();
            }
            // The label of each object is logged at info level. Only the VALUE bytes go into the
            // list, in the order the token returns them.
            for (iaik.pkcs.pkcs11.objects.Object handle : handles) {
                // récupération du label de l'objet
                LOGGER.info(new String(((CharArrayAttribute) handle.getAttribute(
                Attribute.LABEL)).getCharArrayValue()));
                // récupération du contenu de l'objet
                byte[] bytes = ((ByteArrayAttribute) handle.getAttribute(Attribute.VALUE))
                .getByteArrayValue();
                objects.add(bytes);
            }
            return objects;
        } catch (UnsupportedAttributeException |
        TokenException e) {
            throw new CryptoLibException("CRYPTO_LIB_TECHNICAL", e, e.getMessage());
        }
    }
}
