/*
 * Base class for sample description entries. After the normal box header it reads and writes an
 * 8-byte prefix: six reserved bytes and a 16-bit data reference index. write emits the header,
 * then the prefix, then the subclass content, then the children.
 */
package de.lanteno.media.isom.boxes.stsd;

import de.lanteno.media.isom.Box;
import de.lanteno.media.isom.BoxReader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.BoxWriter;
import de.lanteno.media.isom.IsomFile;
import de.lanteno.media.isom.MethodMarker;
import de.lanteno.media.isom.annotations.Width3;

public abstract class SampleEntry extends Box {

	private short dataReferenceIndex;

	protected SampleEntry(IsomFile isom, BoxType type) {
		super(isom, type);
	}
	
	@MethodMarker
	@Width3(bits=16)
	public short getDataReferenceIndex() {
		return dataReferenceIndex;
	}

	public void setDataReferenceIndex(short dataReferenceIndex) {
		this.dataReferenceIndex = dataReferenceIndex;
	}

	@Override
	protected int headerSize() {
		// The extra 8 bytes are the reserved block plus the index, so sizes computed by subclasses
		// must build on this value.
		return super.headerSize() + 8;
	}	
	
	@Override
	public void applyHeader(BoxReader reader) {

		// reserved (6 bytes)
		for(int i = 0; i < 6; i++){
			// Reserved bytes are read and discarded, and on write they are always regenerated as
			// zeros.
			reader.readByte();
		}

		dataReferenceIndex = reader.readShort();
	}	
	
	/**
	 * @see Box#write(BoxWriter)
	 */
	@Override
	public void write(BoxWriter writer) {
		writeHeader(writer);

		// reserved, 6 bytes
		for(int i = 0; i < 6; i++){
			writer.writeByte((byte)0);
		}

		writer.writeShort(dataReferenceIndex);
		
		writeContent(writer);
		writeChildren(writer);
	}
	
	
}
