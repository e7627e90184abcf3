/*
 * Holds a sample description box: a 32-bit entry count followed by sample entry children.
 * parseChildren builds the children through a registry shared by all instances. The static block
 * maps the four-character code of every video SampleEntryType to VideoSampleEntry and every audio
 * one to AudioSampleEntry, skipping other media types. It then registers the AVC1, MP4A and TMCD
 * classes. updateSize refreshes entryCount from the child list, so it must run before writeFields
 * for the written count to match the children.
 */
package de.lanteno.media.isom.boxes;

import de.lanteno.media.av.MediaType;
import de.lanteno.media.isom.BoxHeader;
import de.lanteno.media.isom.BoxRegistry;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.ContainerBox;
import de.lanteno.media.isom.DataReader;
import de.lanteno.media.isom.DataWriter;
import de.lanteno.media.isom.FullBox;
import de.lanteno.media.codec.SampleEntryType;
import de.lanteno.media.qt.boxes.stsd.audio.AudioSampleEntry;
import de.lanteno.media.qt.boxes.stsd.audio.MP4A;
import de.lanteno.media.qt.boxes.stsd.timecode.TMCD;
import de.lanteno.media.qt.boxes.stsd.video.AVC1;
import de.lanteno.media.qt.boxes.stsd.video.VideoSampleEntry;

public class STSD extends FullBox {
	public static final BoxType TYPE = BoxType.of("stsd");
	
	private static BoxRegistry registry;
	
	private int entryCount;
	
	static {
		registry = new BoxRegistry();
		
		for (SampleEntryType type : SampleEntryType.values()) {
			if (type.getMediaType() == MediaType.VIDEO) {
				registry.register(BoxType.of(type.getFourCc()), VideoSampleEntry.class);
			} else if (type.getMediaType() == MediaType.AUDIO) {
				registry.register(BoxType.of(type.getFourCc()), AudioSampleEntry.class);
			}
		}
		
		registry.register(AVC1.class);
		registry.register(MP4A.class);
		registry.register(TMCD.class);
	}

	public STSD(BoxHeader header) {
		super(header, TYPE);
		// Four payload bytes for the entry count.
		setSize(headerSize() + 4);
	}
	
	public int getEntryCount() {
		return entryCount;
	}
	
	@Override
	public void updateSize(ContainerBox container) {
		super.updateSize(container);
		this.entryCount = getChildren().size();
	}
	
	@Override
	public void parseFields(DataReader in) {
	    super.parseFields(in);
		this.entryCount = in.readInt();
		parseChildren(in, registry);
	}
	
	@Override
	protected void writeFields(DataWriter out) {
	    out.writeInt(entryCount);
	}
}
