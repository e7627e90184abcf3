/*
 * Full box that carries an entry count followed by child boxes, parsed with a class-level registry
 * that knows the ALIS type. The count is taken from the stream on read and recomputed from the
 * child list on each addChild. write puts the count between the full-box header and the children.
 */
package de.lanteno.media.isom.boxes;

import de.lanteno.media.isom.Box2;
import de.lanteno.media.isom.BoxField;
import de.lanteno.media.isom.BoxRegistry;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.isom.FullBox;
import de.lanteno.media.isom.MovieFile;
import de.lanteno.media.isom.ByteReader;
import de.lanteno.media.isom.ByteWriter;
import de.lanteno.media.isom.attr.Bits;
import de.lanteno.media.qt.boxes.ALIS;

import java.io.IOException;

/**
 * ISO/IEC 14496-12 8.7.2
 * 
 */
public class DREF extends FullBox {
	
	private static BoxRegistry boxRegistry = new BoxRegistry();
	static {
		boxRegistry.register(ALIS.class);
	}
	
	public static final FourCC TYPE = FourCC.of("dref");
	
	private int entryCount;
	
	
	/**
	 * Creates a new DREF instance.
	 */
	public DREF(final MovieFile movieFile) {
		super(movieFile, TYPE);
		// Header plus the 4-byte entry count that write emits.
		setSize(headerSize() + 4);
	}

	/**
	 * @return the entryCount
	 */
	@BoxField @Bits(bits = 32)
	public int getEntryCount() {
		return entryCount;
	}

	/* (non-Javadoc)
	 * @see de.lanteno.media.isom.Box2#addChild(de.lanteno.media.isom.Box2)
	 */
	@Override
	public void addChild(final Box2 child) {
		super.addChild(child);
		entryCount = super.getChildren().size();
	}

	/* (non-Javadoc)
	 * @see de.lanteno.media.isom.Box2#read(de.lanteno.media.isom.ByteReader)
	 */
	@Override
	public void read(final ByteReader reader) {
		super.read(reader);
		this.entryCount = reader.readInt();
		// Children are parsed with boxRegistry, the registry filled in the static block.
		readChildrenWith(reader, boxRegistry);
	}

	/* (non-Javadoc)
	 * @see de.lanteno.media.isom.FullBox#write(de.lanteno.media.isom.ByteWriter)
	 */
	@Override
	public void write(final ByteWriter writer) throws IOException {
		super.write(writer);
		writer.writeInt(entryCount);
		writeChildren(writer);
	}
}
