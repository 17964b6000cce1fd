/*
 * Turns a position into a percentage of total, e.g. 50 of 200 gives 25. Otherwise it returns the
 * last value, initially -1.
 */
package QuabeTix;

class ProgressTracker {

	long total = 0L;
	private int percent = -1;

	public void setTotal(long value) {
		this.total = value;
	}
	int computePercent(long position) {
		if (this.total > 0L && position > 0L) {
			this.percent = (int)((position * 100L) / this.total);
		}
		return this.percent;
	}
}
