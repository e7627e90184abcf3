/*
 * Mirrors one MountPoint as JavaFX properties for a view: refresh copies the mount point's values
 * into seven properties, and observers watch those properties. The values change only through
 * refresh, because every per-property setter is private. Calling setSource alone swaps the stored
 * mount point without touching any property.
 */
package de.lanteno.mediatool.model;

import de.lanteno.media.components.index.MountPoint;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class FileInfoViewModel {

    private final StringProperty title = new SimpleStringProperty();
    private final StringProperty subtitle  = new SimpleStringProperty();
    private final StringProperty description = new SimpleStringProperty();
    private final BooleanProperty enabled = new SimpleBooleanProperty();
    private final BooleanProperty visible = new SimpleBooleanProperty();
    private final BooleanProperty selected = new SimpleBooleanProperty();
    private final BooleanProperty locked = new SimpleBooleanProperty();

    /**
     * The mount point last given to refresh or setSource.
     */
    private MountPoint source;

    public FileInfoViewModel(MountPoint info) {
        // info must not be null, because refresh reads from it straight away.
        refresh(info);
    }

    /**
     * The mapping is fixed: label goes to title, path to subtitle, uuid to description, isInternal
     * to enabled, isEjectable to visible, isNetwork to selected and isReadOnly to locked. Each
     * call overwrites all seven values.
     */
    public void refresh(MountPoint info) {
        this.setSource(info);
        this.setTitle(info.getLabel());
        this.setSubtitle(info.getPath());
        this.setDescription(info.getUuid());
        this.setEnabled(info.isInternal());
        this.setVisible(info.isEjectable());
        this.setSelected(info.isNetwork());
        this.setLocked(info.isReadOnly());
    }

    public void setSource(MountPoint info) {
        this.source = info;
    }

    public MountPoint getSource() {
        return source;
    }

    /**
     * Package-private, like the subtitle, description and locked properties, so
     * FileInfoViewModelList in this package can observe them; the enabled, visible and selected
     * properties are public as well.
     */
    StringProperty titleProperty() {
        return title;
    }

    private void setTitle(String t) {
        this.title.setValue(t);
    }

    public String getTitle(){
        return title.getValue();
    }

    StringProperty subtitleProperty() {
        return subtitle;
    }

    private void setSubtitle(String s) {
        this.subtitle.setValue(s);
    }

    public String getSubtitle() {
        return subtitle.getValue();
    }

    StringProperty descriptionProperty() {
        return description;
    }

    private void setDescription(String d) {
        this.description.setValue(d);
    }

    public String getDescription() {
        return description.getValue();
    }

    public BooleanProperty enabledProperty() {
        return enabled;
    }

    private void setEnabled(boolean e) {
        this.enabled.setValue(e);
    }

    public Boolean isEnabled() {
        return enabled.getValue();
    }

    public BooleanProperty visibleProperty() {
        return visible;
    }

    private void setVisible(boolean v) {
        this.visible.setValue(v);
    }

    public Boolean isVisible() {
        return visible.getValue();
    }

    public BooleanProperty selectedProperty() {
        return selected;
    }

    private void setSelected(boolean s) {
        this.selected.setValue(s);
    }

    public Boolean isSelected() {
        return selected.getValue();
    }

    BooleanProperty lockedProperty() {
        return locked;
    }

    private void setLocked(boolean l) {
        this.locked.setValue(l);
    }

    public Boolean isLocked() {
        return this.locked.getValue();
    }

}
