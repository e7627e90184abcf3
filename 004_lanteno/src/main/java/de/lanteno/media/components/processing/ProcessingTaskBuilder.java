/*
 * Fluent builder that gathers files, markers, LUT choices and a listener for one processor and
 * turns them into a task. The shared services come from the constructor. Each with-method changes
 * one value and returns the same builder, and build hands everything to a new task.
 */
package de.lanteno.media.components.processing;



import de.lanteno.media.components.metadata.MediaListenerAdapter;
import de.lanteno.media.components.metadata.ExtractionTask;
import com.google.common.collect.Lists;

import de.lanteno.content.RegularFile;
import de.lanteno.media.components.lut.LutSelection;
import de.lanteno.media.components.lut.StartupLauncher;
import de.lanteno.media.components.cache.Marker;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.cache.MetaDataCache;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

public class ProcessingTaskBuilder {

    private final MetaDataCache context;

    private final DescriptiveMetadataStore metadataReader;

    private final StartupLauncher lutProvider;

    private final Processor<?> processor;

    /**
     * Files and markers are held by the builder; withItems and withFrames replace the contents
     * rather than append, so the last call wins.
     */
    private final List<RegularFile> items = Lists.newArrayList();

    private final List<Marker> frames = Lists.newArrayList();

    /**
     * When false, build passes neither the LUT provider nor the selections to the task.
     */
    private boolean lutsEnabled = false;

    /**
     * Both selections default to none and are used only when LUTs are enabled.
     */
    private LutSelection cameraLut = LutSelection.none();

    private LutSelection creativeLut = LutSelection.none();

    private TaskListener listener = new MediaListenerAdapter(this);


    public ProcessingTaskBuilder(final MetaDataCache context,
                                 final DescriptiveMetadataStore metadataReader,
                                 final StartupLauncher lutProvider,
                                 final Processor<?> processor) {

        this.context = context;
        this.metadataReader = metadataReader;
        this.lutProvider = lutProvider;
        this.processor = processor;

    }


    public ProcessingTaskBuilder withItems(@Nonnull final Collection<RegularFile> items) {
        // A null collection makes addAll throw after the old items have already been cleared.
        this.items.clear();
        this.items.addAll(items);
        return this;
    }


    public ProcessingTaskBuilder withFrames(@Nonnull final Collection<Marker> frames) {
        this.frames.clear();
        this.frames.addAll(frames);
        return this;
    }


    public ProcessingTaskBuilder withLutsEnabled(final boolean enabled) {
        this.lutsEnabled = enabled;
        return this;
    }


    public ProcessingTaskBuilder withCameraLut(final LutSelection selection) {
        this.cameraLut = selection;
        return this;
    }


    public ProcessingTaskBuilder withCreativeLut(final LutSelection selection) {
        this.creativeLut = selection;
        return this;
    }


    public ProcessingTaskBuilder withListener(@Nonnull final TaskListener listener) {
        this.listener = listener;
        return this;
    }


    /**
     * Can be called more than once; each call creates a new task with the current values.
     */
    public ExtractionTask build() {

        final ExtractionTask task = new ExtractionTask(context, metadataReader);
        task.setProcessor(processor);
        task.setItems(items);
        task.setFrames(frames);

        if (lutsEnabled) {
            task.setLutProvider(lutProvider);
            task.setCameraLut(cameraLut);
            task.setCreativeLut(creativeLut);
        }

        task.setListener(listener);

        return task;
    }

}
