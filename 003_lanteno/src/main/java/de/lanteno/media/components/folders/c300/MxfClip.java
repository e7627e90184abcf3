/*
 * Turns each shot folder into a ShotInfo whose essence is that folder's MXF files, added in name
 * order.
 */
package de.lanteno.media.components.folders.c300;

import de.lanteno.base.NamedComparators;
import de.lanteno.content.Listing;
import de.lanteno.content.RegularFile;
import de.lanteno.content.Folder;
import de.lanteno.file.FileHelper;
import de.lanteno.media.components.folders.Clip2;
import de.lanteno.media.components.folders.ListedShotContainer;
import de.lanteno.media.components.folders.MediaFormat;
import de.lanteno.media.components.folders.ShotInfo;

import java.util.List;
import java.util.stream.Collectors;

public class MxfClip extends ListedShotContainer {

	public MxfClip(Folder folder, MediaFormat format) {
		super(folder, format);
	}

	@Override
	protected Clip2 createShot(Folder shotFolder) {
		List<RegularFile> mxfs;
		try (Listing<RegularFile> entries =
						shotFolder.filterFiles(f-> f != null && "MXF".equals(FileHelper.getExtension(f.getName())))) {
			mxfs = entries.stream().sorted(NamedComparators.nameComparator()).collect(Collectors.toList());
		}

		ShotInfo info = new ShotInfo(this);
		mxfs.forEach(info::addEssence);
		return info;
	}
}
