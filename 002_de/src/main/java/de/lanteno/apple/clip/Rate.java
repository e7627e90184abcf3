/*
 * Value holder for a resolved rate: a rational time base, an integer timebase and an NTSC flag.
 * The constructor is package-private, so instances are built inside this package, as RateResolver
 * does.
 */
package de.lanteno.apple.clip;

import de.lanteno.media.av.time.TimeBase;

public class Rate
{
	private final TimeBase rational;
	private final int timebase;
	private final boolean ntsc;

	Rate ( TimeBase rational, int timebase, boolean ntsc )
	{
		this.rational = rational;
		this.timebase = timebase;
		this.ntsc = ntsc;
	}

	public TimeBase getRational()
	{
		return rational;
	}

	public int getTimebase()
	{
		return timebase;
	}

	public boolean isNtsc()
	{
		return ntsc;
	}
}
