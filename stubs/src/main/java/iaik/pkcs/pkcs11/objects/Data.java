/*
 * Stand-in for the IAIK PKCS#11 wrapper's objects.Data, not that library: a DATA object.
 */
package iaik.pkcs.pkcs11.objects;

public class Data extends Object {
}
