package de.lanteno.media.mpeg4.descriptor;

import java.nio.ByteBuffer;

public class EsDescriptor extends BaseDescriptor {

	private DecoderConfigDescriptor decoderConfig;
	private DescriptorFactory factory = new DescriptorFactory();
	
	public DecoderConfigDescriptor getDecoderConfig() {
		return decoderConfig;
	}

	@Override
	protected void parseHeader(byte tag, ByteBuffer buffer) {
		super.parseHeader(tag, buffer);
		
		/*
		 * class ES_Descriptor extends BaseDescriptor : bit(8)
		 * tag=ES_DescrTag { bit(16) ES_ID; bit(1) streamDependenceFlag; bit(1)
		 * URL_Flag; bit(1) OCRstreamFlag; bit(5) streamPriority; if
		 * (streamDependenceFlag) bit(16) dependsOn_ES_ID; if (URL_Flag) { bit(8)
		 * URLlength; bit(8)
		 * URLstring[URLlength]; } if (OCRstreamFlag) bit(16) OCR_ES_Id;
		 * DecoderConfigDescriptor decConfigDescr;
		 * SLConfigDescriptor slConfigDescr; IPI_DescrPointer ipiPtr[0 .. 1];
		 * IP_IdentificationDataSet ipIDS[0 .. 255]; IPMP_DescriptorPointer
		 * ipmpDescrPtr[0 .. 255]; LanguageDescriptor langDescr[0 . . 255];
		 * QoS_Descriptor qosDescr[0 .. 1]; RegistrationDescriptor regDescr[0 .
		 * . 1]; ExtensionDescriptor extDescr[0 . . 255];
		 * <p/>
		 * }
		 */
		
		
		// skip the es id
		buffer.getShort();
		
		// Bits 7, 6 and 5 are the stream-dependence, URL and OCR flags. The low five bits (stream
		// priority) are ignored. The optional fields below follow each other in the stream, so
		// they must be skipped in this order.
		int flags = buffer.get() & 0xff;
		if ((flags & 0x80) != 0) {
			// stream dependence flag
			// skip the dependent es id
			buffer.getShort();
		}

		if ((flags & 0x40) != 0) {
			// URL flag
			int len = buffer.get() & 0xff;
			// The URL length is one unsigned byte, so 0..255 bytes are skipped.
			for (int i = 0; i < len; i++) {
				// skip the URL-string
				buffer.get();
			}
		}

		if ((flags & 0x20) != 0) {
			// OCR stream flag
			// skip OCR ES id
			buffer.getShort();
		}
		
		// The next descriptor must have tag 0x04. Another known tag fails the cast with
		// ClassCastException. Anything after the decoder config is not read.
		decoderConfig = (DecoderConfigDescriptor)factory.createDescriptor(buffer);
		
	}
}
