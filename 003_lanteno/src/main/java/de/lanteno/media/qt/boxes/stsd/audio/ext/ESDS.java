/*
 * Parses an elementary stream descriptor box. applyHeader reads every byte after the header into
 * an array and passes it to DescriptorFactory. The result is cast to EsDescriptor, so a factory
 * result of any other type throws ClassCastException.
 */
package de.lanteno.media.qt.boxes.stsd.audio.ext;

import de.lanteno.media.isom.BoxReader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.FullBox;
import de.lanteno.media.isom.IsomFile;
import de.lanteno.media.isom.MethodMarker;
import de.lanteno.media.mpeg4.descriptor.DescriptorFactory;
import de.lanteno.media.mpeg4.descriptor.EsDescriptor;

import java.nio.ByteBuffer;

public class ESDS extends FullBox {

	public static final BoxType TYPE = BoxType.fromString("esds");

	private EsDescriptor descriptor;

	public ESDS(final IsomFile file) {
		super(file, TYPE);
	}

	@MethodMarker
	public EsDescriptor getDescriptor() {
		return this.descriptor;
	}

	@Override
	public void applyHeader(final BoxReader reader) {
		super.applyHeader(reader);
		// The body length is totalSize minus headerSize, narrowed to int.
		final int size = (int) (this.totalSize() - this.headerSize());
		final byte[] data = new byte[size];
		for (int i = 0; i < size; i++) {
			data[i] = reader.readByte();
		}

		this.descriptor = (EsDescriptor) new DescriptorFactory()
				.createDescriptor(ByteBuffer.wrap(data));
	}
}
