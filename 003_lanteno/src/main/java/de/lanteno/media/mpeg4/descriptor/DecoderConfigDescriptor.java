package de.lanteno.media.mpeg4.descriptor;

import java.nio.ByteBuffer;

public class DecoderConfigDescriptor extends BaseDescriptor {

	private DecoderSpecificInfo decoderSpecificInfo;
	
	public DecoderSpecificInfo getDecoderSpecificInfo() {
		return decoderSpecificInfo;
	}
	
	@Override
	protected void parseHeader(byte tag, ByteBuffer buffer) {
		super.parseHeader(tag, buffer);
		
		
		/*
		 * class DecoderConfigDescriptor extends BaseDescriptor : bit(8)
		 * tag=DecoderConfigDescrTag { bit(8) objectTypeIndication; bit(6)
		 * streamType; bit(1) upStream; const bit(1) reserved=1;
		 * bit(24) bufferSizeDB; bit(32) maxBitrate;
		 * bit(32) avgBitrate; decoderSpecificInfo[0 .. 1]; profileLevelIndicationIndexDescriptor
		 * profileLevelIndicationIndexDescr [0..255];
		 * }
		 */
		
		// skip objectTypeIndication, streamType
		buffer.get();
		buffer.get();
		// skip bufferSize and bitrates
		buffer.getShort();
		// getShort plus get consume the 24-bit bufferSizeDB. The two getInt calls then skip
		// maxBitrate and avgBitrate.
		buffer.get();
		buffer.getInt();
		buffer.getInt();

		DescriptorFactory f = new DescriptorFactory();
		// Only the first child descriptor is read. An unknown tag throws IllegalArgumentException,
		// and any other known type leaves decoderSpecificInfo null.
		BaseDescriptor desc = f.createDescriptor(buffer);
		if (desc instanceof DecoderSpecificInfo) {
			decoderSpecificInfo = (DecoderSpecificInfo) desc;
		}
	}
}
