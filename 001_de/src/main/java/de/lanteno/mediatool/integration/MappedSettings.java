/*
 * Base for integration settings that keep path mappings both as editable text and as a parsed map.
 * The text property is the source of truth: each change clears the map and re-parses it, while
 * setMappings writes a map back by rebuilding that text. Subclasses must provide a validity
 * binding through setValidBinding, because isValid and getValidBinding read the field directly.
 */
package de.lanteno.mediatool.integration;

import com.google.common.base.Strings;

import de.lanteno.base.LineSeparators;

import java.util.Map;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;

import javax.annotation.Nullable;

abstract class MappedSettings {

    private final StringProperty text = new SimpleStringProperty();
    private final ObservableMap<String, String> mappings = FXCollections.observableHashMap();
    private BooleanBinding validBinding;

    MappedSettings() {
        // re-parse the mappings (one "source,target" pair per line) whenever the text changes
        text.addListener(((observable, oldValue, newValue) -> {
            // Clearing first means lines removed from the text also disappear from the map; null
            // or empty text leaves the map empty.
            mappings.clear();

            if (Strings.isNullOrEmpty(newValue)) {
                return;
            }

            for (String line : newValue.split("\n")) {
                if (!Strings.isNullOrEmpty(line)) {
                    // Lines with no comma or more than one are skipped, so "a,b,c" gives three
                    // parts and is ignored. trim also removes a trailing \r left by splitting on
                    // \n, and a repeated source keeps the target from its last line.
                    String[] result = line.split(",");
                    if (result.length == 2) {
                        mappings.put(normalizePath(result[0].trim()), normalizePath(result[1].trim()));
                    }
                }
            }
        }));
    }

    void setValidBinding(BooleanBinding validBinding) {
        this.validBinding = validBinding;
    }

    Boolean isValid() {
        // Requires setValidBinding to have been called; the field is read as is.
        return validBinding.get();
    }

    BooleanBinding getValidBinding() {
        return validBinding;
    }

    /**
     * Chooses backslash as the target separator if the path contains any backslash, otherwise
     * forward slash, and hands that choice to replaceSeparators.
     */
    private static String normalizePath(String path) {
        String separator = path.contains("\\") ? "\\" : "/";
        return LineSeparators.replaceSeparators(path, separator);
    }

    StringProperty textProperty() {
        return text;
    }

    void setMappings(@Nullable Map<String, String> mappings) {
        if (mappings != null) {
            StringBuilder s = new StringBuilder();
            // Each entry becomes a "key,value" line in the map's iteration order; setting the text
            // then fires the listener, which parses it back into mappings.
            mappings.forEach((k, v) -> s.append(normalizePath(k)).append(",").append(normalizePath(v)).append("\n"));
            textProperty().setValue(s.toString());
        }
        else {
            // If the text was non-null, this change fires the listener, which clears the map.
            textProperty().setValue(null);
        }
    }

    ObservableMap<String, String> getMappings() {
        return mappings;
    }
}
