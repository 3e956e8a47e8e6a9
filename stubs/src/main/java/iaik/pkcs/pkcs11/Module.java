/*
 * Stand-in for the IAIK PKCS#11 wrapper's Module, not that library: written from the calls that
 * clm-cryptolib makes. It hands each call on to the JDK's own PKCS#11 wrapper, which loads the
 * native module by its path; C_WaitForSlotEvent, which that wrapper lacks, and C_Initialize, which
 * it keeps to its own package, go through JNA.
 */
package iaik.pkcs.pkcs11;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.NativeLongByReference;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;

public class Module {

	/** A call to the JDK wrapper, whose errors become this API's PKCS11Exception. */
	interface Call<T> {
		T run(PKCS11 pkcs11) throws sun.security.pkcs11.wrapper.PKCS11Exception;
	}

	/** The functions that the JDK wrapper does not offer here, called by name in the same module. */
	interface SlotEvents extends Library {
		NativeLong C_WaitForSlotEvent(NativeLong flags, NativeLongByReference slot, Pointer reserved);

		NativeLong C_Initialize(Pointer initArgs);
	}

	private final String path;
	private PKCS11 pkcs11;
	private SlotEvents slotEvents;

	private Module(String path) {
		this.path = path;
	}

	public static Module getInstance(String pkcs11ModulePath) throws IOException {
		if (pkcs11ModulePath == null || !Files.isRegularFile(Path.of(pkcs11ModulePath))) {
			throw new FileNotFoundException(pkcs11ModulePath);
		}
		return new Module(pkcs11ModulePath);
	}

	/**
	 * Loads the module and calls its C_Initialize, also after a C_Finalize (the JDK keeps one
	 * loaded module per path); a module already initialized gives CKR_CRYPTOKI_ALREADY_INITIALIZED.
	 */
	public void initialize(DefaultInitializeArgs initArgs) throws TokenException, IOException {
		CK_C_INITIALIZE_ARGS args = new CK_C_INITIALIZE_ARGS();
		args.flags = PKCS11Constants.CKF_OS_LOCKING_OK;
		try {
			pkcs11 = PKCS11.getInstance(path, "C_GetFunctionList", args, true);
		} catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
			throw new PKCS11Exception(e.getErrorCode(), e.getMessage());
		}
		// CK_C_INITIALIZE_ARGS: four mutex functions (none), then the flags
		Memory nativeArgs = new Memory(6 * 8);
		nativeArgs.clear();
		nativeArgs.setNativeLong(4 * Native.POINTER_SIZE, new NativeLong(args.flags));
		long rv = slotEvents().C_Initialize(nativeArgs).longValue();
		if (rv != 0) {
			throw new PKCS11Exception(rv, "C_Initialize");
		}
	}

	private SlotEvents slotEvents() {
		if (slotEvents == null) {
			slotEvents = Native.load(path, SlotEvents.class);
		}
		return slotEvents;
	}

	<T> T call(Call<T> call) throws PKCS11Exception {
		try {
			return call.run(pkcs11);
		} catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
			throw new PKCS11Exception(e.getErrorCode(), e.getMessage());
		}
	}

	public Slot[] getSlotList(boolean tokenPresent) throws TokenException {
		long[] slotIDs = call(p -> p.C_GetSlotList(tokenPresent));
		return Arrays.stream(slotIDs).mapToObj(id -> new Slot(this, id)).toArray(Slot[]::new);
	}

	/** Returns the slot of the next event; a module answer other than CKR_OK is thrown. */
	public Slot waitForSlotEvent(boolean dontBlock, Object reserved) throws TokenException {
		NativeLongByReference slot = new NativeLongByReference();
		long rv = slotEvents().C_WaitForSlotEvent(new NativeLong(dontBlock ? 1 : 0), slot, null).longValue();
		if (rv != 0) {
			throw new PKCS11Exception(rv, "C_WaitForSlotEvent");
		}
		return new Slot(this, slot.getValue().longValue());
	}

	/** Finalizes the PKCS#11 module (C_Finalize). */
	@Override
	public void finalize() throws TokenException {
		if (pkcs11 != null) {
			call(p -> {
				p.C_Finalize(null);
				return null;
			});
		}
	}
}
