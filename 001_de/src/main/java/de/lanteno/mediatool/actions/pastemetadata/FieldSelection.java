/*
 * Holds one observable on/off flag for each metadata field the given media type supports. The
 * flags are keyed in enum declaration order, so iteration over fields is stable. The model and
 * dialog bind checkboxes to these flags and return the object itself as the dialog's result.
 */
package de.lanteno.mediatool.actions.pastemetadata;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import de.lanteno.content.MediaType;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import javax.annotation.Nonnull;

class FieldSelection {
    
    /**
     * Filled only in the constructor, so its key set is exactly the set of fields supported by the
     * media type.
     */
    private final LinkedHashMap<MetadataField,BooleanProperty> properties = Maps.newLinkedHashMap();
    
    FieldSelection(MediaType mediaType) {
        
        for(MetadataField field : MetadataField.values()) {
            if(field.supports(mediaType)) {
                // Each flag starts false; the model sets it afterwards from the stored settings.
                properties.put(field, new SimpleBooleanProperty());
            }
        }
    }

    Map<MetadataField,Boolean> getValues() {
        HashMap<MetadataField,Boolean> result = Maps.newHashMap();
        properties.forEach((field,property) -> result.put(field, property.getValue()));
        // Returns a read-only copy, so later checkbox changes do not alter a snapshot already
        // taken.
        return Collections.unmodifiableMap(result);
    }

    final ImmutableSet<MetadataField> getFields() {
        return Sets.immutableEnumSet(properties.keySet());
    }
    
    BooleanProperty getProperty(@Nonnull MetadataField fieldId) {
        if(!properties.containsKey(fieldId)) {
            // Asking for a field the media type lacks is treated as a programming error; the model
            // checks getFields before touching MARKERS or SUBCLIPS for this reason.
            throw new IllegalStateException("Field "+fieldId.name()+" not supported.");
        }

        return properties.get(fieldId);
    }

}
