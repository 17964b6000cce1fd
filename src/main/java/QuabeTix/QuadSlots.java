package QuabeTix;

/**
 * Four independent slots, each created when the object is made.
 */
class QuadSlots {
	public Slot first = new Slot();

	public Slot second = new Slot();

	public Slot third = new Slot();

	public Slot fourth = new Slot();
}
