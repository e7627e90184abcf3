/*
 * Turns an R3D source folder into shots and answers which shot a file belongs to. createShot
 * splits a shot folder's visible files by extension into R3D essences and mov proxies, each sorted
 * by name. parse runs the inherited pass and then an extra pass for the RDC pattern, and
 * containsEssence accepts RDC matches the same way. findEssence may only be called after parse.
 */
package de.lanteno.media.components.folders.r3d;

import com.google.common.collect.Lists;

import de.lanteno.base.NamedComparators;
import de.lanteno.base.Pair;
import de.lanteno.content.Listing;
import de.lanteno.content.RegularFile;
import de.lanteno.content.Folder;
import de.lanteno.file.FileHelper;
import de.lanteno.media.components.folders.Clip2;
import de.lanteno.media.components.folders.ListedShotContainer;
import de.lanteno.media.components.folders.MediaFormat;
import de.lanteno.media.components.folders.PatternFolder;

import java.util.List;
import java.util.Objects;

public class R3dSourceParser extends ListedShotContainer {

	public R3dSourceParser(Folder source, MediaFormat format) {
		super(source, format);
	}

	//---- ListedShotContainer ----

	@Override
	protected Clip2 createShot(Folder folder) {
		List<RegularFile> r3ds = Lists.newArrayList();
		List<RegularFile> movs = Lists.newArrayList();
		// Hidden files and nulls are filtered out. The extension test ignores case, so both .r3d
		// and .R3D count, while other files such as wav are skipped. The listing is closed by
		// try-with-resources before the shot is built.
		try (Listing<RegularFile> files = folder
			.filterFiles(file -> file != null && !file.isHidden())) {
			for (RegularFile entry : files) {
				String ext = FileHelper.getExtension(entry.getName());
				if ("R3D".equalsIgnoreCase(ext)) {
					r3ds.add(entry);
				}
				else if ("mov".equalsIgnoreCase(ext)) {
					movs.add(entry);
				}
			}
		}
		
		// Sorting with nameComparator fixes the order of essences and proxies, so the first proxy,
		// and the thumbnail drawn from the essences, are the first by name.
		R3dShotInfo result = new R3dShotInfo(this);
		r3ds.stream()
			.sorted(NamedComparators.nameComparator())
			.forEach(result::addEssence);
		movs.stream()
			.sorted(NamedComparators.nameComparator())
			.forEach(result::addProxy);
		return result;
	}

	@Override
	public boolean containsEssence(RegularFile name) {
		// A file matching the RDC pattern counts as essence even when the inherited check would
		// reject it.
		return matchesShot(name, new PatternFolder.PathPattern(R3dMedia.FILE_PATTERNS.get(R3dMedia.R3dFileKind.RDC))) || super.containsEssence(name);
	}

	@Override
	public void parse() {
		super.parse();

		// The RDC pass runs after the inherited parse, with the same pattern that detect and
		// containsEssence use.
		parseShot(new PatternFolder.PathPattern(R3dMedia.FILE_PATTERNS.get(R3dMedia.R3dFileKind.RDC)));
	}

	@Override
	public Pair<Clip2.EssenceRole, Clip2> findEssence(RegularFile entry) {
		// parsed and shots come from the superclass; calling this before parse throws.
		if (!parsed)
			throw new IllegalStateException("Shot info has not yet been parsed");
		else {
			return shots.stream()
				.map(clip -> {
					R3dShotInfo shot = (R3dShotInfo) clip;
					
					RegularFile thumbnail = shot.getThumbnail();
					RegularFile proxy = shot.getFirstProxy();

					// For each shot the checks run in a fixed order: thumbnail, then secondaries,
					// then the first proxy, then the other proxies. The first shot with any match
					// wins, and null means no shot holds the file. A first proxy yields PROXY even
					// though getProxyEntries also contains it.
					if (thumbnail != null && thumbnail.equals(entry))
						return Pair.of(Clip2.EssenceRole.PRIMARY_ESSENCE, clip);
					else if (shot.getSecondaries().contains(entry))
						return Pair.of(Clip2.EssenceRole.SECONDARY_ESSENCE, clip);
					else if (proxy != null && proxy.equals(entry))
						return Pair.of(Clip2.EssenceRole.PROXY, clip);
					else if (shot.getProxyEntries().contains(entry))
						return Pair.of(Clip2.EssenceRole.PROXY_SECONDARY, clip);
					else
						return null;
				})
				.filter(Objects::nonNull)
				.findFirst()
				.orElse(null);
		}
	}
}
