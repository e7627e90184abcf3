/*
 * Holds one marker as observable JavaFX properties, built from a Marker, refreshed from another
 * model through update and turned back into a Marker by toTransferObject. Identity rests on the
 * name alone, while sorting uses the primary order and then the secondary order, so two items can
 * tie in order yet differ in equality.
 */
package de.lanteno.mediatool.filter;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.annotation.Nonnull;

import de.lanteno.d.Updatable;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.components.metadata.Marker;
import de.lanteno.media.components.metadata.MarkerBuilder;

/**
 * A JavaFX-property view of a Marker with renamed fields: id→name, type→folder,
 * timestamp→primaryOrder, duration→secondaryOrder, title→description, description→keywords.
 * toTransferObject maps them back the same way.
 */
public class MediaItemModel implements Updatable<MediaItemModel>, Comparable
{
    /**
     * Each value lives in a property so views can bind to it; the get and set methods read and
     * write that same property.
     */
    private final StringProperty name = new SimpleStringProperty();
    private final StringProperty description = new SimpleStringProperty();
    private final StringProperty keywords = new SimpleStringProperty();

    private final ObjectProperty<TimeValue> primaryOrder = new SimpleObjectProperty<TimeValue>();
    private final ObjectProperty<TimeValue> secondaryOrder = new SimpleObjectProperty<TimeValue>();
    private final StringProperty folder = new SimpleStringProperty();

    public MediaItemModel(Marker marker)
    {
        setName(marker.getMarkerId());
        setFolder(marker.getType());
        setPrimaryOrder(marker.getTimestamp());
        setSecondaryOrder(marker.getDuration());

        setDescription(marker.getTitle());
        setKeywords(marker.getDescription());
    }

    public void setName(String name)
    {
        this.name.set(name);
    }

    public String getName()
    {
        return name.get();
    }

    public StringProperty nameProperty()
    {
        return name;
    }

    public void setDescription(String description)
    {
        this.description.set(description);
    }

    public String getDescription()
    {
        return description.get();
    }

    public StringProperty descriptionProperty()
    {
        return description;
    }

    public void setKeywords(String keywords)
    {
        this.keywords.set(keywords);
    }

    public String getKeywords()
    {
        return keywords.get();
    }

    public StringProperty keywordsProperty()
    {
        return keywords;
    }

    public void setPrimaryOrder(TimeValue order)
    {
        TimeValue current = getPrimaryOrder();
        // The value is replaced only when it differs by equals, with null handled on either side:
        // null to null, or an equal but distinct TimeValue, leaves the property untouched so
        // listeners hear nothing, while null to a value or one value to a different one sets it.
        if (current == null ? order != null : !current.equals(order))
            primaryOrder.set(order);
    }

    public TimeValue getPrimaryOrder()
    {
        return primaryOrder.get();
    }

    public ObjectProperty<TimeValue> primaryOrderProperty()
    {
        return primaryOrder;
    }

    public void setSecondaryOrder(TimeValue order)
    {
        TimeValue current = getSecondaryOrder();
        // Same null-aware change check as for the primary order.
        if (current == null ? order != null : !current.equals(order))
            secondaryOrder.set(order);
    }

    public TimeValue getSecondaryOrder()
    {
        return secondaryOrder.get();
    }

    public ObjectProperty<TimeValue> secondaryOrderProperty()
    {
        return secondaryOrder;
    }

    /**
     * Adds the secondary order to the primary one through TimeValue.plus; the primary order must
     * be set, since it receives the call.
     */
    public TimeValue getCombinedOrder()
    {
        return getPrimaryOrder().plus(getSecondaryOrder());
    }

    public void setFolder(String group)
    {
        this.folder.set(group);
    }

    public String getFolder()
    {
        return folder.get();
    }

    public StringProperty folderProperty()
    {
        return folder;
    }

    public Marker toTransferObject()
    {
        MarkerBuilder builder = new MarkerBuilder();
        builder.setMarkerId(getName());
        builder.setType(getFolder());
        builder.setTimestamp(getPrimaryOrder());
        builder.setDuration(getSecondaryOrder());
        builder.setTitle(getDescription());
        builder.setDescription(getKeywords());
        return builder.build();
    }

    /**
     * Copies every field through the setters, so unchanged time values fire no events; because
     * equals and hashCode come from the name, copying a different name also changes this model's
     * hash.
     */
    @Override
    public void update(MediaItemModel source)
    {
        setName(source.getName());
        setFolder(source.getFolder());
        setPrimaryOrder(source.getPrimaryOrder());
        setSecondaryOrder(source.getSecondaryOrder());
        setDescription(source.getDescription());
        setKeywords(source.getKeywords());
    }

    /**
     * Ranks by primary order and only on a tie by secondary order; this model's primary order must
     * be set, and its secondary order too whenever the primaries tie.
     */
    public int compareOrder(@Nonnull MediaItemModel otherItem)
    {
        int result = this.getPrimaryOrder().compare(otherItem.getPrimaryOrder());
        if (result == 0)
            result = this.getSecondaryOrder().compare(otherItem.getSecondaryOrder());
        return result;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        MediaItemModel item = (MediaItemModel) o;
        // Only the name decides equality, so two items with the same name but different times or
        // texts are equal; this item's name must not be null.
        return getName().equals(item.getName());
    }

    @Override
    public int hashCode()
    {
        // The hash uses the name alone, matching equals.
        return getName().hashCode();
    }

    @Override
    public int compareTo(@Nonnull Object o)
    {
        // An argument that is not a MediaItemModel fails the cast with a ClassCastException; the
        // result depends only on the orders, not on the name used by equals.
        return compareOrder((MediaItemModel) o);
    }
}
