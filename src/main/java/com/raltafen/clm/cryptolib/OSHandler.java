/*
 * Picks the PKCS#11 library location for the running platform from the lowercased os.name, the
 * ProgramFiles(X86) environment variable and the JVM data model. getOS chooses an OS constant,
 * whose getCryptoLib returns its fixed path; UNKNOWN carries null.
 */
package com.raltafen.clm.cryptolib;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Determines the OS being used and the PKCS#11 library path.
 * 
 */
public final class OSHandler {

    private static final Logger LOGGER = LogManager.getLogger(OSHandler.class.getCanonicalName());

    public static final String NIX  = "nix";
    public static final String NUX  = "nux";
    public static final String MAC  = "mac";
    public static final String WIN  = "win";
    
    /**
     * Read once at class load and lowercased, so the contains checks below ignore case.
     */
    private static final String OS_NAME = System.getProperty("os.name").toLowerCase();

    public enum OS {
        WINDOWS64("c:/windows/system32/cps3_pkcs11_w64.dll"),
        WINDOWS64_32("c:/windows/SysWOW64/cps3_pkcs11_w32.dll"),
        WINDOWS32("c:/windows/system32/cps3_pkcs11_w32.dll"),
        UNIX("/usr/local/galss/libcps3_pkcs11_lux.so"),
        MAC("/usr/lib/libcps3_pkcs11_osx.dylib"),
        MAC2("/usr/local/lib/libcps3_pkcs11_osx.dylib"),
        UNKNOWN(null);

        private final String cryptoLib;

        private OS(String cryptoLib) {
            this.cryptoLib = cryptoLib;
        }

        public String getCryptoLib() {
            LOGGER.debug("OS.getCryptolib : " + cryptoLib );
            return cryptoLib;
        }
    }

    public static OS getOS() {
        OS os = null;
        if (OS_NAME.contains(WIN)) {
            // On 64-bit Windows a 64-bit JVM gets the 64-bit system32 library and a 32-bit JVM the
            // 32-bit SysWOW64 one; without ProgramFiles(X86) the 32-bit system32 library is used.
            if (isWindows64()) {
                os = is64Bits() ? OS.WINDOWS64 : OS.WINDOWS64_32;
            } else {
                os = OS.WINDOWS32;
            }
        } else if (isMac()) {
            // The /usr/lib library is used when that file exists; otherwise the /usr/local/lib
            // path is returned without checking it.
            os = (new File(OS.MAC.cryptoLib).isFile()) ? OS.MAC : OS.MAC2;
        } else if (OS_NAME.contains(NIX) || OS_NAME.contains(NUX)) { 
            os = OS.UNIX;      
        } else {
            os = OS.UNKNOWN; // unknown
        }
        return os;
    }


    public static boolean isWindows64() {
        boolean result = false;
        // This variable is defined on 64-bit Windows, so its presence marks the OS, whatever the
        // bitness of the JVM.
        final String PFILES_X86 = System.getenv("ProgramFiles(X86)");
        LOGGER.debug("OS --> " + System.getProperty("os.name"));
        LOGGER.debug("JRE Architecture --> " + System.getProperty("sun.arch.data.model") + " bit.");
        if (PFILES_X86 != null) {
            result = true;
        }
        return result;
    }

    public static boolean is64Bits() {
        return System.getProperty("sun.arch.data.model").equals("64");
    }
    
    public static boolean isMac() {
        return OS_NAME.contains(MAC);
    }
}
