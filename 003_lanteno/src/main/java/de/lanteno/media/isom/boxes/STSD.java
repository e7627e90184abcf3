/*
 * Reads a sample description box: after the full-box header comes an entry count and then the
 * entries, which are parsed as child boxes through a registry that maps format codes to sample
 * entry classes. When children are added with addChild, the count is kept equal to the number of
 * children. writeContent emits only the count.
 */
package de.lanteno.media.isom.boxes;

import de.lanteno.media.av.MediaType;
import de.lanteno.media.format.MediaFormat;
import de.lanteno.media.isom.Box;
import de.lanteno.media.isom.BoxReader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.BoxWriter;
import de.lanteno.media.isom.FullBox;
import de.lanteno.media.isom.IsomFile;
import de.lanteno.media.qt.boxes.stsd.audio.AudioSampleEntry;
import de.lanteno.media.qt.boxes.stsd.audio.MP4A;
import de.lanteno.media.qt.boxes.stsd.timecode.TMCD;
import de.lanteno.media.qt.boxes.stsd.video.AVC1;
import de.lanteno.media.qt.boxes.stsd.video.VideoSampleEntry;

public class STSD extends FullBox {

	@SuppressWarnings("hiding")
	public static final BoxType TYPE = BoxType.fromString("stsd");
	/**
	 * Filled once in the static block: each video format code maps to VideoSampleEntry and each
	 * audio code to AudioSampleEntry, then AVC1, MP4A and TMCD are registered by class; formats in
	 * other categories get no generic mapping.
	 */
	private static Registry registry3 = new Registry();

	static {
		for (MediaFormat format : MediaFormat.values()) {
			if (format.getCategory() == MediaType.VIDEO) {
				registry3.register(BoxType.fromString(format.getCode()), VideoSampleEntry.class);
			} else if (format.getCategory() == MediaType.AUDIO) {
				registry3.register(BoxType.fromString(format.getCode()), AudioSampleEntry.class);
			}
		}

		registry3.register(AVC1.class);
		registry3.register(MP4A.class);
		registry3.register(TMCD.class);
	}

	private int entryCount;

	public STSD(IsomFile isomFile) {
		super(isomFile, TYPE);
		// 4 bytes for the entry count.
		setSize(headerSize() + 4);
	}

	public int getEntryCount() {
		return entryCount;
	}

	@Override
	public void addChild(Box b) {
		super.addChild(b);
		// Recounting after each add keeps the written count in step with the children.
		entryCount = getChildren().size();
	}

	@Override
	public void applyHeader(BoxReader reader) {
		super.applyHeader(reader);

		entryCount = reader.readInt();

		readChildren(reader, registry3);
	}

	@Override
	protected void writeContent(BoxWriter writer) {
		writer.writeInt(entryCount);
	}
}
