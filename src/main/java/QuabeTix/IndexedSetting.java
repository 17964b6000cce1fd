/*
 * Base class holding an index that stays -1 until setIndex assigns one.
 */
package QuabeTix;

 abstract class IndexedSetting{
	protected int index = -1;
	public void setIndex(int index) {
		this.index = index;
	}
}
