/*
 * A file-naming preset: a fixed id used for identity and saved history, plus a displayed label and
 * a file pattern held in JavaFX string properties, an enabled flag and an optional tag. Equality
 * and hashing use only the id, while ordering compares labels.
 */
package de.lanteno.mediatool.rename;

import com.google.common.base.Preconditions;

import de.lanteno.ui.Labeled;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class Preset
    implements Labeled, Comparable
{
    /**
     * Fixed id, checked non-null in the constructor; it is the only field used by equals and
     * hashCode.
     */
    private String name;
    /**
     * Holds the label, not the id; created on first access by getNameProperty.
     */
    private StringProperty nameProperty;
    private String tag;
    private StringProperty filePatternProperty;
    private boolean enabled;

    /**
     * Copies values, not property objects, so the copy gets its own label and pattern properties
     * and later edits to one do not reach the other.
     */
    public Preset(Preset other)
    {
        this(other.getName(), other.getLabel(), other.getFilePattern(), other.getEnabled(), other.getTag());
    }

    public Preset(String name, String label)
    {
        this(name, label, null);
    }


    public Preset(String name, String label, String filePattern)
    {
        this(name, label, filePattern, false);
    }

    public Preset(String name, String label, String filePattern, boolean enabled)
    {
        this(name, label, filePattern, enabled, null);
    }


    /**
     *
     * @param name Unique id for use in saved state
     * @param label Displayed to the user
     */
    public Preset(String name, String label, String filePattern, boolean enabled, String tag)
    {
        Preconditions.checkNotNull(name);
        this.name = name;
        // setName sets the label, not the id; since both setters go through the property getters,
        // every constructed preset has both properties, and a null label or pattern is stored as
        // null.
        this.setName(label);
        this.setFilePattern(filePattern);
        this.enabled = enabled;
        this.tag = tag;
    }

    public String getName()
    {
        return name;
    }


    @Override
    public String getLabel()
    {
        // The empty-string branch applies only while the property does not exist; after
        // construction the stored label, possibly null, is returned.
        return nameProperty == null ? "" : nameProperty.getValue();
    }


    public void setName(String name)
    {
        getNameProperty().set(name);
    }


    @Override
    public StringProperty getNameProperty()
    {
        if (nameProperty == null)
        {
            nameProperty = new SimpleStringProperty(this, "name", "");
        }
        return nameProperty;
    }

    public String getTag()
    {
        return tag;
    }

    public void setTag(String tag)
    {
        this.tag = tag;
    }


    public final StringProperty getFilePatternProperty()
    {
        if (filePatternProperty == null)
        {
            filePatternProperty = new SimpleStringProperty(this, "fileNamePattern", "");
        }
        return filePatternProperty;
    }


    public final void setFilePattern(String filePattern)
    {
        getFilePatternProperty().set(filePattern);
    }


    public final String getFilePattern()
    {
        return filePatternProperty == null ? "" : filePatternProperty.getValue();
    }

    public boolean getEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        // The null test is redundant with instanceof but harmless; any non-Preset returns false.
        if (o == null || !(o instanceof Preset)) return false;

        Preset preset = (Preset) o;

        if (this.name != null)
        {
            return this.name.equals(preset.getName());
        }

        return false;
    }

    @Override
    public int hashCode()
    {
        return (this.name != null ? this.name.hashCode() : super.hashCode());
    }

    @Override
    public String toString()
    {
        return getLabel();
    }

    /**
     * Orders null labels first, with two nulls equal; otherwise it uses String.compareTo, which is
     * case-sensitive, so "B" (66) sorts before "a" (97).
     */
    public int compareByName(Preset b)
    {
        if (this.getLabel() == null)
        {
            return b.getLabel() == null ? 0 : -1;
        }
        else if (b.getLabel() == null)
        {
            return 1;
        }

        return this.getLabel().compareTo(b.getLabel());
    }

    @Override
    public int compareTo(Object o) {
        // Raw Comparable: passing an object that is not a Preset throws ClassCastException.
        return compareByName((Preset) o);
    }
}
