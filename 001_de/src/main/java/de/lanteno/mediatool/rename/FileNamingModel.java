/*
 * Keeps the output directory chosen for a naming form as a path property, plus an observable list
 * of recently used directories stored in a settings namespace. run opens the namespace, loads the
 * stored history and may restore the last path; stop saves path and history only when the result
 * supplier reports OK. Chosen files pass through applyPath, which turns a choice equal to the
 * common parent of all input files into no path. run must come before stop, since saving writes
 * through the storage field that run sets.
 */
package de.lanteno.mediatool.rename;

import com.google.common.base.Strings;

import de.lanteno.base.ThrowingTask;
import de.lanteno.content.IoSource;
import de.lanteno.file.FileUtils;
import de.lanteno.datastore.DataStore;
import de.lanteno.d.ObservableLists;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.swing.dialog.DialogResult;
import de.lanteno.ui.ComponentLifecycle;

import java.io.File;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

import javax.inject.Inject;

public class FileNamingModel implements ThrowingTask, ComponentLifecycle {
	private static final int MAX_HISTORY_SIZE = 10;

	public static final String DIALOG_KEY = "fileNamingFormDialog";
	public static final String HISTORY_KEY = "fileNamingDirectoryHistory";
	public static final String RECENT_KEY = "fileNamingDirectoryRecent";

	private final CustomConfigLoader components;
	private final List<SourceItem> directories;
	private final Supplier<DialogResult> resultSupplier;
	private final RecentPolicy policy;
	private final StringProperty pathProperty;

	private final ObservableList<File> history;
	private DataStore storage;

	@Inject
	public FileNamingModel(CustomConfigLoader components, List<SourceItem> directories,
			Supplier<DialogResult> resultSupplier, RecentPolicy policy, StringProperty pathProperty) {
		this.components = components;
		this.directories = directories;
		this.resultSupplier = resultSupplier;
		this.policy = policy;
		this.pathProperty = pathProperty;
		this.history = ObservableLists.observableList();
		// A single null entry is present from the start; saveSettings drops nulls before storing
		// the history.
		this.history.add(null);
	}

	@Override
	public void run() {
		storage = components.getSettings().namespace(DIALOG_KEY);
		storage.putTransientStringArray(HISTORY_KEY, new String[0]);
		storage.putTransientString(RECENT_KEY, "");
		loadHistory();
	}
	
	@Override
	public void start() {
		// Nothing to do.
	}
	
	@Override
	public void stop() {
		if (resultSupplier.get() == DialogResult.OK) {
			saveSettings();
		}
	}
	
	@Override
	public void refresh() {
		// Nothing to do.
	}

	ObservableList<File> getHistory() {
		return history;
	}

	String getPath() {
		return pathProperty.get();
	}

	StringProperty getPathProperty() {
		return pathProperty;
	}

	File applyPath(final File selectedItem) {
		File validated = validate(selectedItem);
		if (validated == null) {
			pathProperty.setValue(null);
		} else {
			pathProperty.setValue(validated.getPath());
		}
		return validated;
	}

	File validate(File selectedItem) {
		if (selectedItem == null) {
			// This is already the correct value that we need.
			return null;
		}

		if (selectedItem.isAbsolute()) {
			String commonParent = getCommonParent();
			// An absolute choice equal to the shared parent of the inputs counts as no choice;
			// relative paths are never compared.
			if (selectedItem.getPath().equals(commonParent)) {
				return null;
			}
		}
		return selectedItem;
	}

	private void saveSettings() {
		if (!Strings.isNullOrEmpty(pathProperty.getValue())) {
			addToHistory(new File(pathProperty.getValue()));
			storage.putString(RECENT_KEY, pathProperty.getValue());
		} else {
			storage.remove(RECENT_KEY);
		}

		// Filter out null value.
		String[] hs = history.stream().filter(Objects::nonNull).map(File::toString)
				.toArray(String[]::new);
		storage.putStringArray(HISTORY_KEY, hs);
	}

	private void loadHistory() {
		String[] history = storage.getStringArray(HISTORY_KEY);
		// Walks backwards because each insert goes to the front: stored [a, b, c] becomes [a, b,
		// c, null].
		for (int i = history.length - 1; i >= 0; i--) {
			addToHistory(new File(history[i]));
		}

		// Size 1 means only the starting null is there, so nothing was stored; in that case, or
		// when the policy mode is NONE, the path is cleared.
		if (this.history.size() != 1 && policy.getMode() != RecentMode.NONE) {
			String path = storage.getString(RECENT_KEY);
			if (!Strings.isNullOrEmpty(path)) {
				// Applying item will set path field as well.
				addToHistory(applyPath(new File(path)));
			}
		} else {
			applyPath(null);
		}
	}

	boolean addToHistory(final File item) {
		// Remove item if already already in list.
		history.remove(item);

		// Removing at size - 2 keeps the last entry in place; after the trim at most ten entries
		// remain, so the list holds at most eleven after the insert.
		while (history.size() > MAX_HISTORY_SIZE) {
			history.remove(history.size() - 2);
		}

		history.add(0, item);
		return history.contains(item);
	}

	String getCommonParent() {
		String commonParent = null;
		// Example: /a/x.jpg and /a/y.jpg give /a; adding /b/z.jpg gives null, as does an empty
		// list or a null first item.
		if (directories.isEmpty() || directories.get(0) == null) {
			return commonParent;
		}

		IoSource base = directories.get(0).getItem();
		commonParent = FileUtils.fromContent(base).getAbsoluteFile().getParent();

		final String ref = commonParent;
		boolean sameParent = directories.stream().map(item -> {
			return FileUtils.fromContent(item.getItem());
		}).allMatch(f -> f.getAbsoluteFile().getParent().equals(ref));

		if (sameParent) {
			return commonParent;
		} else {
			return null;
		}
	}

	/**
	 * Resolves f against the first input's parent: with /a/x.jpg and f = out, returns /a/out when
	 * it exists, otherwise /a. Returns null when there are no inputs or the first file has no
	 * parent.
	 */
	final File resolveAgainstParent(File f) {
		if (!directories.isEmpty()) {
			File firstFile = FileUtils.fromContent(directories.get(0).getItem());

			File path = new File(firstFile.getParentFile(), f.getPath());
			if (path.exists()) {
				return path;
			}

			// Use the parent as default output directory.
			File parent = firstFile.getParentFile();
			if (parent != null) {
				return parent;
			}
		}
		return null;
	}
}
