/*
 * Copies every payload byte after the FullBox header into an array and hands it to
 * DescriptorFactory, keeping the result as an elementary stream descriptor.
 */
package de.lanteno.media.qt.boxes.stsd.audio.ext;

import de.lanteno.media.mpeg4.descriptor.EsDescriptor;
import de.lanteno.media.mpeg4.descriptor.DescriptorFactory;
import de.lanteno.media.isom.BoxField;
import de.lanteno.media.isom.ByteReader;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.isom.FullBox;
import de.lanteno.media.isom.MovieFile;

import java.nio.ByteBuffer;

public class ESDS extends FullBox {

	public static final FourCC TYPE = FourCC.of("esds");
	
	private EsDescriptor descriptor;

	public ESDS(MovieFile mf) {
		super(mf, TYPE);
	}

	@BoxField
	public EsDescriptor getDescriptor() {
		return descriptor;
	}

	@Override
	public void read(ByteReader in) {
		super.read(in);
		// Payload length is the box size minus the header, narrowed to int.
		int descriptorLength = (int) (getSize() - headerSize());
		byte[] b = new byte[descriptorLength];
		for (int i = 0; i < descriptorLength; i++) {
			b[i] = in.readByte();
		}
		// The cast throws ClassCastException if the factory returns another descriptor type.
		descriptor = (EsDescriptor) new DescriptorFactory().createDescriptor(ByteBuffer.wrap(b));
	}

}
