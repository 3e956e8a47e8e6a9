package com.raltafen.clm.cryptolib.event;

import com.raltafen.clm.cryptolib.CryptoLibException;
import com.raltafen.clm.cryptolib.OSHandler;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.io.File;
import java.io.IOException;
import java.nio.IntBuffer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EventPKCS11 {
	
	private static final Logger LOGGER = LogManager.getLogger(EventPKCS11.class);
	
	private EventPKCS11Library library;
	
	public static final int CKF_OS_LOCKING_OK	= 0x00000002;
	
	/**
	 * Loads the native library named by the current OS handler. A link failure is rethrown as
	 * IOException.
	 */
	public EventPKCS11() throws IOException {
		try{
			String cryptoLib = OSHandler.getOS().getCryptoLib();
			if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Load lib via JNA : " + cryptoLib);
                // These lines only log the temp paths. Nothing is created on disk.
                File tmp = new File(System.getProperty("java.io.tmpdir"));
                LOGGER.debug("Used temp dir : " + System.getProperty("java.io.tmpdir"));
                File jnatmp = new File(tmp, "jna-" + System.getProperty("user.name"));
                LOGGER.debug("Used temp dir for JNA : " + jnatmp);
            }
			library = Native.loadLibrary(cryptoLib, EventPKCS11Library.class);
			LOGGER.debug("JNA loaded ");
		}catch (UnsatisfiedLinkError e) {
			throw new IOException("Could not load " + OSHandler.getOS().getCryptoLib() + " unavailable", e);
		}
	}
	
	public void c_Initialize(EventCK_C_INITIALIZE_ARGS wrapperInitArgs) throws CryptoLibException{
		// Any non-zero return value counts as failure, and the returned code is not kept in the
		// exception. The fields are written to native memory first, or the module reads none of them.
		wrapperInitArgs.write();
		int retValue = library.C_Initialize(wrapperInitArgs.getPointer());
		if(retValue!= 0){
			throw new CryptoLibException("JNA error");
		}
	}
	
	/**
	 * Event management for Smart card detection
	 */
	public synchronized boolean C_WaitForSlotEvent(int idSlot) {
		LOGGER.debug("C_WaitForSlotEvent = " + idSlot);
		// This one-element buffer receives the slot id written by the library. Each get() advances
		// its position.
		IntBuffer pSlot = IntBuffer.allocate(1);
		// 1 = CKF_DONT_BLOCK
		int retVal = library.C_WaitForSlotEvent(1, pSlot, Pointer.NULL);

		LOGGER.debug("C_WaitForSlotEvent result = " + retVal);
		try {
			do{
				// 0 = CKR_OK; 8 = CKR_NO_EVENT, and any error, leave pSlot unwritten
				if(retVal != 0)
				     return false;
				LOGGER.debug("c_WaitForSlotEvent return value : " +retVal);
			} while(pSlot.get() !=idSlot);
			LOGGER.debug("event found "+retVal);
			return true;
		}catch(Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
		return false;
	}

	public EventPKCS11Library getLibrary() {
		return library;
	}
}
