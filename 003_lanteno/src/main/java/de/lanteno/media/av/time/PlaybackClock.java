package de.lanteno.media.av.time;

/**
 * A millisecond clock that scales the elapsed wall-clock time by a playback rate
 * and offsets it by an optional origin.
 */
public class PlaybackClock implements Clock2 {
	
	private RationalTime origin;
	private float rate = 1f ;
	private long startMillis = 0l;

	@Override
	public TimeBase timebase() {
		return TimeBase.MILLISECONDS;
	}

	@Override
	public RationalTime now() {
		// elapsed millis since restart, scaled by the rate
		RationalTime scaledMillis = RationalTime
				.of(System.currentTimeMillis() - startMillis, TimeBase.MILLISECONDS)
				.scale(rate);
		
		// The origin is the base time of start 
		return origin!=null ? scaledMillis.plus(origin) : scaledMillis;
	}

	@Override
	public RationalTime start() {
		return origin;
	}

	@Override
	public boolean isRunning() {
		return false;
	}
	
	/**
	 * Elapsed time restarts from zero now; now() then returns start plus elapsed millis times
	 * rate. For example, rate 2 after 500 ms gives 1000 ms past start. A null start means no
	 * origin.
	 */
	public void restart(RationalTime start, float rate) {
		this.origin = start;
		this.rate=rate;
		this.startMillis = System.currentTimeMillis();
	}

}
