/*
 * Sets up a movie's timecode track and writes its single sample. The constructor links the track
 * to a video track, when one is given, and sets the track dimensions; writeTimecode then adds one
 * sample holding the start frame count and marks the track's data as ended. Because of that,
 * writeTimecode is meant to be called once.
 */
package de.lanteno.prores.codec;

import com.google.common.base.Preconditions;

import de.lanteno.jni.IntPointer;
import de.lanteno.jni.Library;
import de.lanteno.jni.LongPointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.prores.PRSize;
import de.lanteno.prores.ProResErrors;
import de.lanteno.prores.ProResFileWriter;
import de.lanteno.prores.ProResFileWriter.PRSampleTimingInfo;
import de.lanteno.prores.ProResFileWriter.ProResFileWriterRef;
import de.lanteno.prores.ProResFormatDescription;
import de.lanteno.prores.ProResFormatDescription.ProResTimecodeFlags;
import de.lanteno.prores.ProResFormatDescription.ProResTimecodeFormatDescriptionRef;
import de.lanteno.prores.ProResTime.PRTime;
import de.lanteno.prores.ProResTypes;

import java.nio.ByteOrder;

class TimecodeTrackWriter
{
	private ProResFileWriterRef writerRef;
	private int trackId;

	TimecodeTrackWriter(ProResFileWriterRef writerRef, int trackId, VideoTrackWriter parent)
	{
		this.writerRef = writerRef;
		this.trackId = trackId;

		// Defaults to 20 by 20; with a parent video track the width becomes the video width and
		// the height stays 20, so 1920-wide video gives 1920 by 20.
		int width = 20;
		int height = 20;
		if (parent != null)
		{
			// Pairs the video track's index with this timecode track's id for setTrackReferences.
			int[] refs = { parent.trackIndex, trackId };
			ProResErrors.check(ProResFileWriter.setTrackReferences(writerRef, refs));
			width = ((VideoStream) parent.track).getWidth();
		}

		PRSize size = STDLib.allocate(PRSize.class).get();
		try
		{
			size.width(width);
			size.height(height);
			ProResFileWriter.ProResFileWriterSetTrackDimensions(writerRef, trackId, size);
		}
		finally
		{
			STDLib.freeStruct(size);
		}
	}

	void writeTimecode(Timecode timecode, TimeValue duration)
	{
		Preconditions.checkNotNull(timecode);
		Preconditions.checkNotNull(duration);

		TimeBase timeBase = timecode.getTimebase();
		// Only time bases with numerator 1 are accepted, so 1/25 passes and 1001/30000 is
		// rejected; the description then gets one tick of that base and the integer denominator,
		// which is 25 for 1/25.
		Preconditions.checkArgument(timeBase.getNumerator() == 1L, "Unsupported timebase, numerator must be 1 but is %s", timeBase.getNumerator());
		ProResTimecodeFormatDescriptionRef tcDesc = ProResFormatDescription.createTimecodeFormatDescription(TimeValue.of(1L, timeBase), timeBase.getIntDenominator(), ProResTimecodeFlags.fromTimeCodeFlags(timecode.getFlags()), null, 0L, (short) 0);

		// The frame count is narrowed to int before it is stored, so values beyond the int range
		// do not survive.
		long frameNumber = timecode.getFrameCount();
		// the frame number sample is stored big-endian
		IntPointer mTimeCodeDataPointer = IntPointer.of(ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN ? Integer.reverseBytes((int) frameNumber) : (int) frameNumber);

		PRSampleTimingInfo info = STDLib.allocate(PRSampleTimingInfo.class).get();
		// The one sample starts at 0 in the timecode's time base and lasts for the duration given
		// by the caller.
		PRTime ppts = PRTime.createFrom(TimeValue.of(0, timeBase));
		PRTime pduration = PRTime.createFrom(duration);
		info.timeStamp(ppts);
		info.duration(pduration);

		LongPointer mSampleBufferCountOutPointer = LongPointer.allocateValues(Library.intSize);
		try
		{
			// Adds exactly one sample of int size that holds the frame number; ProResErrors.check
			// throws when the status reports an error.
			ProResErrors.check(ProResFileWriter.ProResFileWriterAddSampleBufferToTrack(writerRef, trackId, mTimeCodeDataPointer, Library.intSize, null, tcDesc, 1L, 1L, info.ptr, 1L, mSampleBufferCountOutPointer));
		}
		finally
		{
			// Every native allocation made above is freed whether or not adding the sample
			// succeeded.
			STDLib.release(mTimeCodeDataPointer);
			PRTime.safeFreePRTime(ppts);
			PRTime.safeFreePRTime(pduration);
			STDLib.freeStruct(info);
			STDLib.release(mSampleBufferCountOutPointer);
			ProResTypes.release(tcDesc);
		}

		// Reached only when the sample was added without an exception; it closes the track to
		// further data.
		ProResFileWriter.ProResFileWriterMarkEndOfDataForTrack(writerRef, trackId);
	}
}
