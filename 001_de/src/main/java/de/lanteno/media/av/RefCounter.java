/*
 * Unsynchronised counter; MediaBuffer's retain and release change it under that buffer's lock.
 */
package de.lanteno.media.av;

public class RefCounter {

	
	private long count;
	
	public RefCounter() {
		this.count = 0;
	}

	public long getCount() {
		return count;
	}

	long increment() {
		count++;
		return count;
	}
	
	long decrement() {
		count--;
		return count;
	}
}
