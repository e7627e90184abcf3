/*
 * Stores a frame count together with a frame rate and a whole-frames-per-second timebase derived
 * from it, turns timecode text into that count and back again, and converts the count to and from
 * RationalTime. Every factory (ofTicks, ofSeconds, parse, withTimebase, plus) ends in the
 * FrameRate constructor, which derives the timebase and rejects rates whose tick is longer than
 * half a second (except exactly one second). Parsing multiplies whole seconds by frames per second
 * and subtracts dropped frame labels for drop-frame text. Formatting reverses this with
 * dropFrameAdjust before splitting the count into hours, minutes, seconds and frames.
 */
package de.lanteno.media.av.time;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import de.lanteno.base.EmptyChecks;
import de.lanteno.media.av.FrameRate;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A timecode is a collection of hours, minutes, seconds and frames
 * where the exact number of frames per second depends on the timecode
 * type (and therefore also the {@link TimeBase}).
 */
public class Timecode
{
    public enum TimecodeFlag
    {
        /** Timecode uses drop-frame numbering */
        TC_DROP_FRAME,
        TC_24_HOUR_MAX,
        TC_NEG_TIMES_OK
    }
    static private Logger LOG = LoggerFactory.getLogger( Timecode.class.getName() );

    private static final String COLON = ":";
    private static final String SEMICOLON = ";";

    /** Corresponds to one frame */
	private TimeBase timebase;
    private long frameCount;
    private FrameRate frameRate;
    
    private final List<TimecodeFlag> flags;
    
    public static Timecode forTimebase(TimeBase timebase) {
		// Yields the last tick before 100 hours: at 1/25, 360000 s become 9,000,000 ticks, minus
		// one is 8,999,999, which formats as 99:59:59:24.
		return ofTicks(timebase, timebase.convert(360000, TimeBase.of(1,1)) - 1);
	}

    /**
     * Creates a timecode from a frame count in the given timebase.
     * @param timebase
     * @param ticks
     * @param flags
     */
    public static Timecode ofTicks(TimeBase timebase, long ticks, TimecodeFlag... flags)
    {
    	return new Timecode(timebase,ticks, flags);
    }
    
    /**
     * Creates a timecode from a frame count at the given frame rate.
     * @param frameRate
     * @param ticks
     * @param flags
     */
    public static Timecode ofTicks(FrameRate frameRate, long ticks, TimecodeFlag... flags) {
    	return new Timecode(frameRate, ticks, flags);
    }
    
    public static Timecode ofSeconds(TimeBase timebase, double seconds, TimecodeFlag... flags) {
    	// Divides by the tick length and rounds half up, so 2.0 s at 1/25 gives 50 ticks.
    	long ticks = Math.round(seconds/timebase.doubleValue());
    	return new Timecode(timebase, ticks, flags);
    }
    
    public static Timecode ofSeconds(FrameRate frameRate, double seconds, TimecodeFlag... flags) {
    	// Multiplies by the rate's double value and rounds half up, so 2.0 s at rate 25 gives 50
    	// ticks.
    	long ticks = Math.round(seconds*frameRate.doubleValue());
    	return new Timecode(frameRate, ticks, flags);
    }

    /**
     * Returns this timecode in the given timebase, keeping the time in seconds.
     */
    public Timecode withTimebase(TimeBase timebase)
    {
		// Same timebase: nothing to convert
		if ( this.timebase.equals( timebase ) )
		{
			return this;
		}

		// Goes through seconds and rounds again, so 50 ticks at 1/25 (2.0 s) become 60 ticks at
		// 1/30; flags are not carried over.
		return ofSeconds(timebase, ticksToSeconds(frameCount, this.timebase));
    }
    
    private Timecode(TimeBase timebase, long ticks, TimecodeFlag... flags) {
        // Reduces and inverts the timebase to get a rate, so 1/25 becomes 25/1; the frame rate is
        // then the primary value.
        this(FrameRate.fromRational(timebase.reduce().invert().toIntRational()), ticks, flags);
    }
    
    private Timecode(FrameRate frameRate, long ticks, TimecodeFlag... flags) {
    	this.frameRate = frameRate;
    	// Rounds the rate up to whole frames per second, so a rate whose value is 29.97 gets a
    	// timebase of 1/30; frames(), frameFormat() and needsDropFrame depend on this whole-number
    	// denominator.
    	this.timebase = timebaseOf(frameRate);
    	this.frameCount = ticks;
    	
    	// Accepts a null array and strips null entries, which parse passes when the text is not
    	// drop frame, so flags never holds null.
    	List<TimecodeFlag> flagList = flags!=null ? new ArrayList<>(Arrays.asList(flags)) : new ArrayList<>();
    	flagList.removeAll(Collections.singleton(null));
        this.flags = ImmutableList.copyOf(flagList);
    	
    	// Allows only ticks of at most half a second, i.e. at least two frames per second, or
    	// exactly one-second ticks, which format without a frames field.
    	Preconditions.checkArgument( timebase.doubleValue()<= 0.5 || timebase.doubleValue() == 1, "invalid timebase " + timebase);
    }
    
    private static TimeBase timebaseOf(FrameRate frameRate) {
    	return TimeBase.of(1, (int) Math.ceil(frameRate.doubleValue()));
    }

	/**
     * @return the timebase on which this timecode is based on
     */
    public TimeBase getTimebase()
    {
        return this.timebase;
    }

    public FrameRate getFrameRate() {
		return frameRate;
	}

    /**
     * @return calculated hours of this timecode
     */
    private int hours(long ticks, TimeBase timebase)
    {
        double secondsPerFrame = ticksToSeconds(ticks, timebase);
        double nominalHours = secondsPerFrame / 3600.0;
        // Truncates total seconds to whole hours without wrapping at 24, so 100 hours stay 100.
        return (int)nominalHours;
    }

    /**
     * @return calculated minutes of this timecode
     */
    private int minutes(long ticks, TimeBase timebase)
    {
        double secondsPerFrame = ticksToSeconds(ticks, timebase);
        double nominalMinutes = secondsPerFrame / 60.0;
        // Keeps only the minutes within the current hour.
        double fractionalMinutes = nominalMinutes % 60;
        return (int)fractionalMinutes;
    }

    /**
     * @return calculated seconds of this timecode
     */
    private int seconds(long ticks, TimeBase timebase)
    {
        double secondsPerFrame = ticksToSeconds(ticks, timebase);
        // Keeps only the whole seconds within the current minute.
        double fractionalSeconds = secondsPerFrame % 60;
        return (int)fractionalSeconds;
    }

    /**
     * @return calculated frames of this timecode
     */
  	private int frames(long ticks, TimeBase timebase)
    {
        // Takes the count modulo frames per second, so 8,999,999 at 1/25 gives frame 24.
        return (int) (ticks % timebase.invert().doubleValue());
    }
    
    public long getFrameCount() {
    	return frameCount;
    }
    
    private double ticksToSeconds(long ticks, TimeBase timebase) {
        // Seconds are ticks times the tick length, e.g. 90000 ticks at 1/25 give 3600.0.
        return (double)(timebase.getNumerator() * ticks) / timebase.getDenominator();
	}
    
    public static Timecode parse(TimeBase timebase, String hmsf) {
    	return parse(timebase, hmsf, true);
    }

    /**
     * Parse a text into a timecode for the given timebase.
     * @param timebase
     * @param hmsf
     * @param useDropFrame
     * @return the parsed timecode
     * @throws IllegalArgumentException If timecode text could not be parsed
     */
    public static Timecode parse(TimeBase timebase, String hmsf, boolean useDropFrame) {
    	return parse(FrameRate.fromRational(timebase.reduce().invert().toIntRational()), hmsf, useDropFrame);
    }
    
    public static Timecode parse(FrameRate frameRate, String hmsf) {
    	return parse(frameRate, hmsf, true);
    }
    
    public static Timecode parse(FrameRate frameRate, String hmsf, boolean dropFrame)
    {
        EmptyChecks.requireNonEmptyString( hmsf );
        Preconditions.checkNotNull(frameRate);
        TimeBase timebase = timebaseOf(frameRate);
        double timebaseAsDouble = timebase.doubleValue();
        // Same timebase rule as the constructor, checked before any text is parsed.
        Preconditions.checkArgument( timebaseAsDouble <= 0.5 || timebaseAsDouble == 1, "invalid timebase " + timebase);

        int h = 0;
        int m = 0;
        int s = 0;
        int f = 0;

        // Text without separators is padded and split into pairs first, so the chunk logic below
        // always sees separated fields.
        String textToParse = normalize(hmsf, needsDropFrame(frameRate, dropFrame));
        
        String[] chunks = textToParse.split( COLON );
        
        // a '.' or ';' before the frames marks drop frame
        boolean theDotMeansDropFrame = false;
		String dropFrameSeparator = null;
        // Exactly three colon chunks whose last one has five characters, such as "00;02" in
        // "01:00:00;02", means the seconds and frames are joined by a drop-frame separator and
        // must be split into four chunks.
        if (chunks.length == 3 && chunks[2].length() == 5) {
        	switch (chunks[2].charAt(2)) {
        	case '.':
        		theDotMeansDropFrame = true;
        		// Escaped because String.split takes a regular expression, where a bare dot
        		// matches any character.
        		dropFrameSeparator = "\\.";
        		break;
        	case ';':
        		theDotMeansDropFrame = true;
        		dropFrameSeparator = SEMICOLON;
        		break;
        	}
        	if (dropFrameSeparator != null) {
        		// dot means dropframe -> the last element needs to be split again
        		String[] origChunks = chunks;
        		chunks = new String[4];
        		System.arraycopy(origChunks, 0, chunks, 0, origChunks.length-1);
        		String[] subChunks = origChunks[2].split(dropFrameSeparator);
        		chunks[2] = subChunks[0];
        		chunks[3] = subChunks[1];
        	}
        }

        // One-second ticks have no frames field, so at most hours, minutes and seconds are read,
        // filled from the right.
        if ( timebaseAsDouble == 1 )
        {
            Preconditions.checkArgument( chunks.length <= 3, "invalid number of separators (" + chunks.length + ") in " + textToParse);

            if ( chunks.length == 3 )
            {
                h = Integer.valueOf( chunks[0] );
                m = parseMinutes(chunks[1]);
                s = parseSeconds(chunks[2]);
            }
            else if ( chunks.length == 2 )
            {
                m = parseMinutes(chunks[0]);
                s = parseSeconds(chunks[1]);
            }
            else if ( chunks.length == 1 )
            {
                s = parseSeconds(chunks[0]);
            }
        }
        else
        {
            // Fields are filled from the right, so "10:05" means 10 seconds and frame 5.
            Preconditions.checkArgument( chunks.length <= 4, "invalid number of separators (" + chunks.length + ") in " + textToParse);

            if ( chunks.length == 4 )
            {
                h = Integer.valueOf( chunks[0] );
                m = parseMinutes(chunks[1]);
                s = parseSeconds(chunks[2]);
                f = Integer.valueOf( chunks[3] );
            }
            else if ( chunks.length == 3 )
            {
                m = parseMinutes(chunks[0]);
                s = parseSeconds(chunks[1]);
                f = Integer.valueOf( chunks[2] );
            }
            else if ( chunks.length == 2 )
            {
                s = parseSeconds(chunks[0]);
                f = Integer.valueOf( chunks[1] );
            }
            else if ( chunks.length == 1 )
            {
                f = Integer.valueOf( chunks[0] );
            }
        }

        // Whole seconds times frames per second plus frames, so "01:00:00:00" at 1/25 gives 90000.
        long calculatedTicks = (long)timebase.invert().scale(h * 3600 + m * 60 + s) + f;
        if (theDotMeansDropFrame) {
        	int droppedFrames = 0;
        	// NTSC at 29.97 must drop frame 00 or 01 every minute except for every 10th minute
        	// NTSC at 59.94 must drop frame 00, 01, 02 or 03 every minute except for every 10th minute
        	int combinedMinutes = h*60+m;
			if ( frameRate.getNominalRate()==60 ) {
				droppedFrames = 4;
			} else {
				droppedFrames = 2;
			}
        	// Subtracts the dropped labels for every minute except each tenth: "00:10:00;00" at
        	// 1/30 gives 18000 minus 2 times (10 - 1), i.e. 17982.
        	calculatedTicks -= droppedFrames * (combinedMinutes - combinedMinutes/10);
        }
        if ( LOG.isDebugEnabled() ) {
        	LOG.debug("parsed ticks " + calculatedTicks + " (" + timebase + "), seconds=" + timebase.scale(calculatedTicks) + " from " + textToParse);
        }
        // A null flag is passed for non-drop-frame text and removed by the constructor.
        return ofTicks(frameRate, calculatedTicks, theDotMeansDropFrame ? TimecodeFlag.TC_DROP_FRAME : null);
    }
    
    private static boolean needsDropFrame(FrameRate frameRate, boolean dropFrameRequested) {
    	return needsDropFrame(timebaseOf(frameRate), frameRate, dropFrameRequested);
    }
    
    private static boolean needsDropFrame(TimeBase timebase, FrameRate frameRate, boolean dropFrameRequested) {
    	// Drop frame applies only when the rounded timebase is 1/30 or 1/60 and differs from the
    	// TimeBase built from the rate's own getTimeBase(); otherwise the request is ignored.
    	if ( (timebase.getDenominator()==30l || timebase.getDenominator()==60l) && 
    			!timebase.equals(TimeBase.of(frameRate.getTimeBase())) ) {
    		return dropFrameRequested;
    	} else {
    		return false;
    	}
    }
    
    private static String normalize(String hmsf, boolean timecodeUsingDropFrame) {
    	if ( hmsf.contains(COLON) || hmsf.contains(SEMICOLON) ) {
    		return hmsf;
    	} else {
    		// Digits only: padded to eight with zeros, and a separator follows each of the first
    		// three pairs, so "1000" becomes "00:00:10:00", or "00:00:10;00" for drop frame, where
    		// the last separator is a semicolon.
    		String zeroPrefix = Strings.padStart(hmsf, 8, '0');
    		int counter = 0;
    		StringBuilder sb = new StringBuilder();
    		for (int i=0; i<zeroPrefix.length(); i++) {
    			sb.append(zeroPrefix.charAt(i));
    			counter++;
    			if ( counter==2 && i<6 ) {
    				sb.append(timecodeUsingDropFrame && i>= 5 ? SEMICOLON : COLON);
    				counter = 0;
    			}
    		}
    		String corrected = sb.toString();
    		LOG.debug("Corrected input text {} -> {}", hmsf, corrected);
    		return corrected;
    	}
    }
    
    private static int parseSeconds(String seconds) {
		Integer sec = Integer.valueOf( seconds );
		// Out-of-range seconds fail as NumberFormatException, which is an
		// IllegalArgumentException, as parse documents.
		if ( sec < 0 || sec > 59 ) {
			throw new NumberFormatException( "invalid second value: " + sec );
		}
		return sec;
	}

	private static int parseMinutes(String minutes) {
		Integer min = Integer.valueOf( minutes );
		// Out-of-range minutes fail the same way as seconds; hours have no upper bound.
		if ( min < 0 || min > 59 ) {
			throw new NumberFormatException( "invalid minute value: " + min );
		}
		return min;
	}

	private NumberFormat twoDigitFormat()
    {
        NumberFormat nf = NumberFormat.getIntegerInstance();
        nf.setMinimumIntegerDigits(2);

        return nf;
    }

	 // digits of the highest frame number (frame rate - 1)
    private NumberFormat frameFormat()
    {
        NumberFormat nf = NumberFormat.getIntegerInstance();
        // Uses as many digits as the highest frame number: 25 fps gives log10(24) + 1, truncated
        // to 2; 100 fps gives 2 as well.
        nf.setMinimumIntegerDigits( (int)(Math.log10(timebase.invert().doubleValue() - 1 ) + 1) );
        nf.setGroupingUsed( false );

        return nf;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Hashes timebase and frame count only; equals also compares the frame rate, which is
        // compatible because equal objects share all three.
        result = prime * result + ((timebase == null) ? 0 : timebase.hashCode());
        result = prime * result + (int)(frameCount ^ (frameCount >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Timecode other = (Timecode)obj;
        if (timebase == null)
        {
            if (other.timebase != null)
                return false;
        }
        else if (!timebase.equals(other.timebase))
            return false;
        if (frameRate == null)
        {
            if (other.frameRate != null)
                return false;
        }
        else if (!frameRate.equals(other.frameRate))
            return false;
        if (frameCount != other.frameCount)
            return false;
        return true;
    }

    /**
     * Returns a string representation as a sequence of {@code hh:mm:ss:ff} separated by {@code ':'}.
     */
    public String format()
    {
        return formatWith(COLON, SEMICOLON,  false);
    }

    public String format(boolean timecodeUsesDropFrame) {
      return formatWith(COLON, SEMICOLON, timecodeUsesDropFrame);
    }

    /**
     * Returns a string representation as a sequence of {@code hhmmssff} (no separators).
     */
    public String formatNoSeparators()
    {
        return formatWith("", "", false);
    }

	public String formatNoSeparators(boolean timecodeUsesDropFrame) {
		return formatWith("", "", timecodeUsesDropFrame);
	}
    
    /**
     * Returns a string representation as a sequence of {@code hhmmssff} ff can be non two-digit.
     */
    protected String formatWith(String separator, String dropFrameSeparator, boolean timecodeUsesDropFrame)
    {
    	long ticks = frameCount;
    	// The displayed frame number differs from the stored count only when needsDropFrame
    	// confirms the request.
    	boolean doDropFrame = needsDropFrame(timebase, frameRate, timecodeUsesDropFrame);
    	if (doDropFrame) {
    		ticks = dropFrameAdjust(frameCount, timebase);
    	}
        NumberFormat nf = twoDigitFormat();
        StringBuilder result = new StringBuilder();
        result.append(nf.format(hours(ticks, timebase)));
        if (!Strings.isNullOrEmpty(separator)) {
        	result.append(separator);
        }
        result.append(nf.format(minutes(ticks, timebase)));
        if (!Strings.isNullOrEmpty(separator)) {
            result.append(separator);
        }
        result.append(nf.format(seconds(ticks, timebase)));
        // if the timebase is a whole second -> ignore frames
		if (timebase.doubleValue() != 1.0) {
			// Drop frame puts the drop-frame separator before the frames and the plain separator
			// elsewhere.
			if (doDropFrame) {
	        	if (!Strings.isNullOrEmpty(dropFrameSeparator))
	        		result.append(dropFrameSeparator);
			} else {
	        	if (!Strings.isNullOrEmpty(separator))
	        		result.append(separator);
			}
			result.append(frameFormat().format(frames(ticks, timebase)));
		}

        return result.toString();
    }
    
    private long dropFrameAdjust(long ticks, TimeBase timebase) {
    	int dfpmin = 0;
    	int fpmin = 0;
    	if (timebase.getDenominator()==30l) {
    		dfpmin = 2;
    		fpmin = 17982;
    	} else if (timebase.getDenominator()==60l) {
    		dfpmin = 4;
    		fpmin = 35964;
    	} else {
    		return ticks;
    	}
    	// Adds back the skipped labels: 9 times dfpmin per full ten-minute block of fpmin frames,
    	// plus dfpmin per minute inside the block. At 1/30, 17982 gives 17982 + 18 + 2 * ((0 - 2)
    	// / 1798), where the second term truncates to zero, so 18000 formats as 00:10:00;00, the
    	// inverse of parse.
    	return ticks + 9*dfpmin*(ticks/fpmin) + dfpmin*((ticks % fpmin-dfpmin)/(fpmin/10));
    }

    /**
     * Returns this timecode as an absolute integer value of {@link RationalTime}.
     */
    public RationalTime toRationalTime()
    {
        // Each tick of the result is one frame at this timecode's rate, not one tick of the
        // rounded timebase.
        return RationalTime.ofFrameRate(frameCount, frameRate);
    }

    /**
     * Add an offset to this timecode.
     */
    public Timecode plus(RationalTime offset)
    {
        RationalTime result = toRationalTime().plus(offset);
        // The sum is converted back to frames of the same rate, rounded half up, and the flags are
        // kept.
        return ofTicks(frameRate, result.convertTo(frameRate).ticks, getFlags());
    }
    
    public TimecodeFlag[] getFlags() {
    	// Returns a new array, so callers cannot change the stored flags.
    	return flags.toArray(new TimecodeFlag[0]);
    }
    
    @Override
    public String toString() {
        // Uses drop-frame formatting only when the flag was set, e.g. by parsing drop-frame text.
        return format(flags.contains(TimecodeFlag.TC_DROP_FRAME));
    }

}
