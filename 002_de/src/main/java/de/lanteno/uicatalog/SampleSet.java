/*
 * Base class for a catalog tab. Subclasses call addItem in their constructor to collect rows in
 * order, each with a label, a component supplier and optional MigLayout constraints built by the
 * static helpers. beginGroup marks the most recently added item as the open group, which the
 * browser then shows alone, and endGroup clears it.
 */
package de.lanteno.uicatalog;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import de.lanteno.swing.LayoutConstants;

import net.miginfocom.layout.CC;

public class SampleSet {

    private final String title;
    private final boolean selectedByDefault;

    /**
     * Each helper returns a new CC on every call; this matters because the browser may call
     * newline on an item's constraints, and a shared CC would spread that change.
     */
    protected static CC growXConstraints() {
        return new CC().growX();
    }

    protected static CC spanAllConstraints() {
        return new CC().span();
    }

    protected static CC minWidthConstraints(int gridSize) {
        return new CC().minWidth(toWidthString(gridSize));
    }

    /**
     * Setting min and max to the same string fixes the width.
     */
    protected static CC fixedWidthConstraints(int gridSize) {
        String widthString = toWidthString(gridSize);
        return new CC().minWidth(widthString).maxWidth(widthString);
    }

    protected static CC maxWidthConstraints(int gridSize) {
        return new CC().maxWidth(toWidthString(gridSize));
    }

    protected static CC bottomGapConstraints() {
        return new CC().gapBottom("30");
    }

    protected static CC topGapConstraints() {
        return new CC().gapTop("30");
    }

    protected static String toWidthString(int gridSize) {
        return String.valueOf(LayoutConstants.totalSize(gridSize));
    }

    private final List<SampleItem> items = new ArrayList<>();
    private SampleItem openGroup = null;

    public SampleSet(String title) {
        this(title, false);
    }

    public SampleSet(String title, boolean selectedByDefault) {
        this.title = title;
        this.selectedByDefault = selectedByDefault;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSelectedByDefault() {
        return selectedByDefault;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<SampleItem> getItems() {
        return items;
    }

    public boolean hasOpenGroup() {
        return openGroup != null;
    }

    public SampleItem getOpenGroup() {
        return openGroup;
    }

    /**
     * A missing label defaults to "" and missing constraints to null; the browser shows these as a
     * blank label cell beside the component.
     */
    public SampleSet addItem(Supplier<Component> componentFactory) {
        return addItem(componentFactory, "", null);
    }

    public SampleSet addItem(Supplier<Component> componentFactory, String label) {
        return addItem(componentFactory, label, null);
    }

    public SampleSet addItem(Supplier<Component> componentFactory, CC constraints) {
        return addItem(componentFactory, "", constraints);
    }

    public SampleSet addItem(Supplier<Component> componentFactory, CC constraints, String label) {
        return addItem(componentFactory, label, constraints);
    }

    /**
     * Items keep insertion order, which becomes the row order in the tab.
     */
    public SampleSet addItem(Supplier<Component> componentFactory, String label, CC constraints) {
        items.add(new SampleItem(label, componentFactory, constraints));
        return this;
    }

    public SampleSet beginGroup() {
        // Needs at least one earlier addItem; on an empty list items.get(-1) throws
        // IndexOutOfBoundsException.
        openGroup = items.get(items.size() - 1);
        return this;
    }

    public SampleSet endGroup() {
        openGroup = null;
        return this;
    }
}
