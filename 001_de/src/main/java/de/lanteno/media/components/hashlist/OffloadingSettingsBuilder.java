/*
 * Collects offload options through chained setters and checks them as they are set. The source
 * must be readable, each destination must be writable, and hash-list creation requires target
 * verification. Fields are package-private, so OffloadingSettings can copy them in its constructor
 * and toBuilder can assign them directly. build runs no further validation, so a source that was
 * never set stays null.
 */
package de.lanteno.media.components.hashlist;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import de.lanteno.content.Folder;
import de.lanteno.file.FileUtils;
import de.lanteno.logging.LogFormatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

public class OffloadingSettingsBuilder {

    Folder source;
    List<Folder> destinations = new ArrayList<>();
    String logInfo;
    boolean createMediaHashList;
    boolean replaceCorruptedFiles;
    boolean ejectSourcesAfterCopy;
    boolean preAnalyzeAfterCopy;
    /**
     * These defaults apply when the matching setter is never called: MD5, concurrency mode NONE,
     * and verification on.
     */
    HashAlgorithm2 checksumMethod = HashAlgorithm2.MD5;
    Future<Long> totalSizeFuture;
    String sourceName;
    String appInfo;
    public ConcurrencyMode concurrencyMode = ConcurrencyMode.NONE;
    boolean verify = true;


    /**
     * Throws IllegalArgumentException when the folder cannot be read as a file. On failure the
     * previous source is kept.
     */
    public OffloadingSettingsBuilder setSource(final Folder source) {
        Preconditions.checkArgument(FileUtils.fromResource(source).canRead(), "Source %s not readable", LogFormatter.describe(source));
        return setSourceUnchecked(source);
    }

    OffloadingSettingsBuilder setSourceUnchecked(final Folder source) {
        this.source = source;
        return this;
    }

    /**
     * Throws IllegalArgumentException for a non-writable folder. Duplicates are not checked, so
     * adding the same folder twice makes the manager schedule it twice.
     */
    public OffloadingSettingsBuilder addDestination(final Folder destination) {
        Preconditions.checkArgument(destination.isWritable(), "Destination %s not writable.", LogFormatter.describe(destination));
        this.destinations.add(destination);
        return this;
    }

    public OffloadingSettingsBuilder setDestinations(final Collection<Folder> destinations) {
        // Uses checkState, so a non-writable destination raises IllegalStateException, unlike
        // addDestination. The message lists the unwritable folders as a set, so repeats collapse
        // and their order is not fixed. The message is built on every call, even when all folders
        // pass. On failure the current list is left untouched.
        Preconditions.checkState(destinations.stream().allMatch(Folder::isWritable),
                "Not all selected destinations are writable. Non writable %s",
                Joiner.on(", ").join(
                        destinations.stream()
                                .filter(d -> !d.isWritable())
                                .map(LogFormatter::describe)
                                .collect(Collectors.toSet())));
        return replaceDestinations(destinations);
    }

    /**
     * Replaces the whole list. Passing this builder's own list empties it, because clear runs
     * before addAll.
     */
    OffloadingSettingsBuilder replaceDestinations(final Collection<Folder> destinations) {
        this.destinations.clear();
        this.destinations.addAll(destinations);
        return this;
    }

    public OffloadingSettingsBuilder setLogInfo(final String logInfo) {
        this.logInfo = logInfo;
        return this;
    }

    public OffloadingSettingsBuilder setCreateMediaHashList(boolean createMediaHashList) {
        // Together with setVerify, this keeps the rule that a hash list needs verification
        // whatever the call order. Calling setVerify(false) and then setCreateMediaHashList(true)
        // throws here, and the reverse order throws in setVerify.
        Preconditions.checkState(verify || !createMediaHashList, "Target file verification disabled, cannot create media hash list");
        this.createMediaHashList = createMediaHashList;
        return this;
    }

    public OffloadingSettingsBuilder setReplaceCorruptedFiles(boolean replaceCorruptedFiles) {
        this.replaceCorruptedFiles = replaceCorruptedFiles;
        return this;
    }

    public OffloadingSettingsBuilder setEjectSourcesAfterCopy(boolean ejectSourcesAfterCopy) {
        this.ejectSourcesAfterCopy = ejectSourcesAfterCopy;
        return this;
    }

    public OffloadingSettingsBuilder setPreAnalyzeAfterCopy(boolean preAnalyzeAfterCopy) {
        this.preAnalyzeAfterCopy = preAnalyzeAfterCopy;
        return this;
    }

    public OffloadingSettingsBuilder setChecksumMethod(HashAlgorithm2 checksumMethod) {
        this.checksumMethod = checksumMethod;
        return this;
    }

    public OffloadingSettingsBuilder setTotalSizeFuture(Future<Long> totalSizeFuture) {
        this.totalSizeFuture = totalSizeFuture;
        return this;
    }

    public OffloadingSettingsBuilder setSourceName(String sourceName) {
        this.sourceName = sourceName;
        return this;
    }

    public OffloadingSettingsBuilder setAppInfo(String appInfo) {
        this.appInfo = appInfo;
        return this;
    }

    public OffloadingSettingsBuilder setConcurrencyMode(ConcurrencyMode concurrencyMode) {
        this.concurrencyMode = concurrencyMode;
        return this;
    }

    public OffloadingSettings build() {
        return new OffloadingSettings(this);
    }

    public OffloadingSettingsBuilder setVerify(boolean verify) {
        Preconditions.checkState(verify || !createMediaHashList, "Media hash list will be created, cannot disable target file verification.");
        this.verify = verify;
        return this;
    }
}
