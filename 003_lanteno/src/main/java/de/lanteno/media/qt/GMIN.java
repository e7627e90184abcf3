package de.lanteno.media.qt;

import com.google.common.base.Preconditions;

import de.lanteno.media.av.FourCC;
import de.lanteno.media.isom.ByteReader;
import de.lanteno.media.isom.ByteWriter;
import de.lanteno.media.isom.FullBox;
import de.lanteno.media.isom.MovieFile;
import de.lanteno.media.isom.MethodMarker;
import de.lanteno.media.isom.annotations.Width3;

import java.io.IOException;

/**
 * Graphics mode and opcolor
 */
public class GMIN extends FullBox {

	public static final FourCC TYPE = FourCC.of("gmin");

	private short graphicsMode;

	private short[] opColor = new short[3];

	/** A value of 256 represents 1.0, or full volume for audio tracks */
	private short balance;

	public GMIN(MovieFile isom) {
		super(isom, TYPE);
		// Twelve content bytes: graphics mode 2, three opcolor values 6, balance 2, reserved 2.
		setSize(headerSize() + 12);
	}

	/**
	 * Specifies a transfer mode that controls how colors in the video are
	 * combined with colors already on the screen, a transparency value, or a
	 * pattern to draw other visual tracks over.
	 */
	@MethodMarker
	@Width3(intSize = 16)
	public short getGraphicsMode() {
		return graphicsMode;
	}

	public void setGraphicsMode(short graphicsMode) {
		this.graphicsMode = graphicsMode;
	}

	/**
	 * Specifies a color for a transfer mode. For example, when the transfer
	 * mode transparent is set, the operation color behaves like a key color;
	 * that is, pixels of this color in the video are not copied to the
	 * destination. When the transfer mode blend is set, the RGB values of the
	 * image are multiplied by the corresponding RGB values of the opcolor to
	 * create the values used in the output. When the transfer mode dither copy
	 * is set, this color is ignored.
	 */
	@MethodMarker
	@Width3(intSize = 16)
	public short[] getOpColor() {
		return opColor;
	}

	/**
	 * The array is stored, not copied, so later changes by the caller show in the box;
	 * writeContent needs exactly three entries.
	 */
	public void setOpColor(short[] opColor) {
		Preconditions.checkArgument(opColor != null && opColor.length == 3);
		this.opColor = opColor;
	}

	/**
	 * A value of 256 represents 1.0, or full volume for audio tracks
	 */
	@MethodMarker
	@Width3(intSize = 16)
	public short getBalance() {
		return balance;
	}

	public void setBalance(short balance) {
		this.balance = balance;
	}

	@Override
	public void read(ByteReader reader) {
		// Parent header fields come first in the stream, before graphics mode.
		super.read(reader);

		graphicsMode = reader.readShort();

		// A fresh array keeps a read from overwriting an array a caller passed to setOpColor.
		opColor = new short[3];
		for (int i = 0; i < 3; i++) {
			opColor[i] = reader.readShort();
		}

		balance = reader.readShort();

		// reserved
		reader.readShort();
	}

	@Override
	public void write(ByteWriter writer) throws IOException {
		super.write(writer);
		// Field order must match applyHeader and the twelve bytes counted in the constructor.
		writer.writeShort(graphicsMode);
		for (int i = 0; i < 3; i++) {
			writer.writeShort(opColor[i]);
		}
		writer.writeShort(balance);
		// reserved
		writer.writeShort((short) 0);
	}
}
