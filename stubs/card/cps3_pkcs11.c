/*
 * Stand-in for the card maker's PKCS#11 module, not that module: installed by start-cards.sh at the
 * path that OSHandler names. It hands every call on to p11-kit's client module (CLIENT_MODULE),
 * which reaches the SoftHSM2 tokens that p11-kit server serves. The client exports only
 * C_GetFunctionList, while the project's JNA code (event/EventPKCS11) and the pkcs.wrapper stand-in
 * call C_Initialize and C_WaitForSlotEvent by name, as a card module exports them.
 */
#include <dlfcn.h>
#include <p11-kit/pkcs11.h>

static CK_FUNCTION_LIST_PTR client;

CK_RV C_GetFunctionList(CK_FUNCTION_LIST_PTR_PTR list)
{
	if (client == NULL) {
		void *module = dlopen(CLIENT_MODULE, RTLD_NOW);
		CK_C_GetFunctionList get = module ? (CK_C_GetFunctionList) dlsym(module, "C_GetFunctionList") : NULL;
		if (get == NULL || get(&client) != CKR_OK)
			return CKR_GENERAL_ERROR;
	}
	*list = client;
	return CKR_OK;
}

CK_RV C_Initialize(void *init_args)
{
	CK_FUNCTION_LIST_PTR list;
	CK_RV rv = C_GetFunctionList(&list);
	return rv != CKR_OK ? rv : list->C_Initialize(init_args);
}

CK_RV C_WaitForSlotEvent(CK_FLAGS flags, CK_SLOT_ID_PTR slot, void *reserved)
{
	CK_FUNCTION_LIST_PTR list;
	CK_RV rv = C_GetFunctionList(&list);
	return rv != CKR_OK ? rv : list->C_WaitForSlotEvent(flags, slot, reserved);
}
