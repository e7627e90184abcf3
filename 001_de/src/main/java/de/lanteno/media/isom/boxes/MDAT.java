package de.lanteno.media.isom.boxes;

import de.lanteno.media.isom.Box2;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.isom.MovieFile;
import de.lanteno.media.isom.ByteWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The media data box, built from files and buffers. Their bytes follow the header in the order
 * they were added.
 */
public class MDAT extends Box2 {

	public static final FourCC TYPE = FourCC.of("mdat");
	
	private List<DataChunk> chunks = new ArrayList<>();
	
	
	/**
	 * Creates an empty MDAT box instance.
	 *
	 * @param movieFile
	 */
	public MDAT(final MovieFile movieFile) {
		super(movieFile, TYPE);
		setSize(headerSize());
	}

	/* (non-Javadoc)
	 * @see de.lanteno.media.isom.Box2#headerSize()
	 */
	@Override
	public int headerSize() {
		return super.headerSize();
	}
	
	public void addFile(File file) {
		this.chunks.add(DataChunk.of(file));
		// The box grows by the file's length at the time of the call.
		setSize(getSize() + file.length());
	}
	
	public void addFiles(File[] files) {
		for (File file : files) {
			addFile(file);
		}
	}
	
	public void addBuffer(ByteBuffer buffer) {
		this.chunks.add(DataChunk.of(buffer));
		// Only the bytes between the buffer's position and its limit are counted.
		setSize(getSize() + buffer.remaining());
	}
	
	/* (non-Javadoc)
	 * @see de.lanteno.media.isom.Box2#write(de.lanteno.media.isom.ByteWriter)
	 */
	@Override
	public void write(ByteWriter writer) throws IOException {
		super.write(writer);
		for (DataChunk chunk : this.chunks) {
			// Each chunk carries either a file or a buffer.
			if (chunk.file != null) {
				FileInputStream input = new FileInputStream(chunk.file);
				try {
					input.getChannel().transferTo(0, chunk.file.length(), writer);
				} finally { 
					// The stream is closed even when the transfer throws.
					input.close();
				}
			} else if (chunk.buffer != null) {
				writer.write(chunk.buffer);
			}
		}
	}
}
