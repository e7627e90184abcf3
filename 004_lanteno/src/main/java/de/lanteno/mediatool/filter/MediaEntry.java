/*
 * Holds the fields of a Marker as JavaFX properties so controls can bind to and edit them, then
 * turns them back into a Marker. The constructor reads six fields from a Marker, toBean passes the
 * same six to a MarkerBuilder, and copyFrom moves them between entries through the setters.
 * Identity and order use different fields: equals and hashCode look only at the title, while
 * compareTo orders by primary key, then secondary key.
 */
package de.lanteno.mediatool.filter;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.annotation.Nonnull;

import de.lanteno.media.components.cache.Marker;
import de.lanteno.media.components.cache.MarkerBuilder;

/**
 * Wrapper class for {@link Marker} objects, exposing its values as JavaFX properties.
 */
public class MediaEntry implements de.lanteno.data.Copyable<MediaEntry>, Comparable
{
    private final StringProperty title = new SimpleStringProperty();
    private final StringProperty description = new SimpleStringProperty();
    private final StringProperty notes = new SimpleStringProperty();
    private final ObjectProperty<de.lanteno.media.av.metadata.AvMetadata> primaryKey = new SimpleObjectProperty<>();
    private final ObjectProperty<de.lanteno.media.av.metadata.AvMetadata> secondaryKey = new SimpleObjectProperty<>();
    private final StringProperty genre = new SimpleStringProperty();

    /**
     * constructor.
     *
     * @param bean the {@link Marker} to be wrapped.
     */
    public MediaEntry(final Marker bean)
    {
        // Set all properties from bean.
        setTitle(bean.getTitle());
        setGenre(bean.getGenre());
        setPrimaryKey(bean.getPrimaryKey());
        setSecondaryKey(bean.getSecondaryKey());
        setDescription(bean.getDescription());
        setNotes(bean.getNotes());
    }

    public String getTitle()
    {
        return title.get();
    }

    public void setTitle(String title)
    {
        this.title.set(title);
    }

    public StringProperty titleProperty()
    {
        return title;
    }

    public String getDescription()
    {
        return description.get();
    }

    public void setDescription(String description)
    {
        this.description.set(description);
    }

    public StringProperty descriptionProperty()
    {
        return description;
    }

    public String getNotes()
    {
        return notes.get();
    }

    public void setNotes(String notes)
    {
        this.notes.set(notes);
    }

    public StringProperty notesProperty()
    {
        return notes;
    }

    public de.lanteno.media.av.metadata.AvMetadata getPrimaryKey()
    {
        return primaryKey.get();
    }

    public void setPrimaryKey(de.lanteno.media.av.metadata.AvMetadata primaryKey)
    {
        // Sets the property only when the new key differs by equals, so an equal but distinct
        // object keeps the held instance and fires no change; null to null does nothing, while
        // null to non-null or the reverse always sets.
        if (getPrimaryKey() == null
            ? primaryKey != null
            : !getPrimaryKey().equals(primaryKey))
            this.primaryKey.set(primaryKey);
    }

    public ObjectProperty<de.lanteno.media.av.metadata.AvMetadata> primaryKeyProperty()
    {
        return primaryKey;
    }

    public de.lanteno.media.av.metadata.AvMetadata getSecondaryKey()
    {
        return secondaryKey.get();
    }

    public void setSecondaryKey(de.lanteno.media.av.metadata.AvMetadata secondaryKey)
    {
        // Same change check as setPrimaryKey, applied to the secondary key.
        if (getSecondaryKey() == null
            ? secondaryKey != null
            : !getSecondaryKey().equals(secondaryKey))
            this.secondaryKey.set(secondaryKey);
    }

    public ObjectProperty<de.lanteno.media.av.metadata.AvMetadata> secondaryKeyProperty()
    {
        return secondaryKey;
    }

    /**
     * Combines the {@code primaryKey} with the {@code secondaryKey}.
     * @return the objects key.
     */
    public de.lanteno.media.av.metadata.AvMetadata combineKeys()
    {
        // Needs a non-null primary key; the result is whatever AvMetadata.plus builds from both
        // keys.
        return getPrimaryKey().plus(getSecondaryKey());
    }

    public String getGenre()
    {
        return genre.get();
    }

    public void setGenre(String genre)
    {
        this.genre.set(genre);
    }

    public StringProperty genreProperty()
    {
        return genre;
    }

    /**
     * Compiles the bean instance from this objects state.
     *
     * @return a {@link Marker} bean
     */
    public Marker toBean()
    {
        // Passes exactly the six fields the constructor reads, so an entry built from a Marker
        // gives back a Marker with the same values, edits included.
        final MarkerBuilder cb = new MarkerBuilder();

        cb.title(getTitle());
        cb.genre(getGenre());
        cb.primaryKey(getPrimaryKey());
        cb.secondaryKey(getSecondaryKey());
        cb.description(getDescription());
        cb.notes(getNotes());

        return cb.build();
    }

    /**
     * Goes through the setters, so listeners on each property see the change like any edit, and
     * keys that are equal by equals are left as they are.
     */
    public void copyFrom(MediaEntry item)
    {
        setTitle(item.getTitle());
        setGenre(item.getGenre());
        setPrimaryKey(item.getPrimaryKey());
        setSecondaryKey(item.getSecondaryKey());
        setDescription(item.getDescription());
        setNotes(item.getNotes());
    }

    public int compareByKeys(@Nonnull final MediaEntry o)
    {
        // The secondary key decides only on a tie: primary comparison 0 falls through to the
        // secondary one, any other value is returned as is. Both entries need non-null keys.
        int r = getPrimaryKey().compareWith(o.getPrimaryKey());
        if (r == 0)
            r = getSecondaryKey().compareWith(o.getSecondaryKey());

        return r;
    }

    /**
     * Considers two {@link MediaEntry} objects equal if their titles are equal.
     */
    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        final MediaEntry other = (MediaEntry)o;
        // Entries with equal titles are equal even when their keys differ; this entry's title must
        // be non-null.
        return getTitle().equals(other.getTitle());
    }

    @Override
    public int hashCode()
    {
        // Hashes only the title to match equals, so it needs a non-null title too.
        return getTitle().hashCode();
    }

    /**
     * Compare objects by their keys.
     *
     * @param o the other object to compare with.
     *
     * @return the comparison result according to the doc of
     * {@link Comparable#compareTo(Object o)}.
     */
    @Override
    public int compareTo(@Nonnull final Object o)
    {
        // The argument is cast, so anything other than a MediaEntry throws ClassCastException.
        return compareByKeys((MediaEntry)o);
    }
}
