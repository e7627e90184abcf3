/*
 * Reads a channel layout box: a layout tag, a bitmap and a counted list of channel descriptions,
 * each a label, flags and three coordinates.
 */
package de.lanteno.media.qt.boxes.stsd.audio.ext;

import de.lanteno.media.isom.ByteReader;
import de.lanteno.media.isom.BoxField;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.isom.FullBox;
import de.lanteno.media.isom.MovieFile;
import de.lanteno.media.isom.attr.Bits;

public class CHAN extends FullBox {
	
	public static final FourCC TYPE = FourCC.of("chan");
	
	private int channelLayoutTag;
	private int channelBitmap;
	private ChannelDescription[] channelDescriptions;
	
	public CHAN(MovieFile mf) {
		super(mf, TYPE);
	}

	@BoxField
	@Bits(bits = 32)
	public int getChannelLayoutTag() {
		return channelLayoutTag;
	}
	
	@BoxField
	@Bits(bits = 32)
	public int getChannelBitmap() {
		return channelBitmap;
	}
	
	@BoxField
	public ChannelDescription[] getChannelDescriptions() {
		return channelDescriptions;
	}

	@Override
	public void read(ByteReader in) {
		super.read(in);
		channelLayoutTag = in.readInt();
		channelBitmap = in.readInt();
		int numDescriptions = in.readInt();
		// Each description takes 20 bytes after the 12 bytes of tag, bitmap and count, so the
		// count is capped by what the box holds: a 44-byte box with a 12-byte header allows (44 -
		// 12 - 12) / 20 = 1.
		long maxDescriptions = (getSize() - headerSize() - 12) / 20;
		// A stored count above 2^31 - 1 reads as negative; both cases throw before the array is
		// allocated.
		if (numDescriptions < 0 || numDescriptions > maxDescriptions) {
			throw new IllegalArgumentException(
					"invalid channel description count: " + numDescriptions);
		}
		channelDescriptions = new ChannelDescription[numDescriptions];
		for (int i = 0; i < numDescriptions; i++) {
			ChannelDescription cd = new ChannelDescription();
			channelDescriptions[i] = cd;
			cd.label = in.readInt();
			cd.flags = in.readInt();
			cd.coordinates = new float[3];
			// Coordinates are stored as raw float bits and reinterpreted, not converted.
			cd.coordinates[0] = Float.intBitsToFloat(in.readInt());
			cd.coordinates[1] = Float.intBitsToFloat(in.readInt());
			cd.coordinates[2] = Float.intBitsToFloat(in.readInt());
		}
	}
	
}
