/*
 * Describes a metadata field by its name, value type, an optional display label and a flag marking
 * user-defined fields. The public create() makes only fields that are not user-defined and have no
 * label. The private constructor requires a name and type, and requires a label when the field is
 * user-defined.
 */
package de.lanteno.media.components.metadata;

import com.google.common.base.Preconditions;

public class MetadataField {
    private final String name;
    private final MetadataFieldType type;
    private final String label;
    private final boolean userDefined;

    private MetadataField(String name, MetadataFieldType type, String label, boolean userDefined) {
        Preconditions.checkNotNull(name);
        Preconditions.checkNotNull(type);
        Preconditions.checkArgument(userDefined == false || label != null,"null label for user-defined field");

        this.name = name;
        this.type = type;
        this.label = label;
        this.userDefined = userDefined;
    }

    public static MetadataField create(String name, MetadataFieldType type) {
        return new MetadataField(name, type, null, false);
    }

    /**
     * @return name of the metadata field
     */
    public String getName() {
        return name;
    }

    /**
     *
     * @return metadata type
     */
    public MetadataFieldType getType() {
        return type;
    }

    /**
     *
     * @return optional user-visible label
     */
    public String getLabel() {
        return label;
    }

    /**
     *
     * @return true if the metadata field has been defined by user
     */
    public boolean isUserDefined() {
        return userDefined;
    }

    @Override
    public String toString() {
        // Label and user flag are left out: a field named "title" of type STRING prints "title
        // (STRING)".
        StringBuilder sb = new StringBuilder(name).append(" (").append(type);
        sb.append(')');
        return sb.toString();
    }
}
