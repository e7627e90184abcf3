/*
 * Mirrors one VolumeProvider as JavaFX properties. refresh reads the volume name, the group, the
 * storage type, the queue length, the path of the request at the head of the queue and the
 * indexing flag into six properties. These properties change only on refresh, except that setLabel
 * is public and can override the label until the next refresh.
 */
package de.lanteno.mediatool.model;

import de.lanteno.content.FsPath;
import de.lanteno.media.components.index.VolumeKind;
import de.lanteno.media.components.index.VolumeProvider;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ResourceViewModel {

    private final ObjectProperty<VolumeKind> location = new SimpleObjectProperty<>();
    private final StringProperty label = new SimpleStringProperty();
    private final ObjectProperty<StorageType> storageType = new SimpleObjectProperty<>();
    private final IntegerProperty count = new SimpleIntegerProperty();
    private final ObjectProperty<FsPath> parent = new SimpleObjectProperty<>();
    private final BooleanProperty readOnly = new SimpleBooleanProperty();

    /**
     * The provider last passed to refresh.
     */
    private VolumeProvider source;

    public ResourceViewModel(VolumeProvider provider) {
        // provider must not be null, because refresh reads from it at once.
        refresh(provider);
    }

    /**
     * Final because the constructor calls it. Each call overwrites all six values and the stored
     * source.
     */
    public final void refresh(VolumeProvider provider) {
        setSource(provider);
        setLabel(provider.getVolume().getName());
        setLocation(provider.getGroup());
        updateStorageType(provider);
        setCount(provider.getQueueSize());
        // With no pending request, parent is set to null instead of keeping the previous path.
        if (provider.peekRequest() != null) {
            setParent(provider.peekRequest().getPath());
        } else {
            setParent((FsPath)null);
        }
        // readOnly mirrors isIndexing, so the item is flagged read-only while its provider is
        // indexing.
        setReadOnly(provider.isIndexing());
    }

    private void setSource(VolumeProvider source) {
        this.source = source;
    }

    public VolumeProvider getSource() {
        return source;
    }

    /**
     * The property accessors are package-private so ResourceViewModelList can observe them.
     */
    ObjectProperty<VolumeKind> locationProperty() {
        return location;
    }

    private void setLocation(VolumeKind l) {
        this.location.set(l);
    }

    public VolumeKind getLocation() {
        return location.getValue();
    }

    StringProperty labelProperty() {
        return label;
    }

    public void setLabel(String l) {
        this.label.set(l);
    }

    public String getLabel() {
        return this.label.getValue();
    }

    ObjectProperty<StorageType> storageTypeProperty() {
        return storageType;
    }

    private void updateStorageType(VolumeProvider provider) {
        // Delegates to StorageType.typeOf, where the first matching volume check decides the type.
        this.storageType.set(StorageType.typeOf(provider));
    }

    public StorageType getStorageType() {
        return this.storageType.getValue();
    }

    IntegerProperty countProperty() {
        return count;
    }

    private void setCount(int c) {
        this.count.set(c);
    }

    public Integer getCount() {
        return count.getValue();
    }

    ObjectProperty<FsPath> parentProperty() {
        return parent;
    }

    private void setParent(FsPath p) {
        this.parent.set(p);
    }

    public FsPath getParent() {
        return parent.getValue();
    }

    BooleanProperty readOnlyProperty() {
        return readOnly;
    }

    private void setReadOnly(Boolean readOnly) {
        this.readOnly.set(readOnly);
    }

    public Boolean isReadOnly() {
        return readOnly.getValue();
    }
}
