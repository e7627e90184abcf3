/*
 * Holds a logger's display name, target package and Logback level as JavaFX properties a view can
 * bind to. Every getter and setter goes through the matching property, so listeners see changes
 * made through the setters.
 */
package de.lanteno.mediatool.model;

import ch.qos.logback.classic.Level;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class LoggerViewModel {

    private final StringProperty name;
    private final ObjectProperty<Package> targetPackage;
    private final ObjectProperty<Level> level;

    public LoggerViewModel(String n, Package p) {
        name = new SimpleStringProperty(n);
        targetPackage = new SimpleObjectProperty<>(p);
        // The level starts empty, so getLevel returns null until setLevel is called.
        level = new SimpleObjectProperty<>();
    }

    public void setName(String value) {
        nameProperty().set(value);
    }

    /**
     * The name and package accessors are final, unlike the level accessors.
     */
    public final String getName() {
        return nameProperty().get();
    }

    public final StringProperty nameProperty() {
        return name;
    }

    public void setTargetPackage(Package pkg) {
        this.targetPackageProperty().set(pkg);
    }

    public final Package getTargetPackage() {
        return targetPackageProperty().get();
    }

    public final ObjectProperty<Package> targetPackageProperty() {
        return targetPackage;
    }

    public void setLevel(Level value) {
        this.levelProperty().set(value);
    }

    public Level getLevel() {
        return levelProperty().get();
    }

    public ObjectProperty<Level> levelProperty() {
        return level;
    }
}
