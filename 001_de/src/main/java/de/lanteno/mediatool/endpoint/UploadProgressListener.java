/*
 * Turns uploader callbacks into activity events and user notifications. onUploadStarted sums the
 * file sizes into a total, onItemCompleted adds each finished file to bytesSent, and
 * onBytesTransferred posts a throttled percentage. If any size cannot be read, the failed flag
 * switches progress to the indeterminate value -1. Each event uses the id of the descriptor in the
 * shared reference, which must be set before the first callback.
 */
package de.lanteno.mediatool.endpoint;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;

import de.lanteno.content.Folder;
import de.lanteno.content.RegularFile;
import de.lanteno.support.events.EventBus;
import de.lanteno.media.components.activity.ActivityDescriptor;
import de.lanteno.media.components.activity.ActivityEvents;
import de.lanteno.media.components.endpoint.Endpoint;
import de.lanteno.media.components.endpoint.UploadListener;
import de.lanteno.media.components.endpoint.filesystem.FileSystemEndpoint;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.notification.NotificationLevel;
import de.lanteno.media.components.notification.Notifier;
import de.lanteno.mediatool.Resources;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadProgressListener implements UploadListener {

    private static final Logger log = LoggerFactory.getLogger(UploadProgressListener.class);

    /**
     * Set only once onUploadStarted has read all sizes. If that fails, it stays 0 and the failed
     * flag keeps percentComplete from being used.
     */
    private long totalBytes;
    private long bytesSent = 0L;
    private boolean failed = false;
    private long lastReportTime = 0L;

    private static final int REPORT_INTERVAL_MS = 200;

    private final AtomicReference<ActivityDescriptor> notificationRef;

    private final EventBus eventBus;

    private final IndexControl resourcePublisher;

    private final DeliveryRequest uploadInfo;

    private final Endpoint delivery;

    private final Notifier notifier;

    private List<RegularFile> items;

    public UploadProgressListener(AtomicReference<ActivityDescriptor> descriptorRef, IndexControl resourcePublisher, EventBus eventBus, DeliveryRequest uploadInfo, Endpoint protocolDelivery, Notifier notifier) {
        this.notificationRef = descriptorRef;
        this.resourcePublisher = resourcePublisher;
        this.eventBus = eventBus;
        this.uploadInfo = uploadInfo;
        this.delivery = protocolDelivery;
        this.notifier = notifier;
    }

    /**
     * Completed files plus the current report, as a share of the total. For example, 40 of 100
     * bytes done plus byteCount 10 gives 50.0.
     */
    private double percentComplete(long byteCount) {
        return ((double) (bytesSent + byteCount) / (double) totalBytes) * 100.0;
    }

    @Override
    public void onUploadStarted(List<RegularFile> items) {
        try {
            this.totalBytes = totalSize(items);
            log.debug("Total upload size in bytes: {}", totalBytes);
        } catch (IOException e) {
            log.debug("Failed to determine total size of payload {}", items);
            failed = true;
        }

        this.items = items;

        eventBus.post(ActivityEvents.started(notificationRef.get().getId()));

        this.notifyStarted();
    }

    @Override
    public void onItemStarted(RegularFile regularFile) {
        // ignore for now
    }

    @Override
    public void onBytesTransferred(long byteCount) {
        long now = System.currentTimeMillis();
        // Posts at most once per 200 ms. The first call always posts, because lastReportTime
        // starts at 0. Reports in between are dropped, not summed.
        if (now - REPORT_INTERVAL_MS > lastReportTime) {
            lastReportTime = now;
            String notificationId = notificationRef.get().getId();
            // -1.0 is the same indeterminate value that UploadStateListener posts when the task is
            // scheduled.
            if (failed) {
                eventBus.post(ActivityEvents.progress(notificationId, -1.0));
            } else {
                double complete = percentComplete(byteCount);
                eventBus.post(ActivityEvents.progress(notificationId, complete));
            }
        }
    }

    @Override
    public void onItemCompleted(RegularFile regularFile) {
        try {
            long size = regularFile.getSize();
            bytesSent += size;
        } catch (Exception e) {
            failed = true;
        }
    }

    @Override
    public void onFailed(Exception cause) {
        eventBus.post(ActivityEvents.failed(notificationRef.get().getId(), cause.getMessage()));
        // notifyFailed copes with items still being null, as a failure can come before
        // onUploadStarted.
        this.notifyFailed();
    }

    @Override
    public void onCompleted(Folder destination) {
        eventBus.post(ActivityEvents.ended(notificationRef.get().getId()));
        // Only file-system deliveries pass their destination folder to the index, and a failure
        // there is only logged, so completion is still reported.
        if (delivery instanceof FileSystemEndpoint) {
            try {
                resourcePublisher.addMetadata(ImmutableSet.of(destination));
            } catch (Exception e) {
                log.debug("Failed to publish resource added event for completed delivery upload.", e);
            }
        }
        this.notifyCompleted();
    }

    private static long totalSize(List<RegularFile> items) throws IOException {
        long size = 0L;
        for (RegularFile r : items) {
            size += r.getSize();
        }
        return size;
    }

    private void notifyStarted() {
        String name = uploadInfo.getProjectTitle();
        String folder = uploadInfo.getDestinationDirectory();
        // The project title is shown in parentheses when present. The folder is shown after ": ",
        // or as "-" when it is empty. This needs items, which onUploadStarted sets just before.
        String msg = Resources.formatText("Activity.Transfer.Notifications.UploadStarted", items.size(), !Strings.isNullOrEmpty(name) ? " (" + name + ")" : "", delivery.getDisplayName(), !Strings.isNullOrEmpty(folder) ? ": " + folder : "-");
        this.notifier.notify(NotificationLevel.INFO, msg);
    }

    private void notifyCompleted() {
        String name = uploadInfo.getProjectTitle();
        String folder = uploadInfo.getDestinationDirectory();
        String msg = Resources.formatText("Activity.Transfer.Notifications.UploadCompleted", items.size(), !Strings.isNullOrEmpty(name) ? " (" + name + ")" : "", delivery.getDisplayName(), !Strings.isNullOrEmpty(folder) ? ": " + folder : "-");
        this.notifier.notify(NotificationLevel.SUCCESS, msg);
    }

    private void notifyFailed() {
        String name = uploadInfo.getProjectTitle();
        String folder = uploadInfo.getDestinationDirectory();
        // Falls back to -1 as the item count when the upload failed before onUploadStarted stored
        // the items.
        String msg = Resources.formatText("Activity.Transfer.Notifications.UploadFailed", items != null ? items.size() : -1, !Strings.isNullOrEmpty(name) ? " (" + name + ")" : "", delivery.getDisplayName(), !Strings.isNullOrEmpty(folder) ? ": " + folder : "-");
        this.notifier.notify(NotificationLevel.FAILURE, msg);
    }

}
