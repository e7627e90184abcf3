/*
 * Holds the exact header text for each CSV column; CsvMetadataMapper finds columns in a record
 * only by these labels, so they must match the file's header.
 */
package de.lanteno.media.components.csv;

public enum ColumnName {
    FILE_NAME("File Name"),
    CLIP_DIRECTORY("Clip Directory"),
    DATE_MODIFED("Date Modified"),
    KEYWORDS("Keywords"),
    DESCRIPTION("Description"),
    SHOT("Shot"),
    TAKE("Take"),
    SCENE("Scene"),
    ANGLE("Angle"),
    REEL_NUMBER("Reel Number"),
    CAMERA_NUMBER("Camera #"),
    GOOD_TAKE("Good Take");

    private final String label;

    ColumnName(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
