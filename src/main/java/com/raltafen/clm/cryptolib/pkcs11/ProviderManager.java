package com.raltafen.clm.cryptolib.pkcs11;

import com.raltafen.clm.cryptolib.CryptoLibException;
import com.raltafen.clm.cryptolib.OSHandler;

import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Manage the cryptographic providers
 */
public class ProviderManager {

	/**
	 * The LOGGER Object
	 */
	private static final Logger LOGGER = LogManager.getLogger(ProviderManager.class.getName());


	/**
	 * PKCS#11 provider
	 */
	private static final String SunPKCS11 = "SunPKCS11";

	/**
	 * CPS provider
	 */
	private static final String SunPKCS11_CPS = "SunPKCS11-CPS";

	/**
	 * CPS provider
	 */
	private static Provider cpsProvider = null;

	/**
	 * Return the active CPS Provider
	 * @return the provider
	 * @throws CryptoLibException
	 */
	
	public static Provider getCpsProvider() throws CryptoLibException {
		// Stays null until registerNewProvider has configured a provider at least once.
		if(cpsProvider == null)
			throw new CryptoLibException("Invalid provider");	
		else
			return cpsProvider;
	}

	/**
	 * Create a new provider and add it to security manager
	 * @throws CryptoLibException
	 */
	public static void registerNewProvider(long slotId) throws CryptoLibException {
		LOGGER.debug("createAndAddProvider");

		//Remove the CPS provider, if it exists, to ensure the re-creation
		Security.removeProvider(SunPKCS11_CPS);

		try {
	        cpsProvider = Security.getProvider(SunPKCS11).configure(generateConfig(true, slotId));
		} catch (final ProviderException pe) {	
			// Retry with the bare file name so the native loader can search its own library path;
			// only this second failure is reported.
			try {
				cpsProvider = Security.getProvider(SunPKCS11).configure(generateConfig(false, slotId));
			} catch (final ProviderException pe2) {	
				throw new CryptoLibException("CRYPTO_LIB_TECHNICAL", pe2, pe2.getMessage());
			}	
		}
		

        // Register the JCA providers
        Security.addProvider(cpsProvider);
		LOGGER.debug("Number of available providers : {}", Security.getProviders().length);
	}

	/**
	 * Generate the provider config based on Provider Framework system with the given config
	 * @param fullPath
	 * @param slotId
	 */
	private static String generateConfig(final boolean fullPath, final long slotId) {
		final StringBuilder sbCardConfig = new StringBuilder();
		// The leading "--" makes SunPKCS11.configure read the rest as configuration text instead
		// of a file name.
		sbCardConfig.append("--");
        sbCardConfig.append("name = CPS\n").append("library = ");
        if (fullPath) {
        	sbCardConfig.append(OSHandler.getOS().getCryptoLib());
        } else {
        	// With no '/' in the path, lastIndexOf gives -1 and the whole name is kept;
        	// "/a/b/lib.so" becomes "lib.so".
        	sbCardConfig.append(OSHandler.getOS().getCryptoLib().substring(OSHandler.getOS().getCryptoLib().lastIndexOf('/') + 1));
        }
        // These hash-and-sign RSA mechanisms are disabled, so this provider does not offer them.
        sbCardConfig.append("\n").append("disabledMechanisms = {\n").append("CKM_SHA1_RSA_PKCS\n")
		.append("CKM_SHA224_RSA_PKCS \n").append("CKM_SHA256_RSA_PKCS \n")
		.append("CKM_SHA384_RSA_PKCS \n").append("CKM_SHA512_RSA_PKCS \n").append("}");

		sbCardConfig.append("\n").append("slot = ").append(slotId);
		sbCardConfig.append("\n").append("showInfo = true");
        LOGGER.info("CardConfig :{} " , sbCardConfig.toString());
        return sbCardConfig.toString();
	}
}
