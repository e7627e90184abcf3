package de.lanteno.media.components.metadata;

/**
 * Types of metadata fields and their Java value types.
 */
public enum MetadataFieldType {
    /**
     * STRING and TEXT both map to String as their Java value type.
     */
    STRING(String.class),
    TEXT(String.class),
    RATING(Rating.class);

    private final Class javaType;

    private MetadataFieldType(Class javaType) {
        this.javaType = javaType;
    }

    public Class getJavaType() {
        return javaType;
    }
}
