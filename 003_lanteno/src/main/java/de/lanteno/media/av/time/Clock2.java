package de.lanteno.media.av.time;

/**
 * A clock representation based on RationalTime.
 * 
 * The provided {@link TimeBase} is the resolution of the clock time stamps.
 */
public interface Clock2 extends Comparable {
	
	/** The current clock time as a {@link RationalTime} */
	RationalTime now();
	
	/** The TimeBase (resolution) of this clock */
	TimeBase timebase();
	
	/** The clock time of origin (may be null) */
	RationalTime start();
	
	/** True if this clock is running */
	boolean isRunning();
	
	/**
	 * Orders two clocks by their current time only; timebase, start and running state take no
	 * part.
	 */
	default int compareNow(Clock2 other) {
		return now().compareValue(other.now());
	}

	@Override
	default int compareTo(Object o) {
		// Throws ClassCastException when compared with anything that is not a Clock2.
		return compareNow((Clock2) o);
	}
}
