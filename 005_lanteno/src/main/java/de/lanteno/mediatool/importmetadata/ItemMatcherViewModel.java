/*
 * Holds one row of the source-to-target file matching as JavaFX properties: a source id, the
 * source file path, the matched RegularFile, which may be null, and a selection flag. The static
 * create methods build rows, defaulting the match to null and the selection to false, and the
 * property accessors let views bind to each value. copyFrom overwrites all four values from
 * another row, and toString reports them for diagnostics.
 */
package de.lanteno.mediatool.importmetadata;

import de.lanteno.base.NaturalOrderComparator;
import de.lanteno.model.Copyable;
import de.lanteno.content.RegularFile;
import de.lanteno.util.Describer;

import java.nio.file.Path;
import java.util.Comparator;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ItemMatcherViewModel implements Copyable<ItemMatcherViewModel> {

    private final Logger LOGGER = LoggerFactory.getLogger(ItemMatcherViewModel.class);

    private final StringProperty sourceId = new SimpleStringProperty();
    private final ObjectProperty<Path> sourceFilename = new SimpleObjectProperty<>();
    private final ObjectProperty<RegularFile> matchedItem = new SimpleObjectProperty<>();
    private final BooleanProperty selected = new SimpleBooleanProperty();
    private final Comparator<String> comparator = new NaturalOrderComparator();

    public ItemMatcherViewModel() {
        // The debug level is checked once at construction, so rows built while debug logging is
        // off never log match changes, even if it is turned on later.
        if (LOGGER.isDebugEnabled()) {
            // The listener reads the source path when it fires, not when it is added.
            matchedItem.addListener((obs, oldVal, newVal) -> LOGGER.debug("New match for item: {} -> {}", Describer.describe((Object) sourceFilename.get()), Describer.describe((Object) newVal)));
        }
    }

    public static ItemMatcherViewModel create(String sourceName, Path sourceFilename) {
        return create(sourceName, sourceFilename, null, false);
    }

    public static ItemMatcherViewModel create(String sourceName, Path sourceFilename, RegularFile matchedItem) {
        return create(sourceName, sourceFilename, matchedItem, false);
    }

    public static ItemMatcherViewModel create(String sourceId, Path sourceFilename, RegularFile matchedItem, boolean selected) {
        ItemMatcherViewModel vm = new ItemMatcherViewModel();
        // The source path is set before the match so that the debug listener, fired by
        // setMatchedItem, logs the new path rather than null.
        vm.setSourceId(sourceId);
        vm.setSourceFilename(sourceFilename);
        vm.setMatchedItem(matchedItem);
        vm.setSelected(selected);
        return vm;
    }

    /**
     * The source id getter and setter are private; other code reaches the value through
     * sourceIdProperty, create or copyFrom.
     */
    private String getSourceId() {
        return sourceId.get();
    }

    private void setSourceId(String sourceId) {
        this.sourceId.set(sourceId);
    }

    public StringProperty sourceIdProperty() {
        return sourceId;
    }

    public Path getSourceFilename() {
        return sourceFilename.get();
    }

    private void setSourceFilename(Path sourceFilename) {
        this.sourceFilename.set(sourceFilename);
    }

    public ObjectProperty<Path> sourceFilenameProperty() {
        return sourceFilename;
    }

    public RegularFile getMatchedItem() {
        return matchedItem.get();
    }

    public void setMatchedItem(RegularFile matchedItem) {
        this.matchedItem.set(matchedItem);
    }

    public ObjectProperty<RegularFile> matchedItemProperty() {
        return matchedItem;
    }

    public boolean isSelected() {
        return selected.get();
    }

    public void setSelected(boolean selected) {
        this.selected.set(selected);
    }

    public BooleanProperty selectedProperty() {
        return selected;
    }

    /**
     * Copies the four values by reference, so both rows end up sharing the same RegularFile. Change
     * listeners on this instance fire for each value that differs.
     */
    @Override
    public void copyFrom(ItemMatcherViewModel other) {
        setSourceId(other.getSourceId());
        setSourceFilename(other.getSourceFilename());
        setMatchedItem(other.getMatchedItem());
        setSelected(other.isSelected());
    }

    @Override
    public String toString() {
        // Appends the property objects themselves, so the output uses each property's own toString
        // rather than the bare values.
        return "ItemMatcherViewModel{" +
                "sourceId=" + sourceId +
                ", sourceFilename=" + sourceFilename +
                ", matchedItem=" + matchedItem +
                ", selected=" + selected +
                ", comparator=" + comparator +
                '}';
    }

}
