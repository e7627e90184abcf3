package de.lanteno.media.widgets;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.ui.action.ContextMenuBuilder;

import javax.swing.JTextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Text field for a timecode string
 *
 * <pre>
 * hh:mm:ss:ff
 * </pre>
 *
 * implemetation detail:
 *
 * - a focus lost event with text that cannot be parsed or lies outside the limits
 *   resets the text to the last valid value
 *
 * - an enterkeyEvent that has a parse error or a value outside the limits in the text
 *   sets the field text to the last valid value
 *
 * - an enterkeyevent that has a parseable value within the limits sets the last valid value to this value
 */
public class TimecodeField extends JTextField {
	
	static final Logger logger = LoggerFactory.getLogger(TimecodeField.class);

	final TimeBase base;
	
	/**
	 * Added when formatting and subtracted when parsing, so values are relative to it: offset 100
	 * and value 5 show the timecode of frame 105.
	 */
	final long offset;
	
	final boolean dropFrame;
	
	long min;
	long max;
	
	long lastValid;
	
	boolean consumeEnter = true;
	
	public TimecodeField( long initialValue, TimeBase base, boolean dropFrame) {
		this( initialValue, base, 0L, Timecode.forTimebase(base).getFrameCount(), dropFrame);
	}

	public TimecodeField(long offset, long initialValue, TimeBase base, boolean dropFrame) {
		this(offset, initialValue, base, 0L, Timecode.forTimebase(base).getFrameCount(), dropFrame);
	}
	
	public TimecodeField( long initialValue, TimeBase base, long minValue, long maxValue, boolean dropFrame) {
		this(0L, initialValue, base, minValue, maxValue, dropFrame);
	}
	
	public TimecodeField(long offset, long initialValue, TimeBase base, long minValue, long maxValue, boolean dropFrame) {
		logger.debug("New timecode textfield, offest {}, value {}, timebase {}, min {}, max {}, dropframe {}", offset, initialValue, base, minValue, maxValue, dropFrame);
		this.offset = offset;
		this.dropFrame = dropFrame;
		Preconditions.checkNotNull(base);
		// Parse errors are reported as -1, so a minimum of zero or more keeps them out of range.
		Preconditions.checkArgument( minValue >= 0, "minValue must be >= 0 (Actual: " + minValue + ")");
		long maxPossible = Timecode.forTimebase(base).getFrameCount();
		// A maximum of zero or less means the last frame below Timecode.forTimebase(base).
		if(maxValue <= 0) {
			maxValue = maxPossible - 1;
		}
		else {
			Preconditions.checkArgument( maxValue <= maxPossible, "maxValue must be <= " + maxPossible + " (Actual: " + maxValue+ ")");
		}
		this.base = base;
		this.min = minValue;
		this.max = maxValue;
	
		addFocusListener(new TimecodeFocusHandler(this));
		ContextMenuBuilder.forComponent(this)
			.add("TimeCodeFieldIncrement", new TimecodeStepAction(this, true))
			.add("TimeCodeFieldDecrement", new TimecodeStepAction(this, false))
			.build();
		addKeyListener(new TimecodeKeyHandler(this));

		// Throws when initialValue lies outside min and max. lastValid stays 0 until focus or
		// Enter updates it.
		setValue(initialValue);
	}
	
	/**
	 * Tries to commit the value stored in the text field to the numeric value.
	 * If no valid value is present in the text field, restores last numeric value.
	 * @return true if the text of the field has changed, false otherwise
	 */
	final boolean commit() {
		long v = parseValue();
		logger.debug("editing finished, text '{}', value {}", getText(), v);
		if( ! isInRange( v)) {
			logger.debug("new value {} not within limits {} - {}, restoring last value {}", v, min, max, lastValid);
			// Invalid or out-of-range text reverts to the last committed value.
			return setValue(lastValid);
		}
		return setValue(v);
	}
	
	public boolean setValue( final long value ) {
		logger.debug("Setting value to {}", value);
		if( ! isInRange(value) ) {
			throw new IllegalArgumentException( "value out of bounds, must be >= " + min + " and <= " + max + " but was " + value);
		}
		// Returns whether the text changed, so callers can tell a real edit from a no-op.
		final String s = Timecode.ofTicks(base, value + offset).format(dropFrame);
		logger.debug("Text value now {}", s);
		final String old = getText();
		if( !s.equals(old)) {
			setText(s);
			return true;
		}
		return false;
	}
	
	public long getValue() {
		long val = parseValue();
		// Falls back to lastValid while the text is unparseable or out of range.
		return isInRange(val) ? val : lastValid;
	}

	public TimeBase getTimecodeBase() {
		return base;
	}

	private long parseValue() {
		String txt = this.getText();
		if(Strings.isNullOrEmpty(txt)) {
			// Empty text counts as frame 0; with offset 100 that parses to -100, which is out of
			// range.
			txt = "0";
		}
		try {
			return Timecode.parse(base, txt, dropFrame).getFrameCount() - offset;
		}
		catch(IllegalArgumentException ex) {
			// -1 is always below min, since min is at least 0.
			return -1;
		}
	}

	private boolean isInRange(long value) {
		return value >= min && value <= max;
	}

	public void setConsumeEnter(boolean consumeEnter) {
		this.consumeEnter = consumeEnter;
	}
}
