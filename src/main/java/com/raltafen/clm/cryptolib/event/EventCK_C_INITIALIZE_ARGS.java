/*
 * Mirrors the PKCS #11 initialization-arguments structure as a JNA Structure, with four mutex
 * callbacks, flags and a reserved pointer laid out in native memory. EventPKCS11.c_Initialize
 * calls write() and then hands getPointer() to the native C_Initialize, so field edits reach the
 * module only after a write.
 */
package com.raltafen.clm.cryptolib.event;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class EventCK_C_INITIALIZE_ARGS extends Structure {

	public static class ByReference extends EventCK_C_INITIALIZE_ARGS implements Structure.ByReference{}
	public static class ByValue extends EventCK_C_INITIALIZE_ARGS implements Structure.ByValue{}
	
	public EventPKCS11Library.CK_CREATEMUTEX CreateMutex;
	public EventPKCS11Library.CK_DESTROYMUTEX DestroyMutex;
	public EventPKCS11Library.CK_LOCKMUTEX LockMutex;
	public EventPKCS11Library.CK_UNLOCKMUTEX UnlockMutex;
	public int flags;
	public Pointer pReserved;

	public EventCK_C_INITIALIZE_ARGS() {
		
	}

	
	public EventCK_C_INITIALIZE_ARGS(EventPKCS11Library.CK_CREATEMUTEX CreateMutex,
			EventPKCS11Library.CK_DESTROYMUTEX DestroyMutex, EventPKCS11Library.CK_LOCKMUTEX LockMutex,
			EventPKCS11Library.CK_UNLOCKMUTEX UnlockMutex, int flags,
			Pointer pReserved) {
		super();
		this.CreateMutex = CreateMutex;
		this.DestroyMutex = DestroyMutex;
		this.LockMutex = LockMutex;
		this.UnlockMutex = UnlockMutex;
		this.flags = flags;
		this.pReserved = pReserved;
	}

	@Override
	protected List getFieldOrder() {
		// JNA lays out the native fields in exactly this order, and each string must match a
		// public field name.
		return Arrays.asList("CreateMutex", "DestroyMutex", "LockMutex", "UnlockMutex", "flags", "pReserved");
	}
	
	/**
	 * The copy shares this structure's native memory. Calling write() before s.read() makes the
	 * copy load the current fields instead of stale memory.
	 */
	protected ByReference newByReference() { ByReference s = new ByReference(); s.useMemory(getPointer()); write(); s.read(); return s; }
	protected ByValue newByValue() { ByValue s = new ByValue(); s.useMemory(getPointer()); write(); s.read(); return s; }
	protected EventCK_C_INITIALIZE_ARGS newInstance() { EventCK_C_INITIALIZE_ARGS s = new EventCK_C_INITIALIZE_ARGS(); s.useMemory(getPointer()); write(); s.read(); return s; }
	
}
