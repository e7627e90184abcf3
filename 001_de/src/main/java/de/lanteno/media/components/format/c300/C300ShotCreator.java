/*
 * Builds one shot per C300 clip folder by collecting that folder's MXF files, in sorted order, as
 * the shot's essences.
 */
package de.lanteno.media.components.format.c300;

import de.lanteno.base.Comparators;
import de.lanteno.content.Folder;
import de.lanteno.content.Listing;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;
import de.lanteno.media.components.format.EssenceShotInfo;
import de.lanteno.media.components.format.MediaFormat;
import de.lanteno.media.components.format.ShotInfo;
import de.lanteno.media.components.format.ShotInfoHandler;

import java.util.List;
import java.util.stream.Collectors;

public class C300ShotCreator extends ShotInfoHandler {

	public C300ShotCreator(Folder root, MediaFormat format) {
		super(root, format);
	}

	@Override
	protected ShotInfo createShot(Folder folder) {
		// Only files whose extension is exactly "MXF" count. The listing is closed by
		// try-with-resources once the shot is built.
		try (Listing<RegularFile> f = folder
				.filterFiles(entry -> entry != null && C300Format.MXF_EXTENSION.equals(FileUtils.getExtension(entry.getName())))) {
			// Sorting fixes the essence order, so the first essence is the lowest file under
			// Comparators.ascendingOrder. A folder without MXF files still yields a shot with no
			// essences.
			List<RegularFile> essences = f.stream().sorted(Comparators.ascendingOrder()).collect(Collectors.toList());
			EssenceShotInfo essence = new EssenceShotInfo(this);
			essences.forEach(essence::addEssence);
			return essence;
		}
	}

}
