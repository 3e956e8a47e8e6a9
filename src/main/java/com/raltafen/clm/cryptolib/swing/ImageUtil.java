/*
 * Maps a profession code to the file name of a background image for the PIN dialog. The table is
 * filled once in the static block, and any lookup that finds no entry falls back to the file
 * stored under the empty-string key.
 */
package com.raltafen.clm.cryptolib.swing;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ImageUtil
{
    private static Logger logger = LogManager.getLogger(ImageUtil.class.getCanonicalName());

    public static Map<String, String> PROFESSION_FILE_MAP = new HashMap<>();

    static
    {
        PROFESSION_FILE_MAP.put("10", "CPS3_MEDECIN.jpg");
        PROFESSION_FILE_MAP.put("60", "CPS3_INFIRMIER.jpg");
        PROFESSION_FILE_MAP.put("70", "CPS3_KINE.jpg");
        PROFESSION_FILE_MAP.put("80", "CPS3_PEDICURE.jpg");
        PROFESSION_FILE_MAP.put("21", "CPS3_PHARMACIEN.jpg");
        PROFESSION_FILE_MAP.put("50", "CPS3_SAGE_FEMME.jpg");
        PROFESSION_FILE_MAP.put("", "CPS3_FOURNISSEUR.jpg");
        PROFESSION_FILE_MAP.put(null, "CPS3_FOURNISSEUR.jpg");
    }

    public static String getImageFileName(String professionCode)
    {
        logger.debug(() -> String.format("getImageFileName(%s)", professionCode));

        String toReturn = PROFESSION_FILE_MAP.get(professionCode);
        // HashMap accepts a null key, so a null code finds its own entry. Any other unknown code,
        // such as "99", misses and takes the empty-key fallback.
        return toReturn != null ? toReturn : PROFESSION_FILE_MAP.get("");
    }
}
