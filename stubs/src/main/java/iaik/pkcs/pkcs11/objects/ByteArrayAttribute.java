/*
 * Stand-in for the IAIK PKCS#11 wrapper's objects.ByteArrayAttribute, not that library.
 */
package iaik.pkcs.pkcs11.objects;

public class ByteArrayAttribute extends Attribute {

	ByteArrayAttribute(long type, byte[] value) {
		super(type, value);
	}

	public byte[] getByteArrayValue() {
		return (byte[]) getValue();
	}
}
