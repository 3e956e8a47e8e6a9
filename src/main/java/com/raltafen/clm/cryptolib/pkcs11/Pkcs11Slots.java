package com.raltafen.clm.cryptolib.pkcs11;

import com.raltafen.clm.cryptolib.CryptoLibException;

import iaik.pkcs.pkcs11.TokenException;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Slots Manager
 */
public class Pkcs11Slots {

	private static final Logger LOGGER = LogManager.getLogger(Pkcs11Slots.class.getName());

	// Errors messages
	private static final String CRYPTO_LIB_TECHNICAL = "CRYPTO_LIB_TECHNICAL";
	private static final String CRYPTO_LIB_RESOURCE_INVALID = "CRYPTO_LIB_RESOURCE_INVALID";
	private static final String CRYPTO_LIB_RESOURCE_NOT_FOUND = "CRYPTO_LIB_RESOURCE_NOT_FOUND";

	private Pkcs11Module module = null;
	/**
	 * One shared instance, created by the first getInstance call after start or release. It owns
	 * the Pkcs11Module that release frees.
	 */
	private static Pkcs11Slots INSTANCE = null;

	/**
	 * Constructs with module
	 */
	private Pkcs11Slots() throws CryptoLibException {
		this.module = new Pkcs11Module();
	}

	public static Pkcs11Slots getInstance() throws CryptoLibException {
		if (INSTANCE == null) {
			INSTANCE = new Pkcs11Slots();
		}
		return INSTANCE;
	}

	public void release() {
		if (null != this.module) {
			this.module.release();
		}
		INSTANCE = null;
	}

	/**
	 * Lists the slots of the module
	 * 
	 * @param withCPS true to keep only the slots holding a token
	 * @return the slots
	 * @throws CryptoLibException
	 */
	public List<Pkcs11Slot> getSlots(boolean withCPS) throws CryptoLibException {
		LOGGER.debug("getSlotList, cps {}", withCPS);
		try {
			// Asks the module for every slot, with or without a token. Token filtering happens
			// below, on the flag each wrapper read when it was built.
			List<Pkcs11Slot> slotList = Arrays.asList(this.module.getSlots(false)).stream().map(slot -> new Pkcs11Slot(slot)).collect(Collectors.toList());

			// Without withCPS the full list comes back, including slots whose info could not be
			// read.
			List<Pkcs11Slot> mySlotList = withCPS ? slotList.stream().filter(slot -> slot.isWithToken()).collect(Collectors.toList()) : slotList;

			if (LOGGER.isDebugEnabled()) {
				StringBuilder sb = new StringBuilder("C_GetSlotList = [");
				mySlotList.forEach(sb::append);
				sb.append("]");
				LOGGER.debug(sb.toString());
			}
			return mySlotList;
		} catch (TokenException e) {
			LOGGER.error(e.getMessage(), e);
			throw new CryptoLibException(CRYPTO_LIB_TECHNICAL, e, e.getMessage());
		}
	}

	/**
	 * Lists the resource names of the slots
	 * 
	 * @param withCPS true to keep only the slots holding a token
	 * @return the resource names
	 * @throws CryptoLibException when no slot is found
	 */
	public List<String> getResources(boolean withCPS) throws CryptoLibException {
		LOGGER.debug("getSlotsDecription withCPS={}", withCPS);

		List<Pkcs11Slot> slots = this.getSlots(withCPS);

		// An empty list, for example no reader, or no card when withCPS is set, is treated as an
		// error rather than returned.
		if (CollectionUtils.isEmpty(slots)) {
			throw new CryptoLibException(CRYPTO_LIB_TECHNICAL, "Empty slot list");
		}

		// An entry is null for a slot whose info could not be read.
		List<String> resources = slots.stream().map(slot -> slot.getResource()).collect(Collectors.toList());
		if (LOGGER.isDebugEnabled()) {
			StringBuilder sb = new StringBuilder("return resources :");
			resources.forEach(sb::append);
			LOGGER.debug(sb.toString());
		}
		return resources;
	}

	/**
	 * Finds the slot holding a token whose resource matches, ignoring case
	 * 
	 * @param resource the resource name
	 * @return the slot
	 * @throws CryptoLibException when the resource is invalid or not found
	 */
	public Pkcs11Slot getSlotForResource(String resource) throws CryptoLibException {
		LOGGER.debug("getSlotForResource {}", resource);
		if (StringUtils.isNotBlank(resource)) {
			try {
				// Only slots holding a token are searched. The first match, ignoring case, wins.
				Optional<Pkcs11Slot> result = this.getSlots(true).stream().filter(slot -> resource.equalsIgnoreCase(slot.getResource())).findFirst();
				if (result.isPresent()) {
					return result.get();
				}
			} catch (CryptoLibException cre) {
				// A listing failure is reported as CRYPTO_LIB_RESOURCE_INVALID. A blank resource
				// or no match falls through to CRYPTO_LIB_RESOURCE_NOT_FOUND.
				throw new CryptoLibException(CRYPTO_LIB_RESOURCE_INVALID);
			}
		}
		throw new CryptoLibException(CRYPTO_LIB_RESOURCE_NOT_FOUND);
	}

}
