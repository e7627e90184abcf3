/*
 * Holds the configuration of one offload, read by the manager, the copy task and the listener.
 * Instances come from OffloadingSettingsBuilder, whose package-private fields the constructor
 * copies. toBuilder turns the settings back into a builder. The listener uses that to rerun a
 * failed offload with a single destination.
 */
package de.lanteno.media.components.hashlist;

import de.lanteno.content.Folder;

import java.util.List;
import java.util.concurrent.Future;

public final class OffloadingSettings {

    private final Folder source;

    private final List<Folder> destinations;
    private final String logInfo;
    private final boolean createMediaHashList;
    private final boolean replaceCorruptedFiles;
    private final boolean ejectSourcesAfterCopy;
    private final boolean preAnalyzeAfterCopy;
    private final HashAlgorithm2 checksumMethod;
    /**
     * Because this is a Future, the total size may still be computing when the settings are built.
     * toBuilder passes the same Future on.
     */
    private final Future<Long> totalSizeFuture;
    private final String sourceName;
    private final String appInfo;
    private final ConcurrencyMode concurrencyMode;
    private final boolean verify;

    /**
     * The checks are not repeated here; they run only in the builder's public setters.
     */
    OffloadingSettings(final OffloadingSettingsBuilder builder) {
        this.source = builder.source;
        this.destinations = builder.destinations;
        this.logInfo = builder.logInfo;
        this.createMediaHashList = builder.createMediaHashList;
        this.replaceCorruptedFiles = builder.replaceCorruptedFiles;
        this.ejectSourcesAfterCopy = builder.ejectSourcesAfterCopy;
        this.preAnalyzeAfterCopy = builder.preAnalyzeAfterCopy;
        this.checksumMethod = builder.checksumMethod;
        this.totalSizeFuture = builder.totalSizeFuture;
        this.sourceName = builder.sourceName;
        this.appInfo = builder.appInfo;
        this.concurrencyMode = builder.concurrencyMode;
        this.verify = builder.verify;
    }

    @Override
    public String toString() {
        // Prints every field, with source and destinations in their own toString form.
        return "OffloadingSettings{" +
                "source=" + source +
                ", destinations=" + destinations +
                ", logInfo='" + logInfo + '\'' +
                ", createMediaHashList=" + createMediaHashList +
                ", replaceCorruptedFiles=" + replaceCorruptedFiles +
                ", ejectSourcesAfterCopy=" + ejectSourcesAfterCopy +
                ", preAnalyzeAfterCopy=" + preAnalyzeAfterCopy +
                ", checksumMethod=" + checksumMethod +
                ", totalSizeFuture=" + totalSizeFuture +
                ", sourceName='" + sourceName + '\'' +
                ", appInfo='" + appInfo + '\'' +
                ", concurrencyMode=" + concurrencyMode +
                ", verify=" + verify +
                '}';
    }

    /**
     * Copies every field into a fresh builder without rerunning the source and destination checks,
     * since setSourceUnchecked and replaceDestinations skip them. setCreateMediaHashList does run
     * its check. At that point the new builder still has its default verify of true, so the check
     * passes. Verify is copied afterwards by plain assignment, which skips the check in setVerify.
     */
    public static OffloadingSettingsBuilder toBuilder(final OffloadingSettings settings) {
        final OffloadingSettingsBuilder builder = OffloadingSettings.builder()
                .setSourceUnchecked(settings.source)
                .replaceDestinations(settings.destinations)
                .setLogInfo(settings.logInfo)
                .setCreateMediaHashList(settings.createMediaHashList)
                .setReplaceCorruptedFiles(settings.replaceCorruptedFiles)
                .setEjectSourcesAfterCopy(settings.ejectSourcesAfterCopy)
                .setPreAnalyzeAfterCopy(settings.preAnalyzeAfterCopy)
                .setTotalSizeFuture(settings.totalSizeFuture)
                .setSourceName(settings.sourceName)
                .setAppInfo(settings.appInfo);
        builder.checksumMethod = settings.checksumMethod;
        builder.concurrencyMode = settings.concurrencyMode;
        builder.verify = settings.verify;
        return builder;
    }

    public static OffloadingSettingsBuilder builder() {
        return new OffloadingSettingsBuilder();
    }

    public Folder getSource() {
        return source;
    }

    /**
     * Returns the held list itself.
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

    public boolean isEjectSourcesAfterCopy() {
        return ejectSourcesAfterCopy;
    }

    public boolean isPreAnalyzeAfterCopy() {
        return preAnalyzeAfterCopy;
    }

    public HashAlgorithm2 getChecksumMethod() {
        return checksumMethod;
    }

    public Future<Long> getTotalSizeFuture() {
        return totalSizeFuture;
    }

    public String getSourceName() {
        return sourceName;
    }

    public String getAppInfo() {
        return appInfo;
    }

    public ConcurrencyMode getConcurrencyMode() {
        return concurrencyMode;
    }

    /**
     * Defaults to true in the builder and can be false only when no media hash list is created.
     */
    public boolean isVerify() {
        return verify;
    }
}
