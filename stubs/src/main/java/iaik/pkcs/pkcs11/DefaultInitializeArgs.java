/*
 * Stand-in for the IAIK PKCS#11 wrapper's DefaultInitializeArgs, not that library: the default
 * arguments (the module may use the OS's locking), which Module.initialize applies.
 */
package iaik.pkcs.pkcs11;

public class DefaultInitializeArgs {
}
