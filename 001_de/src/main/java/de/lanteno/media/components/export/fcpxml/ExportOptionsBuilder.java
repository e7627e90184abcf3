/*
 * Gathers XML export settings as plain values with defaults and builds ExportOptions from them.
 * Setters return the builder for chaining, and build copies each value into a new property, so
 * options already built are unaffected by later setter calls. The default title is fixed when the
 * builder is created and is used by build whenever no title, or an empty one, was given.
 */
package de.lanteno.media.components.export.fcpxml;

import com.google.common.base.Strings;

import de.lanteno.apple.clip.FcpxVersionSpec;
import de.lanteno.content.FsPath;
import de.lanteno.media.components.metadata.Rating;

import java.io.File;
import java.sql.Date;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

import javax.annotation.Nonnull;

public class ExportOptionsBuilder {
    private File outputFile = null;
    /**
     * Computed once per builder from the current time; java.sql.Date prints only the date in
     * yyyy-mm-dd form, so builders made on the same day get the same default.
     */
    private String defaultTitle = "Kyno Export " + new Date(System.currentTimeMillis());
    /**
     * Null until set, and build then falls back to defaultTitle.
     */
    private String title;

    /**
     * Must stay non-null, as setFormatVersion is annotated to require.
     */
    private FcpxVersionSpec formatVersion = FcpxVersionSpec.V_1_6;

    /**
     * Markers, audio, media copying and XML writing default to on; ignoring subclips, flattening
     * bins, rates, sources and rebasing default to off, with no output file or roots and a minimum
     * of one star.
     */
    private boolean includeMarkers = true;
    private boolean ignoreSubclips = false;

    private boolean flattenBins = false;

    private FsPath destinationRoot = null;

    private boolean includeAudio = true;
    private boolean includeRates = false;
    private boolean includeSources = false;

    private FsPath binRoot = null;

    private boolean copyMedia = true;
    private boolean rebaseMedia = false;

    private boolean writeXml = true;

    private Rating minimumRating = Rating.ONE_STAR;

    public ExportOptionsBuilder() {}

    public ExportOptionsBuilder setOutputFile(final File pOutputFile) {
        outputFile = pOutputFile;

        return this;
    }

    /**
     * Null or empty titles are accepted here and replaced by the default title in build.
     */
    public ExportOptionsBuilder setTitle(final String pTitle) {
        title = pTitle;

        return this;
    }

    public ExportOptionsBuilder setFormatVersion(@Nonnull final FcpxVersionSpec pFormatVersion) {
        formatVersion = pFormatVersion;

        return this;
    }

    public ExportOptionsBuilder setIncludeMarkers(final boolean pIncludeMarkers) {
        includeMarkers = pIncludeMarkers;

        return this;
    }

    public ExportOptionsBuilder setIgnoreSubclips(final boolean pIgnoreSubclips) {
        ignoreSubclips = pIgnoreSubclips;

        return this;
    }

    public ExportOptionsBuilder setFlattenBins(final boolean pFlattenBins) {
        flattenBins = pFlattenBins;

        return this;
    }

    public ExportOptionsBuilder setDestinationRoot(final FsPath pDestinationRoot) {
        destinationRoot = pDestinationRoot;

        return this;
    }

    public ExportOptionsBuilder setIncludeAudio(final boolean pIncludeAudio) {
        includeAudio = pIncludeAudio;

        return this;
    }

    public ExportOptionsBuilder setIncludeRates(final boolean pIncludeRates) {
        includeRates = pIncludeRates;

        return this;
    }

    public ExportOptionsBuilder setIncludeSources(final boolean pIncludeSources) {
        includeSources = pIncludeSources;

        return this;
    }

    public ExportOptionsBuilder setBinRoot(final FsPath pBinRoot) {
        binRoot = pBinRoot;

        return this;
    }

    public ExportOptionsBuilder setCopyMedia(final boolean pCopyMedia) {
        copyMedia = pCopyMedia;

        return this;
    }

    public ExportOptionsBuilder setRebaseMedia(final boolean pRebaseMedia) {
        rebaseMedia = pRebaseMedia;

        return this;
    }

    public ExportOptionsBuilder setWriteXml(final boolean pWriteXml) {
        writeXml = pWriteXml;

        return this;
    }

    public ExportOptionsBuilder setMinimumRating(final Rating pMinimumRating) {
        minimumRating = pMinimumRating;

        return this;
    }

    /**
     * Can be called repeatedly, and each call yields its own properties.
     */
    public ExportOptions build() {
        ExportOptions instance = new ExportOptions();

        instance.outputFile = new SimpleObjectProperty<>(outputFile);
        // With setTitle("") or no setTitle call, the title property equals defaultTitle;
        // defaultTitle itself is copied in every case.
        instance.title = new SimpleStringProperty(Strings.isNullOrEmpty(title) ? defaultTitle : title);
        instance.defaultTitle = defaultTitle;

        instance.formatVersion = new SimpleObjectProperty<>(formatVersion);

        instance.includeMarkers = new SimpleBooleanProperty(includeMarkers);
        instance.ignoreSubclips = new SimpleBooleanProperty(ignoreSubclips);

        instance.flattenBins = new SimpleBooleanProperty(flattenBins);
        instance.destinationRoot = new SimpleObjectProperty<>(destinationRoot);

        instance.includeAudio = new SimpleBooleanProperty(includeAudio);
        instance.includeRates = new SimpleBooleanProperty(includeRates);
        instance.includeSources = new SimpleBooleanProperty(includeSources);

        instance.binRoot = new SimpleObjectProperty<>(binRoot);

        instance.copyMedia = new SimpleBooleanProperty(copyMedia);
        instance.rebaseMedia = new SimpleBooleanProperty(rebaseMedia);

        instance.writeXml = new SimpleBooleanProperty(writeXml);

        instance.minimumRating = new SimpleObjectProperty<>(minimumRating);

        return instance;
    }

}
