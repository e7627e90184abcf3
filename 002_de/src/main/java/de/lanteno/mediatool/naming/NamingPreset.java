/*
 * Models a named file-name pattern identified by a non-empty id, with an optional description and
 * a flag that marks user-defined presets. Name and pattern live in JavaFX string properties that
 * UI code can bind, and the name property doubles as the TitledComponent title. Equality and hash
 * code depend on id alone, while natural ordering compares names.
 */
package de.lanteno.mediatool.naming;

import de.lanteno.base.Checks;
import de.lanteno.mediatool2.TitledComponent;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class NamingPreset implements TitledComponent, Comparable {
    private String id;
    private StringProperty nameProperty;
    private String description;
    private StringProperty fileNamePatternProperty;
    private boolean userDefined;

    /**
     * Copies values rather than property objects, so edits to the copy leave the source preset
     * untouched.
     */
    public NamingPreset(NamingPreset copyFrom) {
        this(
                copyFrom.getId(),
                copyFrom.getName(),
                copyFrom.getFileNamePattern(),
                copyFrom.isUserDefined(),
                copyFrom.getDescription());
    }

    public NamingPreset(String id, String name) {
        this(id, name, null);
    }

    public NamingPreset(String id, String name, String fileNamePattern) {
        this(id, name, fileNamePattern, false);
    }

    public NamingPreset(String id, String name, String fileNamePattern, boolean userDefined) {
        this(id, name, fileNamePattern, userDefined, null);
    }

    public NamingPreset(
            String id, String name, String fileNamePattern, boolean userDefined, String description) {
        // Every constructor ends here, so id is never null afterwards; equals and hashCode rely on
        // that.
        Checks.checkStringNotEmpty(id);
        this.id = id;
        // setName always creates nameProperty, so after construction getName reads the property
        // and returns null only if a null name was set.
        setName(name);
        setFileNamePattern(fileNamePattern);
        this.userDefined = userDefined;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return nameProperty == null ? "" : nameProperty.getValue();
    }

    public void setName(String name) {
        titleProperty().set(name);
    }

    @Override
    public StringProperty titleProperty() {
        if (nameProperty == null) {
            nameProperty = new SimpleStringProperty(this, "name", "");
        }
        return nameProperty;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Created lazily with an empty default. The constructor always calls setFileNamePattern, so a
     * null pattern argument leaves the property holding null.
     */
    public final StringProperty fileNamePatternProperty() {
        if (fileNamePatternProperty == null) {
            fileNamePatternProperty = new SimpleStringProperty(this, "fileNamePattern", "");
        }
        return fileNamePatternProperty;
    }

    public final void setFileNamePattern(String fileNamePattern) {
        fileNamePatternProperty().set(fileNamePattern);
    }

    public final String getFileNamePattern() {
        return fileNamePatternProperty == null ? "" : fileNamePatternProperty.getValue();
    }

    public boolean isUserDefined() {
        return userDefined;
    }

    public void setUserDefined(boolean userDefined) {
        this.userDefined = userDefined;
    }

    /**
     * Two presets with the same id are equal even if their name or pattern differ. PresetService's
     * HashSet and list indexOf lookups depend on this.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (null != o && o instanceof NamingPreset) {
            NamingPreset p = (NamingPreset) o;
            return id != null && id.equals(p.getId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : super.hashCode();
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * Orders by name with null names first. For example, a null name sorts before "A", and "A"
     * sorts before "B" by String.compareTo.
     */
    public int compareByName(NamingPreset p) {
        if (getName() == null) {
            return (p.getName() == null) ? 0 : -1;
        } else {
            if (p.getName() == null) {
                return 1;
            } else {
                return getName().compareTo(p.getName());
            }
        }
    }

    @Override
    public int compareTo(Object o) {
        return compareByName((NamingPreset) o);
    }
}
