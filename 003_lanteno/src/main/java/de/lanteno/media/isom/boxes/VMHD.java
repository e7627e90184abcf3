/*
 * Models the video media header, with a 16-bit graphics mode and a three-entry opcolor array.
 * applyHeader reads them after the FullBox header, and writeContent writes them in the same order.
 */
package de.lanteno.media.isom.boxes;

import com.google.common.base.Preconditions;

import de.lanteno.media.isom.BoxReader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.BoxWriter;
import de.lanteno.media.isom.FullBox;
import de.lanteno.media.isom.IsomFile;
import de.lanteno.media.isom.MethodMarker;
import de.lanteno.media.isom.annotations.Width3;

public class VMHD extends FullBox {
	
	public static final BoxType TYPE = BoxType.fromString("vmhd");

	private short graphicsMode;
	private short[] opcolor = new short[3];
	
	public VMHD(IsomFile isomFile) {
		super(isomFile, TYPE);
		// The 8 bytes are the graphics mode (2) plus three 2-byte opcolor values (6).
		setSize(this.headerSize() + 8);
	}

	@MethodMarker
	@Width3(bits = 16)
	public short getGraphicsMode() {
		return graphicsMode;
	}

	public void setGraphicsMode(short graphicsMode) {
		this.graphicsMode = graphicsMode;
	}

	@MethodMarker
	@Width3(bits = 16)
	public short[] getOpcolor() {
		return opcolor;
	}

	public void setOpcolor(short[] opcolor) {
		// Exactly three entries are required, because writeContent indexes 0 to 2 and the size
		// assumes 6 bytes.
		Preconditions.checkArgument(opcolor != null && opcolor.length == 3);
		this.opcolor = opcolor;
	}

	@Override
	public void applyHeader(BoxReader reader) {
		super.applyHeader(reader);
		
		graphicsMode = reader.readShort();
		// A fresh array is allocated, so an array passed earlier to setOpcolor is not overwritten
		// by parsing.
		opcolor = new short[3];
		for (int i = 0; i < 3; i++) {
			opcolor[i] = reader.readShort();
		}
	}
	
	@Override
	protected void writeContent(BoxWriter writer) {
		writer.writeShort(graphicsMode);
		for (int i = 0; i < 3; i++) {
			writer.writeShort(opcolor[i]);
		}
	}
}
