/*
 * Maps an input file or folder to the media item it stands for in two container kinds. A folder
 * with the IMF hint is opened as an IMF package, and the named composition playlist gives the
 * item, or the first playlist when none is named. A file with an R3D extension or hint is looked
 * up in the index. Its clip's primary item is then found in an R3D package two or three levels up.
 * Any other input resolves to null.
 */
package de.lanteno.me.metadata;

import com.google.common.base.Strings;

import de.lanteno.content.FsNode;
import de.lanteno.content.RegularFile;
import de.lanteno.content.ResourceException;
import de.lanteno.content.Folder;
import de.lanteno.content.Path2;
import de.lanteno.base.Pair;
import de.lanteno.file.FileHelper;
import de.lanteno.me.exception.IllegalInputSettingException;
import de.lanteno.me.exception.InputItemNotFoundException;
import de.lanteno.me.resource.FolderMediaContainerInput;
import de.lanteno.media.components.folders.Clip2;
import de.lanteno.media.components.folders.MediaContainer;
import de.lanteno.media.components.folders.MediaFormat;
import de.lanteno.media.components.folders.imf.ImfPlaylist;
import de.lanteno.media.components.index.IndexControl;

import java.io.File;
import java.text.MessageFormat;
import java.util.List;
import java.util.function.Predicate;

public final class InputResolver {

	private static final String IMF_HINT = "IMF";

	private static final String R3D_HINT = "R3D";
	private static final String R3D_EXTENSION = "R3D";

	/**
	 * Returns null when the folder holds no IMF container or no playlist matches.
	 */
	public static RegularFile findCompositionItem(Folder folder, String filename) {
		MediaContainer imfPackage = MediaFormat.IMF_FORMAT.findContainer(folder);
		if (imfPackage == null) {
			return null;
		}
		imfPackage.parse();
		List<Clip2> clips = imfPackage.getShots();
		// This selector casts every clip to ImfPlaylist and compares its source with the filename;
		// a null or empty filename swaps it for one that accepts any clip.
		Predicate<Clip2> cplSelector = clip -> ((ImfPlaylist) clip).getSource().equals(Path2.of(filename));
		if (Strings.isNullOrEmpty(filename)) {
			cplSelector = clip -> true;
		}
		// Only the first match counts, in the order getShots returns the clips.
		return clips.stream()
				.filter(cplSelector)
				.findFirst()
				.map(Clip2::getPrimary)
				.orElse(null);
	}

	// Walks up the given number of levels from the entry; level 1 is the entry's own parent
	private static Folder ancestorAt(RegularFile entry, int level) {
		// Example: level 3 on a/b/c/file returns a. A level below 1 gives null, as does a chain
		// that runs out before the level is reached.
		if (level < 1) {
			return null;
		}
		Folder folder = entry.getParent();
		int distance = level - 1;
		while (distance > 0) {
			if (folder == null) {
				return null;
			}
			folder = folder.getParent();
			distance--;
		}
		return folder;
	}

	public static RegularFile findPlayableItem(RegularFile entry) {
		// Three levels up is tried first, then two, so a container at the higher folder is
		// preferred.
		Folder clipRoot = ancestorAt(entry, 3);
		MediaContainer r3dPackage = MediaFormat.R3D_FORMAT.findContainer(clipRoot);
		if (r3dPackage == null) {
			clipRoot = ancestorAt(entry, 2);
			r3dPackage = MediaFormat.R3D_FORMAT.findContainer(clipRoot);
		}
		if (r3dPackage == null) {
			return null;
		}
		r3dPackage.parse();
		Pair<Clip2.EssenceRole, Clip2> item = r3dPackage.findEssence(entry);
		// Null when the entry is not an essence of the package.
		return item == null ? null : item.second.getPrimary();
	}

	public static FsNode resolveInput(File uri, FolderMediaContainerInput folderMediaContainerInput,
			IndexControl indexService) {
		String containerHint = folderMediaContainerInput.containerHint();
		// The IMF branch needs a directory; the hint is compared ignoring case.
		if (uri.isDirectory() && IMF_HINT.equalsIgnoreCase(containerHint)) {
			String cpl = folderMediaContainerInput.cpl();
			// Doubled quotes are MessageFormat's escape for a literal apostrophe, so the playlist
			// name appears in single quotes.
			String errorMessage = MessageFormat.format("Couldn''t obtain input from composition playlist ''{0}''", cpl);
			try {
				RegularFile compositionItem = InputResolver.findCompositionItem(indexService.getFolderForFile(uri), cpl);
				if (compositionItem == null) {
					// A missing composition raises a plain RuntimeException; only an I/O error
					// becomes IllegalInputSettingException.
					throw new RuntimeException(errorMessage);
				}
				return compositionItem;
			} catch (ResourceException e) {
				throw new IllegalInputSettingException(errorMessage, e);
			}
		}
		// Either the extension or the hint selects the R3D branch, and the hint alone is enough.
		if (uri.isFile() && (R3D_EXTENSION.equalsIgnoreCase(FileHelper.getExtension(uri.getName())) || R3D_HINT.equalsIgnoreCase(containerHint))) {
			try {
				RegularFile resource = indexService.getItemForFile(uri);
				// This can still return null when no R3D package is found.
				return InputResolver.findPlayableItem(resource);
			} catch (ResourceException e) {
				throw new InputItemNotFoundException(uri.toURI(), e, MessageFormat.format("Couldn''t obtain playable R3D item for file ''{0}''", uri.getName()));
			}
		}
		// Directories without the IMF hint and files that are not R3D end here.
		return null;
	}
}
