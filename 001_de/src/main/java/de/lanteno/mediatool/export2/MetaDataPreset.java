package de.lanteno.mediatool.export2;

import de.lanteno.base.Nameable;
import de.lanteno.base.Named2;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.MediaItemId;
import de.lanteno.media.components.metadata.TrackList;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * An editable metadata preset: its name, the predefined descriptive fields (each property is
 * edited under the field label ManageMetaDataPresetsDialog gives it) and its tags. The store keeps
 * a preset as DescriptiveMetaData, with the id as alias and the name as label. Presets are equal
 * when their ids are.
 */
public class MetaDataPreset implements Named2, Nameable, TrackList {

    /**
     * Fixed at construction. equals and hashCode use only this value, so a preset read back from
     * the store equals the edited instance that was saved with the same id.
     */
    private final String id;
    private final StringProperty name = new SimpleStringProperty();
    private final StringProperty description = new SimpleStringProperty();
    private final StringProperty source = new SimpleStringProperty();
    private final StringProperty notes = new SimpleStringProperty();
    private final StringProperty keywords = new SimpleStringProperty();
    private final StringProperty format = new SimpleStringProperty();
    private final StringProperty title = new SimpleStringProperty();
    private final StringProperty creator = new SimpleStringProperty();
    private final StringProperty copyright = new SimpleStringProperty();
    /**
     * Backs getEntries and getItems alike, so tags added through TrackList land in the same list
     * that editors observe. Duplicates are kept because addItems appends without checking.
     */
    private final ObservableList<MediaItemId> entries = FXCollections.observableArrayList();

    private MetaDataPreset(String id) {
        this.id = id;
    }

    public static MetaDataPreset create() {
        return new MetaDataPreset(UUID.randomUUID().toString());
    }

    /**
     * A new preset (new id) with the fields and tags of the given one and the given name.
     */
    public static MetaDataPreset copy(MetaDataPreset preset, String name) {
        // Going through toSettings and the private fromSettings gives the copy its own property
        // objects and its own list instead of sharing the original's. The new id keeps it unequal
        // to the source preset.
        MetaDataPreset copy = fromSettings(preset.toSettings(), UUID.randomUUID().toString());
        copy.setName(name);
        return copy;
    }

    public static MetaDataPreset fromSettings(DescriptiveMetaData settings) {
        return fromSettings(settings, settings.getAlias());
    }

    /**
     * Each store field is read into the property that toSettings writes it from, so the pairs here
     * must match the setters there one for one. setAll replaces the whole tag list with the stored
     * items.
     */
    private static MetaDataPreset fromSettings(DescriptiveMetaData settings, String id) {
        MetaDataPreset preset = new MetaDataPreset(id);
        preset.name.set(settings.getLabel());
        preset.description.set(settings.getTitle());
        preset.source.set(settings.getDescription());
        preset.copyright.set(settings.getReel());
        preset.notes.set(settings.getScene());
        preset.keywords.set(settings.getShot());
        preset.format.set(settings.getTake());
        preset.title.set(settings.getAngle());
        preset.creator.set(settings.getCamera());
        preset.entries.setAll(settings.getItems());
        return preset;
    }

    /**
     * Builds a new DescriptiveMetaData on each call, so callers get an object separate from
     * earlier results. The tags go over as an array through addAll.
     */
    public DescriptiveMetaData toSettings() {
        DescriptiveMetaData settings = new DescriptiveMetaData();
        settings.setAlias(id);
        settings.setLabel(name.get());
        settings.setTitle(description.get());
        settings.setDescription(source.get());
        settings.setReel(copyright.get());
        settings.setScene(notes.get());
        settings.setShot(keywords.get());
        settings.setTake(format.get());
        settings.setAngle(title.get());
        settings.setCamera(creator.get());
        settings.addAll(entries.toArray(new MediaItemId[0]));
        return settings;
    }

    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name.get();
    }

    public void setName(String name) {
        this.name.set(name);
    }

    public StringProperty nameProperty() {
        return name;
    }

    public StringProperty descriptionProperty() {
        return description;
    }

    public StringProperty sourceProperty() {
        return source;
    }

    public StringProperty notesProperty() {
        return notes;
    }

    public StringProperty keywordsProperty() {
        return keywords;
    }

    public StringProperty formatProperty() {
        return format;
    }

    public StringProperty titleProperty() {
        return title;
    }

    public StringProperty creatorProperty() {
        return creator;
    }

    public StringProperty copyrightProperty() {
        return copyright;
    }

    /**
     * The preset's tags, observable so that tag edits count as changes of the preset.
     */
    public ObservableList<MediaItemId> getEntries() {
        return entries;
    }

    @Override
    public void addItems(MediaItemId... items) {
        entries.addAll(Arrays.asList(items));
    }

    /**
     * TrackList's addItem is the tag editor's remove, as in DescriptiveMetaData.
     */
    @Override
    public void addItem(MediaItemId item) {
        entries.remove(item);
    }

    @Override
    public List<MediaItemId> getItems() {
        return entries;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof MetaDataPreset && ((MetaDataPreset) obj).id.equals(id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        // Returns the name for display in lists and combo boxes. This is null while no name has
        // been set, since the name property starts out null.
        return getName();
    }
}
