/*
 * Stand-in for the IAIK PKCS#11 wrapper's objects.Object, not that library: a PKCS#11 object as the
 * attributes that a search template sets or that Session.findObjects read from the token.
 */
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.UnsupportedAttributeException;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class Object {

	public interface ObjectClass {
		Long DATA = 0L;
	}

	private final Map<Long, Attribute> attributes = new LinkedHashMap<>();

	public void putAttribute(long type, java.lang.Object value) {
		attributes.put(type, value instanceof byte[] ? new ByteArrayAttribute(type, (byte[]) value)
				: value instanceof char[] ? new CharArrayAttribute(type, (char[]) value) : new Attribute(type, value));
	}

	public Attribute getAttribute(long type) throws UnsupportedAttributeException {
		Attribute attribute = attributes.get(type);
		if (attribute == null) {
			throw new UnsupportedAttributeException("No attribute 0x" + Long.toHexString(type));
		}
		return attribute;
	}

	public Collection<Attribute> getAttributes() {
		return attributes.values();
	}
}
