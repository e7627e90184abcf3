/*
 * Represents a container box with no fields of its own: read() parses only its children via
 * readChildren, and write() emits the Box2 header before them. A new box starts at header size.
 */
package de.lanteno.media.qt.boxes;

import de.lanteno.media.isom.ByteReader;
import de.lanteno.media.isom.ByteWriter;
import de.lanteno.media.isom.Box2;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.isom.MovieFile;

import java.io.IOException;

public class TAPT extends Box2 {
	
	public static final FourCC TYPE = FourCC.of("tapt");

	public TAPT(MovieFile movie) {
		super(movie, TYPE);
		setSize(headerSize());
	}
	
	@Override
	public void read(ByteReader reader) {
		readChildren(reader);
	}
	
	@Override
	public void write(ByteWriter writer) throws IOException {
		super.write(writer);
		writeChildren(writer);
	}
}
