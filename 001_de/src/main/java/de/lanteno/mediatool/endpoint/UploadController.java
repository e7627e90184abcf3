/*
 * Schedules a delivery as a background task. The task copies the payload and, when media is sent
 * as transcodes or subclips, replaces it with files rendered into a cache folder unique to the
 * run, plus the raw images. It then exports upload items, gets an uploader from the endpoint's
 * factory and runs it with a progress listener. The cache folder is deleted afterwards. A single
 * AtomicReference is shared by the task, the uploader, UploadStateListener (which fills it when
 * the task starts waiting) and UploadProgressListener (which reads it).
 */
package de.lanteno.mediatool.endpoint;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import de.lanteno.base.Comparators;
import de.lanteno.base.LineSeparators;
import de.lanteno.base.Named2;
import de.lanteno.base.Pair;
import de.lanteno.content.ContentType2;
import de.lanteno.content.Folder;
import de.lanteno.content.FsPath;
import de.lanteno.content.RegularFile;
import de.lanteno.content.ResourceException;
import de.lanteno.content.Visitors;
import de.lanteno.file.FileUtils;
import de.lanteno.datastore.AppStorage;
import de.lanteno.support.events.EventBus;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.activity.ActivityDescriptor;
import de.lanteno.media.components.endpoint.Connection;
import de.lanteno.media.components.endpoint.Endpoint;
import de.lanteno.media.components.endpoint.UploadItem;
import de.lanteno.media.components.endpoint.Uploader;
import de.lanteno.media.components.frameio.endpoint.FrameIoConnection;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.notification.Notifier;
import de.lanteno.media.components.transcode.LimitMode;
import de.lanteno.media.components.transcode.Preset;
import de.lanteno.media.components.transcode.Transcoder;
import de.lanteno.mediatool.rename.ProcessingException;
import de.lanteno.mediatool.rename.RenameSettings;
import de.lanteno.mediatool.rename.Renamer;
import de.lanteno.progress.ProgressTask;
import de.lanteno.scheduling.Scheduler;
import de.lanteno.scheduling.SchedulerService;
import de.lanteno.scheduling.Task;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.inject.Inject;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadController {


    private static final Logger log = LoggerFactory.getLogger(UploadController.class);

    /**
     * Used by UploadStateListener as the title of every upload activity.
     */
    public static final String UPLOAD_TITLE = "Upload";

    /**
     * Fallback base names for renderings whose planned filename has no base name: the first in
     * SUBCLIPS mode, the second otherwise.
     */
    private static final String TRANSCODED_ITEM_NAME = "transcoded_item";

    private static final String SUBCLIP_NAME = "subclip";

    private SchedulerService scheduler;

    /**
     * Package-private so that UploadStateListener can post activity events through this
     * controller.
     */
    EventBus eventBus;

    private Transcoder mapper;

    private ClipExporter payloadBuilder;

    private AppStorage resourceStore;

    private IndexControl resourcePublisher;

    private Notifier notifier;

    private Renamer filenameFactory;

    @Inject
    public UploadController(
            SchedulerService scheduler,
            EventBus eventBus,
            Transcoder mapper,
            ClipExporter payloadBuilder,
            AppStorage resourceStore,
            IndexControl resourcePublisher,
            Notifier notifier,
            Renamer filenameFactory) {
        this.scheduler = scheduler;
        this.eventBus = eventBus;
        this.mapper = mapper;
        this.payloadBuilder = payloadBuilder;
        this.resourceStore = resourceStore;
        this.resourcePublisher = resourcePublisher;
        this.notifier = notifier;
        this.filenameFactory = filenameFactory;
    }

    /**
     * Returns as soon as the task is submitted. Rendering, export and upload all run later, on the
     * scheduler.
     */
    public void deliver(final List<RegularFile> rawPayload, final Connection delivery, final FsPath destinationFolder, final DeliveryRequest uploadInfo) {

        // Empty until UploadStateListener sees the task enter WAITING. The progress listener calls
        // get() on it without a null check, so it relies on that state change coming first.
        final AtomicReference<ActivityDescriptor> descriptorRef = new AtomicReference<>();

        final boolean frameIo = delivery instanceof FrameIoConnection;

        Callable<Void> task = () -> {
            // Works on a copy, because the payload is cleared and refilled below and the caller's
            // list must stay as it was.
            List<RegularFile> payload = Lists.newArrayList(rawPayload);
            // A random key gives each delivery its own subfolder, so deliveries running at the
            // same time never share or delete each other's renderings.
            String key = UUID.randomUUID().toString();
            Folder transcodedItemsFolder = resourceStore.getCacheStorage().getRoot().resolveFolder("transcodedItems").resolveFolder(key);
            try {
                // Only uploads that send media in SUBCLIPS or TRANSCODE mode are rendered. ORIGINAL
                // mode or uploads without media send rawPayload unchanged.
                if (uploadInfo.isSendMediaFiles() && Sets.newHashSet(UploadMode.SUBCLIPS, UploadMode.TRANSCODE).contains(uploadInfo.getDeliveryMode())) {
                    if (!transcodedItemsFolder.exists()) {
                        transcodedItemsFolder.create();
                    }
                    // In rendering modes the raw files are not sent as they are; the list is
                    // rebuilt from the renderings and the raw images.
                    payload.clear();
                    List<RegularFile> renderings = renderItems(transcodedItemsFolder, uploadInfo.getDeliveryMode(), uploadInfo.getFileItems(), uploadInfo.getTranscodingPreset(), uploadInfo.getFileNaming());
                    payload.addAll(renderings);
                    // Raw images go out alongside the renderings. An IOException reading a type is
                    // rethrown unchecked and fails the task.
                    List<RegularFile> alreadySupported = rawPayload.stream().filter(i -> {
                        try {
                            return i.getContentType().isImage();
                        } catch (IOException e) {
                            throw new ResourceException(e);
                        }
                    }).collect(Collectors.toList());
                    payload.addAll(alreadySupported);
                }

                // Frame.io takes the metadata attached to each upload item instead of sidecar files.
                List<UploadItem> items = new ArrayList<>();
                items.addAll(payloadBuilder.exportItems(payload, uploadInfo, frameIo));

                // An empty, mutable map handed to the factory along with the items and the
                // destination.
                Map<String, Object> connectionSpec = new HashMap<>();
                Endpoint protocolEndpoint = delivery.getEndpoint();
                Uploader uploader = protocolEndpoint.getFactory().createUploader(items, delivery, destinationFolder, connectionSpec, descriptorRef);

                // A factory that returns no uploader ends the task normally without sending
                // anything.
                if (uploader != null) {
                    uploader.addListener(new UploadProgressListener(descriptorRef, resourcePublisher, eventBus, uploadInfo, protocolEndpoint, notifier));
                    uploader.call();
                }
            } catch (InterruptedException e) {
                log.debug("Delivery interrupted", e);
                return null;
            } finally {
                // Runs on success, interrupt and any other exception, so rendered files never
                // outlive the upload.
                if (transcodedItemsFolder.exists()) {
                    transcodedItemsFolder.accept(Visitors.createDeletingVisitor());
                }
            }

            return null;

        };

        Scheduler taskScheduler = scheduler.getScheduler();

        // The state listener must be attached before submission, so that the WAITING transition
        // fills descriptorRef.
        ProgressTask upload = taskScheduler.configure(task).addListener(new UploadStateListener(this, uploadInfo, delivery, descriptorRef)).get();

        taskScheduler.submit(upload);
    }

    private static String joinNames(List<RegularFile> files) {
        return files.stream().sorted(Comparators.descendingOrder()).map(Named2::getName).collect(Collectors.joining(", "));
    }

    @SneakyThrows
    private List<RegularFile> renderItems(Folder folder, UploadMode uploadMode, List<SourceItem> sourceItems, Preset preset, RenameSettings renameSettings) {

        // Copies the preset, so forcing GIVEN_LIMITS for subclips never changes the preset held by
        // the request.
        Preset p = preset.copy();
        if (UploadMode.SUBCLIPS.equals(uploadMode)) {
            p.limitMode().setValue(LimitMode.GIVEN_LIMITS);
        }

        // Writes the base directory into the caller's RenameSettings, so every planned filename
        // lands inside this run's cache folder.
        renameSettings.setBaseDir(FileUtils.fromResource(folder).getAbsolutePath());

        // SUBCLIPS keeps every source item. TRANSCODE keeps only video and image items, and drops
        // any item whose content type cannot be read.
        List<SourceItem> items = UploadMode.SUBCLIPS.equals(uploadMode) ? sourceItems : sourceItems.stream().filter(si -> {
            try {
                ContentType2 contentType2 = si.getItem().getContentType();
                return contentType2.isVideo() || contentType2.isImage();
            } catch (IOException e) {
                log.debug("unable to determine item content type", e);
                return false;
            }
        }).collect(Collectors.toList());

        List<RegularFile> renderedFiles = Lists.newArrayList();

        // Base names already handed out in this batch. Extensions are ignored, so a.mov and a.jpg
        // count as a clash.
        List<String> usedBaseNames = Lists.newArrayList();

        // The callback plans the destination file for each item and its sequence number; its
        // return value tells the transcoder where to write.
        Iterator<Task> i = mapper.submitBatch(p, items, (item, sequenceNumber) -> {

            Pair<?, RegularFile> p1;

            try {
                p1 = filenameFactory.planRename(item, sequenceNumber, renameSettings);
            } catch (ProcessingException e) {
                log.warn("Exception computing filename for filename pattern '{}' and {}", renameSettings.getPattern(), item, e);
                // On a naming failure the exception still supplies a planned file pair, so the
                // item is rendered under that name instead of being skipped.
                p1 = e.getFunction();
            }

            RegularFile destinationFile = p1.second;

            String filename = destinationFile.getName();
            String baseName = FileUtils.removeExtension(filename);
            String extension = FileUtils.getExtension(filename);

            // fall back to a default name if no base name can be determined.
            if (baseName.isEmpty()) {
                baseName = UploadMode.SUBCLIPS.equals(uploadMode) ? SUBCLIP_NAME : TRANSCODED_ITEM_NAME;
                destinationFile = destinationFile.getContainingFolder().resolveFile(baseName + "." + extension);
            }

            // In case the base name already exists, mangle the final filename to be unique.
            if (usedBaseNames.contains(baseName)) {
                baseName = LineSeparators.nextAvailable(baseName, candidate -> !usedBaseNames.contains(candidate));
                usedBaseNames.add(baseName);
                destinationFile = destinationFile.getContainingFolder().resolveFile(baseName + "." + extension);
            } else {
                usedBaseNames.add(baseName);
            }

            // Recorded in the order the callback runs, which becomes the payload order for export.
            renderedFiles.add(destinationFile);

            return destinationFile;
        }).iterator();

        // Waits on each render task in turn, so the method returns only after every rendering has
        // finished, and the first failing task's exception propagates.
        while (i.hasNext()) {
            Task<?> consumes = i.next();
            consumes.get();
        }

        return renderedFiles;
    }

}
