/*
 * Holds a channel layout box: a layout tag, a channel bitmap and a counted list of channel
 * descriptions. Each description has a label, flags and three float coordinates. read takes the
 * count from the data and checks it against the bytes the box declares before it allocates
 * anything. write emits the same order and uses a count of zero when no descriptions are set. A
 * new box is sized for its 12 fixed bytes with no descriptions.
 */
package de.lanteno.media.qt.boxes.stsd.audio.ext;

import de.lanteno.media.isom.ByteReader;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.isom.ByteWriter;
import de.lanteno.media.isom.FullBox;
import de.lanteno.media.isom.MovieFile;
import de.lanteno.media.isom.MethodMarker;
import de.lanteno.media.isom.annotations.Width3;

import java.io.IOException;

public class CHAN extends FullBox {

	public static final FourCC TYPE = FourCC.of("chan");

	private int layoutTag;
	private int channelBitmap;
	/**
	 * This is null on a new box; write treats null as an empty list.
	 */
	private ChannelDescription[] descriptions;

	public CHAN(final MovieFile file) {
		super(file, TYPE);
		this.setSize(this.headerSize() + 12);
	}

	@Width3(intSize = 32)
	@MethodMarker
	public int getLayoutTag() {
		return this.layoutTag;
	}

	public void setLayoutTag(final int layoutTag) {
		this.layoutTag = layoutTag;
	}

	@Width3(intSize = 32)
	@MethodMarker
	public int getChannelBitmap() {
		return this.channelBitmap;
	}

	public void setChannelBitmap(final int channelBitmap) {
		this.channelBitmap = channelBitmap;
	}

	@MethodMarker
	public ChannelDescription[] getDescriptions() {
		return this.descriptions;
	}

	/**
	 * Its fields are assigned only in CHAN.read and there are no setters, so descriptions come
	 * only from parsed data.
	 */
	public static class ChannelDescription {

		private int channelFlags;
		private int channelLabel;
		private float[] coordinates;

		@Width3(intSize = 32)
		@MethodMarker
		public int getChannelFlags() {
			return this.channelFlags;
		}

		@Width3(intSize = 32)
		@MethodMarker
		public int getChannelLabel() {
			return this.channelLabel;
		}

		@MethodMarker
		public float[] getCoordinates() {
			return this.coordinates;
		}
	}

	@Override
	public void read(final ByteReader reader) {
		super.read(reader);
		this.layoutTag = reader.readInt();
		this.channelBitmap = reader.readInt();
		final int count = reader.readInt();
		// layout tag, channel bitmap and count take 12 bytes, each
		// description takes 20 bytes
		final long available = this.getSize() - this.headerSize() - 12;
		// Example: with 52 bytes after the header, available is 40, so counts 0 to 2 pass. A count
		// of 3, or a negative count, throws before the array is created, which keeps the array
		// size bounded by the box size.
		if (count < 0 || count > available / 20) {
			throw new IllegalArgumentException(
					"Invalid channel description count: " + count);
		}
		this.descriptions = new ChannelDescription[count];
		for (int i = 0; i < count; i++) {
			final ChannelDescription description = new ChannelDescription();
			this.descriptions[i] = description;
			// The label is read before the flags, the reverse of the getter order above, and write
			// keeps this same order.
			description.channelLabel = reader.readInt();
			description.channelFlags = reader.readInt();
			description.coordinates = new float[3];
			description.coordinates[0] = Float
					.intBitsToFloat(reader.readInt());
			description.coordinates[1] = Float
					.intBitsToFloat(reader.readInt());
			description.coordinates[2] = Float
					.intBitsToFloat(reader.readInt());
		}
	}

	@Override
	public void write(final ByteWriter writer) throws IOException {
		super.write(writer);
		writer.writeInt(this.layoutTag);
		writer.writeInt(this.channelBitmap);
		// A null array is written as a count of zero with no entries.
		final int count = this.descriptions == null ? 0
				: this.descriptions.length;
		writer.writeInt(count);
		for (int i = 0; i < count; i++) {
			final ChannelDescription description = this.descriptions[i];
			writer.writeInt(description.channelLabel);
			writer.writeInt(description.channelFlags);
			writer.writeInt(Float.floatToRawIntBits(description.coordinates[0]));
			writer.writeInt(Float.floatToRawIntBits(description.coordinates[1]));
			writer.writeInt(Float.floatToRawIntBits(description.coordinates[2]));
		}
	}
}
