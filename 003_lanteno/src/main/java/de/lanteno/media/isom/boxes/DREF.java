/*
 * Data reference box whose entries are child boxes, read through a private registry that has ALIS
 * registered. entryCount comes from the stream when reading, is recomputed from the child list
 * whenever a child is added, and is the only content writeContent writes.
 */
package de.lanteno.media.isom.boxes;

import de.lanteno.media.isom.Box;
import de.lanteno.media.isom.BoxReader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.BoxWriter;
import de.lanteno.media.isom.FullBox;
import de.lanteno.media.isom.IsomFile;
import de.lanteno.media.isom.MethodMarker;
import de.lanteno.media.isom.annotations.Width3;
import de.lanteno.media.qt.boxes.ALIS;

/**
 * Data Reference Box.
 */
public class DREF extends FullBox {
	/**
	 * Registry handed to readChildren for this box's children, so ALIS entries are resolved as
	 * their own box class.
	 */
	private static Box.Registry registry2 = new Box.Registry();
	static {
		registry2.register(ALIS.class);
	}
	public static final BoxType TYPE = BoxType.fromString("dref");

	private int entryCount;

	public DREF(IsomFile repository) {
		super(repository, TYPE);
		// Starts at header size plus the 4-byte entry count that writeContent writes.
		setSize(headerSize() + 4);
	}

	@MethodMarker
	@Width3(intSize = 32)
	public int getEntryCount() {
		return entryCount;
	}

	@Override
	public void addChild(Box box) {
		super.addChild(box);
		// Keeps the written count equal to the number of children after every add.
		entryCount = getChildren().size();
	}

	@Override
	public void applyHeader(BoxReader reader) {
		super.applyHeader(reader);
		entryCount = reader.readInt();
		readChildren(reader, registry2);
	}

	@Override
	protected void writeContent(BoxWriter writer) {
		writer.writeInt(entryCount);
	}
}
