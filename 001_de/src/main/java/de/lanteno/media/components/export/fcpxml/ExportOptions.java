/*
 * Settings for an XML export, held as JavaFX properties: output file and title, format version,
 * which markers, audio, rates and sources to include, bin layout, media copying and a minimum
 * rating. Instances come from ExportOptionsBuilder, whose build fills every property, and
 * createDefaults yields a set with all builder defaults.
 */
package de.lanteno.media.components.export.fcpxml;

import de.lanteno.apple.clip.FcpxVersionSpec;
import de.lanteno.content.FsPath;
import de.lanteno.media.components.export.ExportItem;
import de.lanteno.media.components.metadata.Rating;

import java.io.File;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public class ExportOptions extends ExportItem {
    ObjectProperty<File> outputFile;
    StringProperty title;
    /**
     * Plain string beside title that holds the generated title even when a custom one was set.
     */
    String defaultTitle;

    ObjectProperty<FcpxVersionSpec> formatVersion;

    BooleanProperty includeMarkers;
    BooleanProperty ignoreSubclips;

    BooleanProperty flattenBins;
    ObjectProperty<FsPath> destinationRoot;

    BooleanProperty includeAudio;
    BooleanProperty includeRates;
    BooleanProperty includeSources;

    ObjectProperty<FsPath> binRoot;

    BooleanProperty copyMedia;
    BooleanProperty rebaseMedia;
    BooleanProperty writeXml;

    ObjectProperty<Rating> minimumRating;

    /**
     * Package-private so only the builder creates instances; all properties stay null until build
     * sets them.
     */
    ExportOptions() {

    }

    public ObjectProperty<File> getOutputFile() {
        return outputFile;
    }

    public StringProperty getTitle() {
        return title;
    }

    public String getDefaultTitle() {
        return defaultTitle;
    }

    public ObjectProperty<FcpxVersionSpec> getFormatVersion() {
        return formatVersion;
    }

    public BooleanProperty getIncludeMarkers() {
        return includeMarkers;
    }

    public BooleanProperty getIgnoreSubclips() {
        return ignoreSubclips;
    }

    public BooleanProperty getFlattenBins() {
        return flattenBins;
    }

    public ObjectProperty<FsPath> getDestinationRoot() {
        return destinationRoot;
    }

    public BooleanProperty getIncludeAudio() {
        return includeAudio;
    }

    public BooleanProperty getIncludeRates() {
        return includeRates;
    }

    public BooleanProperty getIncludeSources() {
        return includeSources;
    }

    public ObjectProperty<FsPath> getBinRoot() {
        return binRoot;
    }

    public BooleanProperty getCopyMedia() {
        return copyMedia;
    }

    public BooleanProperty getRebaseMedia() {
        return rebaseMedia;
    }

    public BooleanProperty getWriteXml() {
        return writeXml;
    }

    public ObjectProperty<Rating> getMinimumRating() {
        return minimumRating;
    }

    public static ExportOptionsBuilder newBuilder() {
        return new ExportOptionsBuilder();
    }

    /**
     * Each call makes a new builder, so the default title reflects the date of that call.
     */
    public static ExportOptions createDefaults() {
        return ExportOptions.newBuilder().build();
    }

    @Override
    protected boolean hasDefault() {
        return true;
    }
    
    @Override
    protected boolean hasSubclip() {
        return includeRates.get() || copyMedia.get();
    }

}
