/*
 * Builds a plain-text report in four blocks, each closed by an empty line: runtime facts from
 * system properties and Runtime, the settings store's entries, the registered mount points, and
 * the indexed volumes followed by the index's own settings. Every line goes through line(), which
 * ends it with the platform newline from LineSeparators.
 */
package de.lanteno.mediatool;

import de.lanteno.base.LineSeparators;
import de.lanteno.base.Pair;
import de.lanteno.datastore.DataStore;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.index.MountPoint;
import de.lanteno.media.components.index.MountPointRegistry;
import de.lanteno.media.components.index.VolumeProvider;

import java.util.Map;
import java.util.TreeMap;

/**
 * The system part of the system info dialog and of a feedback report: the runtime, the settings,
 * the mount points and the indexed volumes, one item a line.
 */
public final class SystemInfoReport {

    private SystemInfoReport() {
    }

    public static String buildReport(DataStore settings, MountPointRegistry mountPoints, IndexControl index) {
        StringBuilder sb = new StringBuilder();
        Runtime runtime = Runtime.getRuntime();
        line(sb, "OS: " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " ("
                + System.getProperty("os.arch") + ")");
        line(sb, "Java: " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")");
        line(sb, "Processors: " + runtime.availableProcessors());
        // Both figures are bytes divided down to whole megabytes with truncation: 268435456 bytes
        // shows as 256 MB, and 1.5 MB worth shows as 1.
        line(sb, "Memory: " + runtime.totalMemory() / (1024 * 1024) + " MB of " + runtime.maxMemory() / (1024 * 1024) + " MB");
        sb.append(LineSeparators.newline());

        line(sb, "Settings:");
        // The entries are copied into a TreeMap so they print sorted by key, whatever order getAll
        // returns.
        for (Map.Entry<String, Object> e : new TreeMap<>(settings.getAll()).entrySet()) {
            line(sb, "  " + e.getKey() + " = " + e.getValue());
        }
        sb.append(LineSeparators.newline());

        line(sb, "Mount points:");
        for (MountPoint mountPoint : mountPoints.getMountPoints()) {
            // Each flag is appended only when true, so a plain mount point shows just its path and
            // label.
            line(sb, "  " + mountPoint.getPath() + " [" + mountPoint.getLabel() + "]"
                    + (mountPoint.isInternal() ? " internal" : "") + (mountPoint.isNetwork() ? " network" : "")
                    + (mountPoint.isEjectable() ? " ejectable" : "") + (mountPoint.isReadOnly() ? " read-only" : ""));
        }
        sb.append(LineSeparators.newline());

        line(sb, "Volumes:");
        for (VolumeProvider volume : index.getVolumes()) {
            line(sb, "  " + volume.getVolume().getName() + " (" + volume.getId() + ", " + volume.getGroup() + ")"
                    + (volume.isAvailable() ? "" : " not available"));
        }
        // The index settings print under the Volumes heading with the same indent, not in a block
        // of their own.
        for (Pair<String, String> setting : index.getSettings()) {
            line(sb, "  " + setting.first + ": " + setting.second);
        }
        sb.append(LineSeparators.newline());
        return sb.toString();
    }

    private static void line(StringBuilder sb, String text) {
        sb.append(text).append(LineSeparators.newline());
    }
}
