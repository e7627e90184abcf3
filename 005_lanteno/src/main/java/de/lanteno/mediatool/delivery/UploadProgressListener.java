/*
 * Tracks the upload of a delivery and reports it as activity events and user notifications.
 * onStart sums the file sizes and stores the list, and onItemDone adds each finished file's size
 * to bytesDone. onProgress adds the current file's byte count to that running total to get a
 * percentage, posting at most one event every 200 ms. Any failed size lookup switches reporting to
 * indeterminate progress (-1) for the rest of the upload. onStart must come before progress and
 * completion calls, since events read the Activity and notifications read the stored list.
 */
package de.lanteno.mediatool.delivery;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;

import de.lanteno.app.events.EventBus;
import de.lanteno.content.Folder;

import de.lanteno.content.RegularFile;
import de.lanteno.media.components.activity.Activity;
import de.lanteno.media.components.activity.ActivityEvents;
import de.lanteno.media.components.endpoints.EndpointRequest;
import de.lanteno.media.components.endpoints.UploadListener;
import de.lanteno.media.components.endpoints.folder.FolderEndpoint;
import de.lanteno.media.components.mediamanager.ProviderRegistry;
import de.lanteno.media.components.notification.NotificationType;
import de.lanteno.media.components.notification.Notifications;
import de.lanteno.mediatool.Resources;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadProgressListener implements UploadListener {

    private static final Logger LOG = LoggerFactory.getLogger(UploadProgressListener.class);
    /**
     * Set in onStart; stays zero when sizing fails, in which case sizeUnknown stops it from being
     * used.
     */
    private long totalBytes;
    private long bytesDone = 0;
    private boolean sizeUnknown = false;
    /**
     * Time of the last posted progress event; it starts at zero, so the first call always posts.
     */
    private long lastUpdate = 0;
    private static final int INTERVAL_MS = 200;
    private final AtomicReference<Activity> activityRef;
    private final EventBus eventBus;
    private final ProviderRegistry resourcePublisher;
    private final DialogOptions options;
    private final EndpointRequest delivery;
    private final Notifications notifications;
    private List<RegularFile> list;

    public UploadProgressListener(AtomicReference<Activity> activityRef, ProviderRegistry resourcePublisher, EventBus eventBus,
            DialogOptions options, EndpointRequest endpointRequest, Notifications notifications) {
        this.activityRef = activityRef;
        this.eventBus = eventBus;
        this.resourcePublisher = resourcePublisher;
        this.options = options;
        this.delivery = endpointRequest;
        this.notifications = notifications;
    }

    private double percentOf(long bytes) {
        // Example: 40,000,000 bytes finished plus 10,000,000 of the current file, out of
        // 200,000,000, gives 25.0. An empty list leaves totalBytes at zero, and the double
        // division then gives NaN or infinity instead of throwing.
        return ((double) (this.bytesDone + bytes)) / ((double) this.totalBytes) * 100;
    }

    @Override
    public void onStart(List<RegularFile> mediaItems) {
        try {
            this.totalBytes = totalSize(mediaItems);
            LOG.debug("Total upload size in bytes: {}", this.totalBytes);
        } catch (IOException e) {
            LOG.debug("Failed to determine total size of payload {}", mediaItems);
            sizeUnknown = true;
        }
        list = mediaItems;
        // Requires that DeliveryStateListener has already stored the Activity.
        eventBus.post(ActivityEvents.started(this.activityRef.get().getId()));
        notifyStarted();
    }

    @Override
    public void onItem(RegularFile mediaItem) {
    }


    @Override
    public void onProgress(long bytesDone) {
        // The parameter shadows the field and counts only the current file's bytes. Example: last
        // post at 900 ms, a call at 1000 ms is skipped and one at 1101 ms posts, since the gap
        // must be strictly over 200 ms.
        long now = System.currentTimeMillis();
        if (now - lastUpdate > INTERVAL_MS) {
            lastUpdate = now;
            String title = this.activityRef.get().getId();
            // Once set, sizeUnknown is never cleared, so all later events are indeterminate.
            if (sizeUnknown) {
                eventBus.post(ActivityEvents.progress(title, -1));
            } else {
                double percentDone = percentOf(bytesDone);
                eventBus.post(ActivityEvents.progress(title, percentDone));
            }
        }
    }

    @Override
    public void onItemDone(RegularFile mediaItem) {
        try {
            // Finished files are added only here, so percentOf does not count a file twice.
            this.bytesDone += mediaItem.getSize();
        } catch (IOException e) {
            sizeUnknown = true;
        }
    }

    @Override
    public void onFailed(Exception e) {
        // Only a notification is shown here; no activity event is posted from this listener on
        // failure.
        notifyFailed();
    }

    @Override
    public void onFinished(Folder deliveredItems) {
        // Only folder endpoint requests publish the delivered folder as added; a publishing
        // failure is logged at debug level and does not stop the completion notice.
        if (delivery instanceof FolderEndpoint) {
            // notify others about new items
            try {
                this.resourcePublisher.publishAdded(ImmutableSet.of(deliveredItems));
            } catch (Exception e) {
                LOG.debug("Failed to publish resource added event for completed delivery upload.", e);
            }
        }

        notifyCompleted();
    }

    /**
     * A single failed size lookup aborts the whole sum.
     */
    private static long totalSize(List<RegularFile> items) throws IOException {
        long sum = 0;
        for (RegularFile item : items) {
            sum += item.getSize();
        }
        return sum;
    }

    private void notifyStarted() {

        String title = options.getProjectTitle();
        String fileNameTemplate = options.getFilenameTemplate();
        // Arguments are the file count, " (title)" or empty, the endpoint name, and ": template"
        // or "-" when there is no template.
        String message = Resources.formatText(
                "Activity.Transfer.Notifications.UploadStarted",
                list.size(),
                !Strings.isNullOrEmpty(title) ? " (" + title + ")" : "",
                delivery.getName(),
                !Strings.isNullOrEmpty(fileNameTemplate) ? ": " + fileNameTemplate : "-"
        );
        notifications.show(NotificationType.INFO, message);
    }

    private void notifyCompleted() {
        String title = options.getProjectTitle();
        String fileNameTemplate = options.getFilenameTemplate();
        String message = Resources.formatText(
                "Activity.Transfer.Notifications.UploadCompleted",
                list.size(),
                !Strings.isNullOrEmpty(title) ? " (" + title + ")" : "",
                delivery.getName(),
                !Strings.isNullOrEmpty(fileNameTemplate) ? ": " + fileNameTemplate : "-"
        );
        notifications.show(NotificationType.SUCCESS, message);
    }

    private void notifyFailed() {
        String title = options.getProjectTitle();
        String fileNameTemplate = options.getFilenameTemplate();
        String message = Resources.formatText(
                "Activity.Transfer.Notifications.UploadFailed",
                null != list ? list.size() : -1,
                !Strings.isNullOrEmpty(title) ? " (" + title + ")" : "",
                delivery.getName(),
                !Strings.isNullOrEmpty(fileNameTemplate) ? ": " + fileNameTemplate : "-"
        );
        notifications.show(NotificationType.FAILURE, message);
    }

}
