/*
 * Holds the stream and channel throughput figures measured for one block size and turns them into
 * one localized line of text. describe picks a write-only or a read-and-write format, depending on
 * the flag set after construction.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.mediatool.Resources;

final class BlockSizeResult
{
	private final int blockSize;
	private final IoTimings streamTimes;
	private final IoTimings channelTimes;

	private boolean writeOnly = false;

	public BlockSizeResult(int blockSize, IoTimings streamTimes, IoTimings channelTimes)
	{
		this.blockSize = blockSize;
		this.streamTimes = streamTimes;
		this.channelTimes = channelTimes;
	}

	public void setWriteOnly(boolean value)
	{
		this.writeOnly = value;
	}

	public String describe()
	{
		// In write-only mode the read fields are left out, so their default zero values never
		// reach the text.
		return writeOnly ?
				Resources.formatText("Navigator.FileSystemStatsDialog.ResultsDialog.WritePerformanceResult",
						blockSize, streamTimes.writeMillis, channelTimes.writeMillis) :
				Resources.formatText("Navigator.FileSystemStatsDialog.ResultsDialog.IOPerformanceResult",
						blockSize, streamTimes.readMillis, streamTimes.writeMillis, channelTimes.readMillis, channelTimes.writeMillis);
	}
}
