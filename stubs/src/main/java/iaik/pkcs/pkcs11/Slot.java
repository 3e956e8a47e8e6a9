/*
 * Stand-in for the IAIK PKCS#11 wrapper's Slot, not that library: written from the calls that
 * clm-cryptolib makes.
 */
package iaik.pkcs.pkcs11;

public class Slot {
	private final Module module;
	private final long slotID;

	Slot(Module module, long slotID) {
		this.module = module;
		this.slotID = slotID;
	}

	public long getSlotID() {
		return slotID;
	}

	public Module getModule() {
		return module;
	}

	public SlotInfo getSlotInfo() throws TokenException {
		return new SlotInfo(module.call(p -> p.C_GetSlotInfo(slotID)));
	}

	public Token getToken() {
		return new Token(this);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Slot && ((Slot) o).module == module && ((Slot) o).slotID == slotID;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(slotID);
	}
}
