/*
 * Represents a full box of five signed 32-bit values read in declaration order after the full-box
 * header. It has getters only, no write override and no size set in its constructor, so its values
 * and size come only from read() and whatever the superclass reads from the header.
 */
package de.lanteno.media.qt.boxes;

import de.lanteno.media.isom.BoxField;
import de.lanteno.media.isom.ByteReader;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.isom.FullBox;
import de.lanteno.media.isom.MovieFile;
import de.lanteno.media.isom.attr.Bits;

public class CSLG extends FullBox {

	public static final FourCC TYPE = FourCC.of("cslg");

	private int compositionToDtsShift;
	private int leastDisplayOffset;
	private int greatestDisplayOffset;
	private int compositionStartTime;
	private int compositionEndTime;

	public CSLG(MovieFile movie) {
		super(movie, TYPE);
	}

	/**
	 * @return the compositionToDtsShift
	 */
	@BoxField
	@Bits(32)
	public int getCompositionToDtsShift() {
		return compositionToDtsShift;
	}

	/**
	 * @return the leastDisplayOffset
	 */
	@BoxField
	@Bits(32)
	public int getLeastDisplayOffset() {
		return leastDisplayOffset;
	}

	/**
	 * @return the greatestDisplayOffset
	 */
	@BoxField
	@Bits(32)
	public int getGreatestDisplayOffset() {
		return greatestDisplayOffset;
	}

	/**
	 * @return the compositionStartTime
	 */
	@BoxField
	@Bits(32)
	public int getCompositionStartTime() {
		return compositionStartTime;
	}

	/**
	 * @return the compositionEndTime
	 */
	@BoxField
	@Bits(32)
	public int getCompositionEndTime() {
		return compositionEndTime;
	}

	@Override
	public void read(ByteReader reader) {
		super.read(reader);

		// Reads consume the stream in sequence; swapping any two of these lines would assign
		// values to the wrong fields, since nothing identifies them but position.
		compositionToDtsShift = reader.readInt();
		leastDisplayOffset = reader.readInt();
		greatestDisplayOffset = reader.readInt();
		compositionStartTime = reader.readInt();
		compositionEndTime = reader.readInt();
	}

}
