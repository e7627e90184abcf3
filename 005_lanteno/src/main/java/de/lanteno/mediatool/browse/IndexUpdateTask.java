/*
 * Runs on a SwingWorker background thread to ask a MediaProvider to reindex a folder, and skips
 * the request when the provider's stored index timestamps already cover the requested metadata
 * fields. doInBackground delegates to index, which consults isUpToDate only when force is false
 * and the provider's policy is REINDEX_ON_RESOURCE_EVENTS. In every other case it submits the
 * request. done runs on the event dispatch thread after the background step and logs any exception
 * that step threw.
 */
package de.lanteno.mediatool.browse;

import com.google.common.base.Stopwatch;

import de.lanteno.path.FilePath;
import de.lanteno.format.PathFormatter;
import de.lanteno.media.components.mediamanager.FolderIndexingState;
import de.lanteno.media.components.mediamanager.IndexPolicy;
import de.lanteno.media.components.mediamanager.MediaProvider;
import de.lanteno.media.components.mediamanager.MetadataField;
import de.lanteno.media.components.index.MountPoint;
import de.lanteno.media.components.mediamanager.UpdateMode;

import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingWorker;

class IndexUpdateTask extends SwingWorker<Void, Void> {

    final FilePath path;
    final MediaProvider volume;
    final boolean recursive;
    final boolean force;
    /**
     * Passed to submitTask as the update mode; index never inspects it itself.
     */
    final UpdateMode aggressiveness;
    final int priority;
    final Object context;
    /**
     * Decides which timestamp groups isUpToDate compares and is forwarded unchanged to submitTask;
     * an empty array makes isUpToDate return true.
     */
    final MetadataField[] fields;

    IndexUpdateTask(BrowsePanel panel, MediaProvider volume, FilePath path, MetadataField[] fields, boolean recursive, UpdateMode aggressiveness, boolean force, int priority, Object context) {
        this.volume = volume;
        this.path = path;
        this.fields = fields;
        this.recursive = recursive;
        this.aggressiveness = aggressiveness;
        this.force = force;
        this.priority = priority;
        this.context = context;
    }

    /**
     * Returns null on every path; the only outcomes are a skipped request or one submitTask call.
     * Example: with force false, policy REINDEX_ON_RESOURCE_EVENTS and every requested timestamp
     * current, nothing is submitted.
     */
    protected Void index() {
        BrowsePanel.LOG.debug("Updating index for {}:{} ({}), recursive = {}, aggressiveness = {}", volume.getDisplayName(), path, Arrays.toString(fields), recursive, aggressiveness);
        // With force true, or with any other index policy, the timestamp check is bypassed and the
        // request is always submitted.
        if (!force && volume.getIndexPolicy() == IndexPolicy.REINDEX_ON_RESOURCE_EVENTS) {
            if (isUpToDate(volume, path, recursive, fields)) {
                BrowsePanel.LOG.debug("Path {} index is up to date.", PathFormatter.format((Object) path));
                return null;
            }
        }
        // Arguments go in the provider's order: path, update mode, recursive flag, a literal true,
        // priority, context and fields.
        volume.submitTask(path, aggressiveness, recursive, true, priority, context, fields);
        return null;
    }

    private boolean needsUpdate(MediaProvider volume, FilePath path, UpdateMode updateMode, MetadataField... fields) {

        if (updateMode == UpdateMode.REFRESH) {
            return true;
        }

        if (volume.getIndexPolicy() != IndexPolicy.REINDEX_ON_RESOURCE_EVENTS) {
            return true;
        }

        Stopwatch sw = Stopwatch.createStarted();
        boolean success = volume.tryRemove(path, true, true, fields);
        BrowsePanel.LOG.debug("Recent incremental update check took {} ms. Path={}", sw.stop().elapsed(TimeUnit.MILLISECONDS), PathFormatter.format((Object) path));
        return !success;
    }

    /**
     * Calling get here is what surfaces a failure from doInBackground, because SwingWorker
     * otherwise keeps the exception inside its future. The cause is logged with the folder path
     * and nothing is rethrown.
     */
    @Override
    protected void done() {
        try {
            get();
        } catch (InterruptedException ex) {
            BrowsePanel.LOG.error("Unexpectedly interrupted", ex);
        } catch (ExecutionException ex) {
            BrowsePanel.LOG.error("Error indexing folder {}", path, ex.getCause());
        }
    }

    /**
     * Answers whether the provider's stored index times for path cover every requested field since
     * the volume last connected. It returns false at once, with a trace log, when the volume has
     * no config or the path has no FolderIndexingState.
     */
    private boolean isUpToDate(MediaProvider volume, FilePath path, boolean recursive, MetadataField... fields) {
        MountPoint volumeRecord = volume.getConfig();
        if (volumeRecord == null) {
            BrowsePanel.LOG.trace("Volume {} not connected.", volume);
            return false;
        }

        FolderIndexingState folderIndex = volume.getItemAt(path);
        if (folderIndex == null) {
            BrowsePanel.LOG.trace("Path {} not indexed.", PathFormatter.format((Object) path));
            return false;
        }

        // Reference point for every field: a timestamp strictly before it counts as stale.
        // Example: with a connection at 10:00:00, a field indexed at 09:59:59 is stale, while one
        // indexed at exactly 10:00:00 is not.
        Date connectedSince = volumeRecord.getConnectedSince();

        // Every field must pass; the first missing or stale timestamp returns false, and finishing
        // the loop means the index is current.
        for (MetadataField field : fields) {

            switch (field) {
                // File data needs three item-level timestamps (folder data, file data and file
                // data for items), plus two descendant timestamps when recursive.
                case FILE_DATA: {
                    Date folderData = folderIndex.getFolderDataLastIndexed();
                    Date fileData = folderIndex.getFileDataLastIndexed();
                    Date fileDataForItems = folderIndex.getFileDataForItemsLastIndexed();

                    if (folderData == null || folderData.before(connectedSince) || fileData == null || fileData.before(connectedSince) || fileDataForItems == null || fileDataForItems.before(connectedSince)) {
                        BrowsePanel.LOG.trace("File data for items not up to date. path = {}", PathFormatter.format((Object) path));
                        return false;
                    }

                    if (recursive) {
                        Date folderDataForDescendants = folderIndex.getFolderDataForDescendantsLastIndexed();
                        Date fileDataForDescendants = folderIndex.getFileDataForDescendantsLastIndexed();
                        if (folderDataForDescendants == null || folderDataForDescendants.before(connectedSince) || fileDataForDescendants == null || fileDataForDescendants.before(connectedSince)) {
                            BrowsePanel.LOG.trace("File data for descendants not up to date. path = {}", PathFormatter.format((Object) path));
                            return false;
                        }
                    }
                }
                // This continue targets the for loop; without it control would fall through into
                // the next case and check a field that was not requested.
                continue;

                // The three metadata cases share one shape: an items timestamp, plus a descendants
                // timestamp only when recursive.
                case DESCRIPTIVE_METADATA: {
                    Date descriptiveMetadataForItems = folderIndex.getDescriptiveMetadataForItemsLastIndexed();
                    if (descriptiveMetadataForItems == null || descriptiveMetadataForItems.before(connectedSince)) {
                        BrowsePanel.LOG.trace("Descriptive metadata for items not up to date. path = {}", PathFormatter.format((Object) path));
                        return false;
                    }

                    if (recursive) {
                        Date descriptiveMetadataForDescendants = folderIndex.getDescriptiveMetadataForDescendantsLastIndexed();
                        if (descriptiveMetadataForDescendants == null || descriptiveMetadataForDescendants.before(connectedSince)) {
                            BrowsePanel.LOG.trace("Descriptive metadata for descendants not up to date. path = {}", PathFormatter.format((Object) path));
                            return false;
                        }
                    }
                }
                continue;

                case TECHNICAL_METADATA: {
                    Date technicalMetadataForItems = folderIndex.getTechnicalMetadataForItemsLastIndexed();
                    if (technicalMetadataForItems == null || technicalMetadataForItems.before(connectedSince)) {
                        BrowsePanel.LOG.trace("Technical metadata for items not up to date. path = {}", PathFormatter.format((Object) path));
                        return false;
                    }

                    if (recursive) {
                        Date technicalMetadataForDescendants = folderIndex.getTechnicalMetadataForDescendantsLastIndexed();
                        if (technicalMetadataForDescendants == null || technicalMetadataForDescendants.before(connectedSince)) {
                            BrowsePanel.LOG.trace("Technical metadata for descendants not up to date. path = {}", PathFormatter.format((Object) path));
                            return false;
                        }
                    }
                }
                continue;

                case AV_FOUNDATION_METADATA: {
                    Date avFoundationMetadataForItems = folderIndex.getAvFoundationMetadataForItemsLastIndexed();
                    if (avFoundationMetadataForItems == null || avFoundationMetadataForItems.before(connectedSince)) {
                        BrowsePanel.LOG.trace("AV foundation metadata for items not up to date. path = {}", PathFormatter.format((Object) path));
                        return false;
                    }

                    if (recursive) {
                        Date avFoundationMetadataForDescendants = folderIndex.getAvFoundationMetadataForDescendantsLastIndexed();
                        if (avFoundationMetadataForDescendants == null || avFoundationMetadataForDescendants.before(connectedSince)) {
                            BrowsePanel.LOG.trace("AV foundation metadata for descendants not up to date. path = {}", PathFormatter.format((Object) path));
                            return false;
                        }
                    }
                }
                continue;

                // Any other MetadataField throws, which ends the background step; done then logs
                // it as an indexing error for the path.
                default:
                    throw new UnsupportedOperationException("Field set " + field + " not supported");
            }
        }

        return true;
    }

    /**
     * Runs off the event dispatch thread; all work is delegated to index.
     */
    @Override
    protected Void doInBackground() {
        return index();
    }
}
