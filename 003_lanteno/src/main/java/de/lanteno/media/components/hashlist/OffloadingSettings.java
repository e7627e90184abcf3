/*
 * Options for one offload run, assembled through a fluent Builder. The public setters validate
 * input: the source must exist, destinations must be directories, and creating a media hash list
 * requires verification. That last rule is checked in both setters, so whichever of them runs
 * second throws. Package-private unchecked setters skip the file checks, so that toBuilder and the
 * retry path can copy existing settings.
 */
package de.lanteno.media.components.hashlist;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import de.lanteno.content.FileObject;
import de.lanteno.content.Folder;
import de.lanteno.hash.HashAlgorithm;
import de.lanteno.logging.ObjectLabels;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public final class OffloadingSettings {

    private final Folder source;
    private final List<Folder> destinations;
    private final String logInfo;
    private final boolean createMediaHashList;
    private final boolean replaceCorruptedFiles;
    private final boolean ignoreHiddenFiles;
    private final boolean ejectSourcesAfterCopy;
    private final boolean preAnalyzeAfterCopy;
    private final HashAlgorithm checksumMethod;
    private final String sourceName;
    private final String appInfo;
    private final ConcurrencyMode concurrencyMode;
    private final boolean verify;

    /**
     * NONE runs destinations without a lock; DESTINATION_LOCKING makes OffloadingController pass
     * each destination's mount-point read-write lock to its task.
     */
    public enum ConcurrencyMode {
        NONE, DESTINATION_LOCKING
    }

    /**
     * No validation happens here; every rule is enforced by the Builder setters as they are
     * called.
     */
    private OffloadingSettings(final OffloadingSettings.Builder builder) {
        this.source = builder.source;
        this.destinations = builder.destinations;
        this.logInfo = builder.logInfo;
        this.createMediaHashList = builder.createMediaHashList;
        this.replaceCorruptedFiles = builder.replaceCorruptedFiles;
        this.ignoreHiddenFiles = builder.ignoreHiddenFiles;
        this.ejectSourcesAfterCopy = builder.ejectSourcesAfterCopy;
        this.preAnalyzeAfterCopy = builder.preAnalyzeAfterCopy;
        this.checksumMethod = builder.checksumMethod;
        this.sourceName = builder.sourceName;
        this.appInfo = builder.appInfo;
        this.concurrencyMode = builder.concurrencyMode;
        this.verify = builder.verify;
    }

    @Override
    public String toString() {
        return "OffloadingSettings{" +
            "source=" + source +
            ", destinations=" + destinations +
            ", logInfo='" + logInfo + '\'' +
            ", createMediaHashList=" + createMediaHashList +
            ", replaceCorruptedFiles=" + replaceCorruptedFiles +
            ", ignoreHiddenFiles=" + ignoreHiddenFiles +
            ", ejectSourcesAfterCopy=" + ejectSourcesAfterCopy +
            ", preAnalyzeAfterCopy=" + preAnalyzeAfterCopy +
            ", checksumMethod=" + checksumMethod +
            ", sourceName='" + sourceName + '\'' +
            ", appInfo='" + appInfo + '\'' +
            ", concurrencyMode=" + concurrencyMode +
            ", verify=" + verify +
            '}';
    }

    /**
     * Returns a builder preloaded with every field, using the unchecked setters so a copy succeeds
     * even if the source or destinations no longer exist on disk. setCreateMediaHashList runs
     * while verify still has its default of true, and setVerify comes after it, so any settings
     * that met the hash-list-needs-verify rule pass both checks again.
     */
    public static OffloadingSettings.Builder toBuilder(OffloadingSettings settings) {
        return OffloadingSettings.builder()
            .setSourceUnchecked(settings.source)
            .setDestinationsUnchecked(settings.destinations)
            .setLogInfo(settings.logInfo)
            .setCreateMediaHashList(settings.createMediaHashList)
            .setReplaceCorruptedFiles(settings.replaceCorruptedFiles)
            .setIgnoreHiddenFiles(settings.ignoreHiddenFiles)
            .setEjectSourcesAfterCopy(settings.ejectSourcesAfterCopy)
            .setPreAnalyzeAfterCopy(settings.preAnalyzeAfterCopy)
            .setSourceName(settings.sourceName)
            .setAppInfo(settings.appInfo)
            .setChecksumMethod(settings.checksumMethod)
            .setConcurrencyMode(settings.concurrencyMode)
            .setVerify(settings.verify);
    }

    public static OffloadingSettings.Builder builder() {
        return new OffloadingSettings.Builder();
    }

    /**
     * Defaults: XXHASH64 checksum, verification on, concurrency NONE, an empty destination list,
     * and every other flag false.
     */
    public static class Builder {

        private Folder source;
        private List<Folder> destinations = new ArrayList<>();
        private String logInfo;
        private boolean createMediaHashList;
        private boolean replaceCorruptedFiles;
        private boolean ignoreHiddenFiles;
        private boolean ejectSourcesAfterCopy;
        private boolean preAnalyzeAfterCopy;
        private HashAlgorithm checksumMethod = HashAlgorithm.XXHASH64;
        private String sourceName;
        private String appInfo;
        public ConcurrencyMode concurrencyMode = ConcurrencyMode.NONE;
        private boolean verify = true;

        public Builder setSource(final Folder source) {
            // Throws IllegalArgumentException when the folder does not exist; a null source fails
            // with NullPointerException at the exists() call.
            Preconditions.checkArgument(source.exists(), "Source %s not readable", ObjectLabels.label(source));
            return setSourceUnchecked(source);
        }

        /**
         * Package-private; skips the existence check and is used by toBuilder.
         */
        Builder setSourceUnchecked(Folder source) {
            this.source = source;
            return this;
        }

        public Builder addDestination(final Folder destination) {
            // Appends, so adding the same folder twice lists it twice and OffloadingController
            // starts two tasks for it. A non-directory throws IllegalArgumentException.
            Preconditions.checkArgument(destination.isDirectory(), "Destination %s not writable.", ObjectLabels.label(destination));
            destinations.add(destination);
            return this;
        }

        public Builder setDestinations(final Collection<Folder> destinations) {
            // Unlike addDestination, this throws IllegalStateException. The message lists the
            // labels of every non-directory, joined with commas and collected into a set, so
            // duplicates appear once and in no fixed order.
            Preconditions.checkState(destinations.stream().allMatch(FileObject::isDirectory),
                "Not all selected destinations are writable. Non writable %s", Joiner.on(", ").join(
                    destinations.stream().filter(fo -> !fo.isDirectory()).map(ObjectLabels::label).collect(Collectors.toSet())));

            // Replaces rather than appends: destinations added earlier are dropped.
            return setDestinationsUnchecked(destinations);
        }

        /**
         * Clears the builder's own list and then copies into it, so later changes to the passed
         * collection do not reach the builder.
         */
        Builder setDestinationsUnchecked(Collection<Folder> destinations) {
            this.destinations.clear();
            this.destinations.addAll(destinations);
            return this;
        }

        public Builder setLogInfo(String logInfo) {
            this.logInfo = logInfo;
            return this;
        }

        public Builder setCreateMediaHashList(final boolean createMediaHashList) {
            // Enabling the hash list needs verify to be true. Example:
            // builder().setVerify(false).setCreateMediaHashList(true) throws IllegalStateException
            // here; passing false always succeeds.
            Preconditions.checkState(verify || !createMediaHashList, "Target file verification disabled, cannot create media hash list");
            this.createMediaHashList = createMediaHashList;
            return this;
        }

        public Builder setReplaceCorruptedFiles(boolean replaceCorruptedFiles) {
            this.replaceCorruptedFiles = replaceCorruptedFiles;
            return this;
        }

        public Builder setIgnoreHiddenFiles(boolean ignoreHiddenFiles) {
            this.ignoreHiddenFiles = ignoreHiddenFiles;
            return this;
        }

        public Builder setEjectSourcesAfterCopy(boolean ejectAfterCopy) {
            this.ejectSourcesAfterCopy = ejectAfterCopy;
            return this;
        }

        public Builder setPreAnalyzeAfterCopy(boolean preAnalyzeAfterCopy) {
            this.preAnalyzeAfterCopy = preAnalyzeAfterCopy;
            return this;
        }

        public Builder setChecksumMethod(HashAlgorithm checksumMethod) {
            // Accepts null; getChecksumMethod is marked @Nullable accordingly.
            this.checksumMethod = checksumMethod;
            return this;
        }

        public Builder setSourceName(String sourceName) {
            this.sourceName = sourceName;
            return this;
        }

        public Builder setAppInfo(String appInfo) {
            this.appInfo = appInfo;
            return this;
        }

        public Builder setConcurrencyMode(ConcurrencyMode concurrencyMode) {
            this.concurrencyMode = concurrencyMode;
            return this;
        }

        /**
         * Makes no further checks; the cross-field rule was already enforced as the setters ran.
         */
        public OffloadingSettings build() {
            return new OffloadingSettings(this);
        }

        public Builder setVerify(boolean verify) {
            // Mirror of the check in setCreateMediaHashList: once a hash list is requested,
            // disabling verify fails. For example setCreateMediaHashList(true).setVerify(false)
            // throws, while setVerify(true) always passes.
            Preconditions.checkState(verify || !createMediaHashList, "Media hash list will be created, cannot disable target file verification.");
            this.verify = verify;
            return this;
        }
    }

    public Folder getSource() {
        return source;
    }

    /**
     * Returns the stored list itself; OffloadingController iterates it to start one task per
     * entry.
     */
    public List<Folder> getDestinations() {
        return destinations;
    }

    public String getLogInfo() {
        return logInfo;
    }

    public boolean isCreateMediaHashList() {
        return createMediaHashList;
    }

    public boolean isReplaceCorruptedFiles() {
        return replaceCorruptedFiles;
    }

    boolean isIgnoreHiddenFiles() {
        return ignoreHiddenFiles;
    }

    public boolean isEjectSourcesAfterCopy() {
        return ejectSourcesAfterCopy;
    }

    public boolean isPreAnalyzeAfterCopy() {
        return preAnalyzeAfterCopy;
    }

    @Nullable
    public HashAlgorithm getChecksumMethod() {
        return checksumMethod;
    }

    /**
     * Resolved inside each destination to form that task's target folder, and also shown in the
     * result notifications.
     */
    public String getSourceName() {
        return sourceName;
    }

    public String getAppInfo() {
        return appInfo;
    }

    public ConcurrencyMode getConcurrencyMode() {
        return concurrencyMode;
    }

    public boolean isVerify() {
        return verify;
    }
}
