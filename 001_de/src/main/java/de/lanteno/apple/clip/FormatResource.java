package de.lanteno.apple.clip;

import de.lanteno.media.av.ScanType;
import de.lanteno.media.av.time.TimeValue;

/**
 * A format resource of an FCPXML document: id, name, frame duration, field order, frame size and
 * pixel aspect.
 */
public class FormatResource {

    private static final String PROGRESSIVE = "progressive";
    private static final String UPPER_FIRST = "upper first";
    private static final String LOWER_FIRST = "lower first";

    private final String id;
    private final String name;
    private final TimeValue frameDuration;
    private final ScanType fieldOrder;
    private final int width;
    private final int height;
    private final int paspV;
    private final int paspH;

    public FormatResource(String id, String name, TimeValue frameDuration, ScanType fieldOrder, int width, int height,
                          int paspV, int paspH) {
        this.id = id;
        this.name = name;
        this.frameDuration = frameDuration;
        this.fieldOrder = fieldOrder;
        this.width = width;
        this.height = height;
        this.paspV = paspV;
        this.paspH = paspH;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public TimeValue getFrameDuration() {
        return frameDuration;
    }

    public ScanType getFieldOrder() {
        return fieldOrder;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPaspV() {
        return paspV;
    }

    public int getPaspH() {
        return paspH;
    }

    /**
     * A format without frame size and frame duration, as written for audio-only assets.
     */
    public boolean isDefault() {
        return width <= 0 && height <= 0 && frameDuration == null;
    }

    public static String formatFieldOrder(ScanType fieldOrder) {
        switch (fieldOrder) {
            case INTERLACED_TOP_FIELD_FIRST:
                return UPPER_FIRST;
            case INTERLACED_BOTTOM_FIELD_FIRST:
                return LOWER_FIRST;
            default:
                return PROGRESSIVE;
        }
    }

    /**
     * Unknown values read as progressive.
     */
    public static ScanType parseFieldOrder(String fieldOrder) {
        if (UPPER_FIRST.equals(fieldOrder)) {
            return ScanType.INTERLACED_TOP_FIELD_FIRST;
        }
        if (LOWER_FIRST.equals(fieldOrder)) {
            return ScanType.INTERLACED_BOTTOM_FIELD_FIRST;
        }
        return ScanType.PROGRESSIVE;
    }
}
