package com.raltafen.clm.cryptolib.event;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.IntBuffer;

/**
 * JNA binds each method to the exported symbol of the same name, so the names must not change.
 */
public interface EventPKCS11Library extends Library {
	public interface CK_LOCKMUTEX extends Callback {
		int invoke(Pointer pMutex);
	}

	public interface CK_UNLOCKMUTEX  extends Callback{
		int invoke(Pointer pMutex);
	}
	
	public interface CK_CREATEMUTEX extends Callback{
		int invoke(PointerByReference ppMutex);
	}

	public interface CK_DESTROYMUTEX  extends Callback{
		int invoke(Pointer pMutex);
	}
	
    public interface CK_NOTIFY extends Callback{

    	  
        int invoke
        (
          int hSession,     /** The session's handle*/
          int event,        /** The type of event  */
          Pointer pApplication /** Passed to C_OpenSession  */
        );
      }

	
    /* This is the PKCS #11 "Function List" structure.  All of the
       function pointers therein point to the PKCS #11 function
       declarations. */
	public static class CK_FUNCTION_LIST extends  PointerType{
		 public CK_FUNCTION_LIST(){
			 
		 }
		 /**
		  * Wraps an existing native address. Nothing is allocated here.
		  */
		 public CK_FUNCTION_LIST(Pointer address){
			 super(address);
		 }
	}
	
	/**
	 * pSlot receives the id of the slot that had the event. The return value is the PKCS #11
	 * status code.
	 */
	int C_WaitForSlotEvent(int flags, IntBuffer pSlot,Pointer pReserved);
	
	/**
	 * JNA picks this overload when an IntByReference is passed instead of an IntBuffer.
	 */
	@Deprecated
	int C_WaitForSlotEvent(int flags, IntByReference pSlot, Pointer pReserved);
	
	/**
	 * pInitArgs points to a CK_C_INITIALIZE_ARGS in native memory.
	 */
	int C_Initialize(Pointer pInitArgs);

}
