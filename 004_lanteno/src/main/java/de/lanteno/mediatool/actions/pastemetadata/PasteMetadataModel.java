/*
 * Backs the paste-metadata dialog for one source item and a non-empty map of targets. It builds a
 * FieldSelection from the source kind and restores the last choices from a preferences node. It
 * also derives a status text, a warning text and an all-supported flag as JavaFX bindings. For
 * audio or video sources it compares durations asynchronously, holding calculating true while busy
 * and storing the outcome in durationMismatch, which feeds the warning. getSelection saves the
 * current choices back to preferences.
 */
package de.lanteno.mediatool.actions.pastemetadata;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import de.lanteno.datastore.DataStore;
import de.lanteno.base.EllipsisPosition;
import de.lanteno.base.LineSeparators;
import de.lanteno.base.Pair;
import de.lanteno.content.ContentSource;
import de.lanteno.content.MediaContent;
import de.lanteno.content.MediaItem;
import de.lanteno.content.MediaKind;
import de.lanteno.logging.LogFormatter;
import de.lanteno.media.av.data.AvMetadata;
import de.lanteno.media.av.holder.AvMetadataHolder;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.cache.MetaDataCache;
import de.lanteno.media.components.core.ComponentBuilder;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.filter.FilterItem;
import de.lanteno.swing.plaf.dark.UI;
import de.lanteno.swing.util.AsyncRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PasteMetadataModel {
	
	private static final String PASTE_METADATA_DIALOG_KEY = "pasteMetadataDialog";
	
	private static final Logger LOG = LoggerFactory.getLogger(PasteMetadataModel.class);

	private final MetaDataCache componentProvider;
	private final DataStore preferences;

	/**
	 * The pair's first element is the target content, and only its kind is read here; the key
	 * carries the name and any known AV metadata.
	 */
	private final Map<FilterItem, Pair<MediaContent, DescriptiveMetaData>> targets;
	/**
	 * Distinct target kinds; a field counts as supported when at least one of them supports it.
	 */
	private final Set<MediaKind> mediaTypes;

	private final FieldSelection fieldSelection;
	/**
	 * Starts true, and its listener runs only on change, so setting it true again does nothing.
	 */
	private final BooleanProperty selectAll = new SimpleBooleanProperty(true);

	private final StringBinding statusMessage;

	private final StringBinding warningMessage;
	private final BooleanProperty durationMismatch = new SimpleBooleanProperty(false);

	/**
	 * True when every checked field is supported by every target kind: CAMERA checked with AUDIO
	 * and VIDEO targets gives false, because AUDIO lacks CAMERA.
	 */
	private final BooleanBinding allSupported;

	private final BooleanProperty calculating = new SimpleBooleanProperty(false);

	@Inject
	public PasteMetadataModel(MetaDataCache componentProvider, ComponentBuilder builder, MediaItem source, Map<FilterItem, Pair<MediaContent, DescriptiveMetaData>> targets) {
		// Throws IllegalStateException on an empty map; the status text also reads the first
		// target.
		Preconditions.checkState(!targets.isEmpty(), "Valid items cannot be empty");
		this.componentProvider = componentProvider;
		preferences = builder.getPreferences().node(PASTE_METADATA_DIALOG_KEY);
		this.targets = targets;

		MediaContent sourceContent;
		try {
			// Failing to read the source content aborts construction with a RuntimeException.
			sourceContent = source.getContent();
		} catch (IOException ex) {
			LOG.error("Error obtaining content type for target item {}.", LogFormatter.describe((Object) source), ex);
			throw new RuntimeException("Error obtaining content type for target item.", ex);
		}
		mediaTypes = targets.values().stream().map(p -> p.first.getKind()).collect(Collectors.toSet());
		fieldSelection = new FieldSelection(sourceContent.getKind());
		// Passed as dependencies so allSupported recomputes whenever any field flag changes.
		BooleanProperty[] dependencies = fieldSelection.getKeys().stream().map(fieldSelection::getProperty).toArray(BooleanProperty[]::new);
		allSupported = Bindings.createBooleanBinding(() -> fieldSelection.getKeys().stream().filter(f -> fieldSelection.getProperty(f).get()).allMatch(f -> mediaTypes.stream().allMatch(f::supports)), dependencies);

		// Only target-supported flags follow select-all; the others stay false.
		selectAll.addListener((observable, oldValue, newValue) -> fieldSelection.getKeys().stream().filter(this::isFieldSupported).map(fieldSelection::getProperty).forEach(p -> p.set(newValue)));

		statusMessage = Bindings.createStringBinding(() -> {
			// Source and first target names are cut to 60 characters with a middle ellipsis,
			// followed by the target count; the binding has no dependencies, so it is computed
			// once.
			return UI.toHtml(Resources.formatText("PasteMetadataDialog.StatusMessage.Ready",
					LineSeparators.abbreviate(source.getName(), 60, EllipsisPosition.MIDDLE),
					LineSeparators.abbreviate(targets.keySet().stream().findFirst().map(FilterItem::getName).orElse(""), 60, EllipsisPosition.MIDDLE),
					this.targets.size()));
		});

		ArrayList<Observable> warnDeps = Lists.newArrayList(allSupported, durationMismatch);
		ArrayList<MetadataField> md = Lists.newArrayList(MetadataField.INOUT, MetadataField.MARKERS, MetadataField.SUBCLIPS);
		// Only those of INOUT, MARKERS and SUBCLIPS that the source kind has are added, so for an
		// IMAGE source none are.
		warnDeps.addAll(md.stream().filter(f -> fieldSelection.getKeys().contains(f)).map(fieldSelection::getProperty).collect(Collectors.toSet()));
		// Unsupported fields take priority over duration problems. The duration warning names the
		// first checked field in the order INOUT, MARKERS, SUBCLIPS. An empty string means no
		// warning.
		warningMessage = Bindings.createStringBinding(() -> {
			if (!allSupported.get()) {
				return Resources.getString("PasteMetadataDialog.WarningMessage.SomeMetadataNotSupported");
			}
			if (durationMismatch.get()) {
				// warn about the first selected field that depends on matching durations
				for (MetadataField f : md) {
					if (fieldSelection.getKeys().contains(f) && fieldSelection.getProperty(f).get()) {
						Resources.getString("PasteMetadataDialog.WarningMessage.Duration.SUBCLIPS");
						return Resources.getString("PasteMetadataDialog.WarningMessage.Duration." + f.name());
					}
				}
			}
			return "";
		}, warnDeps.toArray(new Observable[0]));

		// durations only matter for audio or video sources with targets of the same kind
		final Set<MediaKind> dv = Sets.newHashSet(MediaKind.AUDIO, MediaKind.VIDEO);
		// A VIDEO source with only AUDIO targets skips the check, and durationMismatch stays
		// false.
		if (dv.stream().filter(m -> m.equals(sourceContent.getKind())).anyMatch(mediaTypes::contains)) {
			checkDurationMismatch(source, sourceContent, targets);
		}

		// Defaults must exist before loading, so on first use every supported field starts
		// checked.
		savePreferencesDefaults();
		loadSelection(fieldSelection);
	}

	private void savePreferencesDefaults() {
		for (MetadataField field : MetadataField.values()) {
			preferences.setDefault(field.name(), true);
		}
	}

	private void loadSelection(FieldSelection selection) {
		// Fields no target kind supports are forced off regardless of the stored value.
		selection.getKeys().forEach(p -> selection.getProperty(p).set(isFieldSupported(p) && preferences.getBoolean(p.name())));
	}

	private void saveSelection() {
		fieldSelection.getKeys().forEach(p -> {
			// Unsupported fields are not written, so their stored choice survives for later
			// targets.
			if (isFieldSupported(p)) {
				preferences.putBoolean(p.name(), fieldSelection.getProperty(p).get());
			}
		});
	}

	private void checkDurationMismatch(@Nonnull MediaItem source, @Nonnull MediaContent sourceContent, @Nonnull Map<FilterItem, Pair<MediaContent, DescriptiveMetaData>> validItems) {
		// checks whether the source's duration corresponds to that of the targets.

		// checks are only relevant for audio and video.

		// we only need the test if the source is audio or video and there is at least one audio or video target
		HashSet<MediaKind> mediaKinds = Sets.newHashSet(MediaKind.AUDIO, MediaKind.VIDEO);
		// These early returns leave calculating false, so the glass pane never appears.
		if (!mediaKinds.contains(sourceContent.getKind())) {
			LOG.debug("source type has to be one of {}", Joiner.on(" or ").join(mediaKinds));
			return;
		}
		if (validItems.values().stream().noneMatch(pair -> mediaKinds.contains(pair.first.getKind()))) {
			LOG.debug("target types need at least one of  {}", Joiner.on(" or ").join(mediaKinds));
			return;
		}

		// Set before the async work starts, so the dialog blocks input until the result arrives.
		calculating.set(true);

		AsyncRunner.supply(() -> {
			AvMetadata sourceMetadata = componentProvider.getMetadata((ContentSource) source, AvMetadataHolder.class).getAvMetadata();
			// if lengths are known, they have to match..

			if (validItems.keySet().stream().filter(i -> i.getAvMetadata() != null).anyMatch(i -> sourceMetadata.compareDuration(i.getAvMetadata()) != 0)) {
				return true;
			}
			// Second pass covers audio or video targets without known metadata and loads it
			// through the cache. A missing holder, missing metadata or any exception counts as a
			// mismatch.
			return validItems.entrySet().stream().filter(e -> mediaKinds.contains(e.getValue().first.getKind())).filter(e -> e.getKey().getAvMetadata() == null).anyMatch(e -> {
				// make sure that the item has av metadata
				// if it does not, this counts as a mismatch - we don't allow pasting to targets we don't know anything about.
				MediaItem target = e.getKey().getMediaItem();
				try {
					AvMetadataHolder holder = componentProvider.getMetadata(target, AvMetadataHolder.class);
					if (holder == null) {
						return true;
					}
					AvMetadata targetMetadata = holder.getAvMetadata();
					if (targetMetadata == null) {
						return true;
					}
					return sourceMetadata.compareDuration(targetMetadata) != 0;
				} catch (Exception ex) {
					LOG.error("error obtaining av metadata for {} to paste metadata into.", target, ex);
				}
				return true;
			});
		}).thenAccept(durationMismatch::set).exceptionally(e -> {
			LOG.error("Error calculating duration mismatch for source {} and targets [{}]", LogFormatter.describe((Object) source), LogFormatter.describe(validItems), e);
			durationMismatch.set(true);
			return null;
		}).thenRun(() -> calculating.set(false));
	}

	ImmutableSet<MetadataField> getSupportedFields() {
		return fieldSelection.getKeys();
	}

	BooleanProperty getFieldProperty(MetadataField field) {
		return fieldSelection.getProperty(field);
	}

	BooleanProperty getSelectAllProperty() {
		return selectAll;
	}

	StringBinding getStatusMessage() {
		return statusMessage;
	}

	StringBinding getWarningMessage() {
		return warningMessage;
	}

	BooleanProperty getCalculatingProperty() {
		return calculating;
	}

	FieldSelection getSelection() {
		// Getting the selection has a side effect: it saves the current choices to preferences.
		saveSelection();
		return fieldSelection;
	}

	boolean isFieldSupported(MetadataField field) {
		// Any single matching target kind is enough: CAMERA with AUDIO and VIDEO targets returns
		// true.
		return mediaTypes.stream().anyMatch(field::supports);
	}
}
