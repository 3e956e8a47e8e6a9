/*
 * Stand-in for the IAIK PKCS#11 wrapper's objects.CharArrayAttribute, not that library.
 */
package iaik.pkcs.pkcs11.objects;

public class CharArrayAttribute extends Attribute {

	CharArrayAttribute(long type, char[] value) {
		super(type, value);
	}

	public char[] getCharArrayValue() {
		return (char[]) getValue();
	}
}
