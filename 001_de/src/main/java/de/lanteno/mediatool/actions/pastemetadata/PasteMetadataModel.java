/*
 * Backs the paste-metadata dialog. Given a source file and the target items with their content
 * types, it decides which fields to offer, restores the last saved choices, and derives observable
 * status and warning texts. The field set comes from the source's media type, while whether a
 * field can be applied depends on the target types. For audio or video, a background task compares
 * the source duration with the target durations and sets durationMismatch, which drives the
 * warning together with the field flags. The choices are persisted whenever getFieldSelection is
 * called.
 */
package de.lanteno.mediatool.actions.pastemetadata;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import de.lanteno.base.LineSeparators;
import de.lanteno.base.Pair;
import de.lanteno.base.TextUtils.AbbreviationPosition;
import de.lanteno.content.Adaptable;
import de.lanteno.content.ContentType2;
import de.lanteno.content.FsNode;
import de.lanteno.content.MediaType;
import de.lanteno.content.RegularFile;
import de.lanteno.datastore.DataStore;
import de.lanteno.logging.LogFormatter;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.MediaMetadataCache;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.filter.ViewItem;
import de.lanteno.swing.async.AsyncTasks;
import de.lanteno.swing.plaf.dark.UI;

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

    /**
     * Settings namespace under which the per-field choices are stored.
     */
    private static final String DIALOG_KEY = "pasteMetadataDialog";
    
    private static final Logger LOG = LoggerFactory.getLogger(PasteMetadataModel.class);
    
    private final MediaMetadataCache mediaService;
    
    private final DataStore settings;

    /**
     * Maps each target item to its content type (first) and descriptive metadata; only the content
     * type is read here.
     */
    private final Map<ViewItem, Pair<ContentType2, DescriptiveMetaData>> targets;

    /**
     * Distinct media types among the targets; isFieldSupported and allFieldsSupported test fields
     * against this set.
     */
    private final Set<MediaType> targetTypes;

    private final FieldSelection fieldSelection;

    private final BooleanProperty selectAll = new SimpleBooleanProperty(true);

    private final StringBinding statusMessage;

    private final StringBinding warningMessage;
    
    /**
     * Stays false until the background duration check reports a result.
     */
    private final BooleanProperty durationMismatch = new SimpleBooleanProperty(false);

    /**
     * True when every checked field is supported by all target types.
     */
    private final BooleanBinding allFieldsSupported;

    private final BooleanProperty busy = new SimpleBooleanProperty(false);

    @Inject
    public PasteMetadataModel(MediaMetadataCache mediaService, CustomConfigLoader configLoader,
            RegularFile sourceItem, Map<ViewItem, Pair<ContentType2, DescriptiveMetaData>> targets) {

        // An empty target map is rejected with an IllegalStateException before anything else is
        // built.
        Preconditions.checkState(!targets.isEmpty(), "Valid items cannot be empty");

        this.mediaService = mediaService;
        this.settings = configLoader.getSettings().namespace(DIALOG_KEY);
        this.targets = targets;

        ContentType2 contentType;
        try {
            contentType = sourceItem.getContentType();
        } catch(IOException e) {
            LOG.error("Error obtaining content type for target item {}.", LogFormatter.describe((Object) sourceItem), e);
            // Rethrown unchecked, so construction fails and no model exists for an unreadable
            // source.
            throw new RuntimeException("Error obtaining content type for target item.", e);
        }

        targetTypes = targets.values().stream().map(pair -> pair.first.getMediaType()).collect(Collectors.toSet());
        fieldSelection = new FieldSelection(contentType.getMediaType());

        // The field flags become dependencies of allFieldsSupported, so toggling any checkbox
        // recomputes it.
        BooleanProperty[] properties = fieldSelection.getFields()//
                .stream()//
                .map(fieldSelection::getProperty)//
                .toArray(BooleanProperty[]::new);

        // Only checked fields are tested, and each must be supported by every target type, not
        // just one. Example: a video source with VIDEO and IMAGE targets and REEL checked; IMAGE
        // does not support REEL, so the binding is false and the warning appears.
        allFieldsSupported = Bindings.createBooleanBinding(
                () -> fieldSelection.getFields()//
                        .stream()//
                        .filter(field -> fieldSelection.getProperty(field).get())//
                        .allMatch(field -> targetTypes.stream().allMatch(field::supports)),
                properties);

        selectAll.addListener((observable, oldValue, newValue) -> {
            // Fields that no target supports are skipped, so they stay unchecked behind their
            // disabled checkboxes.
            fieldSelection.getFields()//
                    .stream()
                    .filter(this::isFieldSupported) //
                    .map(fieldSelection::getProperty)//
                    .forEach(property -> property.set(newValue));
        });

        // Created with no dependencies, so the text is computed once: the source name and the
        // first target's name, each cut to 60 characters in the middle, plus the target count.
        statusMessage = Bindings.createStringBinding(
                () -> UI.toLinkedHtml(Resources.formatText("PasteMetadataDialog.StatusMessage.Ready", //
                        LineSeparators.truncate(sourceItem.getName(), 60, AbbreviationPosition.MIDDLE), //
                        LineSeparators.truncate(
                                targets.keySet().stream().findFirst().map(ViewItem::getFileName).orElse(""), 60, AbbreviationPosition.MIDDLE),
                        targets.size())));

        // The marker and subclip flags are added only when the source has those fields, because
        // getProperty throws for absent ones.
        ArrayList<Observable> dependencies = Lists.newArrayList(allFieldsSupported,durationMismatch);
        if (fieldSelection.getFields().contains(MetadataField.MARKERS)) {
            dependencies.add(fieldSelection.getProperty(MetadataField.MARKERS));
        }
        if (fieldSelection.getFields().contains(MetadataField.SUBCLIPS)) {
            dependencies.add(fieldSelection.getProperty(MetadataField.SUBCLIPS));
        }

        // Order of precedence: unsupported fields, then a duration mismatch with MARKERS checked,
        // then with SUBCLIPS checked; an empty string means no warning.
        warningMessage = Bindings.createStringBinding(() -> {
            if (!allFieldsSupported.get()) {
                return Resources.getText("PasteMetadataDialog.WarningMessage.SomeMetadataNotSupported");
            }

            if (durationMismatch.get()) {

                if (fieldSelection.getFields().contains(MetadataField.MARKERS)
                        && fieldSelection.getProperty(MetadataField.MARKERS).get()) {
                    return Resources.getText("PasteMetadataDialog.WarningMessage.Duration.MARKERS");
                }

                if (fieldSelection.getFields().contains(MetadataField.SUBCLIPS)
                        && fieldSelection.getProperty(MetadataField.SUBCLIPS).get()) {
                    return Resources.getText("PasteMetadataDialog.WarningMessage.Duration.SUBCLIPS");
                }

            }

            return "";
        }, dependencies.toArray(Observable[]::new));
        
        // only applicable to audio/video
        if (Sets.newHashSet(MediaType.AUDIO,MediaType.VIDEO).stream().filter(type -> type.equals(contentType.getMediaType())).anyMatch(targetTypes::contains)) {
            checkDurations(sourceItem, contentType, targets);
        }

        // Every field first gets a transient default of true, then the stored choices are applied
        // to the flags.
        resetDefaults();
        loadSelection(fieldSelection);
    }

    private void resetDefaults() {
        for(MetadataField field : MetadataField.values()) {
            settings.putTransientBoolean(field.name(), true);
        }
    }

    private void loadSelection(FieldSelection selection) {
        // A field ends up checked only if some target type supports it and its stored value is
        // true.
        selection.getFields()
                .forEach(field -> selection.getProperty(field).set(isFieldSupported(field) && settings.getBoolean(field.name())));
    }

    private void saveSelection() {
        fieldSelection.getFields().forEach(field -> {
            // Unsupported fields are not written, so the value saved for them in an earlier paste
            // is kept.
            if(isFieldSupported(field)) {
                settings.putBoolean(field.name(), fieldSelection.getProperty(field).get());
            }
        });
    }
    
    private void checkDurations(@Nonnull RegularFile sourceItem, @Nonnull ContentType2 contentType, @Nonnull Map<ViewItem, Pair<ContentType2, DescriptiveMetaData>> targets) {
        
        HashSet<MediaType> checkedTypes = Sets.newHashSet(MediaType.AUDIO, MediaType.VIDEO);

        // durations are only compared between audio or video items
        if (!checkedTypes.contains(contentType.getMediaType())) {
            LOG.debug("source type has to be one of {}", Joiner.on(" or ").join(checkedTypes));
            return;
        }
        
        if (targets.values().stream().noneMatch(pair -> checkedTypes.contains(pair.first.getMediaType()))) {
            LOG.debug("target types need at least one of  {}", Joiner.on(" or ").join(checkedTypes));
            return;
        }

        // busy is raised before the task starts and cleared in thenRun, after either the result or
        // the error handler, so the overlay is hidden in both cases.
        busy.set(true);
        AsyncTasks.runAsync(() -> {
            
            TimeValue sourceDuration = mediaService.getMetadata((Adaptable) sourceItem, MediaContainer.class).getDuration();

            // check targets details
            if (targets.keySet().stream().filter(item -> item.getDuration() != null).anyMatch(item -> sourceDuration.compare(item.getDuration()) != 0)) {
                return true;
            }
            
            // then check the rest
            return targets.entrySet().stream() //
                    .filter(entry -> checkedTypes.contains(entry.getValue().first.getMediaType())) //
                    .filter(entry -> entry.getKey().getDuration() == null) //
                    .anyMatch(entry -> {
                        RegularFile entryItem = entry.getKey().getDetails();
                        try {
                            MediaContainer container = mediaService.getMetadata((FsNode) entryItem, MediaContainer.class);
                            if (container == null) {
                                return true;
                            }

                            TimeValue targetDuration = container.getDuration();
                            if (targetDuration == null) {
                                return true;
                            }

                            return sourceDuration.compare(targetDuration) != 0;
                        } catch (Exception ex) {
                            LOG.error("error obtaining av metadata for {} to paste metadata into.", entryItem, ex);
                        }
                        return true;
                    });
 
        }).thenAccept(durationMismatch::set)//
                .exceptionally(ex -> {
                    LOG.error("Error calculating duration mismatch for source {} and targets [{}]", LogFormatter.describe((Object) sourceItem),
                            LogFormatter.describe(targets), ex);
                    // A failure of the whole check is treated as a mismatch, so the duration
                    // warning is shown rather than hidden.
                    durationMismatch.set(true);
                    return null;
                }).thenRun(() -> busy.set(false));
    }

    ImmutableSet<MetadataField> getFields() {
        return fieldSelection.getFields();
    }

    BooleanProperty getFieldProperty(MetadataField fieldId) {
        return fieldSelection.getProperty(fieldId);
    }

    BooleanProperty selectAllProperty() {
        return selectAll;
    }

    StringBinding statusMessage() {
        return statusMessage;
    }

    StringBinding warningMessage() {
        return warningMessage;
    }

    BooleanProperty busyProperty() {
        return busy;
    }

    FieldSelection getFieldSelection() {
        // Every call saves the current choices, so fetching the dialog result also persists them.
        saveSelection();
        return fieldSelection;
    }

    boolean isFieldSupported(MetadataField field) {
        // A field counts as supported if at least one target type supports it, whereas
        // allFieldsSupported requires all target types.
        return this.targetTypes.stream().anyMatch(field::supports);
    }
}
