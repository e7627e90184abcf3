/*
 * Mutable read and write figures for one I/O method, zero by default.
 */
package de.lanteno.mediatool.actions;

class IoTimings
{
	long readMillis;
	long writeMillis;

	public IoTimings(long readMillis, long writeMillis)
	{
		this.readMillis = readMillis;
		this.writeMillis = writeMillis;
	}

	public IoTimings()
	{
	}
}
