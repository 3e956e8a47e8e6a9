/*
 * Stand-in for the IAIK PKCS#11 wrapper's Session, not that library: written from the calls that
 * clm-cryptolib makes.
 */
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.objects.Attribute;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.PKCS11Constants;

public class Session {
	private final Token token;
	private final long handle;

	Session(Token token, long handle) {
		this.token = token;
		this.handle = handle;
	}

	public Token getToken() {
		return token;
	}

	public Module getModule() {
		return token.getSlot().getModule();
	}

	/** Logs in as the normal user when userType is true, else as the security officer. */
	public void login(boolean userType, char[] pin) throws TokenException {
		getModule().call(p -> {
			p.C_Login(handle, userType ? PKCS11Constants.CKU_USER : PKCS11Constants.CKU_SO, pin);
			return null;
		});
	}

	public void logout() throws TokenException {
		getModule().call(p -> {
			p.C_Logout(handle);
			return null;
		});
	}

	public void closeSession() throws TokenException {
		getModule().call(p -> {
			p.C_CloseSession(handle);
			return null;
		});
	}

	public void findObjectsInit(iaik.pkcs.pkcs11.objects.Object template) throws TokenException {
		CK_ATTRIBUTE[] attributes = template.getAttributes().stream()
				.map(a -> new CK_ATTRIBUTE(a.getType(), a.getValue())).toArray(CK_ATTRIBUTE[]::new);
		getModule().call(p -> {
			p.C_FindObjectsInit(handle, attributes);
			return null;
		});
	}

	/** The objects found, each with its CLASS, LABEL and VALUE read from the token. */
	public iaik.pkcs.pkcs11.objects.Object[] findObjects(int maxObjectCount) throws TokenException {
		long[] found = getModule().call(p -> p.C_FindObjects(handle, maxObjectCount));
		iaik.pkcs.pkcs11.objects.Object[] objects = new iaik.pkcs.pkcs11.objects.Object[found.length];
		for (int i = 0; i < found.length; i++) {
			long object = found[i];
			CK_ATTRIBUTE[] read = { new CK_ATTRIBUTE(Attribute.CLASS), new CK_ATTRIBUTE(Attribute.LABEL),
					new CK_ATTRIBUTE(Attribute.VALUE) };
			getModule().call(p -> {
				p.C_GetAttributeValue(handle, object, read);
				return null;
			});
			objects[i] = new iaik.pkcs.pkcs11.objects.Object();
			for (CK_ATTRIBUTE attribute : read) {
				objects[i].putAttribute(attribute.type, attribute.pValue);
			}
		}
		return objects;
	}

	public void findObjectsFinal() throws TokenException {
		getModule().call(p -> {
			p.C_FindObjectsFinal(handle);
			return null;
		});
	}
}
