/*
 * Container box without fields of its own: read hands the whole payload to readChildren, and write
 * writes the header through the superclass and then the children.
 */
package de.lanteno.media.isom.boxes;

import de.lanteno.media.isom.Box2;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.isom.MovieFile;
import de.lanteno.media.isom.ByteReader;
import de.lanteno.media.isom.ByteWriter;

import java.io.IOException;

public class MDIA extends Box2 {
	
	public static final FourCC TYPE = FourCC.of("mdia");
	
	/**
	 * Creates an empty MDIA instance.
	 *
	 * @param movieFile
	 */
	public MDIA(final MovieFile movieFile) {
		super(movieFile, TYPE);
		// Size starts as the bare header, matching a box with no children yet.
		setSize(headerSize());
	}

	/* (non-Javadoc)
	 * @see de.lanteno.media.isom.Box2#read(de.lanteno.media.isom.ByteReader)
	 */
	@Override
	public void read(final ByteReader reader) {
		readChildren(reader);
	}

	/* (non-Javadoc)
	 * @see de.lanteno.media.isom.Box2#write(de.lanteno.media.isom.ByteWriter)
	 */
	@Override
	public void write(final ByteWriter writer) throws IOException {
		super.write(writer);
		writeChildren(writer);
	}
}
