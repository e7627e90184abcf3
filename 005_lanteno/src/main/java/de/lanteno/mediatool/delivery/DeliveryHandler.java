/*
 * Runs a delivery of selected files to an endpoint as a background job. The job may first
 * transcode or cut subclips into a per-run cache folder, then stamps delivery metadata, resolves
 * the final file list and runs the endpoint provider's upload task on it. deliver submits the job
 * together with a DeliveryStateListener. That listener creates the Activity when the task reaches
 * WAITING and stores it in a shared AtomicReference, which the job and UploadProgressListener read
 * when they post events. prepareItems submits transcode jobs, gives each output a base name not
 * used before in the run, and blocks until all jobs finish.
 */
package de.lanteno.mediatool.delivery;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import de.lanteno.app.events.EventBus;
import de.lanteno.app.storage.Storage;
import de.lanteno.base.CacheRecord;
import de.lanteno.base.LineSeparators;
import de.lanteno.files.ContentType;
import de.lanteno.files.DeleteOptions;
import de.lanteno.content.Folder;

import de.lanteno.content.FsPath;

import de.lanteno.content.RegularFile;
import de.lanteno.files.UncheckedIoException;
import de.lanteno.files.util.FileNames;
import de.lanteno.logging.LogUtil;
import de.lanteno.media.components.Clip2;
import de.lanteno.media.components.activity.Activity;
import de.lanteno.media.components.activity.ActivityEvents;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.cache.FieldType;
import de.lanteno.media.components.cache.MediaItemService;
import de.lanteno.media.components.cache.MetadataField;
import de.lanteno.media.components.endpoints.DeliveryTarget;
import de.lanteno.media.components.endpoints.EndpointRequest;
import de.lanteno.media.components.endpoints.TaskResult;
import de.lanteno.media.components.endpoints.TaskStatus;
import de.lanteno.media.components.endpoints.UploadTask;
import de.lanteno.media.components.mediamanager.ProviderRegistry;
import de.lanteno.media.components.notification.Notifications;
import de.lanteno.media.components.transcode.LimitMode;
import de.lanteno.media.components.transcode.TranscodeOptions;
import de.lanteno.media.components.transcode.TranscodeRunner;
import de.lanteno.mediatool.naming.NamingException;
import de.lanteno.mediatool.naming.NamingOptions;
import de.lanteno.mediatool.naming.ProjectStore;
import de.lanteno.scheduling.Scheduler;
import de.lanteno.scheduling.TaskHandle;
import de.lanteno.scheduling.TaskRunner;

import java.io.IOException;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.inject.Inject;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeliveryHandler {

    /**
     * Package-private so DeliveryStateListener can log through it.
     */
    static final Logger LOG = LoggerFactory.getLogger(DeliveryHandler.class);

    /**
     * Label given to each Activity that DeliveryStateListener creates.
     */
    public final static String UPLOAD_LABEL = "Upload";

    /**
     * Fallback base names that prepareItems uses when a computed target name has an empty base
     * name; the mode decides which one applies.
     */
    private static final String TRANSCODED_ITEM_NAME = "transcoded_item";
    private static final String SUBCLIP_NAME = "subclip";

    /**
     * Metadata keys registered in the constructor and written to each item of an advanced
     * delivery.
     */
    public static final String DELIVERY_TIME_KEY = "de.lanteno.kyno.delivery.deliveryTime";
    public static final String PROJECT_TITLE_KEY = "de.lanteno.kyno.delivery.projectTitle";
    public static final String CUSTOM_FIELD1_KEY = "de.lanteno.kyno.delivery.customField1";

    private final Scheduler scheduler;
    private final TranscodeRunner jobRunner;
    private final ProjectStore settings;
    private final Notifications notifications;
    private final ProviderRegistry notifier;
    private final DeliveryExporter resolver;
    private final Storage store;
    private final MediaItemService metadataStore;
    /**
     * Package-private so DeliveryStateListener can post activity events through its owner.
     */
    final EventBus eventBus;

    @Inject
    public DeliveryHandler(
            Scheduler scheduler,
            MediaItemService metadataStore,
            EventBus eventBus,
            TranscodeRunner jobRunner,
            DeliveryExporter resolver,
            Storage store,
            ProviderRegistry notifier,
            Notifications notifications,
            ProjectStore settings) {
        this.scheduler = scheduler;
        this.eventBus = eventBus;
        this.jobRunner = jobRunner;
        this.resolver = resolver;
        this.store = store;
        this.notifier = notifier;
        this.notifications = notifications;
        this.settings = settings;

        this.metadataStore = metadataStore;
        // Each new handler registers the three delivery keys as string fields with the metadata
        // service.
        metadataStore.register(MetadataField.of(DELIVERY_TIME_KEY, FieldType.STRING));
        metadataStore.register(MetadataField.of(PROJECT_TITLE_KEY, FieldType.STRING));
        metadataStore.register(MetadataField.of(CUSTOM_FIELD1_KEY, FieldType.STRING));
    }

    /**
     * Returns as soon as the job is submitted; all transcoding, metadata writing and uploading
     * happen inside the job on the scheduler's runner.
     */
    public void deliver(List<RegularFile> selectedItems, DeliveryTarget delivery, FsPath filePath, DialogOptions dialogOptions) {
        LOG.debug("Handling delivery {}, {}, {}, {}, {}", this, selectedItems, delivery, filePath, dialogOptions);

        // Starts empty; DeliveryStateListener fills it on WAITING, and the job and the progress
        // listener read it afterwards.
        AtomicReference<Activity> activityRef = new AtomicReference<>();

        Callable<TaskResult> job = () -> {
            // Works on a copy, so clearing items below leaves the caller's list unchanged.
            List<RegularFile> items = Lists.newArrayList(selectedItems);
            // A random id per run gives each run its own folder under transcodedItems in the
            // cache, so outputs from concurrent deliveries stay apart.
            String invocationId = UUID.randomUUID().toString();
            // One timestamp is taken per run and written to every item.
            Instant deliveryTime = Instant.now();
            final Folder transcodeDir = store.getWorkspace().getCacheDirectory().subdirectory("transcodedItems").subdirectory(invocationId);
            try {
                // Only advanced deliveries in SUBCLIPS or TRANSCODE mode replace the selection;
                // ORIGINAL mode or a non-advanced dialog delivers the selected files as they are.
                if (dialogOptions.isAdvanced() &&
                        Sets.newHashSet(DeliveryMode.SUBCLIPS, DeliveryMode.TRANSCODE).contains(dialogOptions.getMode())) {

                    // A progress value of -1 marks progress as indeterminate while transcoding
                    // runs; activityRef must already hold the Activity at this point.
                    eventBus.post(ActivityEvents.progress(activityRef.get().getId(), -1d));

                    if (!transcodeDir.exists()) {
                        transcodeDir.create();
                    }

                    // The selection is replaced by the transcode outputs, and image files from the
                    // original selection are then appended unchanged.
                    items.clear();
                    items.addAll(prepareItems(transcodeDir, dialogOptions.getMode(), dialogOptions.getClips(), dialogOptions.getTranscodeOptions(), dialogOptions.getNamingOptions()));
                    // A content-type I/O error is rethrown unchecked and so fails the whole job.
                    items.addAll(selectedItems.stream().filter(item -> {
                        try {
                            return item.getContentType().isImage();
                        } catch (IOException e) {
                            throw new UncheckedIoException(e);
                        }
                    }).collect(Collectors.toList()));

                }

                // Metadata goes onto the current list, which holds the transcode outputs when the
                // selection was replaced above.
                if (dialogOptions.isAdvanced()) {
                    items.forEach(item -> {
                        try {
                            DescriptiveMetaData metadata = item.getMetadata(DescriptiveMetaData.class);
                            metadata.set(DELIVERY_TIME_KEY, deliveryTime.toString());

                            // The title is written when the dialog has one or when the item
                            // already stores one; in the second case an empty dialog value becomes
                            // null and clears it. Example: stored "A" with dialog "" is set to
                            // null, while stored null with dialog "" is left untouched. The custom
                            // field below follows the same rule.
                            if (metadata.get(PROJECT_TITLE_KEY) != null
                                    || !Strings.isNullOrEmpty(dialogOptions.getProjectTitle())) {
                                metadata.set(PROJECT_TITLE_KEY, Strings.emptyToNull(dialogOptions.getProjectTitle()));
                            }
                            if (metadata.get(CUSTOM_FIELD1_KEY) != null
                                    || !Strings.isNullOrEmpty(dialogOptions.getCustomField1())) {
                                metadata.set(CUSTOM_FIELD1_KEY, Strings.emptyToNull(dialogOptions.getCustomField1()));
                            }
                            metadataStore.save(item, metadata);
                        } catch (Exception e) {
                            // The exception itself is not logged, and the loop goes on with the
                            // remaining items.
                            DeliveryHandler.LOG.error("Error adding delivery metadata to {}", LogUtil.describe((Object) item));
                        }
                    });
                }

                ExportOptions options = new ExportOptions(dialogOptions, true);
                List<RegularFile> deliveryItems = Lists.newArrayList(); // from selected items build the actual list of media items to deliver
                // The resolver turns the prepared items into the files that are actually uploaded.
                deliveryItems.addAll(resolver.buildDeliveryItems(items, options));

                // An empty map that is passed to the provider's task.
                HashMap contextAdviceMap = new HashMap<>();
                EndpointRequest endpointRequest = delivery.getEndpoint();
                UploadTask task = endpointRequest.getProvider().createTask(deliveryItems, delivery, filePath, contextAdviceMap, activityRef);
                task.addListener(
                        new UploadProgressListener(activityRef, notifier, eventBus, dialogOptions, endpointRequest, notifications));
                // The upload task runs synchronously on the job's thread.
                TaskResult result = task.call();
                // A FAILED result becomes an exception, so the job fails instead of returning a
                // failed result normally.
                if (result.getStatus() == TaskStatus.FAILED) {
                    throw new DeliveryException(result.getMessage(), result.getError());
                }
                return result;

            } catch (InterruptedException e) {
                LOG.debug("Delivery interrupted", e);
                return null;
            } finally {
                // Runs on success, failure and interruption alike, removing the per-run folder and
                // every transcode output in it once the upload has ended.
                if (transcodeDir.exists()) {
                    transcodeDir.delete(DeleteOptions.recursive());
                }
            }
        };
        TaskRunner runner = scheduler.newRunner();
        // The job is wrapped with a DeliveryStateListener that shares activityRef before it is
        // submitted.
        runner.submit(runner.prepare(job).withListener(new DeliveryStateListener(this, dialogOptions, delivery, activityRef)).get());
    }

    @SneakyThrows
    private List<RegularFile> prepareItems(Folder transcodeDir, DeliveryMode mode, List<Clip2> clips, TranscodeOptions jobOptions, NamingOptions filenamePatternHolder) {
        List<RegularFile> jobItems = Lists.newArrayList();
        // Base names already assigned in this run, used to keep output names distinct.
        List<String> generatedTargetNames = Lists.newArrayList();
        // Works on a copy, so the limit mode change below does not reach the caller's options.
        jobOptions = jobOptions.copy();

        if (DeliveryMode.SUBCLIPS.equals(mode)) {
            // In subclip mode each clip is cut to its own given limits.
            jobOptions.getClipSettings().setLimitMode(LimitMode.GIVEN_LIMITS);
        }

        // Points output naming at the per-run folder; this changes the naming options object
        // passed in.
        filenamePatternHolder.setOutputDirectory(FileNames.toFile(transcodeDir).getAbsolutePath());
        // SUBCLIPS submits every clip; other modes keep only video and audio clips, and a clip
        // whose content type cannot be read is dropped.
        List<? extends TaskHandle<?>> futures = jobRunner.submit(jobOptions, DeliveryMode.SUBCLIPS.equals(mode) ? clips : clips.stream().filter(clip -> {
            try {
                ContentType codecInfo = clip.getItem().getContentType();
                return codecInfo.isVideo() ||
                        codecInfo.isAudio();
            } catch (IOException e) {
                LOG.debug("unable to determine item content type", e);
                return false;
            }
        }).collect(Collectors.toList()), (clip, index) -> {
            String targetName;
            RegularFile targetItem;
            CacheRecord cacheRecord;
            try {
                // If naming fails, the exception's fallback record is used instead, so every clip
                // still gets a target.
                cacheRecord = settings.computeName(clip, index, filenamePatternHolder);
            } catch (NamingException e) {
                LOG.warn("Exception computing filename for filename pattern '{}' and {}", filenamePatternHolder.getPattern(), clip, e);
                cacheRecord = e.getFallback();
            }
            // The record's second element is taken as the target file.
            targetItem = (RegularFile) cacheRecord.second;

            targetName = targetItem.getName();
            String targetBaseName = FileNames.getBaseName(targetName);
            String targetNameSuffix = FileNames.getExtension(targetName);
            // An empty base name is replaced by subclip or transcoded_item, keeping the original
            // extension.
            if (targetBaseName.isEmpty()) {
                targetBaseName = DeliveryMode.SUBCLIPS.equals(mode) ? SUBCLIP_NAME : TRANSCODED_ITEM_NAME;
                targetItem = targetItem.getParent().file(targetBaseName + "." + targetNameSuffix);
            }
            // Names are compared by base name only, so a.mov and a.mp4 count as a clash; on a
            // clash makeUnique is given a predicate that accepts only names not yet generated.
            if (generatedTargetNames.contains(targetBaseName)) {
                String newTargetBaseName = LineSeparators.makeUnique(targetBaseName, s -> !generatedTargetNames.contains(s));
                generatedTargetNames.add(newTargetBaseName);
                targetItem = targetItem.getParent().file(newTargetBaseName + "." + targetNameSuffix);
            } else {
                generatedTargetNames.add(targetBaseName);
            }
            jobItems.add(targetItem);

            return targetItem;
        });
        // Blocks on each handle in turn, so the list is returned only after every transcode has
        // ended.
        for (TaskHandle<?> future : futures) {
            future.get();
        }
        return jobItems;
    }
}
