/*
 * Wraps the IAIK PKCS#11 module: it loads and initializes the native library named by OSHandler
 * under a five-second timeout, or adopts an existing module. It also polls slot events and lists
 * slots. release finalizes the module and clears it, after which isValid is false.
 */
package com.raltafen.clm.cryptolib.pkcs11;

import com.raltafen.clm.cryptolib.CryptoLibException;
import com.raltafen.clm.cryptolib.OSHandler;

import iaik.pkcs.pkcs11.DefaultInitializeArgs;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Pkcs11Module {
    private static final Logger LOGGER = LogManager.getLogger(Pkcs11Module.class.getName());

    iaik.pkcs.pkcs11.Module delegate;

    public Pkcs11Module() throws CryptoLibException {
        this(null);
    }

    /**
     * A given module is reused as it is; only a null argument triggers loading the native library.
     */
    public Pkcs11Module(iaik.pkcs.pkcs11.Module module) throws CryptoLibException {
        this.delegate = null != module ? module : initModule();
    }

    /**
     * Events for other slots are consumed and skipped. The loop returns true on an event for the
     * given slot, and false as soon as the wait call throws.
     */
    public boolean waitForEventOnSlot(Pkcs11Slot slot) {
        Pkcs11Slot eventSlot = null;
        do {
            try {
                eventSlot = new Pkcs11Slot(delegate.waitForSlotEvent(true, null));
            } catch (TokenException e) {
                // No event on slot
                return false;
            }
        } while (eventSlot != null && !eventSlot.equals(slot));
        return eventSlot != null;
    }

    private iaik.pkcs.pkcs11.Module initModule() throws CryptoLibException {
        LOGGER.debug("get pkcs11Module from native library");
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // Loading runs on a separate thread so a hanging native call cannot block the caller
            // for more than 5 seconds. A timeout, an interruption or a task failure all become
            // CRYPTO_LIB_TECHNICAL.
            return executor.submit(getInitModuleTask()).get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            LOGGER.error("Failed to initialize module : {}", e.getMessage());
            throw new CryptoLibException("CRYPTO_LIB_TECHNICAL", String.format("failed to init pkcs11 module : %s", e.getMessage()));
        } finally {
            // Ends the executor's thread, and cancels a task still running at the timeout.
            executor.shutdownNow();
        }
    }

    /** 
     * Builds the task that loads and initializes the native pkcs11 module
     *
     * @return the initialization task
     */
    private Callable<iaik.pkcs.pkcs11.Module> getInitModuleTask() {
        return new Callable<iaik.pkcs.pkcs11.Module>() {
            @Override
            public iaik.pkcs.pkcs11.Module call() throws Exception {
                LOGGER.debug("Trying to initialize pkcs11Module");
                iaik.pkcs.pkcs11.Module pkcs11Module = null;
                try {
                    pkcs11Module = iaik.pkcs.pkcs11.Module.getInstance(OSHandler.getOS().getCryptoLib());
                    pkcs11Module.initialize(new DefaultInitializeArgs());
                    return pkcs11Module;
                } catch (PKCS11Exception pke) {
                    // Tolerates a library that was already initialized in this process and returns
                    // the module instance anyway.
                    if (pke.getErrorCode() == 0x191) { // 401 CKR_CRYPTOKI_ALREADY_INITIALIZED
                        return pkcs11Module;
                    }
                    throw pke;
                } catch (IOException e) {
                    LOGGER.debug("Pkcs11 native library not found");
                    // A missing native library surfaces from the future as a wrapped failure,
                    // caught by initModule's generic handler.
                    throw new InterruptedException("Pkcs11 native library not found");
                } catch (TokenException e) {
                    LOGGER.debug("Pkcs11Module encounter a tokenException : {}", e.getMessage());
                    throw e;
                }
            }

        };
    }

    public Slot[] getSlots(boolean tokenPresent) throws TokenException {
        try {
            return delegate.getSlotList(tokenPresent);
        } catch (PKCS11Exception e) {
            LOGGER.error("pkcs11 exception : " + e.getErrorCode() + " - " + e.getMessage());
            // Retries by recursion while the module is still set, with no limit on the number of
            // attempts.
            if (e.getErrorCode() == 0x150 && isValid()) {
                // CKR_BUFFER_TOO_SMALL, try again
                return getSlots(tokenPresent);
            } else {
                throw e;
            }
        }
    }

    public final boolean isValid() {
        return null != delegate;
    }

    /**
     * The module is cleared even when finalization throws, so a released instance always reports
     * isValid as false.
     */
    public final void release() {
        try {
            delegate.finalize();
        } catch (Throwable e) {
            LOGGER.error("Failed to finalize pkcs11 Module", e);
        } finally {
            delegate = null;
        }
    }

}
