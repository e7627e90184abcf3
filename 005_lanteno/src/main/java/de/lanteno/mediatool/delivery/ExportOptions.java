package de.lanteno.mediatool.delivery;

import com.google.common.base.Strings;

/**
 * Object that describes the set of options that should be used to perform a delivery operation.
 */
public final class ExportOptions {
    final DialogOptions settings;
    /**
     * Separate from settings.isIncludeMedia: this one only decides whether metadata is attached to
     * media items.
     */
    private final boolean includeMedia;

    public ExportOptions(DialogOptions settings, boolean includeMedia) {
        this.settings = settings;
        this.includeMedia = includeMedia;
    }

    public boolean getIncludeMedia() {
        return this.includeMedia;
    }

    /**
     * Must name every option that writes a file into the temp directory, or that writer gets a
     * null directory.
     */
    final boolean hasOutputs() {
        return settings.isCliplist() || settings.isShotlist() || settings.isFcpxXml()
                || settings.isFcp7Xml() || settings.isDeliveryXml()
                || !Strings.isNullOrEmpty(settings.getComments());
    }
}
