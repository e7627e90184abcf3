package de.lanteno.mediatool.actions.pastemetadata;

import com.google.common.collect.Maps;

import de.lanteno.base.Pair;
import de.lanteno.context.action.ActionContext;
import de.lanteno.media.components.metadata.Clip;
import de.lanteno.media.components.metadata.MetadataService;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.mediatool.filter.MediaItemNode;
import de.lanteno.model.MediaContent;
import de.lanteno.content.RegularFile;
import de.lanteno.tasks.TaskBuilder;
import de.lanteno.tasks.TaskParameter;

import java.awt.Window;
import java.util.Map;

/**
 * Implements the task to paste descriptive metadata from a source to several target {@link MediaItemNode items}.
 * <p>
 * The task builder needs an {@link PasteMetadataTask#withActionContext(ActionContext)} action context, a {@link
 * PasteMetadataTask#withWindow(Window) window} as well as a set of {@link PasteMetadataTask#withMetadata(Map) target
 * items} to paste metadata for.
 *
 */
public class PasteMetadataTask extends TaskBuilder<PasteMetadataModel, PasteMetadataDialog> {

    // service dependencies
    @TaskParameter
    private final MetadataService mediaContext;
    @TaskParameter
    private final CustomConfigLoader mediaRegistry;

    // parameters
    @TaskParameter
    private ActionContext actionContext;
    @TaskParameter
    private Window window;
    @TaskParameter
    private RegularFile sourceItem;
    @TaskParameter
    private Map<MediaItemNode, Pair<MediaContent, Clip>> metadataByItem;

    /**
     * Package-private; instances come from PasteTaskFactory, which supplies the shared services.
     */
    PasteMetadataTask(MetadataService mediaContext, CustomConfigLoader mediaRegistry) {
        // Registers the model and dialog classes with TaskBuilder. The dialog's result is what the
        // caller casts to FieldSelection.
        super(PasteMetadataModel.class, PasteMetadataDialog.class);
        this.mediaContext = mediaContext;
        this.mediaRegistry = mediaRegistry;
    }

    PasteMetadataTask withActionContext(ActionContext actionContext) {
        this.actionContext = actionContext;
        return this;
    }

    PasteMetadataTask withWindow(Window window) {
        this.window = window;
        return this;
    }

    PasteMetadataTask withSourceItem(RegularFile sourceItem) {
        this.sourceItem = sourceItem;
        return this;
    }

    PasteMetadataTask withMetadata(Map<MediaItemNode, Pair<MediaContent, Clip>> metadataByItem) {
        // Stores a new HashMap, so later additions or removals in the caller's map do not affect
        // this task. Keys and values are not copied.
        this.metadataByItem = Maps.newHashMap(metadataByItem);
        return this;
    }
}
