/*
 * Captures heap and non-heap MemoryUsage snapshots from a MemoryMXBean into JavaFX properties.
 * Each update call replaces both snapshots, so the values change only as often as update runs.
 */
package de.lanteno.mediatool.model;

import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;

import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;

public class MemoryUsageViewModel {

    private final ObjectProperty<MemoryUsage> heapUsage;
    private final ObjectProperty<MemoryUsage> nonHeapUsage;
    private final LongProperty usedBytes;

    public MemoryUsageViewModel(MemoryMXBean memory) {
        heapUsage = new SimpleObjectProperty<>();
        nonHeapUsage = new SimpleObjectProperty<>();
        usedBytes = new SimpleLongProperty();
        // If the bean is null, both usages stay null after construction.
        update(memory);
    }

    /**
     * Final because the constructor calls it, so a subclass cannot change what runs during
     * construction.
     */
    public final void update(MemoryMXBean memory) {
        // A null bean leaves the previous snapshots in place instead of clearing them.
        if (memory != null) {
            setHeapUsage(memory.getHeapMemoryUsage());
            setNonHeapUsage(memory.getNonHeapMemoryUsage());
        }
    }

    private void setHeapUsage(MemoryUsage usage) {
        this.heapUsageProperty().set(usage);
    }

    public final ObjectProperty<MemoryUsage> heapUsageProperty() {
        return heapUsage;
    }

    public final MemoryUsage getHeapUsage() {
        return heapUsage.getValue();
    }

    private void setNonHeapUsage(MemoryUsage usage) {
        this.nonHeapUsageProperty().set(usage);
    }

    public final ObjectProperty<MemoryUsage> nonHeapUsageProperty() {
        return nonHeapUsage;
    }

    public final MemoryUsage getNonHeapUsage() {
        return nonHeapUsage.getValue();
    }

    public long getUsedBytes() {
        return usedBytes.get();
    }

    public LongProperty usedBytesProperty() {
        return usedBytes;
    }

    /**
     * usedBytes starts at 0 and is written only here; update does not derive it from the
     * snapshots.
     */
    public void setUsedBytes(long b) {
        this.usedBytes.set(b);
    }
}
