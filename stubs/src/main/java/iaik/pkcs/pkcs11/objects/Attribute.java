/*
 * Stand-in for the IAIK PKCS#11 wrapper's objects.Attribute, not that library: a PKCS#11 attribute
 * type (CKA_*) and its value.
 */
package iaik.pkcs.pkcs11.objects;

public class Attribute {
	public static final Long CLASS = 0x00L;
	public static final Long TOKEN = 0x01L;
	public static final Long PRIVATE = 0x02L;
	public static final Long LABEL = 0x03L;
	public static final Long VALUE = 0x11L;

	private final long type;
	private final java.lang.Object value;

	Attribute(long type, java.lang.Object value) {
		this.type = type;
		this.value = value;
	}

	public long getType() {
		return type;
	}

	public java.lang.Object getValue() {
		return value;
	}
}
